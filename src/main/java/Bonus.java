/*
 * Runs the two full-screen Bonus screens. openShop or openMap sets active, the screen state, input
 * mode 2 and the soft keys, and leave undoes all of these, returning to state 3. While a screen is
 * open, updateShop and updateMap only pass keys on through GameCanvas.dispatchGameInput. Both
 * screens share cursor and notice, and each open clears them. A purchase spends Stats.count and
 * sets a bit in Game.items or in unlocks, both of which Game writes with the progress.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The Bonus screens opened from play: the shop (state 14), where points buy goods, and the map
 * (state 15), which travels to a room already seen.
 */
public final class Bonus
{
    /**
     * True from open until leave. leave checks it, so a second call, or the one made by reset,
     * changes nothing.
     */
    public static boolean active;
    /**
     * Bought unlocks, one bit each; saved with the progress.
     */
    static int unlocks;
    /**
     * 67 once cheats are on: progress is then not saved.
     */
    static int mode;
    /**
     * The goods: the hint item (Game item 0) and unlock 10, with their prices in points.
     */
    static final int[] PRICES = {3, 5};
    /**
     * In the shop this is good 0 or 1; on the map it is a room number from 0 to ROOMS - 1, laid
     * out COLUMNS to a row.
     */
    private static int cursor;
    /**
     * Text code shown under the screen, or 0 for none; any cursor move clears it.
     */
    private static int notice;
    private static final int COLUMNS = 6;

    /**
     * Leaves first, so the screen state and soft keys are restored before the unlocks and the
     * cheat mode are cleared.
     */
    public static void reset() {
        leave();
        unlocks = 0;
        mode = 0;
    }

    public static boolean isUnlocked(int n) {
        // Tests bit n of unlocks. After cheats unlocks is -1, so every n tests true.
        return (unlocks & (1 << n)) != 0;
    }

