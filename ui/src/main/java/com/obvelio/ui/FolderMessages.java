package com.obvelio.ui;

import com.obvelio.core.cleanup.WriteCheck;
import com.obvelio.core.i18n.Messages;

/** The texts that tell why a folder cannot be used as the library. */
public final class FolderMessages {

    /** Longest path shown whole. */
    private static final int MAX_SHOWN = 80;

    private FolderMessages() {
    }

    /** A short line for the note under the folder field. */
    public static String note(WriteCheck.WriteFailure failure) {
        return Messages.get("folder.note." + word(failure.kind()));
    }

    /** A sentence that explains the failure and what to do. */
    public static String explain(WriteCheck.WriteFailure failure) {
        return Messages.get("folder.explain." + word(failure.kind()),
                displayPath(String.valueOf(failure.path())), failure.message());
    }

    /** {@code path}, shortened in the middle with "…" when it is longer than 80 characters. */
    public static String displayPath(String path) {
        if (path.length() <= MAX_SHOWN) {
            return path;
        }
        // The ellipsis takes one of the 80 characters; the end, which names the folder, gets the
        // larger half.
        int head = (MAX_SHOWN - 1) / 2;
        int tail = MAX_SHOWN - 1 - head;
        return path.substring(0, head) + "\u2026" + path.substring(path.length() - tail);
    }

    /** The key word of a failure kind. */
    private static String word(WriteCheck.FailureKind kind) {
        return switch (kind) {
            case PROTECTED -> "protected";
            case NOT_A_FOLDER -> "notAFolder";
            case READ_ONLY -> "readOnly";
            case NO_DRIVE -> "noDrive";
            case NO_PERMISSION -> "noPermission";
            case FULL -> "full";
            case TOO_LONG -> "tooLong";
            case OTHER -> "other";
        };
    }
}
