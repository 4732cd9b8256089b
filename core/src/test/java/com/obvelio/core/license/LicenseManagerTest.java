/*
 * Checks that LicenseManager turns down malformed and tampered keys, both in parse and in install.
 * forgedKey builds a key of the expected shape: URL-safe base64 payload and signature, joined by a
 * dot. Its signature covers different bytes than the encoded payload. The install test points
 * user.home at a temporary folder before creating the manager, so nothing under the real home is
 * touched, and it puts the old value back afterwards.
 */
package com.obvelio.core.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {

    /** A well-formed key signed by a fresh key pair, its payload then altered. */
    private static String forgedKey() throws Exception {
        // The new pair is one the manager has never seen, and the payload is also altered, so the
        // test passes on either ground for refusal.
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update("id=1\nholder=Ann\nproducts=obvelio:2\n".getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Only the holder line differs from the signed bytes, so the encoded payload and its
        // signature no longer belong together.
        byte[] altered = "id=1\nholder=Eve\nproducts=obvelio:2\n".getBytes(StandardCharsets.UTF_8);
        // Without padding the key has the form payload "." signature, and neither part contains a
        // dot.
        return b64.encodeToString(altered) + "." + b64.encodeToString(signer.sign());
    }

    @Test
    void parseRefusesGarbageAndForgedKeys() throws Exception {
        LicenseManager manager = new LicenseManager();
        // The cases are empty text, one part, three parts, characters outside the base64url
        // alphabet, and a well-formed but altered key. Each key is passed as the assertion
        // message, so a failure names the case.
        for (String key : new String[] {"", "abc", "a.b.c", "!!.??", forgedKey()}) {
            assertThrows(RuntimeException.class, () -> manager.parse(key), key);
        }
    }

    @Test
    void installOfBadKeyStoresNothing(@TempDir Path home) throws Exception {
        // Saved so the finally block can put it back even when an assertion fails.
        String before = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            LicenseManager manager = new LicenseManager();
            String key = forgedKey();
            assertThrows(RuntimeException.class, () -> manager.install(key));
            // A refused install must leave no trace: no .obvelio folder under home, no current
            // license and no revoked flag.
            assertFalse(Files.exists(home.resolve(".obvelio")));
            assertNull(manager.current());
            assertFalse(manager.wasRevoked());
        } finally {
            System.setProperty("user.home", before);
        }
    }
}
