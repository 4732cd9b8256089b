package com.obvelio.core.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Reads the update text: {@code key=value} lines naming the latest {@code version}, its
 * download {@code url} and the {@code revoked} license ids, comma-separated.
 */
public final class UpdateChecker {

    /** The latest version and where to download it. */
    public record Info(String version, String url) {
    }

    private final String url;

    /** A checker reading the update text at {@code url}, unless {@code attic.updateUrl} is set. */
    public UpdateChecker(String url) {
        this.url = url;
    }

    /** Fetches the update text, records its revoked ids in the state folder and returns its info. */
    public Info fetch() throws IOException {
        String override = System.getProperty("attic.updateUrl");
        String source = override == null || override.isBlank() ? url : override;
        Properties fields = new Properties();
        try (InputStream in = URI.create(source).toURL().openStream()) {
            fields.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        List<String> revoked = Arrays.stream(fields.getProperty("revoked", "").split(","))
                .map(String::strip).filter(id -> !id.isEmpty()).toList();
        Files.createDirectories(LicenseManager.stateDir());
        Files.write(LicenseManager.revokedFile(), revoked);
        return new Info(fields.getProperty("version"), fields.getProperty("url"));
    }

    /** Whether dotted version {@code a} is newer than {@code b}; missing parts count as 0. */
    public static boolean isNewer(String a, String b) {
        String[] left = a.strip().split("\\.");
        String[] right = b.strip().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int x = i < left.length ? Integer.parseInt(left[i]) : 0;
            int y = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
