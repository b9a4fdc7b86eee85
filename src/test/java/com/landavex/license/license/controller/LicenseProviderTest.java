/*
 * Starts one license server process for the whole class and points each test at a temporary user
 * home before building a LicenseProvider against it. Every test then drives one refusal path: an
 * activation code the server rejects, a license file that cannot be verified, a missing file and a
 * malformed code, a port where nothing listens, and a refused evaluation request. The static
 * process and URL are shared by all tests. Within a test, errors pile up in one OperationResult in
 * call order, so assertions index them by position.
 */
package com.landavex.license.license.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.landavex.license.httpclient.controller.JdkHttpClient;
import com.landavex.license.license.model.LicenseState;
import com.landavex.license.utilities.OperationResult;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every license is refused, against the stand-in license server stubs/license-server. */
class LicenseProviderTest
{
    private static Process s_server;
    private static String s_url;

    @TempDir
    Path m_home;
    private String m_realHome;
    private LicenseProvider m_provider;
    private final OperationResult m_result = new OperationResult("test");

    @BeforeAll
    static void startServer() throws Exception
    {
        // Standard error is discarded, so only standard output has to be read.
        s_server = new ProcessBuilder("python3", "stubs/license-server", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the server prints its first line; if the process ends with no output, line
        // is null and the substring below throws, failing the whole class.
        final String line = new BufferedReader(new InputStreamReader(s_server.getInputStream())).readLine();
        s_url = "http://" + line.substring(line.lastIndexOf(' ') + 1);
    }

    @AfterAll
    static void stopServer()
    {
        s_server.destroy();
    }

    @BeforeEach
    void provider()
    {
        // The per-user license location follows user.home, so the test keeps out of the real one.
        m_realHome = System.getProperty("user.home");
        // Must happen before the provider is built, so its license file resolves under the
        // temporary directory, as licenseFilesAreRefusedAsUnverifiable asserts.
        System.setProperty("user.home", m_home.toString());
        m_provider = new LicenseProvider(s_url, new JdkHttpClient(null), "Product", m_result);
        // Building the provider must add no error, or every later assertion on m_result would
        // start from a polluted result.
        assertTrue(m_result.isSuccess());
    }

    @AfterEach
    void restoreHome()
    {
        // Restored after each test, so later code reads the real home again.
        System.setProperty("user.home", m_realHome);
    }

    @Test
    void activationCodeIsRefusedWithTheServersReason()
    {
        // Refusal must fail activation and carry both a fixed prefix and the server's own reason
        // text.
        assertFalse(m_provider.activateLicenseOnStartup("AB12-CD34-EF56-GH78", m_result));
        assertTrue(m_result.getErrors().getFirst().startsWith("The license server refused the activation code: REFUSED"),
            m_result.toString());
        assertTrue(m_result.getErrors().getFirst().contains("issues no licenses"));
        assertFalse(m_provider.hasValidLicense());
        // A refused code leaves no ActivationCode property behind.
        assertNull(m_provider.getLicenseProperty("ActivationCode"));
    }

    @Test
    void licenseFilesAreRefusedAsUnverifiable() throws Exception
    {
        final File licenseFile = m_provider.getLicenseFile();
        assertTrue(licenseFile.toPath().startsWith(m_home));
        // With no license file installed, activation returns false without recording an error.
        assertFalse(m_provider.activateLicenseOnStartup(false, m_result));
        assertTrue(m_result.isSuccess(), "no installed license is no error");

        Files.createDirectories(licenseFile.toPath().getParent());
        Files.writeString(licenseFile.toPath(), "Expiration=2999-12-31\n");
        m_provider.installFileBasedLicense(licenseFile, m_result);
        assertFalse(m_provider.activateLicenseOnStartup(false, m_result));
        // Exactly two errors accumulate across the install and the second activation, and each
        // must mention that the license cannot be verified.
        assertEquals(2, m_result.getErrors().size());
        assertTrue(m_result.getErrors().stream().allMatch(e -> e.contains("cannot be verified")), m_result.toString());
        assertEquals(LicenseState.UNVERIFIED, m_provider.getLicenseState());
        assertFalse(m_provider.hasValidLicense());
    }

    @Test
    void unreadableFilesAndMalformedCodesAreReported()
    {
        m_provider.installFileBasedLicense(m_home.resolve("missing.license").toFile(), m_result);
        m_provider.fetchLicense("AB12-CD34-EF56", m_result);
        // Errors keep call order: index 0 comes from the missing file, index 1 from the code with
        // only three groups.
        assertTrue(m_result.getErrors().get(0).contains("cannot be read"), m_result.toString());
        assertEquals("The activation code does not have the form XXXX-XXXX-XXXX-XXXX", m_result.getErrors().get(1));
        // Lowercase letters fail the format check even with four groups of four.
        assertFalse(m_provider.validateActivationCodeFormat("ab12-cd34-ef56-gh78"));
        assertEquals(LicenseState.NO_LICENSE, m_provider.getLicenseState());
    }

    @Test
    void anUnreachableServerIsNamedWithTheCause() throws Exception
    {
        final int closedPort;
        // Binding to port 0 takes a free port; the socket closes on leaving the try, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        new LicenseProvider("http://127.0.0.1:" + closedPort, new JdkHttpClient(null), "Product", m_result)
            .fetchLicense("AB12-CD34-EF56-GH78", m_result);
        final String error = m_result.getErrors().getFirst();
        assertTrue(error.startsWith("Could not fetch the license from http://127.0.0.1:" + closedPort + ": "), error);
        // The message must name a real cause, not the text "null".
        assertFalse(error.contains("null"), error);
    }

    @Test
    void refusedEvaluationLeavesNoValidLicense()
    {
        final EvaluationLicenseRequester requester = new EvaluationLicenseRequester(new JdkHttpClient(null), s_url);
        requester.setMacAddressProvider(() -> Map.of("02-00-00-00-00-01", "eth0"));
        final EvaluationLicenseRequester.Reply reply = requester.request("/license_contracts/request_zugel_license", m_result);
        // A refused request yields a reply holding null and false.
        assertEquals(new EvaluationLicenseRequester.Reply(null, false), reply);
        assertTrue(m_result.getErrors().getFirst().startsWith("Could not obtain an evaluation license: REFUSED"), m_result.toString());

        // A fresh result, so the evaluation's own failure is checked apart from the requester's
        // earlier error.
        final OperationResult evaluation = new OperationResult("evaluation");
        m_provider.activateEvaluation("/license_contracts/request_zugel_license", evaluation);
        assertTrue(evaluation.isFailure());
        assertFalse(m_provider.hasValidLicense());
        assertFalse(m_provider.isEvaluation());
    }
}