    public static boolean isHidingSoftKey() {
        return active;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Shared by both screens: the cursor starts at first, any notice is cleared, and input mode 2
     * and soft keys 21 and 23 replace those of play.
     */
    private static void open(int state, int first) {
        active = true;
        cursor = first;
        notice = 0;
        GameCanvas.screenState = state;
        GameCanvas.setInputMode(2);
        GameCanvas.setSoftKeys(21, 23);
    }

    public static void openShop() {
        open(14, 0);
    }

    public static void openMap() {
        // The map cursor starts on the room being played.
        open(15, Game.room);
    }

    /**
     * Back to play.
     */
    static void leave() {
        // Play state and soft keys are reset only when a screen was open.
        if (active) {
            active = false;
            GameCanvas.screenState = 3;
            GameCanvas.setInputMode(0);
            GameCanvas.setSoftKeys(13, 22);
        }
    }

    static boolean owns(int good) {
        // Good 0 is owned while Game item 0 is held, and any other good while unlock bit 10 is
        // set. Both read the live bits, so after cheats both goods show as owned.
        return good == 0 ? Game.hasItem(0) : isUnlocked(10);
    }

    /**
     * Buys a good when the points suffice and it isn't owned yet; otherwise says why not.
     */
    static void buy(int good) {
        // Ownership is checked before the price, so a good already owned never costs points again.
        if (owns(good)) {
            notice = 248;
        } else if (Stats.count < PRICES[good]) {
            // Example: with 4 points, good 1 at price 5 stops here, and nothing else changes.
            notice = 244;
        } else {
            // The price is taken off the points: 5 points buying good 0 at 3 leave 2.
            Stats.count -= PRICES[good];
            if (good == 0) {
                // Bit 0 of Game.items is the bit that hasItem(0) tests.
                Game.items |= 1;
            } else {
                unlocks |= 1 << 10;
            }
            notice = 247;
        }
    }

    public static void updateShop(long elapsed) {
        GameCanvas.dispatchGameInput();
    }

    public static void onShopKey(int action) {
        switch (action) {
            case 11:
            case 17:
                // With two goods, 1 - cursor toggles between 0 and 1, so either key moves to the
                // other good.
                cursor = 1 - cursor;
                notice = 0;
                break;
            case 4:
            case 5:
                // cursor is 0 or 1 here, because openShop starts it at 0 and only the toggle
                // changes it.
                buy(cursor);
                break;
            case 6:
                leave();
                break;
            default:
                break;
        }
    }

    public static void drawShop(Graphics g) {
        GameCanvas.drawPanel(g, 0, 0, 176, 208);
        Engine.drawText(g, 240, 7, 4, 162, Engine.lineHeight, 0, Graphics.HCENTER);
        Engine.drawString(g, Engine.getText(241) + Stats.count, 88, 8 + Engine.lineHeight, Graphics.HCENTER | Graphics.TOP);
        for (int good = 0; good < PRICES.length; good++) {
            // Each good takes three text lines: name, price and a gap. With lineHeight 12 the
            // goods start at y 40 and y 76.
            int y = 40 + good * 3 * Engine.lineHeight;
            if (good == cursor) {
                g.setColor(15699);
                g.fillRect(8, y, 160, 2 * Engine.lineHeight + 4);
            }
            Engine.drawText(g, 242 + good, 12, y + 2, 152, Engine.lineHeight, 0, Graphics.LEFT);
            // An owned good shows text 249 instead of a price; otherwise text 250 is followed by
            // the price.
            Engine.drawString(g, owns(good) ? Engine.getText(249) : Engine.getText(250) + PRICES[good], 12, y + 2 + Engine.lineHeight);
        }
        if (notice != 0) {
            Engine.drawText(g, notice, 8, 140, 160, 3 * Engine.lineHeight, 0, Graphics.HCENTER);
        }
        GameCanvas.drawSoftKeyIcons(g, 208 - GameCanvas.iconMargin);
    }

    public static void updateMap(long elapsed) {
        GameCanvas.dispatchGameInput();
    }

    /**
     * Moves the cursor over the grid of rooms; 4 or 5 travels to a seen room.
     */
    public static void handleInput(int dx, int dy, int action) {
        // dx moves one room and dy moves a row of COLUMNS. From room 5, dx 1 gives 6, the first
        // room of the second row. A target outside 0..ROOMS-1 leaves the cursor where it is.
        int next = cursor + dx + COLUMNS * dy;
        if (next >= 0 && next < Game.ROOMS) {
            cursor = next;
            notice = 0;
        }
        if (action == 4 || action == 5) {
            // Only seen rooms can be travelled to. leave restores play state 3 before the room is
            // entered.
            if (Game.isSeen(cursor)) {
                leave();
                Game.enterRoom(cursor);
            } else {
                notice = 246;
            }
        } else if (action == 6) {
            leave();
        }
    }

    public static void drawMap(Graphics g) {
        GameCanvas.drawPanel(g, 0, 0, 176, 208);
        Engine.drawText(g, 245, 7, 4, 162, Engine.lineHeight, 0, Graphics.HCENTER);
        for (int n = 0; n < Game.ROOMS; n++) {
            // Six columns, 24 px apart. Room 7 is column 1, row 1, so x = 40 and y = 28 +
            // lineHeight.
            int x = 16 + n % COLUMNS * 24;
            int y = 8 + Engine.lineHeight + n / COLUMNS * 20;
            // Fill colour: collected outranks seen, which outranks unseen.
            g.setColor(Game.isCollected(n) ? 0xFFD700 : Game.isSeen(n) ? 0x80A0FF : 0x203040);
            g.fillRect(x, y, 20, 16);
            // Border colour: the cursor outranks the room being played.
            g.setColor(n == cursor ? 0xFFFFFF : n == Game.room ? 0xFF4040 : 0x000000);
            g.drawRect(x - 1, y - 1, 21, 17);
        }
        if (notice != 0) {
            Engine.drawText(g, notice, 8, 140, 160, 3 * Engine.lineHeight, 0, Graphics.HCENTER);
        }
        GameCanvas.drawSoftKeyIcons(g, 208 - GameCanvas.iconMargin);
    }
}
