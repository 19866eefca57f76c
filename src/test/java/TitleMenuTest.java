/*
 * Walks the title menu by key presses, in name order, from one shared title screen. Options change
 * sound and language and restore them, and help opens each page and scrolls the long one. The
 * extra item sends a platform request, first to the emulator and then to RefusingPhone to force a
 * refusal. A pause from the emulator is resumed with key 5. Each test leaves the title cursor on
 * the first item, which the next test's DOWN counts rely on.
 */
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.*;

/**
 * The title menu's screens, each entered from the title with the cursor on its first item and
 * left back to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest
{
    @BeforeClass
    public static void toTitle() {
        Phone.toTitle();
    }

    @Test
    public void a_optionsTurnSoundOffAndChangeTheLanguage() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // The third title item opens options, menu 3; its first item opens sound, menu 4, and its
        // second opens language, menu 5.
        Phone.waitForMenu(8, 3);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 3);
        assertFalse(GameCanvas.isSoundEnabled());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 3);
        assertEquals("Neues Spiel", Engine.getText(214));
        assertEquals(1, GameCanvas.selectedLanguage);
        // back in English with sound for the other tests
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 5);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 3);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 4);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 3);
        assertTrue(GameCanvas.isSoundEnabled());
        assertEquals("New game", Engine.getText(214));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(8, 2);
        // The title cursor was left on the third item, so two UP presses bring it back to the
        // first.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
    }

    @Test
    public void b_helpShowsItsPagesAndScrollsLongText() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 6);
        // The help items open these pages in turn; after each, the right soft key returns to menu
        // 6 with its cursor kept, and DOWN moves to the next item.
        int[] pages = {19, 20, 21, 7};
        for (int i = 0; i < pages.length; i++) {
            Phone.press(Phone.SELECT);
            Phone.waitForMenu(8, pages[i]);
            if (pages[i] == 21) {
                // Whole screens are compared, so any change after DOWN counts as scrolling.
                int[] before = Phone.screen();
                Phone.press(Phone.DOWN);
                assertFalse("the long page scrolls", java.util.Arrays.equals(before, Phone.screen()));
            }
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitForMenu(8, 6);
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(8, 2);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
    }

    @Test
    public void c_extraOptionGoesToThePhoneAndShowsARefusal() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.sleep(300);
        // With the real emulator the request succeeds, leaving message state 0 and no exit
        // request.
        assertEquals("the phone took the request", 0, Engine.messageState);
        assertFalse(Engine.isExitRequested());
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // Swapping the emulator inside MIDletBridge makes the next request fail; the finally puts
        // the real one back even if an assertion fails.
        MIDletBridge.setMicroEmulator(new RefusingPhone(phone));
        try {
            // The cursor is still on the extra item, so SELECT repeats the request and the refusal
            // shows as message state 1 until key 5 clears it.
            Phone.press(Phone.SELECT);
            Phone.sleep(300);
            assertEquals(1, Engine.messageState);
            Phone.press('5');
            Phone.sleep(300);
            assertEquals(0, Engine.messageState);
        } finally {
            MIDletBridge.setMicroEmulator(phone);
        }
        Phone.waitForMenu(8, 2);
        Phone.press(Phone.UP);
    }

    @Test
    public void d_pauseShowsThePauseScreenAndKey5Resumes() {
        MIDletBridge.getMIDletAccess(GameCanvas.midlet).pauseApp();
        Phone.sleep(300);
        assertEquals("pause panel frame", 15120468, Phone.pixel(8, 80));
        Phone.press(Phone.SELECT);
        // The pixel is checked again after SELECT, so only key 5 is shown to leave the pause
        // screen.
        assertEquals("other keys do nothing while paused", 15120468, Phone.pixel(8, 80));
        Phone.press('5');
        Phone.sleep(300);
        assertTrue(Phone.pixel(8, 80) != 15120468);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(8, 2);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
    }

    /**
     * A phone that refuses every platform request.
     */
    static final class RefusingPhone implements MicroEmulator
    {
        /**
         * The real emulator, which receives every call except platformRequest unchanged.
         */
        private final MicroEmulator phone;

        RefusingPhone(MicroEmulator phone) {
            this.phone = phone;
        }

        public boolean platformRequest(String url) {
            // refuse is called with T as RuntimeException, so no checked exception needs declaring
            // here; the cast in refuse is unchecked and erased, so the ConnectionNotFoundException
            // itself is thrown and nothing is ever returned.
            return RefusingPhone.<RuntimeException>refuse(url);
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> boolean refuse(String url) throws T {
            throw (T) new ConnectionNotFoundException(url);
        }

        public RecordStoreManager getRecordStoreManager() { return phone.getRecordStoreManager(); }
        public Launcher getLauncher() { return phone.getLauncher(); }
        public String getAppProperty(String key) { return phone.getAppProperty(key); }
        public InputStream getResourceAsStream(String name) { return phone.getResourceAsStream(name); }
        public void notifyDestroyed(MIDletContext context) { phone.notifyDestroyed(context); }
        public void destroyMIDletContext(MIDletContext context) { phone.destroyMIDletContext(context); }
        public int checkPermission(String permission) { return phone.checkPermission(permission); }
    }
}
