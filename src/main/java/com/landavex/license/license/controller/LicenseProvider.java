package com.landavex.license.license.controller;

import com.landavex.license.httpclient.model.IHttpClient;
import com.landavex.license.license.model.LicenseState;
import com.landavex.license.utilities.ILogger;
import com.landavex.license.utilities.LoggerFactory;
import com.landavex.license.utilities.OperationResult;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The license of a product on this computer: obtained from the license server
 * for an activation code or an evaluation, or installed from a license file.
 * <p>
 * A license is accepted only when it verifies against the vendor's
 * verification key. This build holds no such key, so every license is refused
 * with the reason, and there is never a valid license: no property, no
 * evaluation and no days left.
 */
public final class LicenseProvider
{
    private static final ILogger LOGGER = LoggerFactory.getLogger(LicenseProvider.class);

    private static final Pattern ACTIVATION_CODE = Pattern.compile("[A-Z0-9]{4}(-[A-Z0-9]{4}){3}");

    /**
     * Where on the license server the license of an activation code is
     * fetched; it answers <code>OK</code> followed by the license, or the
     * reason of its refusal.
     */
    private static final String FETCH_PATH = "/licenses/fetch";

    private final String m_licenseServerUrl;
    private final IHttpClient m_httpClient;
    private final String m_productName;
    private final File m_licenseFile;
    private LicenseState m_state = LicenseState.NO_LICENSE;

    /**
     * @param licenseServerUrl the license server, an http or https URL;
     *        otherwise the error goes into <code>result</code>
     */
    public LicenseProvider(final String licenseServerUrl, final IHttpClient httpClient, final String productName,
        final OperationResult result)
    {
        m_licenseServerUrl = licenseServerUrl;
        m_httpClient = httpClient;
        m_productName = productName;
        m_licenseFile = new File(new File(System.getProperty("user.home"), "." + productName.toLowerCase(Locale.ROOT)),
            productName + ".license");
        if (!isHttpUrl(licenseServerUrl))
        {
            result.addError("The license server URL '" + licenseServerUrl + "' is not an http or https URL");
        }
    }

    private static boolean isHttpUrl(final String url)
    {
        try
        {
            final URI uri = new URI(url);
            return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && uri.getHost() != null;
        }
        catch (final URISyntaxException exception)
        {
            return false;
        }
    }

    /**
     * Whether the text has the form of an activation code,
     * XXXX-XXXX-XXXX-XXXX of capital letters and digits.
     */
    public boolean validateActivationCodeFormat(final String text)
    {
        return text != null && ACTIVATION_CODE.matcher(text).matches();
    }

    /**
     * The place of this user's license of the product, whether or not one is
     * installed: <code>~/.&lt;product&gt;/&lt;product&gt;.license</code>.
     */
    public File getLicenseFile()
    {
        return m_licenseFile;
    }

    /**
     * A property of the valid license; null, as there is none.
     */
    public String getLicenseProperty(final String name)
    {
        return null;
    }

    public boolean hasValidLicense()
    {
        return false;
    }

    public LicenseState getLicenseState()
    {
        return m_state;
    }

    public boolean isEvaluation()
    {
        return false;
    }

    public int getDaysLeft()
    {
        return 0;
    }

    /**
     * Activates the license installed at {@link #getLicenseFile()}.
     *
     * @param reportMissing whether a missing license is an error, or only no
     *        license
     * @return whether a valid license is active
     */
    public boolean activateLicenseOnStartup(final boolean reportMissing, final OperationResult result)
    {
        if (!m_licenseFile.isFile())
        {
            if (reportMissing)
            {
                result.addError("No license is installed at '" + m_licenseFile + "'");
            }
            return false;
        }
        return verify(m_licenseFile, "The installed license", result);
    }

    /**
     * Activates the license of an activation code: fetches it from the license
     * server.
     *
     * @return whether a valid license is active
     */
    public boolean activateLicenseOnStartup(final String activationCode, final OperationResult result)
    {
        fetchLicense(activationCode, result);
        return hasValidLicense();
    }

    /**
     * Fetches the license of an activation code from the license server and
     * activates it. The code itself never appears in an error.
     */
    public void fetchLicense(final String activationCode, final OperationResult result)
    {
        if (!validateActivationCodeFormat(activationCode))
        {
            result.addError("The activation code does not have the form XXXX-XXXX-XXXX-XXXX");
            return;
        }
        try
        {
            final IHttpClient.IHttpResponse reply = m_httpClient.post(m_licenseServerUrl + FETCH_PATH,
                Map.of("activation_code", activationCode, "product", m_productName), 1);
            final List<String> lines = reply.getContentAsLines();
            if (reply.getStatusCode() == 200 && !lines.isEmpty() && "OK".equals(lines.getFirst()))
            {
                refuseUnverifiable("The license fetched for the activation code", result);
                return;
            }
            result.addError("The license server refused the activation code: "
                + (lines.isEmpty() ? "it answered " + reply.getStatusCode() : String.join(" ", lines)));
        }
        catch (final Exception exception)
        {
            LOGGER.error("Could not fetch the license", exception);
            result.addError("Could not fetch the license from " + m_licenseServerUrl + ": "
                + (exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName()));
        }
    }

    /**
     * Installs and activates the license in the given file.
     */
    public void installFileBasedLicense(final File licenseFile, final OperationResult result)
    {
        verify(licenseFile, "License file '" + licenseFile + "'", result);
    }

    /**
     * Requests an evaluation license for this computer from the contract at
     * <code>contractPath</code> on the license server, and activates it.
     */
    public void activateEvaluation(final String contractPath, final OperationResult result)
    {
        final EvaluationLicenseRequester.Reply reply =
            new EvaluationLicenseRequester(m_httpClient, m_licenseServerUrl).request(contractPath, result);
        if (reply.expired())
        {
            m_state = LicenseState.EVAL_EXPIRED;
        }
        else if (reply.activationCode() != null)
        {
            fetchLicense(reply.activationCode(), result);
        }
    }

    /**
     * Reads a license file and verifies it; the reading errors are reported.
     */
    private boolean verify(final File file, final String what, final OperationResult result)
    {
        try
        {
            Files.readAllBytes(file.toPath());
        }
        catch (final IOException exception)
        {
            result.addError(what + " cannot be read: " + exception.getMessage());
            return false;
        }
        return refuseUnverifiable(what, result);
    }

    /**
     * A license is valid only when it verifies against the vendor's
     * verification key. This build holds none, so the license is refused.
     */
    private boolean refuseUnverifiable(final String what, final OperationResult result)
    {
        m_state = LicenseState.UNVERIFIED;
        result.addError(what + " cannot be verified: this build holds no license verification key, so it accepts no license");
        return false;
    }
}
