package com.obvelio.core.cleanup;

import com.obvelio.core.i18n.Messages;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Sorts files into broad types by file extension.
 */
public final class FileTypes {

    /** Types that are reported as {@code "other"}. */
    static final Set<String> DOCUMENT_TYPES = Set.of("doc");

    private static final Map<String, String> TYPE_BY_EXTENSION = new HashMap<>();

    static {
        register("photo", "jpg jpeg png gif heic heif webp bmp tif tiff raw cr2 cr3 nef arw dng orf rw2");
        register("video", "mp4 mov avi mkv 3gp m4v wmv webm mpg mpeg mts m2ts");
        register("audio", "mp3 m4a opus ogg oga wav aac flac amr wma");
        register("doc",   "pdf doc docx xls xlsx ppt pptx odt ods odp rtf txt csv md pages numbers key");
        register("mail",  "eml msg mbox pst ost");
        register("contact", "vcf vcard");
        register("archive", "zip 7z rar tar gz tgz bz2 xz zst");
    }

    private FileTypes() {
    }

    private static void register(String type, String extensions) {
        for (String ext : extensions.split(" ")) {
            // An extension listed under two types keeps the type registered last.
            TYPE_BY_EXTENSION.put(ext, type);
        }
    }

    /** The {@code free.type.*} category for one file name; {@code "other"} when the extension is unknown. */
    static String typeOf(String fileName) {
        // Both '/' and '\' count as separators on any platform, so "a\b.JPG" and "a/b.JPG" both
        // yield "b.JPG".
        String base = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        int dot = base.lastIndexOf('.');
        // dot <= 0 covers a name with no dot and a name such as ".jpg" that starts with its only
        // dot; both count as unknown. ROOT lowercasing maps "X.JPG" to photo under any default
        // locale.
        String type = dot <= 0 ? null : TYPE_BY_EXTENSION.get(base.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null || DOCUMENT_TYPES.contains(type) ? "other" : type;
    }

    /**
     * Localized names of the types found among a list of file paths or names,
     * most frequent first, with "other" after the other types of equal count.
     */
    public static String summarize(Collection<?> files) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Object file : files) {
            // A Path contributes only its file name. Other objects go through String.valueOf, so
            // null becomes "null" and counts as "other".
            String name = String.valueOf(file instanceof Path path ? path.getFileName() : file);
            counts.merge(typeOf(name), 1, Integer::sum);
        }
        // The stream is ordered and its sort is stable, so types with equal counts keep first-seen
        // order, except that "other" moves behind them.
        List<String> ordered = counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(e -> e.getKey().equals("other") ? 1 : 0))
                .map(Map.Entry::getKey)
                .toList();
        StringBuilder sb = new StringBuilder();
        for (String type : ordered) {
            if (sb.length() > 0) sb.append(Messages.get("free.type.sep"));
            sb.append(Messages.get("free.type." + type));
        }
        return sb.toString();
    }
}
