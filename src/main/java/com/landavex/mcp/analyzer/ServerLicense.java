package com.landavex.mcp.analyzer;

import com.landavex.license.httpclient.controller.JdkHttpClient;
import com.landavex.license.license.controller.LicenseProvider;
import com.landavex.license.license.model.LicenseState;
import com.landavex.license.utilities.OperationResult;
import com.landavex.mcp.analyzer.response.LicenseActivationResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The server's license: how it is obtained at start and activated while the
 * server runs, and what the tools hear when the license refuses them.
 */
final class ServerLicense
{
    /**
     * Days before the end of an evaluation from which on tools announce it.
     */
    static final int WARNING_DAYS = 5;

    /**
     * Records the fingerprint of the start credential that a license activated
     * at run time replaced.
     */
    static final String ACTIVATED_FILE = "activated-license";

    static final String SUBSCRIBE_URL = "https://www.vendor.example/products/zugel/pricing";

    private static final String HOW_TO_CONTINUE =
        "To keep using Zügel, get a subscription at https://www.vendor.example/products/zugel/pricing. "
            + "Then they can give you its activation code, which you activate with activate_license, "
            + "or enter it as Zügel's license in the MCP configuration (in Claude Code: /config, then the Zügel plugin).";

    /**
     * The provider, as far as the server uses it.
     */
    interface LicenseView
    {
        static LicenseView of(final LicenseProvider provider)
        {
            return new LicenseView()
            {
                @Override
                public void activate(final String credential, final OperationResult result)
                {
                    ServerLicense.activateCredential(provider, credential, result);
                }

                @Override
                public boolean isValid()
                {
                    return provider.hasValidLicense();
                }

                @Override
                public LicenseState state()
                {
                    return provider.getLicenseState();
                }

                @Override
                public boolean isEvaluation()
                {
                    return provider.isEvaluation();
                }

                @Override
                public int daysLeft()
                {
                    return provider.getDaysLeft();
                }

                @Override
                public String expiration()
                {
                    return provider.getLicenseProperty("Expiration");
                }

                @Override
                public File licenseFile()
                {
                    return provider.getLicenseFile();
                }
            };
        }

        boolean isValid();

        LicenseState state();

        boolean isEvaluation();

        int daysLeft();

        String expiration();

        File licenseFile();

        void activate(String credential, OperationResult result);
    }

    private final LicenseView m_license;
    private final String m_startupCredential;

    /**
     * Why activating the license failed, or nothing when it worked.
     */
    private String m_activationFailure;

    /**
     * A null view means no licensing: refusal() and notice() then return null, and activateNow
     * throws.
     */
    ServerLicense(final LicenseView licenseView, final String startupCredential, final String activationFailure)
    {
        m_license = licenseView;
        m_startupCredential = startupCredential;
        m_activationFailure = activationFailure;
    }

    /**
     * A server without licensing: nothing is refused and nothing can be
     * activated.
     */
    static ServerLicense unlicensed()
    {
        return new ServerLicense(null, null, null);
    }

    /**
     * Builds a license provider for the product and activates the credential
     * with it.
     */
    static ServerLicense activate(final String credential, final String licenseServerUrl, final String productName,
        final OperationResult result)
    {
        final LicenseProvider provider =
            new LicenseProvider(licenseServerUrl, new JdkHttpClient(null), productName, result);
        // When building the provider reports a failure, the server runs without licensing instead
        // of refusing tools.
        return result.isFailure() ? new ServerLicense(null, null, null) : activate(credential, provider);
    }

    /**
     * Obtains the license for this server. When the credential is still the
     * one a license activated at run time replaced, that cached license stays.
     * Otherwise the credential is activated; without one, a cached license is
     * used, else an evaluation is requested.
     */
    static ServerLicense activate(final String credential, final LicenseProvider provider)
    {
        final OperationResult activation = new OperationResult("License activation");
        // The marker sits next to the license file and holds the fingerprint of the start
        // credential that was configured when a license was activated at run time.
        final Path activated = provider.getLicenseFile().toPath().resolveSibling(ACTIVATED_FILE);
        // An unchanged start credential keeps the license activated at run time; a null credential
        // matches a marker of "none". When that cached license no longer activates, the marker is
        // dropped and the credential is used.
        if(fingerprint(credential).equals(read(activated))
            && provider.activateLicenseOnStartup(false, new OperationResult("Handed-over license")))
        {
            return new ServerLicense(LicenseView.of(provider), credential, null);
        }
        // Any other case removes the marker, so a changed configuration wins over an earlier
        // run-time activation from this start on.
        delete(activated);
        if(credential == null)
        {
            // Failure of the cached license goes into its own result, so it is never reported as
            // the reason. An evaluation is requested only when no cached license activates.
            if(!provider.activateLicenseOnStartup(false, new OperationResult("Cached license")))
            {
                provider.activateEvaluation("/license_contracts/request_zugel_license", activation);
            }
        }
        else
        {
            activateCredential(provider, credential, activation);
        }
        // Only the first error is kept as the reason that refusal() gives.
        final String failure = activation.isFailure() ? activation.getErrors().getFirst() : null;
        if(failure != null)
        {
            System.err.println("[WARN] No valid license, tools will refuse to run: " + failure);
        }
        return new ServerLicense(LicenseView.of(provider), credential, failure);
    }

    private static void activateCredential(final LicenseProvider provider, final String credential, final OperationResult result)
    {
        // A credential in activation-code format is never tried as a path; anything else is taken
        // as the path of a license file.
        if(provider.validateActivationCodeFormat(credential))
        {
            provider.activateLicenseOnStartup(credential, result);
        }
        else
        {
            final File licenseFile = new File(credential);
            if(licenseFile.canRead())
            {
                provider.installFileBasedLicense(licenseFile, result);
            }
            else
            {
                result.addError("License file '" + credential + "' cannot be read");
            }
        }
    }

