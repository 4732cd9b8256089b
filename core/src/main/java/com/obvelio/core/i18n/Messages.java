package com.obvelio.core.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * The program's texts in the current language, with English for a key the
 * current pack lacks and the key itself when no pack has it.
 */
public final class Messages {

    private static final Properties ENGLISH = loadEnglish();

    private static volatile Properties current = ENGLISH;
    private static volatile String code = "en";

    private Messages() {
    }

    /** The text for {@code key}, formatted with MessageFormat when arguments are given. */
    public static String get(String key, Object... args) {
        return format(current, code, key, args);
    }

    /** A whole number with the current language's grouping, such as "1,234". */
    public static String count(long n) {
        return NumberFormat.getIntegerInstance(locale(code)).format(n);
    }

    /** A size such as "1.5 MB"; a negative size, meaning unknown, shows as unknown. */
    public static String bytes(long n) {
        if (n < 0) return get("size.unknown");
        if (n < 1024) return get("size.bytes", count(n));
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = n / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(locale(code), "%.1f %s", value, units[unit]);
    }

    /** The current language's code, such as "en". */
    public static String language() {
        return code;
    }

    /** The current language's own name, such as "English". */
    public static String languageName() {
        return format(current, code, "lang.name");
    }

    /** Makes {@code pack} the current language. */
    static void use(String packCode, Properties pack) {
        current = pack;
        code = packCode;
    }

    static Properties english() {
        return ENGLISH;
    }

    /** A text of {@code pack}, English when the pack lacks it, the key when neither has it. */
    static String format(Properties pack, String packCode, String key, Object... args) {
        String text = pack.getProperty(key, ENGLISH.getProperty(key));
        if (text == null) return key;
        return args.length == 0 ? text : new MessageFormat(text, locale(packCode)).format(args);
    }

    /** Reads a pack file: UTF-8 properties. */
    static Properties read(InputStream in) throws IOException {
        Properties pack = new Properties();
        pack.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        return pack;
    }

    private static Locale locale(String packCode) {
        return Locale.forLanguageTag(packCode);
    }

    private static Properties loadEnglish() {
        try (InputStream in = Messages.class.getResourceAsStream("en.lang")) {
            return read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
