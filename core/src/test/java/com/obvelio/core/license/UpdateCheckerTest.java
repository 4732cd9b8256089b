/*
 * Tests UpdateChecker's fetch against a local HttpServer and its version comparison. The fetch
 * test gives the constructor a url that answers nothing and sets attic.updateUrl to the live
 * server, so a correct result proves the property wins. The revoked ids in the served text must
 * land in the revoked file under the redirected home.
 */
package com.obvelio.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckerTest {

    @Test
    void fetchReadsTheOverrideUrlAndRecordsRevokedIds(@TempDir Path home) throws Exception {
        byte[] body = "version=2.1.0\nurl=https://x.example/get\nrevoked= a1 , b2\n"
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, read back later through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.txt", exchange -> {
            // The declared length equals the body length, so the client reads the whole body and
            // then sees its end.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String before = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        System.setProperty("attic.updateUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/update.txt");
        try {
            // The constructor's url leads nowhere; only the property's url answers.
            UpdateChecker.Info info = new UpdateChecker("http://127.0.0.1:1/none").fetch();
            assertEquals(new UpdateChecker.Info("2.1.0", "https://x.example/get"), info);
            // " a1 , b2" becomes the two lines "a1" and "b2", so ids are split on commas and
            // trimmed.
            assertEquals(List.of("a1", "b2"), Files.readAllLines(LicenseManager.revokedFile()));
        } finally {
            server.stop(0);
            // Cleared in finally so later tests use the constructor's url again.
            System.clearProperty("attic.updateUrl");
            System.setProperty("user.home", before);
        }
    }

    @Test
    void isNewerComparesDottedNumbers() {
        // Parts compare as numbers, not as text: 1.10 is newer than 1.9 because 10 > 9, while a
        // text comparison would say the opposite.
        assertTrue(UpdateChecker.isNewer("1.10", "1.9"));
        assertTrue(UpdateChecker.isNewer("2.0.1", "2.0"));
        // Missing parts count as zero, so 2.0 and 2.0.0 are equal in both orders, and an equal
        // version is never newer.
        assertFalse(UpdateChecker.isNewer("2.0", "2.0.0"));
        assertFalse(UpdateChecker.isNewer("2.0.0", "2.0"));
        assertFalse(UpdateChecker.isNewer("1.9", "1.10"));
    }
}