    /**
     * Activates a license handed over while the server runs: it takes effect
     * at once, and stays across the following starts.
     */
    LicenseActivationResult activateNow(final String credential)
    {
        if(m_license == null)
        {
            throw new IllegalArgumentException(
                "This server runs without licensing, so there is nothing to activate.");
        }
        final OperationResult result = new OperationResult("License activation");
        m_license.activate(credential, result);
        // Both checks are needed: an activation can report no error yet leave the license invalid.
        // The reason then falls back to the license state.
        if(result.isFailure() || !m_license.isValid())
        {
            final String reason = result.hasErrors() ? result.getErrors().getFirst() : String.valueOf(m_license.state());
            throw new IllegalArgumentException("The license could not be activated: " + reason
                + ". Tell the user, so they can check the activation code or the license file.");
        }
        // Cleared so that a later refusal names the current state, not the failure from the start.
        m_activationFailure = null;
        if(m_license.licenseFile() != null)
        {
            // The fingerprint is that of the start credential, not of the one just activated. At
            // the next start an unchanged configuration then keeps this license, and a changed one
            // replaces it.
            write(m_license.licenseFile().toPath().resolveSibling(ACTIVATED_FILE), fingerprint(m_startupCredential));
        }
        final boolean evaluation = m_license.isEvaluation();
        // Only the first ten characters, the yyyy-MM-dd part, are kept; a shorter value gives no
        // date.
        final String expiration = m_license.expiration() != null && m_license.expiration().length() >= 10
            ? m_license.expiration().substring(0, 10) : null;
        final String message = "Zügel is licensed" + (evaluation ? " for an evaluation" : "")
            + (expiration != null ? " until " + expiration : "")
            + ". This license is used from now on, at every start, until another one is activated: with "
            + "activate_license, or by changing the license in Zügel's MCP configuration.";
        return new LicenseActivationResult(evaluation, expiration, message);
    }

    /**
     * Tells, without revealing it, whether two credentials are the same one.
     */
    static String fingerprint(final String credential)
    {
        if(credential == null)
        {
            // A null credential maps to "none", which cannot equal a 64-character hex digest.
            return "none";
        }
        try
        {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(credential.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        }
        catch(final NoSuchAlgorithmException exception)
        {
            throw new IllegalStateException("SHA-256 is part of every Java runtime", exception);
        }
    }

    private static String read(final Path file)
    {
        try
        {
            // A missing or unreadable marker reads as null, which never equals a fingerprint. The
            // trim drops the newline that write appends.
            return Files.isRegularFile(file) ? Files.readString(file).trim() : null;
        }
        catch(final IOException exception)
        {
            return null;
        }
    }

    private static void write(final Path file, final String content)
    {
        try
        {
            Files.writeString(file, content + "\n");
        }
        catch(final IOException exception)
        {
            // Failing to write is only a warning: the license stays in force for this run, but the
            // next start does not keep it.
            System.err.println("[WARN] Could not record the handed-over license in " + file + ": "
                + exception.getMessage());
        }
    }

    private static void delete(final Path file)
    {
        try
        {
            Files.deleteIfExists(file);
        }
        catch(final IOException exception)
        {
            System.err.println("[WARN] Could not delete " + file + ": " + exception.getMessage());
        }
    }

    File licenseFile()
    {
        return m_license == null ? null : m_license.licenseFile();
    }

    /**
     * The message of a tool refused because the license does not authorize
     * it, or nothing when it does.
     */
    String refusal()
    {
        // Without licensing nothing is ever refused.
        if(m_license != null && !m_license.isValid())
        {
            return refusal(m_license.state(), m_activationFailure);
        }
        return null;
    }

    /**
     * The refusal for a license in the given state; the activation failure,
     * when known, is the reason given.
     */
    static String refusal(final LicenseState state, final String activationFailure)
    {
        // An expired evaluation gets this message even when an activation failure is known.
        if(state == LicenseState.EVAL_EXPIRED)
        {
            return "The Zügel evaluation on this computer has ended, so this tool did not run. Tell the user: " + HOW_TO_CONTINUE;
        }
        final String reason = activationFailure != null ? activationFailure : "the license is no longer valid (" + state + ")";
        return "Zügel has no valid license, so this tool did not run: " + reason + ". Tell the user, so they can give you "
            + "a valid activation code or license file, which you activate with activate_license, or correct Zügel's "
            + "license configuration; leaving it empty starts an evaluation.";
    }

    /**
     * The message a tool carries on the later days of an evaluation, or
     * nothing: from five days on before the end, not from the first.
     */
    String notice()
    {
        if(m_license != null && m_license.isValid() && m_license.isEvaluation())
        {
            return notice(m_license.daysLeft(), m_license.expiration());
        }
        return null;
    }

    /**
     * As above, for the days left and the date the evaluation ends on.
     */
    static String notice(final int daysLeft, final String expiration)
    {
        // The window is 0 to WARNING_DAYS inclusive: 6 days gives nothing, 5 gives "in 5 days", 1
        // "tomorrow", 0 "today". A negative count gives nothing.
        if(daysLeft < 0 || daysLeft > WARNING_DAYS)
        {
            return null;
        }
        final String when = daysLeft == 0 ? "today" : daysLeft == 1 ? "tomorrow" : "in " + daysLeft + " days";
        final String date = expiration != null && expiration.length() >= 10
            ? " (on " + expiration.substring(0, 10) + ")" : "";
        return "Tell the user: the Zügel evaluation ends " + when + date + ". " + HOW_TO_CONTINUE;
    }
}
