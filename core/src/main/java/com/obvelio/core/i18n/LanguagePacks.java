package com.obvelio.core.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * The language packs: English built in, others installed into the state folder, and the chosen one.
 */
public final class LanguagePacks {

    private static final String APP = "ObveLio";

    private LanguagePacks() {
    }

    /** A language pack: its code, such as "de", and its own name, such as "Deutsch". */
    public record Pack(String code, String name) {
    }

    /** Thrown by {@link #install} for a pack made for another application, or naming none. */
    public static final class ForeignPackException extends Exception {

        private final String appName;

        /** A pack for {@code appName}; null when the pack names no application. */
        public ForeignPackException(String appName) {
            super("Not an " + APP + " language pack: " + appName);
            this.appName = appName;
        }

        /** The application the pack is for, or null when it names none. */
        public String appName() {
            return appName;
        }
    }

    /** English first, then the installed packs in the order of their codes. */
    public static List<Pack> available() {
        List<Pack> packs = new ArrayList<>();
        packs.add(new Pack("en", name("en")));
        if (!Files.isDirectory(folder())) return packs;
        try (Stream<Path> files = Files.list(folder())) {
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".lang")).sorted().toList()) {
                Properties pack = read(file);
                packs.add(new Pack(pack.getProperty("lang.code"), pack.getProperty("lang.name")));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return packs;
    }

    /** Checks that {@code file} is a pack of this application and copies it into the state folder. */
    public static Pack install(Path file) throws IOException, ForeignPackException {
        Properties pack = read(file);
        String app = pack.getProperty("lang.app");
        if (!APP.equals(app)) throw new ForeignPackException(app);
        String code = pack.getProperty("lang.code");
        String name = pack.getProperty("lang.name");
        if (code == null || name == null) throw new IOException("Language pack without lang.code or lang.name: " + file);
        Files.createDirectories(folder());
        Files.copy(file, packFile(code), StandardCopyOption.REPLACE_EXISTING);
        return new Pack(code, name);
    }

    /** Stores {@code code} as the chosen language; {@link #apply} loads it. */
    public static void select(String code) {
        try {
            Files.createDirectories(stateFolder());
            Files.writeString(choiceFile(), code);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes the chosen pack current, else the system language's pack, else English. */
    public static void apply() {
        for (String code : new String[] {chosen(), systemLanguage()}) {
            Properties pack = code == null ? null : pack(code);
            if (pack != null) {
                Messages.use(code, pack);
                return;
            }
        }
        Messages.use("en", Messages.english());
    }

    /** The text for {@code key} in the language {@code code}, English when that has no pack or lacks it. */
    public static String get(String code, String key, Object... args) {
        Properties pack = pack(code);
        return Messages.format(pack == null ? Messages.english() : pack, code, key, args);
    }

    /** The own name of the language {@code code}, such as "English". */
    public static String name(String code) {
        return get(code, "lang.name");
    }

    /** True while the system language has no pack, so the site with more packs is worth a link. */
    public static boolean showSiteLink() {
        return pack(systemLanguage()) == null;
    }

    /** The pack for {@code code}, or null when none is installed. */
    private static Properties pack(String code) {
        if (code.equals("en")) return Messages.english();
        Path file = packFile(code);
        if (!Files.isRegularFile(file)) return null;
        try {
            return read(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stored choice, or null when none was made. */
    private static String chosen() {
        if (!Files.isRegularFile(choiceFile())) return null;
        try {
            return Files.readString(choiceFile()).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Properties read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return Messages.read(in);
        }
    }

    private static String systemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private static Path stateFolder() {
        return Path.of(System.getProperty("user.home"), ".obvelio");
    }

    private static Path folder() {
        return stateFolder().resolve("languages");
    }

    private static Path packFile(String code) {
        return folder().resolve(code + ".lang");
    }

    private static Path choiceFile() {
        return stateFolder().resolve("language");
    }
}
