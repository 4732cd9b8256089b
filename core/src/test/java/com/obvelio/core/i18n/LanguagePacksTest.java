/*
 * Tests installing, listing and choosing language packs, which are key=value files naming
 * lang.app, lang.code and lang.name, plus keys for texts. Before each test user.home is pointed
 * into the temp folder, and after it the old value is restored. After each test English is
 * selected and applied again, so the shared state in Messages starts each test in English.
 */
package com.obvelio.core.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguagePacksTest {

    @TempDir
    Path dir;

    private String home;

    @BeforeEach
    void pointHome() {
        home = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
    }

    @AfterEach
    void restoreEnglish() {
        // Every test pairs select with apply before it reads Messages, so the reset makes the same
        // pair of calls.
        LanguagePacks.select("en");
        LanguagePacks.apply();
        System.setProperty("user.home", home);
    }

    private Path pack(String text) throws Exception {
        Path file = dir.resolve("pack.lang");
        Files.writeString(file, text);
        return file;
    }

    @Test
    void installedPackIsListedAndSpokenOnceChosen() throws Exception {
        // lang.app must name this program for install to accept the pack; the next test shows a
        // refusal otherwise.
        LanguagePacks.Pack pack = LanguagePacks.install(
                pack("lang.app=ObveLio\nlang.code=xx\nlang.name=Xänish\nlang.title=Sprache\n"));

        assertEquals(new LanguagePacks.Pack("xx", "Xänish"), pack);
        // English comes first in the list, so the newly installed pack is at index 1.
        assertEquals(pack, LanguagePacks.available().get(1));
        LanguagePacks.select("xx");
        LanguagePacks.apply();
        assertEquals("xx", Messages.language());
        assertEquals("Sprache", Messages.get("lang.title"));
        // The pack has no lang.cancel, so the English text is used.
        assertEquals("Cancel", Messages.get("lang.cancel"));
        assertEquals("Xänish", LanguagePacks.name("xx"));
    }

    @Test
    void packOfAnotherAppOrNoneIsRefused() throws Exception {
        // The exception carries the pack's lang.app value, or null when the pack has no such key.
        LanguagePacks.ForeignPackException other = assertThrows(LanguagePacks.ForeignPackException.class,
                () -> LanguagePacks.install(pack("lang.app=OtherApp\nlang.code=xx\nlang.name=X\n")));
        assertEquals("OtherApp", other.appName());
        LanguagePacks.ForeignPackException none = assertThrows(LanguagePacks.ForeignPackException.class,
                () -> LanguagePacks.install(pack("lang.code=xx\nlang.name=X\n")));
        assertNull(none.appName());
        // Neither refused pack was added, so English is the only one listed.
        assertEquals(1, LanguagePacks.available().size());
    }

    @Test
    void codeWithoutPackFallsBackToEnglish() {
        // "zz" has no pack, so the English text for lang.title is returned.
        assertEquals("Language", LanguagePacks.get("zz", "lang.title"));
    }

    @Test
    void systemLanguageIsUsedWhenTheChoiceHasNoPack() throws Exception {
        // The default locale is global to the JVM, so it is saved here and restored in finally
        // even if an assertion fails.
        Locale system = Locale.getDefault();
        try {
            Locale.setDefault(Locale.forLanguageTag("xx"));
            // The expected values show the link is shown while the system language xx has no
            // installed pack, and hidden once one is installed.
            assertTrue(LanguagePacks.showSiteLink());
            LanguagePacks.install(pack("lang.app=ObveLio\nlang.code=xx\nlang.name=X\n"));
            assertFalse(LanguagePacks.showSiteLink());
            // "zz" has no pack, so apply falls back to the system language xx rather than English.
            LanguagePacks.select("zz");
            LanguagePacks.apply();
            assertEquals("xx", Messages.language());
        } finally {
            Locale.setDefault(system);
        }
    }
}
