package com.landavex.license.license.controller;

import com.landavex.license.httpclient.controller.HttpClientWrapper;
import com.landavex.license.httpclient.model.IHttpClient;
import com.landavex.license.license.foundation.LicenseUtilities;
import com.landavex.license.utilities.ExceptionUtility;
import com.landavex.license.utilities.ILogger;
import com.landavex.license.utilities.LoggerFactory;
import com.landavex.license.utilities.OperationResult;

import java.util.List;
import java.util.Map;

/**
 * Client of the license server: asks it for an evaluation license, identified
 * by the MAC addresses of the computer. The answer is an activation code.
 */
final class EvaluationLicenseRequester extends HttpClientWrapper
{
    /**
     * The outcome of a request: an activation code, or the statement that the
     * evaluation of this computer has expired. Never both.
     */
    record Reply(String activationCode, boolean expired)
    {
    }

    private static final ILogger LOGGER = LoggerFactory.getLogger(EvaluationLicenseRequester.class);

    /**
     * The license server's answer when the evaluation period of this computer
     * ended; followed by the license server's explanation on the next line.
     */
    private static final String EXPIRED_RESPONSE = "EXPIRED";

    private static final String NODE_ID = "node_id";
    private static final String FAILURE = "Could not obtain an evaluation license";

    private java.util.function.Supplier<Map<String, String>> m_macAddressProvider = LicenseUtilities::getMacAddresses;

    EvaluationLicenseRequester(final IHttpClient httpClient, final String licenseServerHost)
    {
        super(httpClient, licenseServerHost);
    }

    /**
     * @param macAddressProvider how the MAC addresses of this computer are
     *        discovered; by default the operating system is asked
     */
    void setMacAddressProvider(final java.util.function.Supplier<Map<String, String>> macAddressProvider)
    {
        ExceptionUtility.assureNotNull(macAddressProvider,
            "Parameter 'macAddressProvider' of method 'setMacAddressProvider' must not be null");
        m_macAddressProvider = macAddressProvider;
    }

    /**
     * Requests an evaluation license: from <code>contractKey</code> on the
     * license server, for the MAC addresses of this computer.
     */
    Reply request(final String contractKey, final OperationResult result)
    {
        ExceptionUtility.assureNotEmpty(contractKey);
        ExceptionUtility.assureNotNull(result, "Parameter 'result' of method 'request' must not be null");

        // The provider is called outside the try, so an exception from it reaches the caller
        // instead of becoming an error in result. Only the keys are sent, joined by commas into
        // one node_id; an empty map joins to "" and nothing is sent.
        final String macAddresses = String.join(",", m_macAddressProvider.get().keySet());
        if (macAddresses.isEmpty())
        {
            result.addError(FAILURE + ": no MAC address found on this computer");
            return new Reply(null, false);
        }

        try
        {
            // The URL is the host followed directly by the contract key; no separator is added
            // here.
            final IHttpClient.IHttpResponse reply =
                getHttpClient().post(getHost() + contractKey, Map.of(NODE_ID, macAddresses), 1);
            // Any status but 200 fails without reading the body, so an EXPIRED body under another
            // status is reported as a plain failure.
            if (reply.getStatusCode() != 200)
            {
                result.addError(FAILURE + ": the license server answered " + reply.getStatusCode());
                return new Reply(null, false);
            }
            return parse(reply.getContentAsLines(), result);
        }
        catch(final Exception exception)
        {
            LOGGER.error(FAILURE, exception);
            result.addError(FAILURE + ": " + exception.getMessage());
            return new Reply(null, false);
        }
    }

    /**
     * A reply is either the statement that the evaluation of this computer
     * expired (first line {@value #EXPIRED_RESPONSE}, the explanation on the
     * second line), or an activation code (first line <code>OK</code>);
     * anything else is no decision.
     */
    static Reply parse(final List<String> lines, final OperationResult result)
    {
        // The status line is compared exactly, untrimmed, so "OK " is not accepted; only the
        // detail line is trimmed.
        final String status = lines.isEmpty() ? "" : lines.getFirst();
        final String detail = lines.size() > 1 ? lines.get(1).trim() : "";

        // An OK without a code falls through to the failure below, not to an empty activation
        // code.
        if("OK".equals(status) && !detail.isEmpty())
        {
            return new Reply(detail, false);
        }
        if(EXPIRED_RESPONSE.equals(status))
        {
            result.addError(detail.isEmpty() ? "The evaluation license of this computer has expired" : detail);
            return new Reply(null, true);
        }
        // An unrecognized reply is quoted whole, its lines joined by spaces; an empty reply leaves
        // nothing after the colon.
        result.addError(FAILURE + ": " + String.join(" ", lines));
        return new Reply(null, false);
    }
}
