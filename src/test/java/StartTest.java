/*
 * Starts the MIDlet for the first time, choosing the second language and turning sound off before
 * the title appears. It then fakes a fresh start to check that both choices come back from the
 * stored records. The second test depends on the first having run.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The first run from the MIDlet, then a second start of the title that remembers the settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    @Test
    public void a_firstRunAsksLanguageAndSoundThenOpensTheTitle() {
        Phone.start();
        Phone.waitForState(1);
        assertTrue("splash background from the first palette entry", Phone.shows(0x203060));
        Phone.waitForMenu(8, 0);
        assertEquals(2, Engine.languageNames.length);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // Text 104 already comes from the second language when menu 1 opens.
        Phone.waitForMenu(8, 1);
        assertEquals("Ja", Engine.getText(104));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForState(4);
        Phone.waitForMenu(8, 2);
        assertFalse(GameCanvas.isSoundEnabled());
        assertTrue("left title image", Phone.shows(0xE8B030));
        assertTrue("right title image", Phone.shows(0xE88030));
        assertTrue("title sprite", Phone.shows(0x40C040));
    }

    @Test
    public void b_secondStartRemembersLanguageAndSound() {
        // what a new process would have before reading its records
        GameCanvas.selectedLanguage = -1;
        GameCanvas.setSoundEnabled(true);
        Engine.loadLanguage(0);
        // Screen state 2 rereads the stored settings, which must undo the language and sound
        // values set just above.
        GameCanvas.screenState = 2;
        Phone.waitForMenu(8, 1);
        assertEquals(1, GameCanvas.selectedLanguage);
        assertEquals("Ja", Engine.getText(104));
        assertFalse(GameCanvas.isSoundEnabled());
    }
}
