/*
 * Exercises Trash.moveAll against a trash folder with files/ and info/ subfolders inside a temp
 * dir. The tests cover three things: moved files get .trashinfo records and free names; files are
 * left in place with a reason key when they changed, vanished, lie inside the library or have lost
 * their library copy; and a trash that cannot be created makes every file stay. Each snapshot
 * comes from snap, so it matches the file as it was at that moment.
 */
package com.obvelio.core.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrashTest {

    @TempDir
    Path dir;

    /**
     * The snapshot records the file's current size and modification time, so moveAll can spot a
     * later change. The stamp is left null, and target is the library copy to check for, or null
     * for none.
     */
    private static FileSnapshot snap(Path file, Path target) throws IOException {
        return new FileSnapshot(file, Files.size(file), Files.getLastModifiedTime(file).toMillis(), null, target);
    }

    private static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    @Test
    void movesFilesWithInfoAndFreeNames() throws IOException {
        Path bin = dir.resolve("trash");
        // A "my file.txt" already sits in the trash, so the incoming file of the same name must
        // take the free name "my file (2).txt".
        write(bin.resolve("files/my file.txt"), "old");
        Path a = write(dir.resolve("src/my file.txt"), "abc");
        Path b = write(dir.resolve("src/b"), "hello");
        // Has b's content and is given as b's snapshot target, so b passes the library copy check
        // that orphan fails in the next test.
        Path copy = write(dir.resolve("lib/documents/b"), "hello");
        List<String> activity = new ArrayList<>();

        // The stop check always answers false, so every item is processed; activity receives each
        // moved path as a String.
        Trash.Result result = new Trash(new Trash.Location(bin))
                .moveAll(List.of(snap(a, null), snap(b, copy)), dir.resolve("lib"), activity::add, () -> false);

        assertEquals(List.of(a, b), result.moved());
        assertEquals(List.of(), result.skipped());
        // Sum of the moved sizes: "abc" is 3 bytes and "hello" is 5, giving 8.
        assertEquals(8, result.bytes());
        assertEquals(List.of(a.toString(), b.toString()), activity);
        assertEquals("old", Files.readString(bin.resolve("files/my file.txt")));
        assertEquals("abc", Files.readString(bin.resolve("files/my file (2).txt")));
        assertEquals("hello", Files.readString(bin.resolve("files/b")));
        String info = Files.readString(bin.resolve("info/my file (2).txt.trashinfo"));
        // The record keeps the original path with its space escaped as %20. It carries a
        // DeletionDate to the second with no zone, and ends each line with \n.
        assertTrue(info.matches(Pattern.quote("[Trash Info]\nPath=" + a.getParent() + "/my%20file.txt\n")
                + "DeletionDate=\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\n"), info);
        assertTrue(Files.exists(bin.resolve("info/b.trashinfo")));
        assertTrue(Files.notExists(a) && Files.notExists(b));
    }

    @Test
    void skipsFilesThatMustStay() throws IOException {
        Path bin = dir.resolve("trash");
        Path lib = dir.resolve("lib");
        Path changed = write(dir.resolve("changed"), "abc");
        FileSnapshot changedSnap = snap(changed, null);
        // The snapshot saw 3 bytes and the file now holds 4, so the size no longer matches and the
        // reason is "changed".
        write(changed, "abcd");
        Path gone = dir.resolve("gone");
        // The snapshot matches, but the file lies inside the library folder, so it is skipped as
        // "inLibrary".
        Path inLib = write(lib.resolve("documents/a"), "a");
        Path orphan = write(dir.resolve("orphan"), "o");
        Trash trash = new Trash(new Trash.Location(bin));
        List<FileSnapshot> items = List.of(changedSnap, new FileSnapshot(gone, 1, 1, null, null),
                snap(inLib, null), snap(orphan, lib.resolve("documents/orphan")));

        Trash.Result result = trash.moveAll(items, lib, s -> { }, () -> false);

        assertEquals(List.of(new Trash.Skipped(changed, "changed"), new Trash.Skipped(gone, "gone"),
                new Trash.Skipped(inLib, "inLibrary"), new Trash.Skipped(orphan, "copyGone")), result.skipped());
        // With the stop check true from the start, nothing is moved or skipped and no bytes are
        // counted, so orphan stays.
        assertEquals(new Trash.Result(List.of(), List.of(), 0), trash.moveAll(List.of(snap(orphan, null)), lib,
                s -> { }, () -> true));
        assertTrue(Files.exists(changed) && Files.exists(inLib) && Files.exists(orphan));
    }

    @Test
    void trashThatCannotBeWrittenIsTheReason() throws IOException {
        Path blocker = write(dir.resolve("blocker"), "x");
        Path file = write(dir.resolve("a"), "a");
        // The trash path lies below a regular file, so its folders cannot be made. reasonToSkip
        // already reports "trashLocked" before any move is tried.
        Trash trash = new Trash(new Trash.Location(blocker.resolve("trash")));

        assertEquals("trashLocked", trash.reasonToSkip(file));
        Trash.Result result = trash.moveAll(List.of(snap(file, null)), dir.resolve("lib"), s -> { }, () -> false);
        assertEquals(List.of(new Trash.Skipped(file, "trashLocked")), result.skipped());
        assertTrue(Files.exists(file));
    }
}
