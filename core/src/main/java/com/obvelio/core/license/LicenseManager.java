package com.obvelio.core.license;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Checks license keys and keeps the installed one in the state folder.
 *
 * <p>A key is {@code base64url(payload) + "." + base64url(signature)}, the payload being
 * {@code key=value} lines ({@code id}, {@code holder}, {@code products} such as
 * {@code obvelio:2}) signed with Ed25519. Only the public key is held here; no private key is
 * kept anywhere, so no key passes the check and the program runs as a trial.
 */
public final class LicenseManager {

    /** The X.509 encoded Ed25519 public key that license keys are checked against. */
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAn/6wIkY9WGMzG7UleWyySBUfAs39EGJww2vxIUaddOE=";

    /** A checked license: its id, its holder and the version it covers per product id. */
    public record License(String id, String holder, Map<String, Integer> products) {

        /** Whether this license covers the product with the given id. */
        public boolean coversProduct(String productId) {
            return products.containsKey(productId);
        }

        /** The product version this license was issued for, 0 when it does not cover it. */
        public int versionFor(Product product) {
            return products.getOrDefault(product.id(), 0);
        }
    }

    /** The installed license, or null on trial or when the installed key was revoked. */
    public License current() {
        License stored = stored();
        return stored == null || revokedIds().contains(stored.id()) ? null : stored;
    }

    /** Whether the installed key is genuine but its id was revoked. */
    public boolean wasRevoked() {
        License stored = stored();
        return stored != null && revokedIds().contains(stored.id());
    }

    /** Stores {@code key} in the state folder; throws without storing when it does not parse. */
    public void install(String key) throws IOException {
        parse(key);
        Files.createDirectories(stateDir());
        Files.writeString(keyFile(), key);
    }

    /**
     * Checks {@code key} and returns its license; throws an {@link IllegalArgumentException} for
     * an empty, malformed or badly signed key, and one whose message says "revoked" for a
     * revoked id.
     */
    public License parse(String key) {
        License license = verify(key);
        if (revokedIds().contains(license.id())) {
            throw new IllegalArgumentException("license " + license.id() + " was revoked");
        }
        return license;
    }

    /** The license of a key with a good signature, revoked or not. */
    private static License verify(String key) {
        String[] parts = key.split("\\.", -1);
        if (parts.length != 2) {
            throw new IllegalArgumentException("malformed license key");
        }
        byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
        byte[] signature = Base64.getUrlDecoder().decode(parts[1]);
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
            verifier.update(payload);
            if (!verifier.verify(signature)) {
                throw new IllegalArgumentException("bad license signature");
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("bad license signature", e);
        }
        Properties fields = new Properties();
        try {
            fields.load(new StringReader(new String(payload, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalArgumentException("malformed license payload", e);
        }
        String id = fields.getProperty("id");
        String holder = fields.getProperty("holder");
        if (id == null || holder == null) {
            throw new IllegalArgumentException("incomplete license payload");
        }
        // "obvelio:2,other:1" maps each product id to the version it was issued for.
        Map<String, Integer> products = new HashMap<>();
        for (String entry : fields.getProperty("products", "").split(",")) {
            String[] pair = entry.strip().split(":");
            if (pair.length == 2) {
                products.put(pair[0], Integer.parseInt(pair[1]));
            }
        }
        return new License(id, holder, Map.copyOf(products));
    }

    /** The installed key's license when its signature is good, else null. */
    private static License stored() {
        try {
            return verify(Files.readString(keyFile()).strip());
        } catch (IOException | RuntimeException e) {
            // No key file, or one that no longer checks out: the program runs as a trial.
            return null;
        }
    }

    /** The revoked ids the last update check recorded. */
    private static List<String> revokedIds() {
        try {
            return Files.readAllLines(revokedFile());
        } catch (IOException e) {
            return List.of();
        }
    }

    /** The state folder, {@code ~/.obvelio}. */
    static Path stateDir() {
        return Path.of(System.getProperty("user.home"), ".obvelio");
    }

    /** The file holding the revoked ids, one a line, written by {@link UpdateChecker}. */
    static Path revokedFile() {
        return stateDir().resolve("revoked.txt");
    }

    private static Path keyFile() {
        return stateDir().resolve("license.key");
    }
}
