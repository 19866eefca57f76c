import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet once in this JVM, as the phone does, and types on its keys.
 */
final class Phone
{
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    static synchronized void start() {
        if (GameCanvas.midlet == null) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--logCallLocation", "false", "MV"});
        }
        waitUntil("the MIDlet started", new Condition() { boolean holds() { return GameCanvas.midlet != null; } });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameCanvas.midlet).getDisplayAccess();
    }

    /**
     * Presses and releases a key, each held for a few frames.
     */
    static void press(int code) {
        display().keyPressed(code);
        sleep(150);
        display().keyReleased(code);
        sleep(150);
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    /**
     * Holds a key down for ms.
     */
    static void hold(int code, long ms) {
        display().keyPressed(code);
        sleep(ms);
        display().keyReleased(code);
        sleep(150);
    }

    /**
     * Holds a key until the condition holds.
     */
    static void holdUntil(int code, String what, Condition condition) {
        display().keyPressed(code);
        try {
            waitUntil(what, condition);
        } finally {
            display().keyReleased(code);
        }
        sleep(150);
    }

    /**
     * Waits for play to settle after the drop into a room.
     */
    static void waitForPlay() {
        waitForState(3);
        waitUntil("the player landed", new Condition() { boolean holds() { return !Scene.isCutscene(); } });
    }

    /**
     * Starts the MIDlet and stops its frame loop, so that a test drives the game alone; returns
     * the screen image the sprites are drawn on.
     */
    static Image quiet() {
        start();
        waitForMenu(8, 0);
        GameCanvas.stop();
        sleep(300);
        Image screen = Image.createImage(176, 208);
        Engine.directGraphics = com.nokia.mid.ui.DirectUtils.getDirectGraphics(screen.getGraphics());
        return screen;
    }

    /**
     * A fresh game in room 0, as the frame loop starts one: loading (state 10), then play.
     */
    static void newGame() {
        Game.reset();
        Stats.count = 0;
        GameCanvas.screenState = 10;
        Game.start(true);
        GameCanvas.screenState = 3;
    }

    /**
     * Runs frames, each an update and then the drawing that places the sprites, until the drop
     * into the room ends.
     */
    static void land(Image screen) {
        for (int i = 0; i < 40 && Scene.isCutscene(); i++) {
            Game.update(65);
            Game.draw(screen.getGraphics());
        }
        if (Scene.isCutscene()) {
            throw new AssertionError("the player never landed");
        }
    }

    /**
     * Chooses the highlighted item that starts a game, then passes the intro page into play.
     */
    static void startGame() {
        press(SELECT);
        waitForState(12);
        press(SELECT);
        waitForPlay();
    }

    /**
     * From play through the in-game menu's main menu item and its confirmation (menu) to the title.
     */
    static void toMainMenu(int menu) {
        press(RIGHT_SOFT);
        waitForMenu(9, 10);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitForMenu(9, menu);
        press(SELECT);
        waitForMenu(8, 2);
    }

    static abstract class Condition {
        abstract boolean holds();
    }

    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(20);
        }
    }

    static void waitForMenu(final int state, final int menu) {
        waitUntil("menu " + menu + " in state " + state, new Condition() {
            boolean holds() { return GameCanvas.screenState == state && GameCanvas.currentMenu == menu && !loading() && Engine.updateTitle(0); }
        });
        sleep(200);
    }

    static void waitForState(final int state) {
        waitUntil("state " + state, new Condition() { boolean holds() { return GameCanvas.screenState == state && !loading(); } });
        sleep(200);
    }

    /**
     * True while the loading screen is up; keys pressed then are dropped.
     */
    static boolean loading() {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("renderActive");
            field.setAccessible(true);
            return ((Byte) field.get(null)).byteValue() != 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The screen as the player sees it now.
     */
    static int[] screen() {
        Image image = Image.createImage(176, 208);
        GameCanvas.instance.paint(image.getGraphics());
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    /**
     * True when some pixel of the screen has the colour; painting races the frame loop, so it
     * looks a few times.
     */
    static boolean shows(int rgb) {
        for (int tries = 0; tries < 5; tries++) {
            int[] pixels = screen();
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
            sleep(100);
        }
        return false;
    }

    /**
     * A new player's first run, English and sound on, up to the title menu.
     */
    static void toTitle() {
        start();
        waitForMenu(8, 0);
        press(SELECT);
        waitForMenu(8, 1);
        press(SELECT);
        waitForMenu(8, 2);
    }

    /**
     * The pixel at (x, y) of the screen.
     */
    static int pixel(int x, int y) {
        return screen()[y * 176 + x] & 0xFFFFFF;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {}
    }
}
