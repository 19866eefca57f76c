/*
 * Runs the game loop and the screen flow of the application on a MIDP canvas. run(), on its own
 * thread, paces frames to 65 ms, turns queued key presses into keyEvents masks, advances a state
 * machine keyed on screenState (startup loading, splash, title, menus, text screens, game loading,
 * play, shop, map, exit) and then repaints. paint() draws by the same screenState, or draws a
 * loading overlay while a RenderThread is active between startLoading and stopLoading. Menus come
 * from menuScript, a flat list of text ids split by -1 separators, with a back stack of saved
 * cursor positions and a kind per menu that chooses its layout, drawing and input. All state is
 * static and shared between the run thread, the thread that calls paint and the key callbacks, and
 * stateFlags coordinates pausing between them. Small helpers used elsewhere live here too: an
 * integer square root, a CRC-32 table and checksum, progress-bar pacing and music control.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas
extends Canvas
implements Runnable, PlayerListener
{
    /**
     * The masks of the current input mode. A press queues each mask that shares a bit with the
     * key's one-hot mask. While this is null, presses still reach Engine but nothing is queued and
     * run() produces no keyEvents.
     */
    private static int[] keyMasks = null;
    /**
     * The last digits typed, read as one decimal number below digitsModulus.
     */
    private static int typedDigits;
    /**
     * 10^8 after initKeys, which bounds typedDigits to eight digits.
     */
    private static int digitsModulus;
    /**
     * Gates the digit counter in keyPressed. run() enables it only while the title menu 2 takes
     * input.
     */
    private static boolean codeInputEnabled = true;
    /**
     * Up to 6 held entries. heldMasks holds a mask from keyMasks and heldTimes the time it may next
     * fire, where 0 means it has not fired yet.
     */
    private static long[] heldTimes;
    private static int[] heldMasks;
    /**
     * Number of live entries at the front of heldMasks and heldTimes. The entries stay packed,
     * because keyReleased shifts later entries down.
     */
    private static int heldCount = 0;
    /**
     * 0 makes each press fire once, for one frame. 1 and 2 keep held entries until the key is
     * released. Set through setInputMode.
     */
    private static byte keyRepeatMode;
    private static int keyReadPos;
    /**
     * A key's position in this table is its bit number: KEY_NUM5 at index 5 gives mask 32, code -6
     * at index 12 gives 4096, and code -1 at index 22 gives 4194304. The 0 entries pad the odd
     * slots from 13 to 25. Codes not found map to index 26, which is bit 0x4000000.
     */
    private static final short[] keyMap = new short[]{KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_POUND, KEY_STAR, -6, 0, -7, 0, -5, 0, -3, 0, -4, 0, -1, 0, -2, 0, -32764};
    /**
     * Masks fired this frame, at most 6. run() fills them before the state update and clears them
     * after it, so each consumer reads only the current frame's events.
     */
    public static int[] keyEvents;
    public static int keyEventCount = 0;
    /**
     * Bit 1 and bit 2 are set by the two digit codes in keyPressed. Other code compares the whole
     * value with 0 or 1.
     */
    private static int cheatFlags;
    /**
     * Time of the last accepted press of code -6. Another press of it within 500 ms is dropped.
     */
    private static long lastSoftKeyTime;
    public static GameCanvas instance;
    /**
     * Start time for the next frame, 65 ms after the previous frame's start. It stays 0 until the
     * first frame seeds it.
     */
    private static long nextFrameTime = 0L;
    /**
     * Time sampled at the start of the frame, after any pacing sleep.
     */
    private static long currentTime;
    private static long lastFrameTime = 0L;
    /**
     * Bit 1 means the loop runs, and bits 1 and 2 together mean paused. Bit 4 is added by the
     * constructor and by resume() and lets pause() act. Bit 8 marks a pause being entered. After
     * construction the value is 5 while running, 3 while paused and 0 once stopped.
     */
    private static int stateFlags = 1;
    public static Random random;
    /**
     * The drawing code uses the literals 88 and 104, the halves of these sizes, for the centre of
     * the screen.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * 1 while the RenderThread shows the loading overlay; paint then draws only the overlay.
     */
    private static byte renderActive = 0;
    private static RenderThread renderThread;
    private static long splashElapsed = 0L;
    private static Image splashImage = null;
    /**
     * -1 before the first splash. spl0.png, spl1.png and so on are shown in order.
     */
    private static short splashIndex = -1;
    /**
     * Colour read from the current splash image's palette and filled behind the image.
     */
    private static int splashBgColor;
    /**
     * Lookup table for crc32, built by initCrcTable and dropped by freeCrcTable.
     */
    private static int[] crcTable;
    public static MV midlet;
    /**
     * Offset of the loading-screen sun, which is drawn at screenWidth - sunX and 52 - sunY. It
     * therefore crosses from right to left, rising and then sinking.
     */
    private static int sunX;
    private static int sunY;
    private static int sunDirection = 1;
    private static boolean sunTurned = false;
    /**
     * 0 while paletteIndex climbs and 1 while it falls. paletteIndex selects the column of
     * paletteColors used for the loading scene.
     */
    private static byte paletteDirection;
    private static int paletteIndex;
    private static long paletteTimer;
    /**
     * Loading percentage, kept in 1..99, or 100, by setProgress.
     */
    private static int progress;
    /**
     * Wall-clock time of the last updateLoading tick.
     */
    private static long lastTickTime = System.currentTimeMillis();
    /**
     * When the current loading overlay began. adjustProgressSpeed divides by the whole seconds
     * elapsed since then.
     */
    private static long progressStartTime;
    /**
     * Milliseconds gathered toward the next progress step.
     */
    private static long progressAccum;
    /**
     * Milliseconds per progress point, 5000 / rate as set by setProgressRate.
     */
    private static int progressStep;
    /**
     * Selects what run() updates and what paint() draws. Values without a case, such as -1 and
     * -2000, leave both idle while setup code runs.
     */
    public static int screenState;
    /**
     * Gates all music started by this class; Game stores it with the settings.
     */
    private static boolean soundEnabled = true;
    /**
     * Index into Engine.languageNames, or -1 until a language is chosen.
     */
    public static int selectedLanguage = -1;
    /**
     * Tells state 10 how to start a game: 1 restores a save, 2 starts a new game and 4 starts the
     * tutorial.
     */
    private static byte menuAction = 0;
    public static boolean restoreRequested = false;
    public static boolean resumeRequested = false;
    public static boolean cheatUnlocked = false;
    /**
     * Title halves, loaded once by initMenuKind(1). releaseTitle drops them so the next title
     * screen reloads them.
     */
    private static Image titleLeftImage;
    private static Image titleRightImage;
    /**
     * Nine colour sets of nine steps each. Each row is one part of the loading scene and the
     * column is paletteIndex. updateLoading bounds that index by the number of rows, so every row
     * needs at least that many steps.
     */
    private static int[][] paletteColors = new int[][]{
        {8963581, 8238842, 7579381, 6920434, 6195437, 5536491, 4811494, 4152547, 3043044},
        {6928383, 6004985, 5147122, 4289260, 3431397, 2573535, 1715672, 857810, 204},
        {15654041, 14996379, 14404253, 13812383, 13220513, 12628386, 12036516, 11378854, 10786984},
        {15983525, 15391654, 14799784, 14207656, 13615787, 13089452, 12497581, 11905455, 11313584},
        {16444334, 15852206, 15260335, 14668464, 14076338, 13550003, 12958132, 12366261, 11774134},
        {16511432, 15985095, 15524552, 14998472, 14537929, 14011849, 13485513, 13485513, 12564425},
        {6737049, 6473114, 6340764, 6076829, 5944480, 5680545, 5680545, 5284260, 5086117},
        {9429759, 6339068, 5810679, 5282548, 4754415, 4226284, 3697895, 3169764, 2641631},
        {16776960, 16776960, 16776960, 16776960, 16776960, 16776960, 16776960, 16776960, 16776960}
    };
    /**
     * Play mode: each mask is a single key's own bit, so each key yields exactly its own event.
     */
    private static int[] playKeyMasks = new int[]{4194304, 16777216, 262144, 1048576, 65536, 4096, 16384, 2048, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1, 1024};
    /**
     * Holds the same values as playKeyMasks; setInputMode(2) uses it with one event per press.
     */
    private static int[] pressKeyMasks = new int[]{4194304, 16777216, 262144, 1048576, 65536, 4096, 16384, 2048, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1, 1024};
    /**
     * Menu mode pairs keys. 4194308 is code -1's bit 4194304 plus KEY_NUM2's bit 4, 16777472 is -2
     * with KEY_NUM8, 262160 is -3 with KEY_NUM4, 1048640 is -4 with KEY_NUM6 and 65568 is -5 with
     * KEY_NUM5. The last three masks are codes -6 and -7 and KEY_STAR, each alone.
     */
    private static int[] menuKeyMasks = new int[]{4194308, 16777472, 262160, 1048640, 65568, 4096, 16384, 2048};
    public static byte menuStyle;
    /**
     * Animated figure drawn below the title panel.
     */
    private static AnimatedSprite titleSprite;
    /**
     * Set when a game finished loading while paused; the play music is then not started.
     */
    public static boolean pendingPause = false;
    /**
     * Public table read outside this class; its 82 values never decrease.
     */
    public static short[] frequencyTable = new short[]{
        0, 0, 14, 30, 43, 64, 79, 95,
        116, 140, 153, 160, 167, 188, 209, 230,
        251, 273, 294, 316, 337, 359, 380, 401,
        424, 443, 460, 497, 503, 514, 521, 526,
        533, 540, 547, 554, 559, 568, 575, 585,
        590, 593, 594, 597, 606, 616, 620, 625,
        637, 641, 647, 652, 656, 665, 668, 676,
        689, 705, 721, 737, 753, 754, 759, 761,
        767, 771, 774, 788, 804, 812, 818, 821,
        826, 831, 845, 859, 873, 887, 901, 915,
        926, 934
    };
    /**
     * Filled with 936 entries by loadBehaviorTable, and null until then.
     */
    public static long[] behaviorTable = null;
    /**
     * Public table read outside this class: 35 rows, most of them four values long, with row 22
     * empty.
     */
    public static short[][] stageTable = new short[][]{
        {0, 0, 0, 0},
        {3, 5, 7, 6},
        {1, 7, 10, 9},
        {2, 8, 15, 7},
        {3, 12, 17, 8},
        {5, 10, 20, 12},
        {1, 2, 3, 1},
        {1, 3, 5, 5},
        {50, 150, 200, 30},
        {15, 25, 35, 7},
        {15, 25, 35, 7},
        {15, 25, 35, 7},
        {15, 25, 35, 7},
        {10, 15, 20, 7},
        {2, 3, 5, 10},
        {5, 10, 20, 10},
        {10, 20, 30, 5},
        {1, 1, 1, 1},
        {1, 2, 5, 3},
        {1, 2, 3, 5},
        {1, 2, 3, 1},
        {1, 1, 1, 10},
        new short[0],
        {1, 2, 3, 1},
        {1, 2, 3, 1},
        {1, 1, 1, 10},
        {1, 1, 1, 20},
        {1, 1, 1, 20},
        {1, 1, 1, 20},
        {1, 1, 1, 20},
        {1, 1, 1, 20},
        {1, 1, 1, 5},
        {1, 1, 1, 5},
        {10, 25, 50, 1},
        {10, 25, 50, 1}
    };
    /**
     * Public table read outside this class; its rows differ in length.
     */
    public static short[][] eventTable = new short[][]{
        {1024, 259, 2, 4},
        {2048, 2850, -6, 2},
        {768, -8},
        {0, -1, 11526, 1, 1},
        {0, -1, 11531, 2, 1},
        {2048, 11531, -11, 1},
        {0, 11531, 11529, 2, 1},
        {1024, 260, 2, 4},
        {256, 11529, 90, 50, 0},
        {512, 40, 50, 4, 12, 1},
        {2560, 0, 0, 0, 0, 0},
        {1280, 27, 3, 0, 0},
        {1024, 263, 2, 4},
        {0, 11275, 6424, 1, 1},
        {1280, 8, 1, -1, 1},
        {2560, -1, 2, 0, 1, 1},
        {0, 6424, 1041, 2, 1},
        {1536, 2831, 0},
        {2560, 0, 0, 0, 0, 0},
        {2816, 1038, 0, 0, 0},
        {2048, 1040, -11, 1},
        {1024, 264, 2, 4},
        {256, 1041, 75, 75, 0},
        {768},
        {1024, 265, 2, 4},
        {768},
        {2560, -1, 0, 0, 0, 0},
        {1280, 27, 3, -1, 1},
        {1024, 266, 2, 4},
        {3072, 0, 0},
        {2304, 2},
        {3328, 2},
        {1024, 273, 2, 4},
        {0, -1, 6421, 1, 1},
        {1280, 0, -1, 3, 0},
        {2816, 6672, 3, 0, 1},
        {1024, 274, 2, 4},
        {256, 6672, 90, 50, -1},
        {1280, 18, 2, 3, 0},
        {1024, 275, 2, 4},
        {1280, 18, 4, 3, 0},
        {3584, 1, 167},
        {0, -1, 4631, 2, 1},
        {1024, 276, 2, 4},
        {256, 4631, 90, 50, -1},
        {768, -1, 2},
        {1024, 277, 2, 4},
        {3840, 3},
        {1024, 278, 2, 4},
        {768},
        {3073, 1, 1},
        {1792, 62, 0, -1},
        {769},
        {0, -1, 5127, 3, 2},
        {1, 5127, -1, 5, 1},
        {768, -1, 5},
        {1536, 6440},
        {1792, 61, -1, -1},
        {768, -1, 2},
        {2304},
        {769, -1, 2},
        {1024, 268, 2, 4},
        {0, -1, -1, 2, 1},
        {1281, 11, -1, 0, 1},
        {0, -1, -1, 1, 1},
        {1024, 270, 2, 0},
        {1, -2, -2, 1, 0},
        {3072, 2, 0},
        {0, -1, 2845, 0, 1},
        {2816, 3098, -2, 0, 0},
        {1024, 283, 2, 4},
        {256, 2845, 75, 75, -1},
        {2048, -1, -13, 1},
        {769},
        {1025, 279, 2, 4}
    };
    /**
     * Every menu's items as text ids, with each menu closed by -1. Menu n starts after the n-th
     * separator: menu 0 is {217}, menu 1 is {104, 105}, and menu 2 begins at 215. The ids 301..335
     * form menu 11, which initMenuKind overwrites. The final block of five 164 entries is menu 25,
     * which showOptions and clearOptions rewrite.
     */
    public static short[] menuScript = new short[]{
        217, -1, 104, 105, -1, 215, 214, 219,
        220, 221, 102, 103, 100, -1, 106, 217,
        110, -1, 104, 105, -1, 217, -1, 118,
        122, 125, 216, -1, 218, -1, 107, -1,
        223, -1, 210, 132, 102, 103, 208, 209,
        100, 101, 116, -1, 301, 302, 303, 304,
        305, 306, 307, 308, 309, 310, 311, 312,
        313, 314, 315, 316, 317, 318, 319, 320,
        321, 322, 323, 324, 325, 326, 327, 328,
        329, 330, 331, 332, 333, 334, 335, -1,
        212, -1, 111, 112, -1, 105, -1, 226,
        -1, 108, -1, 213, -1, 117, -1, 119,
        121, -1, 123, -1, 126, 127, -1, 104,
        105, -1, 165, 165, 165, 165, 165, 165,
        165, 165, 165, 165, 165, 165, 165, 165,
        165, 165, 165, 165, 165, 165, 165, -1,
        165, -1, 164, 164, 164, 164, 164, -1
    };
    /**
     * Layout kind per menu number: 0 is a boxed list, 1 the title screen, 2 text pages and 3 the
     * collection grid. Kinds 4 and 5 have no case in initMenuKind, drawMenu or updateMenu.
     */
    private static short[] menuKinds = new short[]{0, 0, 1, 0, 0, 0, 0, 2, 2, 2, 0, 3, 2, 0, 0, 4, 2, 2, 2, 2, 2, 2, 0, 0, 5, 0};
    /**
     * Title text id per menu, or -1 for no title.
     */
    private static short[] menuTitles = new short[]{-1, 106, -1, 102, 106, 217, 103, 216,
        -1, -1, 211, 109, -1, 110, 222, -1, -1, -1, -1, 118,
        122, 125, 227, 207, -1, -1};
    /**
     * Number of the open menu and index into menuKinds and menuTitles, -1 when none is open.
     * menuStart is the position of that menu's first visible item.
     */
    public static int currentMenu;
    public static int menuStart;
    /**
     * Position in menuScript of the highlighted item. In menus 0 and 5 it holds a language index
     * instead. It is -1 when no menu is open.
     */
    private static int cursor;
    /**
     * Index of the top saved cursor in menuStack, or -1 when the stack is empty.
     */
    private static int stackTop;
    /**
     * Saved cursor positions of the menus under the open one. Each one's menu is recovered with
     * menuIndexOf.
     */
    private static int[] menuStack;
    /**
     * False while a menu is being set up, so drawMenu skips that frame.
     */
    private static boolean menuReady = true;
    /**
     * Wrapper for the Graphics being drawn, used by drawHighlight for the mirrored marker.
     * drawMenu kind 0 and drawLanguageItem refresh it.
     */
    private static DirectGraphics directGraphics;
    /**
     * Title-screen panel geometry set by initMenuKind(1). contentWidth and contentHeight are the
     * list area inside the panel.
     */
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int contentWidth;
    private static int contentHeight;
    /**
     * Text box spacing set by setTextBoxStyle.
     */
    private static int paddingTop;
    private static int paddingBottom;
    private static int arrowSpaceTop;
    private static int arrowSpaceBottom;
    private static int insetLeft;
    private static int insetRight;
    /**
     * Whether drawTextBox draws the scroll arrows.
     */
    private static boolean showScrollHints = true;
    /**
     * Whether a single item that needs no scrolling is centred vertically.
     */
    private static boolean centerSingle = true;
    /**
     * First text line shown, counted in lines across all items and separators.
     */
    private static int scrollOffset;
    /**
     * Lines that do not fit, which is totalSize - pageSize. A value of 0 or less means no
     * scrolling.
     */
    private static int scrollMax;
    /**
     * Box size in pixels, from setTextBox.
     */
    public static int listHeight;
    public static int listWidth;
    /**
     * Text ids in the box. A negative id is still counted through lineCount but is not drawn.
     */
    private static int[] listItems;
    /**
     * Lines of all items, plus the separator lines between them.
     */
    private static int totalSize;
    /**
     * Lines that fit in one page; scrollText moves by this many.
     */
    private static int pageSize;
    /**
     * Blank lines between items.
     */
    private static int separatorSize = 1;
    /**
     * Half the pixels left below the last whole line when the box scrolls; this is added to the
     * text top.
     */
    private static int centerOffset = 0;
    /**
     * While set, the text box runs a 600 ms cycle that blinks its down arrow. It clears when the
     * last page is reached, and select cannot leave state 12 before then.
     */
    public static boolean autoScroll = false;
    /**
     * Milliseconds into the current 600 ms blink cycle.
     */
    private static long scrollTimer;
    /**
     * Width of the status-box column in the collection view, 1.5 times the height of icons[17].
     */
    private static int columnWidth;
    /**
     * Position in menuScript of each collection page's first entry.
     */
    private static int[] pageStarts;
    private static int pageIndex;
    /**
     * Text lines that fit on one collection page.
     */
    private static int rowLimit;
    /**
     * Number of entries on the final collection page.
     */
    private static int lastPageLength;
    /**
     * Text id of the scrolling line at the bottom of the collection view; marqueeOffset is its
     * distance in pixels from the right edge.
     */
    private static int marqueeItem;
    private static int marqueeOffset;
    /**
     * True when a list does not fit and scrolls with arrows. visibleIndex is then the cursor's row
     * in the window.
     */
    private static boolean paged;
    /**
     * Height of the item last measured or drawn; a scratch value.
     */
    private static int itemHeight;
    /**
     * Row of the cursor among the rows shown.
     */
    private static int visibleIndex;
    /**
     * Number of rows that fit; visibleSpan is their total height in pixels.
     */
    private static int visibleCount;
    private static int visibleSpan;
    /**
     * Height of the menu title area, including 4 px of padding.
     */
    private static int headerHeight;
    /**
     * Language index picked in menus 0 and 5. It is saved before cursor is reset for
     * handleMenuSelect.
     */
    private static int chosenLanguage;
    /**
     * Whether record 0 exists. When false, item 215 is hidden.
     */
    public static boolean hasSave = false;
    /**
     * True while menus are opened from a running game. It switches item visibility and changes
     * where item 102 leads.
     */
    private static boolean gameStarted = false;
    /**
     * True while the collection is open after being opened from play through toggleCollection.
     */
    private static boolean collectionOpen = false;
    /**
     * Text and target menu for item 102, as one pair before a game and an InGame pair during one.
     * A target of -1 disables the item.
     */
    private static short optionsItemText;
    private static int optionsItemMenu;
    private static short optionsItemTextInGame;
    private static int optionsItemMenuInGame;
    /**
     * 25 icons loaded by loadIcons. Entries 10 and 16 are freed after loading, so they must not be
     * drawn.
     */
    public static Image[] icons;
    /**
     * Distance from a side edge to each soft-key icon's centre, and from the bottom to the icon
     * row.
     */
    public static int iconMargin;
    /**
     * Icon index shown over each soft key, or -1 for none.
     */
    private static int leftIcon;
    private static int rightIcon;
    /**
     * icons[18] redrawn with its width and height swapped, used as the up and down scroll arrows.
     */
    private static Image arrowLeft;
    private static Image arrowRight;
    /**
     * Counter that swings between 0 and 4 in the collection view.
     */
    private static byte pulseStep;
    private static byte pulseDirection;
    /**
     * Blink phase of item 219, flipped every 500 ms.
     */
    private static boolean blinkOn;
    private static long blinkTimer;

    /**
     * Linear search of keyMap. The index found is the key's bit number, so keyIndex(KEY_NUM9) is 9
     * and its mask is 512. All unlisted codes share index 26.
     */
    private static int keyIndex(int keyCode) {
        for (int index = 0; index < keyMap.length; index++) {
            if (keyMap[index] == keyCode) {
                return index;
            }
        }
        return 26;
    }

    /**
     * Called on key press. It queues, at most 6 entries in all, each mask in keyMasks that shares
     * a bit with this key, with time 0; run() turns those entries into keyEvents.
     */
    public final void keyPressed(int keyCode) {
        // Debounce for code -6. A press within 500 ms of the last accepted one is dropped before
        // anything else sees it, Engine included.
        if (keyCode == -6) {
            if (System.currentTimeMillis() - lastSoftKeyTime < 500L) {
                return;
            }
            lastSoftKeyTime = System.currentTimeMillis();
        }
        // While paused (bits 1 and 2 both set), every key except KEY_NUM5 is ignored. KEY_NUM5
        // drops queued input and resumes, and its press is not passed on.
        if ((stateFlags & 3) == 3) {
            if (keyCode == KEY_NUM5) {
                heldCount = 0;
                keyEventCount = 0;
                resume();
                return;
            }
            return;
        }
        // digits typed in a row form cheat codes
        if (codeInputEnabled && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // digitsModulus is 10^8, so typedDigits holds the last eight digits typed, read as one
            // number; typing 1, 2, 3 after a reset gives 123. On a match the flag bit is set and
            // the counter starts again.
            typedDigits = (typedDigits * 10 + (keyCode - KEY_NUM0)) % digitsModulus;
            // Bits only accumulate here. They are cleared by initKeys, by item 215 and by state 10
            // when menuAction is 3. Other checks compare the value with 0 and 1, so entering both
            // codes gives 3, which matches neither.
            switch (typedDigits) {
                case 61363848:
                    cheatFlags |= 2;
                    typedDigits = 0;
                    break;
                case 84838484:
                    cheatFlags |= 1;
                    typedDigits = 0;
                    break;
                default:
                    break;
            }
        }
        // Engine hears every press as its one-hot mask, whatever the input mode. For example, code
        // -5 is index 16, giving mask 65536.
        int mask = 1 << keyIndex(keyCode);
        Engine.onKeyPressed(mask);
        if (keyMasks == null) {
            return;
        }
        // One key can match several masks. Each match becomes one entry, up to six in total, and
        // further matches are dropped. In menu mode KEY_NUM2 (mask 4) matches only 4194308, so it
        // adds one entry.
        if (heldCount < 6) {
            for (int i = 0; i < keyMasks.length && heldCount < 6; i++) {
                if ((keyMasks[i] & mask) > 0) {
                    heldMasks[heldCount] = keyMasks[i];
                    heldTimes[heldCount] = 0L;
                    heldCount++;
                }
            }
        }
    }

    public final void keyRepeated(int keyCode) {}

    public final void keyReleased(int keyCode) {
        // Only the repeat modes keep entries past a frame; in mode 0 run() has already emptied
        // them.
        if (keyRepeatMode != 0) {
            if (keyMasks != null) {
                int mask = 1 << keyIndex(keyCode);
                // Removes every entry whose mask shares a bit with the released key and shifts
                // later entries down to keep them packed. i-- makes the loop recheck the slot that
                // just received the next entry.
                for (int i = 0; i < heldCount; i++) {
                    if ((heldMasks[i] & mask) > 0) {
                        // At slot 5 nothing follows, so there is nothing to shift.
                        if (i < 5) {
                            System.arraycopy(heldMasks, i + 1, heldMasks, i, heldCount - i - 1);
                            System.arraycopy(heldTimes, i + 1, heldTimes, i, heldCount - i - 1);
                        }
                        heldCount--;
                        i--;
                    }
                }
            }
        }
    }

    /**
     * digitsModulus ends as 10^8, so the cheat counter keeps eight digits.
     */
    private static void initKeys() {
        digitsModulus = 1;
        cheatFlags = 0;
        typedDigits = 0;
        for (int i = 0; i < 8; i++) {
            digitsModulus *= 10;
        }
        // Six slots match the caps of six in keyPressed and in run().
        heldTimes = new long[6];
        heldMasks = new int[6];
        keyEvents = new int[6];
    }

    public static void setKeyMasks(int[] masks) {
        // Queued events are discarded. Held entries stay in place, still holding masks from the
        // previous set.
        keyMasks = masks;
        keyReadPos = 0;
        keyEventCount = 0;
    }

    public static int[] getKeyMasks() {
        return keyMasks;
    }

    private static void setKeyRepeatMode(int mode) {
        keyRepeatMode = (byte) mode;
        // Mode 0 drops held entries at once, so a key that is already down produces no further
        // events.
        if (keyRepeatMode == 0) {
            heldCount = 0;
        }
    }

    public static void setCodeInputEnabled(boolean enabled) {
        // Every call restarts the digit counter, so calling this each frame would make an
        // eight-digit code impossible to type.
        codeInputEnabled = enabled;
        typedDigits = 0;
    }

    protected GameCanvas() {}

    public GameCanvas(MV owner) {
        // The canvas and its owner are kept in statics that every static method uses, so one
        // canvas is expected at a time.
        midlet = owner;
        instance = this;
        random = new Random();
        setFullScreenMode(true);
        // The key arrays exist before any press can arrive.
        initKeys();
        renderThread = new RenderThread(instance);
        sunX = 0;
        sunY = 0;
        sunDirection = 1;
        sunTurned = false;
        paletteDirection = 0;
        paletteIndex = 0;
        paletteTimer = 0L;
        // Seeds lastFrameTime so the first frame's elapsed time is short.
        resetFrameTimer();
        // stateFlags becomes 5, which is running plus the bit that allows pause().
        stateFlags |= 4;
    }

    /**
     * Returns the time since the previous call and restarts the count. Callers here use it to keep
     * loading or paused time out of the next frame's elapsed value.
     */
    private static long resetFrameTimer() {
        currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastFrameTime;
        lastFrameTime = currentTime;
        return elapsed;
    }

    private static void exitApp() {
        // stop() shuts the engine down and ends the run loop. Any exception from stop() or
        // notifyDestroyed() is swallowed.
        try {
            stop();
            midlet.notifyDestroyed();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static DataInputStream openResource(String name) {
        try {
            // Resources are looked up from the root of the class path, through class MV.
            String path = "/" + name;
            InputStream stream = Class.forName("MV").getResourceAsStream(path);
            if (stream == null) {
                // A missing resource becomes an IOException, which rethrow passes on without a
                // throws clause. Callers must therefore catch Exception rather than test for null.
                throw new IOException("File not found: " + path);
            }
            return new DataInputStream(stream);
        } catch (Throwable thrown) {
            // Any failure, checked or not, reaches the caller unchanged.
            throw rethrow(thrown);
        }
    }

    public final void run() {
        // Runs until stop() clears bit 1; each pass is one frame.
        while ((stateFlags & 1) == 1) {
            try {
                // Engine can request an exit in any frame; exitApp then ends the loop through
                // stop().
                if (Engine.isExitRequested()) {
                    exitApp();
                    return;
                }
                // Paused: no game time passes. The loop only repaints every 100 ms so paint can
                // draw the pause screen.
                if ((stateFlags & 3) == 3) {
                    Thread.sleep(100L);
                    repaint();
                    continue;
                }
            } catch (Exception e) {}
            currentTime = System.currentTimeMillis();
            // On the very first frame both timers are seeded, so elapsed starts at 0 and there is
            // no sleep.
            if (lastFrameTime == 0L) {
                lastFrameTime = currentTime;
            }
            if (nextFrameTime == 0L) {
                nextFrameTime = currentTime;
            }
            // Frame pacing: sleeps until 65 ms after the previous frame began. If a frame began at
            // 1000, nextFrameTime is 1065, so logic that finishes at 1040 sleeps 25 ms. A frame
            // that overran starts the next one at once.
            long wait = nextFrameTime - currentTime;
            if (wait > 0L) {
                try {
                    Thread.sleep(wait);
                } catch (Exception e) {}
                currentTime = System.currentTimeMillis();
            }
            // Milliseconds since the previous frame, including the pacing sleep. Every update
            // below receives this value.
            long elapsed = currentTime - lastFrameTime;
            nextFrameTime = currentTime + 65L;
            // Turns held entries into this frame's events, at most six.
            if (keyMasks != null) {
                for (int i = 0; i < heldCount && keyEventCount < 6; i++) {
                    // Mode 1 re-arms the entry on every frame. Mode 2 sets it only on the first
                    // firing, after which the stored time stays in the past, so a held key fires
                    // every frame in both modes.
                    if (heldTimes[i] <= currentTime) {
                        keyEvents[keyEventCount++] = heldMasks[i];
                        if (keyRepeatMode == 1 || heldTimes[i] == 0L) {
                            heldTimes[i] = currentTime + 1L;
                        }
                    }
                }
                // In mode 0 each press fires once, because all entries are dropped after their
                // first frame.
                if (keyRepeatMode == 0) {
                    heldCount = 0;
                }
            }
            // A message box takes over: it gets the frame, and the state machine does not advance.
            if (Engine.messageState != 0) {
                Engine.updateMessage();
            } else if ((stateFlags & 3) != 3) {
                switch (screenState) {
                    // Startup loads config, strings, fonts, sound and the language list in this
                    // order. With at most one language, that language is loaded now; otherwise
                    // menu 0 asks for one.
                    case 0:
                        Engine.initialize();
                        Engine.loadConfig();
                        Engine.loadStrings(0);
                        Engine.loadFonts();
                        Engine.initSound();
                        Engine.loadLanguages();
                        if (Engine.languageNames.length <= 1) {
                            Engine.loadLanguage(0);
                        }
                        Engine.loadResourceGroup(1);
                        screenState = 1;
                        break;
                    case 1:
                        // Shows splash images until updateSplash finds no further one.
                        if (updateSplash(elapsed)) {
                            screenState = 2;
                        }
                        break;
                    case 2:
                        {
                            // Sets up the title menu. Item 102 opens menu 3 (optionsItemMenu and
                            // optionsItemMenuInGame = 3). Before a game starts with a single
                            // language, menu 3 would list only 106, so 102 is drawn as 106 and
                            // opens menu 4 directly.
                            int optionCount = 0;
                            optionsItemTextInGame = 102;
                            optionsItemText = 102;
                            optionsItemMenuInGame = 3;
                            optionsItemMenu = 3;
                            optionCount++;
                            if (Engine.languageNames.length > 1) {
                                optionCount++;
                            }
                            if (optionCount == 1) {
                                optionsItemText = 106;
                                optionsItemMenu = 4;
                            }
                            if (icons == null) {
                                loadIcons();
                            }
                            startLoading();
                            Engine.loadResourceGroup(5);
                            // Record 0 is the saved game; whether it exists decides if item 215 is
                            // shown.
                            hasSave = Game.hasRecord(0);
                            Scene.reset();
                            Effects.reset();
                            Stats.count = 0;
                            Bonus.reset();
                            Hints.reset();
                            resetMenuState();
                            setInputMode(1);
                            // Without record 1 this is a first run: the control scheme is set to
                            // 1, and menu 0 opens first if there are several languages and none is
                            // chosen, else menu 1. Both paths lead to the sound choice in menu 1,
                            // which moves on to state 4 and then the title.
                            if (!Game.hasRecord(1)) {
                                Game.setControlScheme(1);
                                if (Engine.languageNames.length > 1 && selectedLanguage == -1) {
                                    openMenu(0);
                                } else {
                                    openMenu(1);
                                }
                            } else {
                                Game.loadRecord(1);
                                openMenu(1);
                            }
                            // Moves to the title state only if nothing during setup changed
                            // screenState.
                            if (screenState == 2) {
                                screenState = 8;
                            }
                            loadMenuMusic();
                            stopLoading();
                            break;
                        }
                    case 3:
                        // Play: Game owns the frame.
                        Game.update(elapsed);
                        break;
                    case 4:
                        // Transition after the first-run sound choice. When it ends, title menu 2
                        // opens with an empty back stack and state 48 rebuilds the title scene.
                        if (Engine.updateTransition(elapsed)) {
                            openMenu(2);
                            stackTop = -1;
                            screenState = 48;
                            Engine.cachedScreen = null;
                        }
                        break;
                    case 5:
                        // Exit animation; state 7 then ends the application.
                        if (Engine.updateExit(elapsed)) {
                            screenState = 7;
                        }
                        break;
                    case 7:
                        exitApp();
                        break;
                    case 8:
                        // Title: the menu takes input only while Engine.updateTitle returns true.
                        if (Engine.updateTitle(elapsed)) {
                            // Enabling only when input is off keeps the digits typed so far, since
                            // setCodeInputEnabled clears them on every call.
                            if (!codeInputEnabled) {
                                setCodeInputEnabled(true);
                            }
                            updateMenu(elapsed);
                        } else {
                            setCodeInputEnabled(false);
                        }
                        // Cheat digits count only while menu 2 is open.
                        if (currentMenu != 2) {
                            setCodeInputEnabled(false);
                        }
                        break;
                    case 9:
                        updateMenu(elapsed);
                        break;
                    case 10:
                        // Game loading under the overlay: loads the play resource groups, then
                        // frees group 5, which the title uses.
                        startLoading();
                        menuStack = null;
                        Engine.loadResourceGroup(0);
                        Engine.loadResourceGroup(6);
                        Engine.loadResourceGroup(2);
                        Engine.loadResourceGroup(3);
                        Engine.loadResourceGroup(7);
                        Engine.loadResourceGroup(9);
                        Engine.loadResourceGroup(8);
                        Engine.loadResourceGroup(4);
                        adjustProgressSpeed(5);
                        Engine.unloadResourceGroup(5);
                        // Game.start(true) runs for a new game or the tutorial without cheats.
                        // Game.start(false) runs for a restore (menuAction 1), or when cheatFlags
                        // is exactly 1 and menuAction is not 3. For example, menuAction 2 with
                        // cheatFlags 1 gives start(false).
                        if (menuAction != 1 && (cheatFlags != 1 || menuAction == 3)) {
                            Game.start(true);
                        } else {
                            Game.start(false);
                        }
                        // A new game without cheats stops every sound before the play music
                        // starts.
                        if (menuAction == 2 && cheatFlags == 0 && soundEnabled) {
                            Engine.stopAllSounds();
                        }
                        // menuAction 3 clears the cheats, and the tutorial runs only without
                        // cheats.
                        if (menuAction == 3) {
                            cheatFlags = 0;
                        } else if (menuAction == 4 && cheatFlags == 0) {
                            Game.startTutorial();
                        }
                        // With cheatFlags 1, the cheats are applied and the play music is loaded.
                        if (cheatFlags == 1) {
                            Game.applyCheats();
                            loadGameMusic();
                        }
                        // A restore rebuilds the saved state, while a fresh start resets the
                        // control scheme to 1. restoreRequested is cleared in both cases.
                        if (restoreRequested) {
                            Game.restoreState();
                            loadGameMusic();
                        } else {
                            adjustProgressSpeed(60);
                            Game.setControlScheme(1);
                        }
                        restoreRequested = false;
                        adjustProgressSpeed(80);
                        // If the bar is below 99, it is sped up to 50 ms per point and held for
                        // one second so it can visibly finish.
                        if (progress < 99) {
                            setProgressRate(99);
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception e) {}
                        }
                        // Switches to play keys and state 3 before the overlay ends.
                        setInputMode(0);
                        screenState = 3;
                        stopLoading();
                        // If the game was paused during loading, the play music waits and
                        // pendingPause records that.
                        if ((stateFlags & 3) == 3) {
                            pendingPause = true;
                            break;
                        }
                        // Track 1 is the play music; playMusic starts it only when soundEnabled is
                        // set.
                        playMusic(1);
                        break;
                    case 11:
                        {
                            // Text 114 is shown once before a new game; select then moves on to
                            // state 10.
                            startLoading();
                            setSoftKeys(21, -1);
                            int[] texts = {114};
                            // A box of 172 by 188 px with one blank line between items. Its
                            // spacing is whatever setTextBoxStyle last set.
                            setTextBox(texts, 172, 188, 172, 188, 1);
                            screenState = 12;
                            stopLoading();
                            break;
                        }
                    case 12:
                        {
                            // Select (code -6, or code -5 and KEY_NUM5) continues only when
                            // autoScroll is off; up and down page through the text.
                            for (int i = 0; i < keyEventCount; i++) {
                                switch (keyEvents[i]) {
                                    case 4096:
                                    case 65568:
                                        if (!autoScroll) {
                                            screenState = 10;
                                            // Clearing keyEventCount ends the loop, so later
                                            // events this frame are dropped.
                                            keyEventCount = 0;
                                        }
                                        break;
                                    case 4194308:
                                        scrollTextBox(elapsed, -1);
                                        break;
                                    case 16777472:
                                        scrollTextBox(elapsed, 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Called every frame with direction 0 to run the auto-scroll timer.
                            scrollTextBox(elapsed, 0);
                            if (!autoScroll) {
                                setSoftKeys(21, -1);
                            }
                            break;
                        }
                    case 14:
                        // The shop and map screens own their frames through Bonus.
                        Bonus.updateShop(elapsed);
                        break;
                    case 15:
                        Bonus.updateMap(elapsed);
                        break;
                    case 48:
                        // Rebuilds the title scene after the first-run transition and starts the
                        // menu music.
                        startLoading();
                        Engine.resetTitle();
                        Engine.startTitle(0, 0);
                        screenState = 8;
                        stopLoading();
                        if (soundEnabled) {
                            playMusic(0);
                        }
                        break;
                    default:
                        break;
                }
            }
            // The next frame measures from this frame's start, so its elapsed time covers this
            // frame's work and the sleep.
            lastFrameTime = currentTime;
            // Events last one frame; anything unread is dropped.
            keyEventCount = 0;
            // pause() may run on another thread mid-frame. It sets bit 8 first and writes 3 once
            // Engine has paused. This loop waits for that write before the next paint, so the
            // pause screen is drawn over a finished frame.
            if ((stateFlags & 8) == 8 || (stateFlags & 3) == 3) {
                while ((stateFlags & 3) != 3) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {}
                }
                stateFlags &= ~8;
            }
            // serviceRepaints blocks until paint is done, so the next frame's logic never overlaps
            // drawing.
            if ((stateFlags & 1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    public final void paint(Graphics graphics) {
        try {
            // Nothing is drawn once an exit has been requested.
            if (Engine.isExitRequested()) {
                return;
            }
            // Loading overlay: the animated scene with 18 px bars at the top and bottom. Text 115
            // appears except during state 2 and on the title's language menus 0 and 5.
            if (renderActive == 1) {
                drawLoadingBackground(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(20334);
                graphics.fillRect(0, 0, screenWidth, 18);
                if (screenState != 2 && (screenState != 8 || currentMenu != 5 && currentMenu != 0)) {
                    Engine.drawText(graphics, 115, 0, 0, screenWidth, screenHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 190, screenWidth, 18);
                // Only game loading shows the percentage; at 100 it shows an ellipsis instead.
                if (screenState == 10) {
                    if (progress <= 99) {
                        Engine.drawString(graphics, progress + "%", 88, 190, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        Engine.drawString(graphics, "...", 88, 190, Graphics.HCENTER | Graphics.TOP);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                return;
            }
            // A message box replaces the whole screen.
            if (Engine.messageState != 0) {
                Engine.drawMessage(graphics);
                return;
            }
            // Engine's wrapper is refreshed for this Graphics on every paint.
            Engine.directGraphics = DirectUtils.getDirectGraphics(graphics);
            switch (screenState) {
                case 1:
                    // splashIndex is -1 before the first image and splashImage is null after the
                    // last one; nothing is drawn in either case.
                    if (splashIndex >= 0 && splashImage != null) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(splashBgColor);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 3:
                    Game.draw(graphics);
                    // The soft-key bar and icons are drawn only when no cutscene, bonus or hint is
                    // shown. In dialog mode 4 the bar is skipped and the icons move to
                    // screenHeight - iconMargin, which is 195 px.
                    if (!Scene.isCutscene() && !Bonus.active && Scene.hintTime == -1L) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        int iconY = 200;
                        boolean dialogIcons = Dialog.active && Dialog.getMode() == 4;
                        if ((leftIcon != -1 || rightIcon != -1) && !dialogIcons) {
                            drawBar(graphics, screenHeight - 18, false, true);
                        }
                        if (dialogIcons) {
                            iconY = screenHeight - iconMargin;
                        }
                        drawSoftKeyIcons(graphics, iconY);
                        break;
                    }
                    // While a hint runs, only icon 13 is drawn, and only on the blink phase or
                    // when the hint is not visible.
                    if (Scene.hintTime != -1L && (!Scene.hintVisible || Scene.hintBlink)) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(icons[13], iconMargin, 200, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 4:
                    Engine.drawScreen(graphics);
                    break;
                case 5:
                    Engine.drawScreen(graphics);
                    break;
                case 8:
                    drawMenu(graphics);
                    Engine.drawScreen(graphics);
                    break;
                case 9:
                    drawMenu(graphics);
                    break;
                case 12:
                    drawTextScreen(graphics);
                    drawSoftKeyIcons(graphics, screenHeight - iconMargin);
                    break;
                case 14:
                    Bonus.drawShop(graphics);
                    break;
                case 15:
                    Bonus.drawMap(graphics);
                    break;
                case 48:
                    Engine.drawScreen(graphics);
                    break;
                default:
                    break;
            }
            // The pause screen is drawn over whatever the state drew.
            if ((stateFlags & 3) == 3) {
                Engine.drawPauseScreen(graphics);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void hideNotify() {
        // The platform calls hideNotify when the canvas leaves the screen.
        pause();
    }

    public static void pause() {
        // Acts only when the constructor or resume() has set bit 4 and Engine allows pausing. The
        // game must be running and not already paused or pausing.
        if ((stateFlags & 4) == 4 && Engine.canPause) {
            if ((stateFlags & 1) == 1 && (stateFlags & 3) != 3 && (stateFlags & 8) != 8) {
                // Setting bit 8 first tells run() to wait. The final write of 3 drops bit 4, so a
                // second pause() does nothing until resume().
                stateFlags |= 8;
                Engine.pause();
                stateFlags = 3;
            }
            return;
        }
    }

    public static void resume() {
        // Acts only from the paused value. Writing 5 restores running plus the pause-allowed bit,
        // and the frame timer restarts so the pause does not count as game time.
        if ((stateFlags & 3) == 3) {
            Engine.resume();
            Engine.resumeSound();
            stateFlags = 5;
            resetFrameTimer();
        }
    }

    public static void stop() {
        // Clears every bit, so run() leaves its loop at the next check.
        if ((stateFlags & 1) == 1) {
            Engine.destroy();
            stateFlags = 0;
        }
    }

    public static void startLoading() {
        // Calls do not nest. While the overlay is active another call returns at once, so the
        // first stopLoading ends the overlay.
        if (renderActive != 0) {
            return;
        }
        // Sounds stop, and the animation and bar restart before the RenderThread starts.
        Engine.stopAllSounds();
        renderActive = 1;
        resetLoadingState();
        new Thread(renderThread).start();
        // Waits for the thread to report that it is running, so callers start their loading work
        // with the overlay already up.
        while (!renderThread.running) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {}
        }
    }

    public static void stopLoading() {
        if (renderActive == 0) {
            return;
        }
        // Handshake with the RenderThread: clears running, asks the thread to stop, and polls
        // every 250 ms until it clears stopRequested.
        if (renderThread.running) {
            renderThread.stopRequested = true;
            renderThread.running = false;
            while (renderThread.stopRequested) {
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException e) {}
            }
        }
        // Keys pressed during loading are dropped and the frame timer restarts, so load time is
        // not fed to the next update.
        resetLoadingState();
        heldCount = 0;
        keyEventCount = 0;
        resetFrameTimer();
        renderActive = 0;
    }

    public static void updateLoading() {
        // Each tick moves the sun 20 px. sunY rises by 2 per tick until sunX passes 88, then
        // falls: x 20..80 gives y 2..8, x 100 gives 6, and x 180 gives -2. The next tick wraps x
        // to 0 and y comes back to 0.
        if (sunX < screenWidth) {
            sunX += 20;
        } else {
            sunX = 0;
            sunDirection = 1;
            sunTurned = false;
        }
        if (sunX > 88 && !sunTurned) {
            sunDirection = -sunDirection;
            sunTurned = true;
        }
        sunY += 2 * sunDirection;
        // The palette steps once every fifth tick, when the timer reaches 1250. The index runs
        // from 0 up to 8 and back down.
        if ((paletteTimer += 250L) > 1000L) {
            paletteTimer = 0L;
            if (paletteDirection == 0) {
                if (++paletteIndex == paletteColors.length - 1) {
                    paletteDirection = 1;
                }
            } else if (--paletteIndex == 0) {
                paletteDirection = 0;
            }
        }
        // Each tick adds 250 ms plus the real time since the last tick. When the sum passes
        // progressStep, the bar moves by delta / progressStep points, at least 1. With a step of
        // 1000 and ticks 250 ms apart, delta is about 500, so the third tick adds one point.
        long delta = 250L + (System.currentTimeMillis() - lastTickTime);
        if ((progressAccum += delta) > progressStep) {
            progressAccum = 0L;
            int steps = progressStep > 0 ? (int) (delta / progressStep) : 1;
            int increment = steps > 1 ? steps : 1;
            setProgress(progress + increment);
        }
        lastTickTime = System.currentTimeMillis();
        // The overlay is drawn right away, from the calling thread.
        instance.repaint();
        instance.serviceRepaints();
    }

    private static boolean updateSplash(long elapsed) {
        splashElapsed += elapsed;
        // An event whose mask includes bit 26, the bit of key codes not in keyMap, ends the
        // application.
        for (int i = 0; i < keyEventCount; i++) {
            if ((keyEvents[i] & 0x4000000) > 0) {
                exitApp();
            }
        }
        // Moves to the next image after 2000 ms, on the first call (index -1), and at once while
        // the index is 2.
        if (splashElapsed >= 2000L || splashIndex == 2 || splashIndex == -1) {
            splashElapsed = 0L;
            splashIndex++;
            splashImage = null;
            int color = 0;
            DataInputStream stream = null;
            // the first palette entry of the PNG becomes the background colour
            try {
                int chunkLength = 0;
                String name = "spl" + splashIndex + ".png";
                stream = openResource(name);
                // Skips the 8-byte PNG signature. Each pass skips the previous chunk's data plus
                // its 4-byte CRC (hence the +4), reads the next length and then the type, and
                // stops when the type equals the compared constant.
                stream.skip(8L);
                for (int chunkType = 0; chunkType != 1347179589; chunkType = stream.readInt()) {
                    stream.skip(chunkLength);
                    chunkLength = stream.readInt() + 4;
                }
                // Packs the first three palette bytes as 0xRRGGBB; for example, bytes 0x12, 0x34
                // and 0x56 give 0x123456.
                for (int i = 0; i < 3; i++) {
                    color = (color << 8) + stream.readUnsignedByte();
                }
                stream.close();
            } catch (Exception e) {
                // A PNG without a palette ends the scan at its end; its stream is closed all the
                // same.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception closing) {}
                }
            }
            splashBgColor = color;
            // A missing or unreadable image leaves splashImage null, which ends the splash
            // sequence.
            try {
                splashImage = Image.createImage("/spl" + splashIndex + ".png");
            } catch (Exception e) {}
            resetFrameTimer();
            if (splashImage == null) {
                return true;
            }
        }
        return false;
    }

    public static int sqrt(int value) {
        return intSqrt(value);
    }

    public static int intSqrt(int value) {
        // Input is limited to 2^30 so the test bit, a power of four, never reaches the sign bit.
        // Larger values return -1, and negative values give 0.
        if (value > 1073741824) {
            return -1;
        }
        int bit = 4;
        int root = 0;
        // Finds the smallest power of four, at least 16, that is not below value.
        while (value > (bit <<= 2)) {}
        // Bit-by-bit root: each power of four is tried from high to low, and its bit is kept when
        // bit + root fits. For 10: 16 fails, 4 fits (value 6, root 4), then 1 + 4 = 5 fits (value
        // 1, root 3). The result is floor(sqrt(10)) = 3.
        do {
            int trial = bit + root;
            root >>= 1;
            if (trial <= value) {
                value -= trial;
                root |= bit;
            }
        } while ((bit >>= 2) > 0);
        return root;
    }

    public static void initCrcTable() {
        // Built once; later calls keep the existing table.
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];
        // Standard reflected CRC-32 table for polynomial 0xEDB88320: each entry is its own index
        // shifted through eight bits.
        for (int n = 0; n < 256; n++) {
            int crc = n;
            int bits = 8;
            while (--bits >= 0) {
                if ((crc & 1) != 0) {
                    crc = 0xedb88320 ^ crc >>> 1;
                    continue;
                }
                crc >>>= 1;
            }
            crcTable[n] = crc;
        }
    }

    public static long crc32(byte[] data, int offset, int length) {
        // Requires initCrcTable first. Starts from all ones, folds in each byte through the table,
        // inverts the result and returns it as an unsigned 32-bit value in a long. A length of 0
        // gives 0.
        int crc = -1;
        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc & 0xffffffffL;
    }

    public static void freeCrcTable() {
        // crc32 cannot be used again until initCrcTable rebuilds the table.
        crcTable = null;
    }

    private static void resetLoadingState() {
        sunX = 0;
        sunY = 0;
        sunDirection = 1;
        sunTurned = false;
        // setProgress clamps 0 to 1, and rate 5 makes one point every 1000 ms.
        setProgress(0);
        progressAccum = 0L;
        setProgressRate(5);
        progressStartTime = System.currentTimeMillis();
        lastTickTime = System.currentTimeMillis();
    }

    public static void setProgress(int value) {
        // Values below 1 become 1 and values above 99 become 100: 0 gives 1, 99 stays 99 and 150
        // gives 100. paint shows 100 as an ellipsis.
        if (value < 1) {
            value = 1;
        }
        if (value > 99) {
            value = 100;
        }
        progress = value;
    }

    public static void adjustProgressSpeed(int target) {
        // Recovers the current rate from the step, and changes nothing during the first second.
        // The change is target divided by whole seconds elapsed. After 3 s with target 60 it is
        // 20, so at rate 5 and progress 30 the rate becomes 25 (a point every 200 ms). Once past
        // the target it would drop to 1 after clamping.
        int rate = 5000 / progressStep;
        long elapsed = System.currentTimeMillis() - progressStartTime;
        if (elapsed < 1000L) {
            return;
        }
        int change = target / (int) (elapsed / 1000L);
        if (progress > target) {
            setProgressRate(rate - change);
            return;
        }
        setProgressRate(rate + change);
    }

    public static int getProgress() {
        return progress;
    }

    public static void setProgressRate(int rate) {
        // The rate is points per 5 s: rate 5 gives 1000 ms per point, 99 gives 50 ms, and anything
        // below 1 counts as 1.
        if (rate < 1) {
            rate = 1;
        }
        progressStep = 5000 / rate;
    }

    public static boolean canEntityPass(Entity entity, int x, int y) {
        // Blocks only an entity in state 0 when the cell below it, (x, y + 1), is solid with
        // argument 2 and the game is not busy. In every other case the entity may pass.
        if (entity.state == 0 && Game.isSolid(x, y + 1, 2) && !Game.isBusy()) {
            return false;
        }
        return true;
    }

    public static boolean isNewGame() {
        // True only for a plain new game; restores and the tutorial use other values.
        if (menuAction == 2) {
            return true;
        }
        return false;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Player events go to Engine; eventData is not passed on.
        Engine.onPlayerEvent(player, event);
    }

    public static void loadBehaviorTable() {
        // The array is allocated before reading, so after a failed read the remaining entries stay
        // 0. Errors are swallowed.
        behaviorTable = new long[936];
        try {
            DataInputStream stream = openResource("bhv");
            for (int i = 0; i < 936; i++) {
                behaviorTable[i] = stream.readLong();
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static boolean hasSelectAction() {
        // Menus 7, 11, 15, 19, 20, 21, 23, 24 and 25 show no select soft key and ignore select.
        if (currentMenu == 7) {
            return false;
        }
        if (currentMenu == 11) {
            return false;
        }
        if (currentMenu == 15) {
            return false;
        }
        if (currentMenu == 19) {
            return false;
        }
        if (currentMenu == 20) {
            return false;
        }
        if (currentMenu == 21) {
            return false;
        }
        if (currentMenu == 23) {
            return false;
        }
        if (currentMenu == 24) {
            return false;
        }
        if (currentMenu == 25) {
            return false;
        }
        return true;
    }

    /**
     * Acts on the item at cursor in the open menu. In menus 0 and 5, updateMenuInput has already
     * stored the chosen language in chosenLanguage and set cursor to 0, so menuScript[cursor] reads
     * 217 there.
     */
    private static void handleMenuSelect() {
        switch (currentMenu) {
            // Menu 0 is the first-run language list.
            case 0:
                if (menuScript[cursor] == 217) {
                    chooseLanguage(chosenLanguage, true);
                }
                return;
            // Menu 1 is the first-run sound question. applySoundSetting with firstRun set moves on
            // to the transition.
            case 1:
                switch (menuScript[cursor]) {
                    case 104:
                        applySoundSetting(true, true);
                        return;
                    case 105:
                        applySoundSetting(false, true);
                        break;
                    default:
                        break;
                }
                return;
            // Menu 2 is the title menu.
            case 2:
                switch (menuScript[cursor]) {
                    case 100:
                        openMenu(8);
                        break;
                    case 102:
                        openMenu(3);
                        return;
                    case 103:
                        openMenu(6);
                        return;
                    case 214:
                        startGame(false, false);
                        return;
                    // menuAction 1 with restoreRequested makes state 10 call Game.start(false) and
                    // Game.restoreState(); cheats are cleared.
                    case 215:
                        stopMusic(0);
                        releaseTitle();
                        menuAction = 1;
                        screenState = 10;
                        restoreRequested = true;
                        cheatFlags = 0;
                        return;
                    // Items 219, 220 and 221 run Engine's extra option number code - 219.
                    case 219:
                        Engine.runExtraOption(0);
                        return;
                    case 220:
                        Engine.runExtraOption(1);
                        return;
                    case 221:
                        Engine.runExtraOption(2);
                        return;
                    default:
                        break;
                }
                return;
            // Menu 3 holds the options.
            case 3:
                switch (menuScript[cursor]) {
                    case 106:
                        openMenu(4);
                        return;
                    case 110:
                        openMenu(13);
                        break;
                    case 217:
                        openMenu(5);
                        return;
                    default:
                        break;
                }
                return;
            // Menu 4 sets sound from the options and returns to menu 3.
            case 4:
                switch (menuScript[cursor]) {
                    case 104:
                        applySoundSetting(true, false);
                        openMenu(3);
                        return;
                    case 105:
                        applySoundSetting(false, false);
                        openMenu(3);
                        break;
                    default:
                        break;
                }
                return;
            // Changing the language from the options returns to menu 3.
            case 5:
                if (menuScript[cursor] == 217) {
                    chooseLanguage(chosenLanguage, false);
                    openMenu(3);
                }
                return;
            // Menu 6 leads to the text pages 19, 20, 21 and 7.
            case 6:
                switch (menuScript[cursor]) {
                    case 118:
                        openMenu(19);
                        return;
                    case 122:
                        openMenu(20);
                        return;
                    case 125:
                        openMenu(21);
                        return;
                    case 216:
                        openMenu(7);
                        break;
                    default:
                        break;
                }
                return;
            // Menus 8, 16 and 18 are exit confirmations: each one's single item calls exitGame.
            case 8:
                if (menuScript[cursor] == 107) {
                    exitGame();
                }
                return;
            // Menu 9 is reached from item 214 when a save exists; its item starts a new game
            // anyway.
            case 9:
                if (menuScript[cursor] == 223) {
                    startGame(false, false);
                }
                return;
            // Menu 10 is the in-game menu; item 210 goes back to play.
            case 10:
                switch (menuScript[cursor]) {
                    case 100:
                        openMenu(8);
                        return;
                    case 101:
                        openMenu(16);
                        return;
                    case 102:
                        openMenu(3);
                        return;
                    case 103:
                        openMenu(6);
                        return;
                    case 116:
                        openMenu(18);
                        break;
                    case 132:
                        openMenu(11);
                        return;
                    case 208:
                        openMenu(12);
                        return;
                    case 209:
                        openMenu(17);
                        return;
                    case 210:
                        resumeGame();
                        return;
                    default:
                        break;
                }
                return;
            // Menus 12 and 17 confirm leaving to the title.
            case 12:
                if (menuScript[cursor] == 212) {
                    returnToMainMenu();
                }
                return;
            // Menu 13 sets the control scheme: 111 is scheme 1 and 112 is scheme 2, saved at once.
            case 13:
                switch (menuScript[cursor]) {
                    case 111:
                        Game.setControlScheme(1);
                        Game.saveSettings();
                        openMenu(3);
                        return;
                    case 112:
                        Game.setControlScheme(2);
                        Game.saveSettings();
                        openMenu(3);
                        break;
                    default:
                        break;
                }
                return;
            case 14:
                return;
            case 16:
                if (menuScript[cursor] == 108) {
                    exitGame();
                }
                return;
            case 17:
                if (menuScript[cursor] == 213) {
                    returnToMainMenu();
                }
                return;
            case 18:
                if (menuScript[cursor] == 117) {
                    exitGame();
                }
                return;
            // Menu 22 chooses between a normal start (104) and the tutorial (105).
            case 22:
                switch (menuScript[cursor]) {
                    case 104:
                        startGame(false, false);
                        return;
                    case 105:
                        startGame(false, true);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static boolean isItemVisible(int code) {
        // Rules are keyed on the open menu and the item id. The -1 separator matches none of them,
        // so it always counts as visible and the scans below stop on it.
        if (currentMenu == 2 && code == 215 && !hasSave) {
            return false;
        }
        if (currentMenu == 2 && code == 219 && (Engine.extraOptionEnabled == null || !Engine.extraOptionEnabled[0])) {
            return false;
        }
        if (currentMenu == 2 && code == 220 && (Engine.extraOptionEnabled == null || !Engine.extraOptionEnabled[1])) {
            return false;
        }
        if (currentMenu == 2 && code == 221 && (Engine.extraOptionEnabled == null || !Engine.extraOptionEnabled[2])) {
            return false;
        }
        // The language item shows in the options only before a game starts and only with two or
        // more languages.
        if (currentMenu == 3 && code == 217 && (gameStarted || Engine.languageNames.length < 2)) {
            return false;
        }
        if (currentMenu == 3 && code == 110 && !gameStarted) {
            return false;
        }
        if (currentMenu == 6 && code == 216 && gameStarted) {
            return false;
        }
        // In menu 10, Bonus unlock 10 shows 208, 100 and 116 and hides 209 and 101; without the
        // unlock it is the other way round.
        if (currentMenu == 10 && code == 208 && !Bonus.isUnlocked(10)) {
            return false;
        }
        if (currentMenu == 10 && code == 209 && Bonus.isUnlocked(10)) {
            return false;
        }
        if (currentMenu == 10 && code == 100 && !Bonus.isUnlocked(10)) {
            return false;
        }
        if (currentMenu == 10 && code == 101 && Bonus.isUnlocked(10)) {
            return false;
        }
        if (currentMenu == 10 && code == 116 && !Bonus.isUnlocked(10)) {
            return false;
        }
        return true;
    }

    /**
     * Counts the visible items from menuStart up to the separator.
     */
    private static int countVisibleItems() {
        int position = menuStart;
        int count = 0;
        while (menuScript[position] != -1) {
            position = nextItem(position);
            count++;
        }
        return count;
    }

    private static int nextItem(int position) {
        // From the final entry, which is itself a separator, this returns one past the end without
        // reading it. Loops stop on -1 before asking for it.
        if (position == menuScript.length - 1) {
            return position + 1;
        }
        position++;
        // Hidden items are skipped; separators never are.
        for (; !isItemVisible(menuScript[position]); position++) {}
        return position;
    }

    /**
     * Stays inside the open menu: past its separator it restarts at menuStart. The menu
     * needs at least one visible item, or this never returns.
     */
    private static int nextItemWrapped(int position) {
        do {
            position++;
            if (position == menuScript.length || menuScript[position] == -1) {
                position = menuStart;
            }
        } while (!isItemVisible(menuScript[position]));
        return position;
    }

    private static int prevItem(int position) {
        // From 0, or when no visible item lies behind, the result is -1, which callers treat like
        // a separator.
        if (position == 0) {
            return position - 1;
        }
        position--;
        for (; position >= 0 && !isItemVisible(menuScript[position]); position--) {}
        return position;
    }

    private static int prevItemWrapped(int position) {
        do {
            // Stepping back past the menu's first entry (onto its separator or below 0) jumps
            // forward to the last entry before the closing separator. It then keeps stepping back
            // over hidden items, so like nextItemWrapped the menu needs at least one visible item.
            if (--position < 0 || menuScript[position] == -1) {
                for (; menuScript[position + 1] != -1; position++) {}
            }
        } while (!isItemVisible(menuScript[position]));
        return position;
    }

    private static void resetMenuState() {
        menuReady = false;
        // A stack as long as the script cannot be outgrown by nested menus.
        menuStack = new int[menuScript.length];
        stackTop = -1;
        currentMenu = -1;
        // With no menu open, cursor -1 keeps openMenu from pushing anything.
        cursor = -1;
    }

    // number of separators up to and including the position, i.e. the menu the position belongs to
    private static int menuIndexOf(int position) {
        int menu = 0;
        for (int i = 0; i <= position; i++) {
            if (menuScript[i] == -1) {
                menu++;
            }
        }
        return menu;
    }

    private static void openMenu(int menu) {
        menuReady = false;
        // Opening a menu that is already on the back stack unwinds to it: the stack is cut at that
        // level and goBack pops it, restoring that menu and its saved cursor. So with menu 3
        // opened over menu 2, openMenu(2) leaves the stack empty instead of pushing.
        if (stackTop >= 0) {
            for (int level = 0; level <= stackTop; level++) {
                if (menuIndexOf(menuStack[level]) == menu) {
                    stackTop = level;
                    goBack();
                    menuReady = true;
                    return;
                }
            }
        }
        // Otherwise the current cursor is saved so goBack can return to it.
        if (cursor != -1) {
            menuStack[++stackTop] = cursor;
        }
        currentMenu = 0;
        cursor = 0;
        menuStart = 0;
        // Menu 0 has no separator before it, so the cursor only skips hidden items.
        if (currentMenu == menu) {
            while (menuScript[cursor] != -1 && !isItemVisible(menuScript[cursor])) {
                cursor = nextItem(cursor);
            }
        } else {
            // Walks the script counting separators. After the n-th one, menuStart and cursor both
            // hold the first visible item of menu n, or its closing separator if no item is
            // visible.
            while (currentMenu != menu) {
                if (menuScript[cursor] == -1) {
                    currentMenu++;
                    menuStart = nextItem(cursor);
                }
                cursor = nextItem(cursor);
            }
        }
        // Layout follows the menu's kind. It may move cursor in menus 1, 4 and 13, in the language
        // menus and in the collection.
        initMenuKind(menuKinds[menu]);
    }

    private static void goBack() {
        menuReady = false;
        stackTop--;
        // Pops the saved cursor, and recovers its menu by counting separators.
        int position = menuStack[stackTop + 1];
        currentMenu = menuIndexOf(position);
        cursor = position;
        int start;
        // Walks back to the menu's separator, or to -1 for menu 0, then steps forward to the first
        // visible item.
        for (start = position; start >= 0 && menuScript[start] != -1; start = prevItem(start)) {}
        if (start == 0) {
            menuStart = start;
        } else {
            menuStart = nextItem(start);
        }
        // Rebuilds the layout for the restored menu.
        initMenuKind(menuKinds[currentMenu]);
    }

    private static int selectNext(boolean scroll) {
        int next = nextItem(cursor);
        // Past the last item, the cursor wraps to the first visible item of the menu.
        if (menuScript[next] == -1) {
            int first;
            for (first = prevItem(next); first > 0 && menuScript[first] != -1; first = prevItem(first)) {}
            if (first != 0) {
                first = nextItem(first);
            }
            cursor = first;
        } else {
            cursor = next;
        }
        return cursor;
    }

    private static int selectPrevious(boolean scroll) {
        int previous = prevItem(cursor);
        // Before the first item the cursor wraps: it walks forward to the closing separator, then
        // takes one visible step back.
        if (previous < 0 || menuScript[previous] == -1) {
            do {
                previous = nextItem(previous);
            } while (menuScript[previous] != -1);
            previous = prevItem(previous);
        }
        cursor = previous;
        return previous;
    }

    private static boolean canGoBack() {
        if (stackTop >= 0) {
            return true;
        }
        return false;
    }

    public static void openInGameMenu() {
        // -1 has no case in run() or paint(), so neither touches the menu while it is half built.
        screenState = -1;
        startLoading();
        Engine.loadResourceGroup(4);
        Engine.suspendGame();
        // gameStarted switches item visibility and item 102's target to their in-game versions.
        gameStarted = true;
        // A fresh stack; since back is ignored in menu 10, that menu stays at the bottom.
        resetMenuState();
        resetInput();
        setInputMode(1);
        openMenu(10);
        screenState = 9;
        autoScroll = false;
        stopLoading();
    }

    public static void toggleCollection() {
        // The collection opens over play as menu 11 with a fresh stack. A second call closes it
        // and resumes play.
        if (!collectionOpen) {
            collectionOpen = true;
            screenState = 9;
            resetMenuState();
            setInputMode(1);
            openMenu(11);
            return;
        }
        collectionOpen = false;
        resumeGame();
    }

    private static void drawMenuTitle(Graphics graphics, int height) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The title text is fitted into a 162 px wide box starting at x 7 and y 4, with 4 px less
        // height for padding.
        if (menuTitles[currentMenu] != -1) {
            Engine.drawText(graphics, menuTitles[currentMenu], 7, 4, 162, height - 2 - 2, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawMenuItem(Graphics graphics, int centerX, int y, int width, int height, int position, short text) {
        // Boxes are centred on x 88. The text is inset 5 px on each side and 1 px at the top and
        // bottom.
        int left = 88 - width / 2;
        drawHighlight(graphics, left, y, width, height, position);
        Engine.drawText(graphics, text, left + 5, y + 1, width - 5 - 5, height - 1 - 1, 0, Graphics.HCENTER | Graphics.VCENTER);
        // The width of one digit spaces each mark after the item's text.
        int gap = Engine.stringWidth(Engine.encode("0"));
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Menu 4 ticks the sound choice in effect: 104 when soundEnabled is set, 105 when it is
        // not.
        if (currentMenu == 4 && (text == 104 && soundEnabled || text == 105 && !soundEnabled)) {
            graphics.drawImage(icons[12], 88 + Engine.textWidth(text) / 2 + gap, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        // Menu 13 marks the active scheme: 111 is scheme 1 and 112 is scheme 2 (112 - 111 + 1).
        if (currentMenu == 13 && Game.controlScheme == text - 111 + 1) {
            graphics.drawImage(icons[14], 88 + Engine.textWidth(text) / 2 + gap, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        // In menu 10, items 100 and 208 get icons[20] and item 116 gets icons[24]. In menu 2, item
        // 100 gets icons[20].
        if (currentMenu == 10) {
            int markX = 88 + Engine.textWidth(text) / 2 + gap;
            int markY = y + height / 2 + 1;
            if (text != 100 && text != 208) {
                if (text == 116) {
                    graphics.drawImage(icons[24], markX, markY, Graphics.LEFT | Graphics.VCENTER);
                }
            } else {
                graphics.drawImage(icons[20], markX, markY, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        if (currentMenu == 2 && text == 100) {
            int markX = 88 + Engine.textWidth(text) / 2 + gap;
            int markY = y + height / 2 + 1;
            graphics.drawImage(icons[20], markX, markY, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    private static void drawHighlight(Graphics graphics, int x, int y, int width, int height, int position) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Only the cursor's box is drawn: a fill, with lines in a second colour on the top and
        // left edges and a third colour on the bottom and right.
        if (position == cursor) {
            graphics.setColor(15699);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(5402);
            graphics.drawLine(x, y, x, y + height);
            graphics.drawLine(x, y, x + width, y);
            graphics.setColor(95375);
            graphics.drawLine(x, y + height, x + width, y + height);
            graphics.drawLine(x + width, y, x + width, y + height);
            // A marker is drawn at both ends, icons[12] instead of icons[17] when cheatFlags is 1.
            // The right one goes through Engine.transform(2) via directGraphics, which must wrap
            // this Graphics.
            int marker = 17;
            if (cheatFlags == 1) {
                marker = 12;
            }
            directGraphics.drawImage(icons[marker], x + width, y + height / 2, Graphics.HCENTER | Graphics.VCENTER, Engine.transform(2));
            graphics.drawImage(icons[marker], x, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * arrowLeft was created with icons[18]'s width as its height. Anchored at its top centre, its
     * bottom lands at y + 9 and its centre at x + 6, which is 88 when x is 82.
     */
    private static void drawScrollUp(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(arrowLeft, x + 6, y + 9 - icons[18].getWidth(), Graphics.HCENTER | Graphics.TOP);
    }

    private static void drawScrollDown(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The arrow's top sits at y, centred at x + 6. drawTextBox passes a y 9 px above the box
        // bottom.
        graphics.drawImage(arrowRight, x + 6, y, Graphics.HCENTER | Graphics.TOP);
    }

    private static void drawSoftKeys(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The icons are rebuilt on every draw. Select shows when the menu has a select action.
        // Back shows when the stack is not empty, except in menus 22 and 10, and always shows in
        // menu 11.
        setSoftKeys(-1, -1);
        if (hasSelectAction()) {
            setSoftKey(21, true);
        }
        if (canGoBack() && currentMenu != 22 && currentMenu != 10 || currentMenu == 11) {
            setSoftKey(23, false);
        }
        drawSoftKeyIcons(graphics, screenHeight - iconMargin);
    }

    private static void layoutMenuItems() {
        // The same area as layoutMenu(): 162 px wide, with the screen height less both icon
        // margins and the header.
        measureMenu(162, screenHeight - (iconMargin << 1) - headerHeight, 0);
    }

    /**
     * Fills visibleCount, visibleSpan and itemHeight for the rows that fit in height. An item's
     * height is lines * lineHeight + 2, so 14 px for one line at lineHeight 12. At least one item
     * is always counted. Paged lists start visibleIndex rows above cursor and reserve 18 px for
     * the two arrows.
     */
    private static void measureMenu(int width, int height, int unused) {
        // Every menu but menu 2 loses 20 px of text width.
        if (currentMenu != 2) {
            width -= 20;
        }
        int position;
        // A paged window starts visibleIndex rows above the cursor, wrapping inside the menu. An
        // unpaged list starts at the first item.
        if (paged) {
            position = cursor;
            for (int i = 0; i < visibleIndex; i++) {
                position = prevItemWrapped(position);
            }
            height -= 18;
        } else {
            position = menuStart;
        }
        int total = 0;
        visibleCount = 0;
        itemHeight = 0;
        while (menuScript[position] != -1) {
            int lines = Engine.lineCount(menuScript[position], width - 5 - 5);
            // Extra options are counted as one line.
            if (menuScript[position] == 219 || menuScript[position] == 220 || menuScript[position] == 221) {
                lines = 1;
            }
            // Handles a multi-line item that would overflow a paged window. Any item other than
            // the cursor's is cut to one line if one line fits. The cursor's own item instead
            // pushes lines - 1 rows off the top and moves visibleIndex up to match.
            if (paged && total + (lines * Engine.lineHeight + 1 + 1) >= height && visibleCount > 0 && lines > 1) {
                if (position != cursor) {
                    if (total + (Engine.lineHeight + 1 + 1) <= height) {
                        lines = 1;
                    }
                } else {
                    for (int i = 0; i < lines - 1; i++) {
                        visibleCount--;
                        total -= Engine.lineHeight + 1 + 1;
                        visibleIndex--;
                    }
                }
            }
            itemHeight = lines * Engine.lineHeight + 1 + 1;
            // Stops when the next item would reach the height, though the first item counts even
            // if it is too tall.
            if (total + itemHeight >= height && visibleCount > 0) {
                break;
            }
            total += itemHeight;
            visibleCount++;
            if (paged) {
                position = nextItemWrapped(position);
                continue;
            }
            position = nextItem(position);
        }
        visibleSpan = total;
    }

    private static void computeVisibleIndex() {
        // Finds the smallest row at which the rows below the cursor stay inside the menu. With 4
        // items shown and the cursor on the third, rows 0 and 1 would need items past the end, so
        // visibleIndex is 2.
        visibleIndex = -1;
        boolean hitEnd;
        do {
            visibleIndex++;
            int position = cursor;
            hitEnd = false;
            for (int i = 0; i < visibleCount - visibleIndex - 1; i++) {
                position = nextItem(position);
                if (menuScript[position] == -1) {
                    hitEnd = true;
                    break;
                }
            }
        } while (hitEnd);
    }

    public static void loadIcons() {
        // Frame i of image group 98 becomes icons[i], for 25 icons.
        short[][] frames = new short[][]{{0, 0, -1, -1}, {1, 0, -1, -1}, {2, 0, -1, -1}, {3, 0, -1, -1},
                {4, 0, -1, -1}, {5, 0, -1, -1}, {6, 0, -1, -1}, {7, 0, -1, -1}, {8, 0, -1, -1}, {9, 0, -1, -1},
                {10, 0, -1, -1}, {11, 0, -1, -1}, {12, 0, -1, -1}, {13, 0, -1, -1}, {14, 0, -1, -1}, {15, 0, -1, -1},
                {16, 0, -1, -1}, {17, 0, -1, -1}, {18, 0, -1, -1}, {19, 0, -1, -1}, {20, 0, -1, -1}, {21, 0, -1, -1},
                {22, 0, -1, -1}, {23, 0, -1, -1}, {24, 0, -1, -1}};
        short[] indices = new short[frames.length];
        for (short i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        icons = new Image[frames.length];
        icons = Engine.loadImages((byte) 98, icons, indices, frames, -1L, true);
        Image mirrored = DirectUtils.createImage(icons[18].getWidth(), icons[18].getHeight(), 0);
        DirectUtils.getDirectGraphics(mirrored.getGraphics()).drawImage(icons[18], 0, 0, Graphics.LEFT | Graphics.TOP, Engine.transform(2));
        // arrowLeft and arrowRight are icons[18] drawn through Engine.transform(6) and
        // Engine.transform(4) into images with width and height swapped.
        arrowLeft = DirectUtils.createImage(icons[18].getHeight(), icons[18].getWidth(), 0);
        DirectUtils.getDirectGraphics(arrowLeft.getGraphics()).drawImage(icons[18], 0, 0, Graphics.LEFT | Graphics.TOP, Engine.transform(6));
        arrowRight = DirectUtils.createImage(icons[18].getHeight(), icons[18].getWidth(), 0);
        DirectUtils.getDirectGraphics(arrowRight.getGraphics()).drawImage(icons[18], 0, 0, Graphics.LEFT | Graphics.TOP, Engine.transform(4));
        // Soft-key icons are centred 13 px from the side edges.
        iconMargin = 13;
        // Entries 16 and 10 are released, so nothing may draw them.
        icons[16] = null;
        icons[10] = null;
    }

    public static void setSoftKeys(int left, int right) {
        setSoftKey(left, true);
        setSoftKey(right, false);
    }

    private static void setSoftKey(int icon, boolean left) {
        if (left) {
            leftIcon = icon;
        } else {
            rightIcon = icon;
        }
        // The rules run in order, and later ones win. Icon 13 on the left needs item 0. A busy
        // game hides the left key except in state 9. In play, a scene dialog forces select, and an
        // active Dialog shows select only when it offers a choice.
        if (icon == 13 && left && !Game.hasItem(0)) {
            leftIcon = -1;
        }
        if (Game.isBusy() && screenState != 9) {
            leftIcon = -1;
        }
        if (screenState == 3 && Scene.dialogState != 0) {
            leftIcon = 21;
        }
        if (Dialog.active && screenState == 3) {
            if (Dialog.hasChoice()) {
                leftIcon = 21;
                return;
            }
            leftIcon = -1;
        }
    }

    /**
     * Each icon is centred on (iconMargin, y) or (screenWidth - iconMargin, y). Icon 13 is hidden
     * on the hint's off phase.
     */
    public static void drawSoftKeyIcons(Graphics graphics, int y) {
        // Game can hide both soft keys.
        if (Game.isSoftKeysHidden()) {
            return;
        }
        if (leftIcon != -1 && (leftIcon != 13 || !Scene.hintVisible || Scene.hintBlink) && (leftIcon != 13 || !Bonus.isHidingSoftKey())) {
            graphics.drawImage(icons[leftIcon], iconMargin, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The right icon is hidden while a Dialog of style 3 is active.
        if (rightIcon != -1 && (!Dialog.active || Dialog.active && Dialog.getStyle() != 3)) {
            graphics.drawImage(icons[rightIcon], screenWidth - iconMargin, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        // Fills the box and draws two nested 1 px outlines, clipped to the box. The clip is reset
        // to the full screen afterwards.
        graphics.setClip(x, y, width, height);
        graphics.setColor(20334);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(15120468);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawLoadingBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The sky fills the top 138 px in row 1's colour for the current step.
        graphics.setColor(paletteColors[1][paletteIndex]);
        graphics.fillRect(0, 0, screenWidth, 138);
        graphics.setColor(16777215);
        // Seven stars twinkle between 1 and 2 px; masking with 0x7fffffff keeps the random value
        // non-negative before the modulus. Six more stars stay at 1 px.
        int starSize = 1 + (random.nextInt() & 0x7fffffff) % 2;
        graphics.fillRect(29, 52, starSize, starSize);
        starSize = 1 + (random.nextInt() & 0x7fffffff) % 2;
        graphics.fillRect(43, 43, starSize, starSize);
        starSize = 1 + (random.nextInt() & 0x7fffffff) % 2;
        graphics.fillRect(65, 45, starSize, starSize);
        starSize = 1 + (random.nextInt() & 0x7fffffff) % 2;
        graphics.fillRect(79, 44, starSize, starSize);
        starSize = 1 + (random.nextInt() & 0x7fffffff) % 2;
        graphics.fillRect(87, 52, starSize, starSize);
        starSize = 1 + (random.nextInt() & 0x7fffffff) % 2;
        graphics.fillRect(103, 44, starSize, starSize);
        starSize = 1 + (random.nextInt() & 0x7fffffff) % 2;
        graphics.fillRect(101, 30, starSize, starSize);
        graphics.fillRect(147, 30, 1, 1);
        graphics.fillRect(162, 52, 1, 1);
        graphics.fillRect(87, 86, 1, 1);
        graphics.fillRect(58, 69, 1, 1);
        graphics.fillRect(116, 69, 1, 1);
        graphics.fillRect(58, 26, 1, 1);
        // The sun is drawn except on the title (state 8), where only menu 5 shows it. Three discs
        // share a centre, the smallest 25 px wide with its corner at (screenWidth - sunX, 52 -
        // sunY). With sunX 0 that corner is at x 176, just past the right edge.
        if (screenState != 8 || currentMenu == 5) {
            graphics.setColor(paletteColors[7][paletteIndex]);
            graphics.fillArc(screenWidth - sunX + 12 - 18, 52 - sunY + 12 - 18, 37, 37, 0, 360);
            graphics.setColor(paletteColors[6][paletteIndex]);
            graphics.fillArc(screenWidth - sunX + 12 - 15, 52 - sunY + 12 - 15, 31, 31, 0, 360);
            graphics.setColor(paletteColors[8][paletteIndex]);
            graphics.fillArc(screenWidth - sunX, 52 - sunY, 25, 25, 0, 360);
            // In the second half of the cycle (index 4 and up), a disc in row 6's colour is drawn
            // over the sun, 8 px to the right.
            if (paletteIndex >= paletteColors.length / 2) {
                graphics.setColor(paletteColors[6][paletteIndex]);
                graphics.fillArc(screenWidth - sunX + 8, 52 - sunY, 18, 18, 0, 360);
            }
        }
        // Hills are drawn in row 0's colour, then the ground from y 138 in four bands. Each
        // narrower band overdraws the top of the one before it.
        graphics.setColor(paletteColors[0][paletteIndex]);
        graphics.fillArc(46, 122, 32, 32, 0, 360);
        graphics.fillArc(18, 105, 44, 44, 0, 360);
        graphics.fillArc(18, 80, 44, 38, 0, 360);
        graphics.fillArc(-9, 61, 44, 44, 0, 360);
        graphics.fillArc(94, 126, 32, 32, 0, 360);
        graphics.fillArc(104, 104, 38, 38, 0, 360);
        graphics.fillArc(126, 90, 44, 44, 0, 360);
        graphics.fillArc(148, 74, 44, 44, 0, 360);
        graphics.fillRect(0, 85, 29, 69);
        graphics.fillRect(0, 154, 44, 34);
        graphics.fillRect(143, 96, 33, 69);
        graphics.fillRect(110, 126, 66, 34);
        graphics.setColor(paletteColors[2][paletteIndex]);
        graphics.fillRect(0, 138, screenWidth, 70);
        graphics.setColor(paletteColors[3][paletteIndex]);
        graphics.fillRect(0, 138, screenWidth, 23);
        graphics.setColor(paletteColors[4][paletteIndex]);
        graphics.fillRect(0, 138, screenWidth, 11);
        graphics.setColor(paletteColors[5][paletteIndex]);
        graphics.fillRect(0, 138, screenWidth, 3);
    }

    public static void drawTextScreen(Graphics graphics) {
        // Full-screen text page: black background, a panel, and the text box at (0, 2).
        clearScreen(graphics);
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        drawTextBox(graphics, 0, 2);
    }

    public static void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void setGameClip(Graphics graphics) {
        // Limits drawing to the scene's view width.
        graphics.setClip(0, 0, Scene.viewWidth, screenHeight);
    }

    public static void drawBar(Graphics graphics, int y, boolean bottomLine) {
        // Draws a full-width bar.
        drawBar(graphics, y, bottomLine, false);
    }

    private static void drawBar(Graphics graphics, int y, boolean bottomLine, boolean cornersOnly) {
        graphics.setColor(20334);
        // With cornersOnly, only the two 36 px end blocks are filled and the middle of the scene
        // stays visible; otherwise the whole strip is filled.
        graphics.fillRect(0, y, 36, 18);
        graphics.fillRect(140, y, 36, 18);
        if (!cornersOnly) {
            graphics.setColor(20334);
            graphics.fillRect(0, y, screenWidth, 18);
        }
        graphics.setColor(15120468);
        // Two-pixel vertical borders at both ends.
        graphics.drawLine(0, y, 0, y + 17);
        graphics.drawLine(1, y, 1, y + 17);
        graphics.drawLine(175, y, 175, y + 17);
        graphics.drawLine(174, y, 174, y + 17);
        int lineOffset = 0;
        // Two horizontal lines, at the top (y and y + 1) or, with bottomLine, at y + 17 and y +
        // 18.
        if (bottomLine) {
            lineOffset = 17;
        }
        graphics.drawLine(0, y + 1 + lineOffset, screenWidth, y + 1 + lineOffset);
        graphics.drawLine(0, y + lineOffset, screenWidth, y + lineOffset);
    }

    private static void layoutMenu() {
        // Default list area: 162 px wide, with the screen height less the 26 px of icon margins
        // and the header.
        layoutMenu(162, screenHeight - (iconMargin << 1) - headerHeight);
    }

    private static void layoutMenu(int width, int height) {
        // Header height is the title's line count at 162 px, or one line when there is no title,
        // plus 4 px.
        if (menuTitles[currentMenu] != -1) {
            headerHeight = Engine.lineHeight * Engine.lineCount(menuTitles[currentMenu], 162) + 2 + 2;
        } else {
            headerHeight = Engine.lineHeight + 2 + 2;
        }
        paged = false;
        // The list is first measured unpaged. If fewer rows fit than the menu has visible items,
        // paging is turned on and the window is measured again from visibleIndex 0.
        if (currentMenu != 5 && currentMenu != 0) {
            measureMenu(width, height, 0);
            if (visibleCount < countVisibleItems()) {
                paged = true;
                visibleIndex = 0;
                measureMenu(width, height, 0);
            } else {
                paged = false;
                computeVisibleIndex();
            }
            // Menus 1 and 4 open on 104 if soundEnabled is set, else on 105, and menu 13 opens on
            // the entry for Game.controlScheme. Both depend on those items being consecutive and
            // visible.
            if (currentMenu == 4 || currentMenu == 1) {
                visibleIndex = soundEnabled ? 0 : 1;
                cursor += visibleIndex;
            }
            if (currentMenu == 13) {
                visibleIndex = Game.controlScheme - 1;
                cursor += visibleIndex;
            }
        } else {
            // Language menus 0 and 5 list Engine.languageNames with one fixed-height row per name.
            // cursor and visibleIndex become language indices, starting on selectedLanguage or 0.
            layoutLanguageList();
            if (visibleCount < Engine.languageNames.length) {
                paged = true;
                layoutLanguageList();
            } else {
                paged = false;
                computeVisibleIndex();
            }
            visibleIndex = selectedLanguage;
            if (visibleIndex < 0 || visibleIndex >= Engine.languageNames.length) {
                visibleIndex = 0;
            }
            cursor = visibleIndex;
        }
        if (icons == null) {
            loadIcons();
        }
        // Item 219 starts in its visible blink phase.
        blinkOn = true;
        blinkTimer = 500L;
    }

    private static int drawItemsCentered(Graphics graphics, int top, int width, int height) {
        // The top margin is half the free height, so for height 150 and span 70 the first item is
        // 40 px down. The return value adds the same margin below the last item.
        int y = top + (height - visibleSpan) / 2;
        if (currentMenu != 5 && currentMenu != 0) {
            // Walks visibleCount visible items from menuStart.
            int position = menuStart;
            for (int i = 0; i < visibleCount; i++) {
                if (menuScript[position] != 219 && menuScript[position] != 220 && menuScript[position] != 221) {
                    short text = menuScript[position];
                    // 102 is drawn as optionsItemText before a game has started and as
                    // optionsItemTextInGame during one.
                    if (text == 102) {
                        if (!gameStarted) {
                            text = optionsItemText;
                        } else {
                            text = optionsItemTextInGame;
                        }
                    }
                    if (text != -1) {
                        itemHeight = Engine.lineCount(text, width - 5 - 5) * Engine.lineHeight + 1 + 1;
                        graphics.setClip(0, 0, screenWidth, screenHeight - (iconMargin << 1));
                        drawMenuItem(graphics, 88, y, width, itemHeight, position, text);
                        y += itemHeight;
                    }
                } else {
                    // Extra options take one line each, with their text picked per language at
                    // index languageCount * (code - 219) + languageIds[language]. For 220 with 3
                    // languages and id 1, that index is 4. Item 219 blinks unless it is selected.
                    itemHeight = Engine.lineHeight + 1 + 1;
                    if (menuScript[position] != 219 || blinkOn || position == cursor) {
                        int language = selectedLanguage;
                        if (language < 0) {
                            language = 0;
                        }
                        drawMenuItem(graphics, 88, y, width, itemHeight, position,
                                Engine.extraOptionTexts[Engine.languageCount * (menuScript[position] - 219) + Engine.languageIds[language]]);
                    }
                    y += itemHeight;
                }
                position = nextItem(position);
            }
        } else {
            // Language menus draw one row for every name.
            for (int i = 0; i < Engine.languageNames.length; i++) {
                itemHeight = Engine.lineHeight + 1 + 1;
                graphics.setClip(0, 0, screenWidth, screenHeight - (iconMargin << 1));
                drawLanguageItem(graphics, 88, y, width, itemHeight, i, Engine.languageNames[i]);
                y += itemHeight;
            }
        }
        return y + (height - visibleSpan) / 2;
    }

    private static int drawItemsScrolled(Graphics graphics, int y, int width, int height) {
        // 18 px are kept for the two arrows.
        height -= 18;
        if (currentMenu != 5 && currentMenu != 0) {
            // The window starts visibleIndex rows above the cursor and wraps inside the menu,
            // matching what measureMenu assumed.
            int position = cursor;
            for (int i = 0; i < visibleIndex; i++) {
                position = prevItemWrapped(position);
            }
            int used = 0;
            for (int i = 0; i < visibleCount; i++) {
                if (menuScript[position] != 219 && menuScript[position] != 220 && menuScript[position] != 221) {
                    short text = menuScript[position];
                    if (text == 102) {
                        if (!gameStarted) {
                            text = optionsItemText;
                        } else {
                            text = optionsItemTextInGame;
                        }
                    }
                    if (text != -1) {
                        int lines = Engine.lineCount(text, width - 5 - 5);
                        // Same shortening as in measureMenu: an item other than the cursor's that
                        // would overflow is drawn as one line.
                        if (position != cursor && used + (lines * Engine.lineHeight + 1 + 1) > height && lines > 1) {
                            lines = 1;
                        }
                        itemHeight = lines * Engine.lineHeight + 1 + 1;
                        graphics.setClip(0, 0, screenWidth, screenHeight - (iconMargin << 1));
                        drawMenuItem(graphics, 88, y, width, itemHeight, position, text);
                        y += itemHeight;
                        used += itemHeight;
                    }
                } else {
                    itemHeight = Engine.lineHeight + 1 + 1;
                    if (menuScript[position] != 219 || blinkOn || position == cursor) {
                        int language = selectedLanguage;
                        if (language < 0) {
                            language = 0;
                        }
                        drawMenuItem(graphics, 88, y, width, itemHeight, position,
                                Engine.extraOptionTexts[Engine.languageCount * (menuScript[position] - 219) + Engine.languageIds[language]]);
                    }
                    y += itemHeight;
                    used += itemHeight;
                }
                // Drawing stops once the rows used pass the height.
                if (used > height) {
                    break;
                }
                position = nextItemWrapped(position);
            }
        } else {
            for (int i = 0; i < Engine.languageNames.length; i++) {
                itemHeight = Engine.lineHeight + 1 + 1;
                graphics.setClip(0, 0, screenWidth, screenHeight - (iconMargin << 1));
                drawLanguageItem(graphics, 88, y, width, itemHeight, i, Engine.languageNames[i]);
                y += itemHeight;
            }
        }
        return y + (height - visibleSpan) / 2;
    }

    private static void updateMenuInput(long elapsed, int width, int height) {
        // Item 219 blinks with a 500 ms phase.
        if ((blinkTimer -= elapsed) < 0L) {
            blinkOn = !blinkOn;
            blinkTimer = 500L;
        }
        // Select is code -6 or code -5 with KEY_NUM5 (4096 and 65568), back is code -7 (16384),
        // and up and down are the paired masks.
        for (int i = 0; i < keyEventCount; i++) {
            switch (keyEvents[i]) {
                case 4096:
                case 65568:
                    if (hasSelectAction()) {
                        // In the language menus the chosen row is kept, and cursor is set to 0 for
                        // handleMenuSelect.
                        if (currentMenu == 5 || currentMenu == 0) {
                            chosenLanguage = visibleIndex;
                            cursor = 0;
                        }
                        // Item 102 opens optionsItemMenu before a game starts and
                        // optionsItemMenuInGame during one.
                        int optionsMenu = !gameStarted ? optionsItemMenu : optionsItemMenuInGame;
                        if (menuScript[cursor] == 102) {
                            if (optionsMenu != -1) {
                                openMenu(optionsMenu);
                            }
                            return;
                        }
                        // Covers the case where item 102 led straight to a menu other than 3, such
                        // as menu 4 with a single language before a game. A choice there applies
                        // at once and returns to menu 2, or to menu 10 during a game.
                        if (currentMenu == optionsMenu && optionsMenu != 3) {
                            if (currentMenu == 5) {
                                chooseLanguage(chosenLanguage, false);
                            } else if (currentMenu == 4) {
                                applySoundSetting(menuScript[cursor] == 104, false);
                            } else if (currentMenu == 13) {
                                Game.setControlScheme(menuScript[cursor] - 111);
                                Game.saveSettings();
                            }
                            if (!gameStarted) {
                                openMenu(2);
                                return;
                            }
                            openMenu(10);
                            return;
                        }
                        // Item 214 rechecks the save. With a save, menu 9 asks first. Otherwise
                        // menu 22 offers the tutorial when cheatUnlocked is set and cheatFlags is
                        // not 1, and failing that the game starts.
                        if (menuScript[cursor] == 214) {
                            hasSave = Game.hasRecord(0);
                            if (hasSave) {
                                openMenu(9);
                                return;
                            }
                            if (cheatUnlocked && cheatFlags != 1) {
                                openMenu(22);
                                return;
                            }
                            startGame(false, false);
                            return;
                        }
                        handleMenuSelect();
                    }
                    break;
                case 16384:
                    // Back does nothing in menus 22 and 10, and returning ends this frame's event
                    // handling.
                    if (currentMenu == 22) {
                        return;
                    }
                    if (currentMenu == 10) {
                        return;
                    }
                    if (canGoBack()) {
                        goBack();
                    }
                    break;
                case 4194308:
                    if (currentMenu != 5 && currentMenu != 0) {
                        // Up moves the cursor with wrap. At the top row a paged window is
                        // remeasured around the new cursor, while an unpaged list wraps the row to
                        // the bottom.
                        selectPrevious(true);
                        if (visibleIndex - 1 < 0) {
                            if (paged) {
                                measureMenu(width, height, 0);
                                break;
                            }
                            visibleIndex = visibleCount - 1;
                            break;
                        }
                        visibleIndex--;
                        if (paged) {
                            measureMenu(width, height, 0);
                        }
                        break;
                    }
                    // Language rows wrap around the language count, and cursor follows the row.
                    if (visibleIndex <= 0) {
                        visibleIndex = Engine.languageNames.length - 1;
                    } else {
                        visibleIndex--;
                    }
                    cursor = visibleIndex;
                    break;
                case 16777472:
                    if (currentMenu != 5 && currentMenu != 0) {
                        selectNext(true);
                        // At the bottom row, a paged window keeps the cursor on the last row,
                        // lifted by the extra lines of a multi-line item so it fits; the width
                        // used mirrors measureMenu's. An unpaged list wraps the row to 0.
                        if (visibleIndex + 1 >= visibleCount) {
                            if (paged) {
                                int textWidth = width;
                                if (currentMenu != 2) {
                                    textWidth -= 20;
                                }
                                int lines = Engine.lineCount(menuScript[cursor], textWidth - 5 - 5);
                                if (menuScript[cursor] == 219 || menuScript[cursor] == 220 || menuScript[cursor] == 221) {
                                    lines = 1;
                                }
                                visibleIndex -= lines - 1;
                                measureMenu(width, height, 0);
                                break;
                            }
                            visibleIndex = 0;
                            break;
                        }
                        visibleIndex++;
                        if (paged) {
                            measureMenu(width, height, 0);
                        }
                        break;
                    }
                    if (visibleIndex >= Engine.languageNames.length - 1) {
                        visibleIndex = 0;
                    } else {
                        visibleIndex++;
                    }
                    cursor = visibleIndex;
                    break;
                default:
                    break;
            }
        }
    }

    private static void layoutLanguageList() {
        // Rows are one line plus 2 px. With lineHeight 12 and a 16 px header that gives (208 - 26
        // - 16) / 14 = 11 rows, capped at the language count.
        itemHeight = Engine.lineHeight + 1 + 1;
        visibleCount = (screenHeight - (iconMargin << 1) - headerHeight) / itemHeight;
        if (visibleCount > Engine.languageNames.length) {
            visibleCount = Engine.languageNames.length;
        }
        visibleSpan = visibleCount * itemHeight;
    }

    /**
     * index is compared with cursor for the highlight, and the mark flags selectedLanguage in menu
     * 5.
     */
    private static void drawLanguageItem(Graphics graphics, int centerX, int y, int width, int height, int index, byte[] name) {
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        drawHighlight(graphics, 88 - width / 2, y, width, height, index);
        Engine.drawString(graphics, name, 88, y + 1 + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        int gap = Engine.stringWidth(Engine.encode("0"));
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (currentMenu == 5 && index == selectedLanguage) {
            graphics.drawImage(icons[12], 88 + Engine.stringWidth(Engine.languageNames[index]) / 2 + gap, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    private static void releaseTitle() {
        // Dropping the title images makes the next title screen reload them in initMenuKind(1).
        titleLeftImage = null;
        titleRightImage = null;
        setCodeInputEnabled(false);
    }

    private static int itemLines(int index) {
        // Lines an item takes at the box width less both insets.
        return Engine.lineCount(listItems[index], listWidth - insetLeft - insetRight);
    }

    /**
     * paddingTop and arrowSpaceTop pad the top of the text area and paddingBottom and
     * arrowSpaceBottom the bottom, as drawTextBox uses them. The arrow spaces keep room for the
     * 9 px scroll arrows; the insets trim the width.
     */
    public static void setTextBoxStyle(int style) {
        switch (style) {
            case 0:
                paddingTop = 0;
                paddingBottom = 0;
                arrowSpaceTop = 0;
                arrowSpaceBottom = 0;
                insetLeft = 0;
                insetRight = 0;
                showScrollHints = false;
                centerSingle = false;
                return;
            case 1:
                paddingTop = 4;
                paddingBottom = 2;
                arrowSpaceTop = 9;
                arrowSpaceBottom = 9;
                insetLeft = 0;
                insetRight = 0;
                showScrollHints = true;
                centerSingle = true;
                return;
            case 2:
                paddingTop = 3;
                paddingBottom = 3;
                arrowSpaceTop = 9;
                arrowSpaceBottom = 9;
                insetLeft = 7;
                insetRight = 7;
                showScrollHints = true;
                centerSingle = true;
                return;
            case 3:
                paddingTop = 3;
                paddingBottom = 3;
                arrowSpaceTop = 9;
                arrowSpaceBottom = 9;
                insetLeft = 7;
                insetRight = 7;
                showScrollHints = true;
                centerSingle = true;
                return;
            case 4:
                paddingTop = 2;
                paddingBottom = 2;
                arrowSpaceTop = 9;
                arrowSpaceBottom = 9;
                insetLeft = 2;
                insetRight = 2;
                showScrollHints = true;
                centerSingle = true;
                break;
            // Any other style value leaves the previous settings in place.
            default:
                break;
        }
    }

    public static void setTextBox(int[] items, int width, int height, int maxWidth, int maxHeight, int separator) {
        // Uses the padding from the last setTextBoxStyle call, and scrolling restarts at the top.
        scrollOffset = 0;
        scrollTimer = 0L;
        listHeight = height;
        listWidth = width;
        listItems = items;
        scrollMax = 0;
        separatorSize = separator;
        totalSize = 0;
        // Counts the lines of all items plus the separator lines between them, with none after the
        // last item. Items of 3 and 4 lines with separator 1 give 8.
        for (int i = 0; i < listItems.length; i++) {
            totalSize += itemLines(i);
            if (listItems.length != 1 && i != listItems.length - 1) {
                totalSize += separatorSize;
            }
        }
        // Lines that fit: with style 1 (24 px of padding and arrow space), height 188 and
        // lineHeight 12, that is 164 / 12 = 13, so 8 lines need no scrolling.
        pageSize = (listHeight - paddingTop - paddingBottom - arrowSpaceTop - arrowSpaceBottom) / Engine.lineHeight;
        scrollMax = totalSize - pageSize;
        centerOffset = 0;
        // When the box scrolls, the pixels left below the last whole line are split so the text
        // sits in the middle.
        if (scrollMax > 0) {
            int lines = (listHeight - paddingTop - paddingBottom - arrowSpaceTop - arrowSpaceBottom) / Engine.lineHeight;
            int used = paddingTop + paddingBottom + arrowSpaceTop + arrowSpaceBottom + lines * Engine.lineHeight;
            centerOffset = listHeight - used >> 1;
        }
        // A scrolling box may grow. If the whole text fits under maxHeight, the box is rebuilt at
        // exactly that height and then needs no scrolling. Otherwise, unless a dimension is
        // already at its maximum, the box is rebuilt at the maximum size.
        if (scrollMax > 0) {
            int needed = totalSize * Engine.lineHeight + paddingTop + paddingBottom + arrowSpaceTop + arrowSpaceBottom;
            if (needed < maxHeight) {
                setTextBox(listItems, width, needed, maxWidth, maxHeight, separatorSize);
                return;
            }
            if (listHeight != maxHeight && listWidth != maxWidth) {
                setTextBox(listItems, maxWidth, maxHeight, maxWidth, maxHeight, separatorSize);
            }
        }
    }

    public static void scrollTextBox(long elapsed, int direction) {
        // While autoScroll is on, the timer runs a 600 ms cycle that drawTextBox uses to blink the
        // down arrow. autoScroll ends once the last page is reached. The offset itself moves only
        // by direction.
        if (autoScroll && (scrollTimer += elapsed) > 600L) {
            scrollTimer = 0L;
        }
        if (autoScroll && scrollOffset >= scrollMax) {
            autoScroll = false;
        }
        scrollText(0, direction);
    }

    public static void scrollText(int mode, int direction) {
        // Moves by whole pages, and only in mode 0. Moving down may pass scrollMax: with pageSize
        // 10 and scrollMax 15 the offsets are 0, 10 and 20.
        if (direction != 0 && mode == 0) {
            if (direction < 0 && scrollOffset >= pageSize) {
                scrollOffset -= pageSize;
            }
            if (direction > 0 && scrollOffset < scrollMax) {
                scrollOffset += pageSize;
            }
        }
    }

    public static void drawTextBox(Graphics graphics, int x, int y) {
        int textX = x + insetLeft;
        int textWidth = listWidth - insetRight - insetLeft;
        int top = y + paddingTop + arrowSpaceTop;
        int available = listHeight - arrowSpaceBottom - arrowSpaceTop - paddingTop - paddingBottom;
        int textY = top + centerOffset;
        // A single item that fits is centred vertically when centerSingle is set.
        if (listItems.length == 1 && scrollMax <= 0 && centerSingle) {
            int centeredY = textY - arrowSpaceTop + (listHeight - itemLines(0) * Engine.lineHeight >> 1);
            Engine.drawText(graphics, listItems[0], textX, centeredY, textWidth, available, scrollOffset, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            int skip = 0;
            int linesSoFar = 0;
            // Otherwise the items are walked with a running line count that includes the separator
            // before each item after the first. Items wholly above scrollOffset are skipped, and
            // one that ends exactly at it pushes the next item down by a separator.
            for (int i = 0; i < listItems.length; i++) {
                linesSoFar += itemLines(i);
                if (i > 0) {
                    linesSoFar += separatorSize;
                }
                if (scrollOffset >= linesSoFar) {
                    if (linesSoFar == scrollOffset) {
                        textY += Engine.lineHeight * separatorSize;
                        available -= Engine.lineHeight * separatorSize;
                    }
                } else {
                    // skip is the number of the item's own lines above scrollOffset, or 0 when the
                    // offset falls in the separator before it.
                    if (scrollOffset < linesSoFar && (skip = scrollOffset - (linesSoFar - itemLines(i))) < 0) {
                        skip = 0;
                    }
                    // An item is drawn only while textY plus half a line is above the bottom
                    // padding. y and the space left then move down by the item's shown lines and
                    // one separator.
                    if (textY + Engine.lineHeight / 2 < y + listHeight - arrowSpaceBottom - paddingBottom) {
                        // A negative id keeps its space but draws nothing.
                        if (listItems[i] >= 0) {
                            Engine.drawText(graphics, listItems[i], textX, textY, textWidth, available, skip, Graphics.LEFT | Graphics.VCENTER);
                        }
                        int nextY = textY + Engine.lineHeight * (itemLines(i) - skip);
                        int nextAvailable = available - Engine.lineHeight * (itemLines(i) - skip);
                        textY = nextY + Engine.lineHeight * separatorSize;
                        available = nextAvailable - Engine.lineHeight * separatorSize;
                    }
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The arrow x is (listWidth - 12) / 2 from x, which centres it at x + listWidth / 2, for
        // example 88 for a 176 px box at 0. While autoScroll runs, the down arrow hides for the
        // first 300 ms of each cycle.
        if (showScrollHints) {
            if (scrollOffset > 0) {
                drawScrollUp(graphics, x + (listWidth - 12) / 2, y);
            }
            if (scrollOffset < scrollMax) {
                if (autoScroll && scrollTimer < 300L) {
                    return;
                }
                drawScrollDown(graphics, x + (listWidth - 12) / 2, y + listHeight - 9);
            }
        }
    }

    public static void showOptions(short[] options) {
        // Menu 25's slots are found by their first 164. After a call that slot holds an option, so
        // clearOptions must refill the block before the next call. If no 164 is found, cursor
        // keeps its old value.
        currentMenu = 25;
        for (int i = 0; i < menuScript.length; i++) {
            if (menuScript[i] == 164) {
                cursor = i;
                break;
            }
        }
        menuStart = cursor;
        // At most five options fit; with five, the -1 written after them lands on the block's
        // closing separator.
        for (int i = 0; i < options.length; i++) {
            menuScript[menuStart + i] = options[i];
        }
        menuScript[menuStart + options.length] = -1;
        // Lays out menu 25 as a kind-0 list.
        layoutMenu();
    }

    public static void moveOptionCursor(int mode, int direction) {
        // Works in mode 0 only. Moves like the up and down keys in updateMenuInput, but keeps
        // Dialog.selection in step: it follows each move and resets to the last row or to 0 when
        // an unpaged list wraps.
        if (direction != 0 && mode == 0) {
            if (direction < 0) {
                selectPrevious(true);
                Dialog.selection--;
                if (visibleIndex - 1 < 0) {
                    if (paged) {
                        layoutMenuItems();
                        return;
                    }
                    Dialog.selection = visibleIndex = visibleCount - 1;
                    return;
                }
                visibleIndex--;
                return;
            }
            selectNext(true);
            Dialog.selection++;
            if (visibleIndex + 1 >= visibleCount) {
                if (paged) {
                    layoutMenuItems();
                    visibleIndex = visibleCount - 1;
                    return;
                }
                visibleIndex = 0;
                Dialog.selection = 0;
                return;
            }
            visibleIndex++;
        }
    }

    public static void drawOptions(Graphics graphics, int y, int width, int height) {
        // Draws the options list set up by showOptions, windowed when paged and centred otherwise.
        if (paged) {
            drawItemsScrolled(graphics, y, width, height);
            return;
        }
        drawItemsCentered(graphics, y, width, height);
    }

    public static void clearOptions() {
        // Writes 164 into the five slots before the final separator, restoring menu 25 for
        // showOptions.
        for (int i = menuScript.length - 6; i < menuScript.length - 1; i++) {
            menuScript[i] = 164;
        }
    }

    private static void closeCollection() {
        // Drops the page table and swallows the rest of this frame's events.
        pageStarts = null;
        keyEventCount = 0;
    }

    private static void drawMenu(Graphics graphics) {
        // paint runs on a different thread from openMenu, so nothing is drawn until setup
        // finishes.
        if (!menuReady) {
            return;
        }
        switch (menuKinds[currentMenu]) {
            case 0:
                {
                    directGraphics = DirectUtils.getDirectGraphics(graphics);
                    drawPanel(graphics, 0, 0, screenWidth, screenHeight);
                    drawMenuTitle(graphics, headerHeight);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // Kind 0: items start 4 px below the header. A paged list starts after the 9
                    // px up arrow and is centred in the remaining space.
                    int y = 0 + (headerHeight + 2 + 2);
                    if (paged) {
                        drawScrollUp(graphics, 82, y);
                        y += 9;
                        y += (screenHeight - (iconMargin << 1) - headerHeight - (visibleSpan + 18)) / 2;
                    }
                    if (paged) {
                        drawItemsScrolled(graphics, y, 142, screenHeight - (iconMargin << 1) - headerHeight);
                    } else {
                        drawItemsCentered(graphics, y, 142, screenHeight - (iconMargin << 1) - headerHeight);
                    }
                    if (paged) {
                        drawScrollDown(graphics, 82, screenHeight - (iconMargin << 1));
                    }
                    drawSoftKeys(graphics);
                    return;
                }
            case 1:
                {
                    // Kind 1, the title: the loading scene as background, with the list in a panel
                    // under the title images.
                    drawLoadingBackground(graphics);
                    int y = panelY;
                    drawPanel(graphics, 0, panelY, panelWidth, panelHeight);
                    y += 5;
                    int arrowY = 0;
                    if (paged) {
                        arrowY = y;
                        y += 9;
                        y += (contentHeight - (visibleSpan + 18)) / 2;
                    }
                    if (paged) {
                        drawItemsScrolled(graphics, y, contentWidth, contentHeight);
                    } else {
                        drawItemsCentered(graphics, y, contentWidth, contentHeight);
                    }
                    if (paged) {
                        drawScrollUp(graphics, 82, arrowY);
                        drawScrollDown(graphics, 82, panelY + panelHeight - 5 - 9);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The title is two images side by side, centred as a pair. Both bottoms lie at
                    // 2 + titleRightImage's height.
                    int titleWidth = titleLeftImage.getWidth() + titleRightImage.getWidth();
                    graphics.drawImage(titleLeftImage, 88 - titleWidth / 2, 2 + titleRightImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                    graphics.drawImage(titleRightImage, 88 - titleWidth / 2 + titleLeftImage.getWidth(), 2 + titleRightImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                    if (titleSprite != null) {
                        // The figure stands 32 px below the panel, and is skipped when that
                        // position falls at y 216 or lower.
                        int spriteY = panelY + panelHeight + 32;
                        if (spriteY < 216) {
                            titleSprite.paint(graphics, iconMargin + 21, spriteY);
                        }
                    }
                    drawSoftKeys(graphics);
                    return;
                }
            case 2:
                {
                    // Kind 2: a text page under the title, starting 5 px in.
                    drawPanel(graphics, 0, 0, screenWidth, screenHeight);
                    drawMenuTitle(graphics, headerHeight);
                    int y = 0 + (headerHeight + 2 + 2);
                    y++;
                    drawTextBox(graphics, 5, y);
                    drawSoftKeys(graphics);
                    return;
                }
            case 3:
                {
                    // Kind 3, the collection: an upper panel ending 54 px above the bottom holds
                    // one page of entries, each with a status box in the right-hand column.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(4437);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawPanel(graphics, 0, 0, screenWidth, screenHeight - 54);
                    if (menuTitles[currentMenu] != -1) {
                        Engine.drawText(graphics, menuTitles[currentMenu], 7, 4, 162, headerHeight - 2 - 2, 0, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int top = 0 + headerHeight;
                    // Arrows show when pages lie above or below.
                    if (pageIndex > 0) {
                        drawScrollUp(graphics, 82, top);
                    }
                    int textWidth = 162 - columnWidth;
                    int y = top + headerHeight;
                    int position = pageStarts[pageIndex];
                    // Entries on this page run up to the next page's start, or number
                    // lastPageLength on the final page.
                    int count = pageIndex < pageStarts.length - 1 ? pageStarts[pageIndex + 1] - pageStarts[pageIndex] : lastPageLength;
                    for (int i = 0; i < count; i++) {
                        // entry is the collection index, which assumes the menu's entries are
                        // consecutive from menuStart.
                        int entry = position - menuStart;
                        short text = menuScript[position];
                        int lines = Engine.lineCount(text, textWidth - 5 - 5);
                        itemHeight = lines * Engine.lineHeight + 1 + 1;
                        graphics.setClip(0, 0, screenWidth, screenHeight - (iconMargin << 1));
                        int boxX = screenWidth - columnWidth;
                        int boxY = y + 5;
                        int boxWidth = columnWidth / 2;
                        int boxHeight = columnWidth / 2;
                        graphics.setColor(15699);
                        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                        graphics.setColor(5402);
                        graphics.drawLine(boxX, boxY, boxX, boxY + boxHeight);
                        graphics.drawLine(boxX, boxY, boxX + boxWidth, boxY);
                        graphics.setColor(95375);
                        graphics.drawLine(boxX, boxY + boxHeight, boxX + boxWidth, boxY + boxHeight);
                        graphics.drawLine(boxX + boxWidth, boxY, boxX + boxWidth, boxY + boxHeight);
                        // Entries neither collected nor seen show their number before the text.
                        // Others show the text, with icons[17] in the box when collected.
                        if (!Game.isCollected(entry) && !Game.isSeen(entry)) {
                            Engine.drawString(graphics, (entry + 1) + Engine.getText(text), columnWidth / 2, y + 1);
                            y += itemHeight;
                        } else {
                            Engine.drawText(graphics, text, columnWidth / 2, y + 1, textWidth - 5 - 5, itemHeight - 1 - 1, 0, Graphics.LEFT | Graphics.VCENTER);
                            y += itemHeight;
                            graphics.setClip(0, 0, screenWidth, screenHeight - (iconMargin << 1));
                            if (Game.isCollected(entry)) {
                                graphics.drawImage(icons[17], boxX + boxWidth / 2, boxY + boxHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                        position = nextItemWrapped(position);
                    }
                    if (pageIndex < pageStarts.length - 1) {
                        drawScrollDown(graphics, 82, y);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // Bottom panel: a line scrolling in from the right edge at y 179, and text 161
                    // at y 163.
                    drawPanel(graphics, 0, screenHeight - 54, screenWidth, 54);
                    Engine.drawTextLine(graphics, marqueeItem, screenWidth - marqueeOffset, 179, Graphics.LEFT | Graphics.VCENTER);
                    Engine.drawTextLine(graphics, 161, 88, 163, Graphics.HCENTER | Graphics.VCENTER);
                    drawSoftKeys(graphics);
                    break;
                }
            default:
                break;
        }
    }

    private static void initMenuKind(int kind) {
        // drawMenu stays off until setup ends.
        menuReady = false;
        switch (kind) {
            case 0:
                layoutMenu();
                break;
            case 1:
                // Title assets load once under the overlay, and one of two animation variants is
                // picked at random.
                if (titleLeftImage == null) {
                    startLoading();
                    AnimatedSprite.setViewport(0, 0, screenWidth, screenHeight);
                    setTextBoxStyle(3);
                    int variant = (random.nextInt() & 0x7fffffff) % 2;
                    int second = variant == 0 ? 5135 : 5130;
                    int first = variant == 0 ? 5125 : 5124;
                    titleSprite = AnimatedSprite.loadSprite(20, new byte[]{(byte) first, 1, (byte) second, 6}, -1L);
                    titleSprite.addActiveType(5121);
                    titleSprite.addActiveType(first);
                    titleSprite.addActiveType(second);
                    titleSprite.addActiveType(5126);
                    titleSprite.setFrame(0);
                    titleSprite.play();
                    titleSprite.restart(false);
                    titleLeftImage = Engine.loadImage((short) 17664);
                    titleRightImage = Engine.loadImage((short) 17665);
                    stopLoading();
                }
                panelWidth = screenWidth;
                // The panel starts 8 px below the title images. It is half the screen high (104
                // px) unless it starts below 86 px, in which case it runs down to 18 px above the
                // bottom. For example, a title 40 px tall puts the panel at 48, 104 px high, with
                // a 156 by 94 list area.
                panelY = titleRightImage.getHeight() + 8;
                panelHeight = panelY > screenHeight / 2 - 18 ? screenHeight - panelY - 18 : screenHeight / 2;
                contentWidth = panelWidth - 20;
                contentHeight = panelHeight - 10;
                layoutMenu(contentWidth, contentHeight);
                // The title menu re-enables cheat digits, which also clears the counter.
                setCodeInputEnabled(true);
                break;
            case 2:
                {
                    // Kind 2 copies consecutive entries from menuStart into a text box. Before a
                    // game, and without a save, menu 8 shows text 108 first.
                    int[] texts = new int[countVisibleItems()];
                    for (int i = 0; i < texts.length; i++) {
                        texts[i] = menuScript[menuStart + i];
                    }
                    if (!gameStarted && currentMenu == 8 && !hasSave) {
                        texts[0] = 108;
                    }
                    // The height is the screen less the icon margins, the header with its padding,
                    // and 2 px. headerHeight is the value left by the last layout.
                    int height = screenHeight - (iconMargin << 1) - (headerHeight + 2 + 2) - 1 - 1;
                    setTextBox(texts, 166, height, 166, height, 1);
                    break;
                }
            case 3:
                {
                    // Kind 3 fits its header at 172 px and sizes a status column 1.5 times the
                    // height of icons[17].
                    headerHeight = Engine.lineHeight * Engine.lineCount(menuTitles[currentMenu], 172) + 2 + 2;
                    if (icons == null) {
                        loadIcons();
                    }
                    columnWidth = icons[17].getHeight() * 3 / 2;
                    visibleIndex = 0;
                    int position = cursor = menuStart;
                    for (int i = 0; i < visibleIndex; i++) {
                        position = prevItemWrapped(position);
                    }
                    // entries not yet found show a placeholder text
                    for (int i = 0; i <= 32; i++) {
                        if (!Game.isCollected(i) && !Game.isSeen(i)) {
                            menuScript[position] = 371;
                        } else {
                            // A found entry i shows text 301 + i.
                            menuScript[position] = (short) (i + 301);
                        }
                        position = nextItemWrapped(position);
                    }
                    int lines = 0;
                    int pages = 1;
                    itemHeight = 0;
                    int scan = cursor;
                    // Rows per page: with lineHeight 12 and a 16 px header, (208 - 12 - 32 - 54) /
                    // 14 = 7 lines.
                    rowLimit = (screenHeight - Engine.lineHeight - (headerHeight << 1) - 54) / (Engine.lineHeight + 1 + 1);
                    // Counts pages by adding up each entry's lines, starting a new page when the
                    // total passes rowLimit.
                    for (int i = 0; i <= 32; i++) {
                        if ((lines += Engine.lineCount(menuScript[scan], 162 - columnWidth - 5 - 5)) > rowLimit) {
                            pages++;
                            lines = Engine.lineCount(menuScript[scan], 162 - columnWidth - 5 - 5);
                        }
                        scan = nextItem(scan);
                    }
                    pageIndex = 0;
                    pageStarts = new int[pages];
                    pageStarts[pageIndex++] = cursor;
                    paged = false;
                    int layoutPosition = cursor;
                    int span = 0;
                    visibleCount = 0;
                    itemHeight = 0;
                    int pageLines = 0;
                    rowLimit = (screenHeight - Engine.lineHeight - (headerHeight << 1) - 54) / (Engine.lineHeight + 1 + 1);
                    // A second pass records where each page starts, as cursor plus the entries so
                    // far, and how many entries the final page holds.
                    for (int i = 0; i <= 32; i++) {
                        pageLines += Engine.lineCount(menuScript[layoutPosition], 162 - columnWidth - 5 - 5);
                        itemHeight = pageLines * Engine.lineHeight + 1 + 1;
                        if (pageLines > rowLimit) {
                            if (pageIndex == pageStarts.length - 1) {
                                lastPageLength = 0;
                            }
                            pageStarts[pageIndex++] = cursor + visibleCount;
                            span = 0;
                            pageLines = Engine.lineCount(menuScript[layoutPosition], 162 - columnWidth - 5 - 5);
                        }
                        span += itemHeight;
                        visibleCount++;
                        lastPageLength++;
                        layoutPosition = nextItem(layoutPosition);
                    }
                    visibleSpan = span;
                    pageIndex = 0;
                    // The bottom line's text comes from Game and starts at the right edge.
                    marqueeItem = Game.getCollectionText();
                    marqueeOffset = 0;
                    pulseStep = 0;
                    pulseDirection = 1;
                    break;
                }
            default:
                break;
        }
        menuReady = true;
    }

    private static void updateMenu(long elapsed) {
        switch (menuKinds[currentMenu]) {
            case 0:
                {
                    // Kinds 0 and 1 share updateMenuInput; the title also animates its figure.
                    updateMenuInput(elapsed, 162, screenHeight - (iconMargin << 1) - headerHeight);
                    return;
                }
            case 1:
                {
                    updateMenuInput(elapsed, contentWidth, contentHeight);
                    if (titleSprite != null) {
                        titleSprite.advance(elapsed);
                    }
                    return;
                }
            case 2:
                {
                    // Kind 2 text pages handle select, back and paging.
                    for (int i = 0; i < keyEventCount; i++) {
                        switch (keyEvents[i]) {
                            case 4096:
                            case 65568:
                                if (hasSelectAction()) {
                                    // Menu 18 stores exitRequested as true and menu 8 stores it as
                                    // false before handleMenuSelect calls exitGame.
                                    if (currentMenu == 18) {
                                        Game.exitRequested = true;
                                        Game.saveSettings();
                                    }
                                    if (currentMenu == 8) {
                                        Game.exitRequested = false;
                                        Game.saveSettings();
                                    }
                                    // Menu 9 loads the saved game first. Then, with cheatUnlocked
                                    // set and no cheats, menu 22 asks about the tutorial.
                                    if (currentMenu == 9) {
                                        if (hasSave) {
                                            Game.loadGame();
                                        }
                                        if (cheatUnlocked && cheatFlags == 0) {
                                            openMenu(22);
                                            return;
                                        }
                                    }
                                    handleMenuSelect();
                                }
                                break;
                            case 16384:
                                if (canGoBack()) {
                                    goBack();
                                }
                                break;
                            case 4194308:
                                scrollTextBox(elapsed, -1);
                                break;
                            case 16777472:
                                scrollTextBox(elapsed, 1);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 3:
                {
                    // pulseStep swings from 0 to 4 and back, one step per frame.
                    if (pulseDirection == 1) {
                        if (++pulseStep > 3) {
                            pulseDirection = 0;
                        }
                    } else if (--pulseStep < 0) {
                        pulseDirection = 1;
                    }
                    // The bottom line moves 300 / elapsed px per frame, which is 4 px at 65 ms. It
                    // restarts once it has passed the screen width plus its text width, less four
                    // characters.
                    if (marqueeOffset > screenWidth + Engine.textWidth(marqueeItem) - 4 * Engine.charWidth) {
                        marqueeOffset = 0;
                    } else if (elapsed > 0L) {
                        marqueeOffset = (int) (marqueeOffset + 300L / elapsed);
                    }
                    for (int i = 0; i < keyEventCount; i++) {
                        switch (keyEvents[i]) {
                            // KEY_STAR closes a collection that was opened from play.
                            case 2048:
                                if (collectionOpen) {
                                    toggleCollection();
                                    closeCollection();
                                    return;
                                }
                                break;
                            case 16384:
                                // Back returns to menu 10 when opened from the in-game menu, or
                                // closes a collection opened from play.
                                if (gameStarted) {
                                    openMenu(10);
                                } else if (collectionOpen) {
                                    toggleCollection();
                                }
                                closeCollection();
                                return;
                            // Left and right end this frame's handling.
                            case 262160:
                                return;
                            case 1048640:
                                return;
                            case 4194308:
                                // Up and down flip pages, moving cursor to the page's first entry.
                                if (pageIndex > 0) {
                                    pageIndex--;
                                    cursor = pageStarts[pageIndex];
                                }
                                break;
                            case 16777472:
                                if (pageIndex < pageStarts.length - 1) {
                                    pageIndex++;
                                    cursor = pageStarts[pageIndex];
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * On first run, this goes on to menu 1 with the back stack cleared. Later changes reload and
     * restart the menu music if soundEnabled is set.
     */
    private static void chooseLanguage(int index, boolean firstRun) {
        startLoading();
        // The choice is saved with the settings.
        selectLanguage(index);
        Game.saveSettings();
        if (firstRun) {
            openMenu(1);
            // On the first run, menu 1 opens with an empty back stack.
            stackTop = -1;
        }
        if (soundEnabled && !firstRun) {
            // startLoading stopped all sounds, so the menu music is reloaded and restarted.
            loadMenuMusic();
            playMusic(0);
        }
        stopLoading();
    }

    static void selectLanguage(int index) {
        // index is a position in Engine.languageNames; languageIds gives the id of the language to
        // load.
        selectedLanguage = index;
        Engine.setLanguageIndex(index);
        Engine.loadLanguage(Engine.languageIds[index]);
    }

    /**
     * soundEnabled gates all music in this class. On first run, resources are freed and state 4
     * plays the transition, after which run() opens menu 2. On the title, menu music is started or
     * stopped to match.
     */
    private static void applySoundSetting(boolean enabled, boolean firstRun) {
        boolean wasEnabled = soundEnabled;
        soundEnabled = enabled;
        // The setting is saved before anything else.
        Game.saveSettings();
        if (firstRun) {
            Engine.freeImages();
            Engine.freeTexts();
            Engine.freeSounds();
            Engine.prepareTransition();
            screenState = 4;
            stackTop = -1;
            return;
        }
        // On the title, the music starts when sound is turned on and stops when it is turned off.
        if (screenState == 8) {
            if (soundEnabled && !wasEnabled) {
                playMusic(0);
                return;
            }
            if (!soundEnabled) {
                stopMusic(0);
            }
        }
    }

    static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    static boolean isSoundEnabled() {
        return soundEnabled;
    }

    private static void startGame(boolean unused, boolean tutorial) {
        // Stops the menu music. The tutorial goes straight to loading with menuAction 4. A new
        // game uses menuAction 2 and shows text 114 in state 11 first.
        stopMusic(0);
        if (tutorial) {
            menuAction = 4;
        } else {
            menuAction = 2;
        }
        restoreRequested = false;
        if (!tutorial) {
            screenState = 11;
        } else {
            screenState = 10;
        }
        // The title images are freed now that the title is left.
        releaseTitle();
    }

    private static void exitGame() {
        Engine.stopAllSounds();
        // Progress is saved only from a game, without cheats and outside Bonus mode 67.
        if (gameStarted && cheatFlags == 0 && Bonus.getMode() != 67) {
            Game.saveProgress();
        }
        // Before a game, exitRequested is stored as false; during one, the game is reset.
        if (!gameStarted) {
            Game.exitRequested = false;
            Game.saveSettings();
        } else {
            Game.reset();
        }
        // Icons are freed so a later title calls loadIcons again.
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                icons[i] = null;
            }
            icons = null;
        }
        Engine.freeImages();
        Engine.freeTexts();
        Engine.freeSounds();
        Engine.prepareExit();
        // State 5 runs the exit animation, then state 7 quits.
        screenState = 5;
    }

    private static void resumeGame() {
        // Back to play: play keys and state 3, with the in-game and collection flags cleared so
        // the menu rules revert to their title versions.
        startLoading();
        setInputMode(0);
        screenState = 3;
        Engine.restoreGame();
        gameStarted = false;
        collectionOpen = false;
        Game.resume();
        Dialog.close();
        // Play soft keys: 13 on the left and 22 on the right, still subject to setSoftKey's rules.
        setSoftKeys(13, 22);
        stopLoading();
    }

    static void returnToMainMenu() {
        startLoading();
        // -2000 has no case in run() or paint(), so both stay idle during the reload.
        screenState = -2000;
        loadMenuMusic();
        // Frees the play resource groups and reloads title group 5.
        Engine.unloadResourceGroup(0);
        Engine.unloadResourceGroup(6);
        Engine.unloadResourceGroup(2);
        Engine.unloadResourceGroup(7);
        Engine.loadResourceGroup(5);
        // Progress is saved unless resumeRequested is set, in which case the saved game is
        // reloaded instead. Cheats and Bonus mode 67 also skip saving.
        if (!resumeRequested) {
            if (cheatFlags == 0 && Bonus.getMode() != 67) {
                Game.saveProgress();
            }
        } else {
            setInputMode(1);
            Game.loadGame();
        }
        resumeRequested = false;
        Game.reset();
        gameStarted = false;
        // A fresh stack and title menu 2, with the menu music.
        resetMenuState();
        openMenu(2);
        playMusic(0);
        screenState = 8;
        stopLoading();
    }

    /**
     * Mode 0 is for play: one bit per key, with held keys repeating (mode 2). Mode 1 is for menus:
     * paired keys, one event per press. Mode 2 uses pressKeyMasks, one event per press.
     */
    public static void setInputMode(int mode) {
        if (mode == 0) {
            setKeyMasks(playKeyMasks);
            setKeyRepeatMode(2);
            return;
        }
        if (mode == 2) {
            setKeyMasks(pressKeyMasks);
        } else if (mode == 1) {
            setKeyMasks(menuKeyMasks);
        }
        setKeyRepeatMode(0);
    }

    public static void resetInput() {
        // Passing through mode 0 drops the held entries. The old mode is then restored, with an
        // empty event list.
        byte mode = keyRepeatMode;
        setKeyRepeatMode(0);
        setKeyRepeatMode(mode);
        keyEventCount = 0;
    }

    public static void dispatchGameInput() {
        int action = 0;
        int dy = 0;
        int dx = 0;
        // Direction masks add up: held events 4 and 4194304 together give dy -2, and mask 2
        // (KEY_NUM1) gives dx -1 and dy -1. action keeps the code of the last key seen.
        for (int i = 0; i < keyEventCount; i++) {
            switch (keyEvents[i]) {
                // Action keys (masks 1, 32 or 65536, 1024, 2048, 4096 and 16384) cancel movement
                // and zero keyEventCount. That ends the loop, so events after them this frame are
                // dropped.
                case 1:
                    dx = 0;
                    dy = 0;
                    action = 9;
                    keyEventCount = 0;
                    break;
                case 2:
                    action = 10;
                    dx--;
                    dy--;
                    break;
                case 4:
                case 4194304:
                    action = 11;
                    dy--;
                    break;
                case 8:
                    action = 12;
                    dx++;
                    dy--;
                    break;
                case 16:
                case 262144:
                    action = 13;
                    dx--;
                    break;
                case 32:
                case 65536:
                    dx = 0;
                    dy = 0;
                    action = 4;
                    keyEventCount = 0;
                    break;
                case 64:
                case 1048576:
                    action = 15;
                    dx++;
                    break;
                case 128:
                    action = 16;
                    dx--;
                    dy++;
                    break;
                case 256:
                case 16777216:
                    action = 17;
                    dy++;
                    break;
                case 512:
                    action = 18;
                    dx++;
                    dy++;
                    break;
                case 1024:
                    dx = 0;
                    dy = 0;
                    action = 8;
                    keyEventCount = 0;
                    break;
                case 2048:
                    dx = 0;
                    dy = 0;
                    action = 7;
                    keyEventCount = 0;
                    break;
                case 4096:
                    dx = 0;
                    dy = 0;
                    action = 5;
                    keyEventCount = 0;
                    break;
                case 16384:
                    dx = 0;
                    dy = 0;
                    action = 6;
                    keyEventCount = 0;
                    break;
                default:
                    break;
            }
        }
        // The shop gets only the action; the map and the scene get both movement and action.
        if (dx != 0 || dy != 0 || action != 0) {
            if (screenState == 14) {
                Bonus.onShopKey(action);
            } else if (screenState == 15) {
                Bonus.handleInput(dx, dy, action);
            } else {
                Scene.handleInput(dx, dy, action);
            }
        }
        // Events are consumed here.
        keyEventCount = 0;
    }

    public static void dispatchSceneInput() {
        int action = 0;
        int dy = 0;
        int dx = 0;
        for (int i = 0; i < keyEventCount; i++) {
            // Only digit, star, pound and soft-key masks are read here; the arrow-key masks are
            // ignored. Action keys end the loop but keep any movement already summed.
            switch (keyEvents[i]) {
                case 1:
                    action = 9;
                    keyEventCount = 0;
                    break;
                case 2:
                    action = 10;
                    dx--;
                    dy--;
                    break;
                case 4:
                    action = 11;
                    dy--;
                    break;
                case 8:
                    action = 12;
                    dx++;
                    dy--;
                    break;
                case 16:
                    action = 13;
                    dx--;
                    break;
                case 32:
                    action = 4;
                    keyEventCount = 0;
                    break;
                case 64:
                    action = 15;
                    dx++;
                    break;
                case 128:
                    action = 16;
                    dx--;
                    dy++;
                    break;
                case 256:
                    action = 17;
                    dy++;
                    break;
                case 512:
                    action = 18;
                    dx++;
                    dy++;
                    break;
                case 1024:
                    action = 8;
                    keyEventCount = 0;
                    break;
                case 2048:
                    action = 7;
                    keyEventCount = 0;
                    break;
                case 4096:
                    action = 5;
                    keyEventCount = 0;
                    break;
                case 16384:
                    action = 6;
                    keyEventCount = 0;
                    break;
                default:
                    break;
            }
        }
        if (dx != 0 || dy != 0 || action != 0) {
            // Input always goes to Scene.
            Scene.handleInput(dx, dy, action);
        }
        keyEventCount = 0;
    }

    /**
     * Neither track plays unless soundEnabled is set.
     */
    public static void playMusic(int track) {
        if (soundEnabled) {
            // Track 0 is sound 32768, which loadMenuMusic loads; track 1 is sound 32769, which
            // loadGameMusic loads. The second argument differs: 1 for the menu and -1 for play.
            switch (track) {
                case 0:
                    Engine.playSound(32768, 1);
                    return;
                case 1:
                    Engine.playSound(32769, -1);
                    break;
                default:
                    break;
            }
        }
    }

    public static void stopMusic(int track) {
        // Stops the track regardless of soundEnabled.
        switch (track) {
            case 0:
                Engine.stopSound(32768);
                return;
            case 1:
                Engine.stopSound(32769);
                break;
            default:
                break;
        }
    }

    private static void loadMenuMusic() {
        // Only with sound on: all sounds are stopped before the menu track loads.
        if (soundEnabled) {
            Engine.stopAllSounds();
            Engine.loadSound(32768);
        }
    }

    private static void loadGameMusic() {
        // The same for the play track.
        if (soundEnabled) {
            Engine.stopAllSounds();
            Engine.loadSound(32769);
        }
    }

    /**
     * Throws any Throwable without declaring it. At the call site T is inferred as
     * RuntimeException, and the erased cast does nothing at run time, so a checked exception
     * passes through unchanged. The RuntimeException return type lets callers write throw
     * rethrow(e), so the compiler sees that the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
