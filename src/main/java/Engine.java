/*
 * Serves the rest of the game through static state only. readLines reads each data file whole, and
 * the loaders parse it: cfg into the extra options and image groups, lang into the language list,
 * and t<id> into the text table, which getText reloads on demand. Images and MIDI players are
 * cached in Hashtables keyed by id. pause stops what plays and queues it in pausedSounds, and
 * resumeSound starts the queue again. A single effect timer drives both the closing curtain and
 * the opening title, which drawScreen draws from the elapsed fraction.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Texts, fonts, images, sounds and the screen effects. Everything is static and read from the
 * plain data files at the root of the jar: lang, t<id>, cfg, <set>_<index>.png and <id>.mid.
 */
public final class Engine
{
    /**
     * 0 while no message is up and 1 while one is. showMessage sets it, and updateMessage clears
     * it after a key.
     */
    public static int messageState;
    /**
     * Set in initialize and cleared by destroy.
     */
    public static boolean canPause;
    public static DirectGraphics directGraphics;
    /**
     * The screen an effect keeps and draws under itself.
     */
    public static Image cachedScreen;
    /**
     * UTF-8 bytes of each language name, at the same index as its id in languageIds.
     */
    public static byte[][] languageNames;
    public static int[] languageIds;
    public static int languageCount;
    public static boolean[] extraOptionEnabled;
    /**
     * One text code per language for each extra option: option n, language id l is at
     * languageCount * n + l.
     */
    public static short[] extraOptionTexts;
    private static String[] extraOptionUrls;
    public static int lineHeight;
    public static int charWidth;
    private static Font font;
    /**
     * Maps a text code to its string in the loaded language. It is null after freeTexts until
     * getText needs it again.
     */
    private static Hashtable texts;
    /**
     * The id loaded last; getText reloads it after freeTexts.
     */
    private static int language;
    private static int languageIndex;
    private static Hashtable images = new Hashtable();
    /**
     * Image ids for each group number 0..9, read from cfg. A group that cfg does not name stays
     * null and loads nothing.
     */
    private static short[][] groups = new short[10][];
    private static Hashtable players = new Hashtable();
    /**
     * Players stopped by pause or started while paused; resumeSound starts them.
     */
    private static Vector pausedSounds = new Vector();
    private static boolean paused;
    private static boolean exitRequested;
    private static int messageText;
    /**
     * Key mask that closes the message. It stays 0 until a key is pressed while a message is up.
     */
    private static int messageKey;
    /**
     * The running effect: 1 curtain closing (transition and exit), 2 title opening. An effect
     * lasts EFFECT_TIME ms.
     */
    private static int effect;
    /**
     * Milliseconds since the effect began, summed by updateEffect.
     */
    private static long effectTime;
    private static int effectX;
    private static int effectY;
    private static final long EFFECT_TIME = 1000L;

    public static void initialize() {
        exitRequested = false;
        messageState = 0;
        canPause = true;
    }

    /**
     * A data file as its lines.
     */
    private static String[] readLines(String name) {
        // Any failure, including a missing file, gives an empty array, so the loaders then parse
        // nothing.
        try {
            DataInputStream stream = GameCanvas.openResource(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            // Read byte by byte into a buffer, because the resource length is not known in
            // advance.
            while ((b = stream.read()) != -1) {
                bytes.write(b);
            }
            stream.close();
            // Lines may end in \r\n or \n; the \r is dropped together with the break.
            return new String(bytes.toByteArray(), "UTF-8").split("\r?\n");
        } catch (Exception e) {
            return new String[0];
        }
    }

    public static void loadConfig() {
        String[] lines = readLines("cfg");
        // The arrays are made anew on each call, so an option that cfg does not name stays
        // disabled with no URL.
        extraOptionEnabled = new boolean[3];
        extraOptionUrls = new String[3];
        for (int i = 0; i < lines.length; i++) {
            // Words are split on runs of spaces after trimming. Lines read "option <n> <0|1> <url>
            // <text codes…>" or "group <n> <image ids…>".
            String[] words = lines[i].trim().split(" +");
            if (words[0].equals("option")) {
                int n = Integer.parseInt(words[1]);
                extraOptionEnabled[n] = words[2].equals("1");
                extraOptionUrls[n] = words[3];
                int count = words.length - 4;
                // The table is made only while null, sized from the first option line's code
                // count. Option n's codes go to count * n + l; with 4 codes, option 2 fills slots
                // 8 to 11.
                if (extraOptionTexts == null) {
                    extraOptionTexts = new short[3 * count];
                }
                for (int l = 0; l < count; l++) {
                    extraOptionTexts[count * n + l] = Short.parseShort(words[4 + l]);
                }
            } else if (words[0].equals("group")) {
                short[] ids = new short[words.length - 2];
                for (int k = 0; k < ids.length; k++) {
                    // Parsed as int and then narrowed, so an id up to 65535 fits in the short, and
                    // loadImage reads it back as unsigned.
                    ids[k] = (short) Integer.parseInt(words[2 + k]);
                }
                groups[Integer.parseInt(words[1])] = ids;
            }
        }
    }

    /**
     * Reads t<n>, whose lines are "<code> <text>"; \n in a text breaks the line.
     */
    public static void loadStrings(int n) {
        String[] lines = readLines("t" + n);
        texts = new Hashtable();
        for (int i = 0; i < lines.length; i++) {
            // The code ends at the first space. A line with no space, or one that starts with a
            // space, is skipped.
            int space = lines[i].indexOf(' ');
            if (space > 0) {
                // A backslash followed by n becomes a real line break, which wrap then honours.
                texts.put(Integer.valueOf(lines[i].substring(0, space)), replace(lines[i].substring(space + 1), "\\n", "\n"));
            }
        }
    }

    /**
     * Copies text, putting to in place of each from, left to right, without rescanning what was
     * put in.
     */
    private static String replace(String text, String from, String to) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(from, start)) != -1) {
            result.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        return result.append(text.substring(start)).toString();
    }

    public static void loadFonts() {
        // The small system font sets lineHeight and charWidth, which all layout uses. It must be
        // loaded before any text is measured or drawn.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        charWidth = font.charWidth('0');
    }

    public static void loadLanguages() {
        String[] lines = readLines("lang");
        Vector ids = new Vector();
        Vector names = new Vector();
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            if (space > 0) {
                ids.addElement(Integer.valueOf(lines[i].substring(0, space)));
                // Names are kept as UTF-8 bytes and are drawn through the byte[] drawString.
                names.addElement(encode(lines[i].substring(space + 1)));
            }
        }
        // The order of lang is kept: index i pairs languageIds[i] with languageNames[i].
        languageCount = ids.size();
        languageIds = new int[languageCount];
        languageNames = new byte[languageCount][];
        for (int i = 0; i < languageCount; i++) {
            languageIds[i] = ((Integer) ids.elementAt(i)).intValue();
            languageNames[i] = (byte[]) names.elementAt(i);
        }
    }

    public static void loadLanguage(int id) {
        // The id is remembered before loading, so getText can reload the same table after
        // freeTexts.
        language = id;
        loadStrings(id);
    }

    public static void setLanguageIndex(int index) {
        languageIndex = index;
    }

    public static void freeTexts() {
        texts = null;
    }

    /**
     * After freeTexts the remembered language is read again.
     */
    public static String getText(int code) {
        if (texts == null) {
            // Reloading here lets freeTexts drop the table at any time.
            loadStrings(language);
        }
        String text = (String) texts.get(Integer.valueOf(code));
        // An unknown code gives an empty string, never null.
        return text == null ? "" : text;
    }

    public static byte[] encode(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform encoding if UTF-8 is refused.
            return text.getBytes();
        }
    }

    private static String decode(byte[] text) {
        try {
            return new String(text, "UTF-8");
        } catch (Exception e) {
            return new String(text);
        }
    }

    public static int stringWidth(byte[] text) {
        return font.stringWidth(decode(text));
    }

    public static int textWidth(int code) {
        return font.stringWidth(getText(code));
    }

    /**
     * Breaks a text into lines no wider than width, at spaces and at line breaks. A word wider
     * than the line stands alone on its line.
     */
    static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        // The <= means that an empty text, or one ending in a break, still gives a last, empty
        // line. "a\n" gives "a" and "".
        while (start <= text.length()) {
            // Each pass handles one paragraph, up to the next \n or to the end.
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = "";
            int word = start;
            while (word < end) {
                // The word runs to the next space or to the paragraph end, whichever comes first.
                int space = text.indexOf(' ', word);
                if (space == -1 || space > end) {
                    space = end;
                }
                String next = line.length() == 0 ? text.substring(word, space) : line + " " + text.substring(word, space);
                // A word moves to a new line only when the current line already holds something,
                // so an over-wide word is never split or dropped. With width 50 and "ab cd": "ab"
                // fits; if "ab cd" measures 55, "ab" is emitted and "cd" starts the next line.
                if (line.length() > 0 && font.stringWidth(next) > width) {
                    lines.addElement(line);
                    line = text.substring(word, space);
                } else {
                    line = next;
                }
                // Skips the space. A second space in a row gives an empty word, which is joined
                // with one more space.
                word = space + 1;
            }
            lines.addElement(line);
            // Skips past the break itself.
            start = end + 1;
        }
        return lines;
    }

    public static int lineCount(int code, int width) {
        // Uses the same wrap as drawText, so at the same width the count matches the lines
        // drawText lays out.
        return wrap(getText(code), width).size();
    }

    /**
     * Draws the wrapped lines from line skip on, top-down from y while they fit in h: centred on
     * x + w / 2 when the anchor has HCENTER, else from x.
     */
    public static void drawText(Graphics g, int code, int x, int y, int w, int h, int skip, int anchor) {
        Vector lines = wrap(getText(code), w);
        boolean centred = (anchor & Graphics.HCENTER) != 0;
        // Stops at the first line that would pass the bottom. With h 56 and lineHeight 12, four
        // lines are drawn, because a fifth would need 60.
        for (int i = skip; i < lines.size() && (i - skip + 1) * lineHeight <= h; i++) {
            // Other anchor bits, such as RIGHT or VCENTER, are dropped; each line is placed by its
            // top.
            drawString(g, (String) lines.elementAt(i), centred ? x + w / 2 : x, y + (i - skip) * lineHeight, centred ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP);
        }
    }

    public static void drawTextLine(Graphics g, int code, int x, int y, int anchor) {
        drawString(g, getText(code), x, y, anchor);
    }

    public static void drawString(Graphics g, String text, int x, int y) {
        drawString(g, text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawString(Graphics g, byte[] text, int x, int y, int anchor) {
        drawString(g, decode(text), x, y, anchor);
    }

    /**
     * VCENTER puts the middle of the line at y. The text is white; the colour set before stays.
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // MIDP text drawing does not take VCENTER, so it becomes TOP with y raised by half a
            // line; lineHeight 13 raises it by 6.
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= lineHeight / 2;
        }
        // A missing vertical or horizontal part defaults to TOP or LEFT, so anchor 0 gives LEFT |
        // TOP.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        // The caller's colour is saved and restored, so the white text does not change fills drawn
        // after it.
        int colour = g.getColor();
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
        g.setColor(colour);
    }

    /**
     * Image id (set << 8) | index is the file <set>_<index>.png. Loaded images stay cached.
     */
    public static Image loadImage(short id) {
        // Masked so that a negative short id, meaning set 128 or more, keys the same as its
        // unsigned value.
        Integer key = Integer.valueOf(id & 0xFFFF);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                // Id 0x0203 loads /2_3.png. The set is masked to 0..255, so negative ids still
                // give the right file name.
                image = Image.createImage("/" + ((id >> 8) & 0xFF) + "_" + (id & 0xFF) + ".png");
                images.put(key, image);
            } catch (Exception e) {}
        }
        return image;
    }

    /**
     * Fills images[k] in place with image frames[k][0] of the set, for every wanted (indices[k]
     * != -1) image not yet there.
     */
    public static Image[] loadImages(byte set, Image[] images, short[] indices, short[][] frames, long key, boolean flag) {
        // Slots already filled are kept. With set 3 and frames[k][0] 5, the slot gets 3_5.png.
        for (int k = 0; k < images.length; k++) {
            if (indices[k] != -1 && images[k] == null) {
                images[k] = loadImage((short) ((set & 0xFF) << 8 | frames[k][0]));
            }
        }
        return images;
    }

    public static void loadResourceGroup(int n) {
        // The null check inside the loop condition makes a group missing from cfg load nothing.
        for (int k = 0; groups[n] != null && k < groups[n].length; k++) {
            loadImage(groups[n][k]);
        }
    }

    public static void unloadResourceGroup(int n) {
        for (int k = 0; groups[n] != null && k < groups[n].length; k++) {
            // Removes the same keys that loadImage stores, masked the same way.
            images.remove(Integer.valueOf(groups[n][k] & 0xFFFF));
        }
    }

    public static void freeImages() {
        images.clear();
    }

    /**
     * A raw flip code turned into a Nokia manipulation, as AnimatedSprite does for its parts.
     */
    public static int transform(int code) {
        return AnimatedSprite.transformTable[AnimatedSprite.encodeFlip(code)];
    }

    public static void initSound() {
        // Starts with an empty player table, nothing queued, and not paused.
        players = new Hashtable();
        pausedSounds.removeAllElements();
        paused = false;
    }

    /**
     * Sound id N is the file N.mid. There may be no audio line, so every failure is swallowed.
     */
    public static void loadSound(int id) {
        // Each id is created only once; later calls reuse the prefetched player.
        if (players.get(Integer.valueOf(id)) != null) {
            return;
        }
        try {
            Player player = Manager.createPlayer(GameCanvas.openResource(id + ".mid"), "audio/midi");
            // GameCanvas.instance is registered as the listener for this player's events.
            player.addPlayerListener(GameCanvas.instance);
            // realize and prefetch acquire the player's resources now, so a later start has less
            // to do.
            player.realize();
            player.prefetch();
            // The player is stored only once it is ready. A failure anywhere leaves no entry, and
            // playSound then does nothing.
            players.put(Integer.valueOf(id), player);
        } catch (Throwable e) {}
    }

    /**
     * loops -1 plays for ever. While paused, the sound waits for resumeSound.
     */
    public static void playSound(int id, int loops) {
        loadSound(id);
        Player player = (Player) players.get(Integer.valueOf(id));
        if (player == null) {
            return;
        }
        try {
            // Stopping comes first because setLoopCount throws on a started player.
            player.stop();
            player.setLoopCount(loops);
            if (paused) {
                // While paused, the player is queued for resumeSound instead of being started.
                pausedSounds.addElement(player);
                return;
            }
            player.start();
        } catch (Throwable e) {}
    }

    public static void stopSound(int id) {
        Player player = (Player) players.get(Integer.valueOf(id));
        // The player also leaves the queue, so resumeSound does not start it again. An id that was
        // never loaded gives null, and its stop fails inside the catch.
        pausedSounds.removeElement(player);
        try {
            player.stop();
        } catch (Throwable e) {}
    }

    public static void stopAllSounds() {
        // The queue is cleared first, so a later resumeSound starts nothing.
        pausedSounds.removeAllElements();
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            try {
                ((Player) e.nextElement()).stop();
            } catch (Throwable t) {}
        }
    }

    public static void freeSounds() {
        stopAllSounds();
        // Every player is stopped, then closed, and the table is emptied, so loadSound creates
        // players anew.
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            ((Player) e.nextElement()).close();
        }
        players.clear();
    }

    /**
     * A player that has played to its end is forgotten.
     */
    public static void onPlayerEvent(Player player, String event) {
        // Only end of media is acted on. The player is closed and dropped, so the next playSound
        // of that id loads it again. A sound looping with -1 never reaches this.
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            for (Enumeration e = players.keys(); e.hasMoreElements();) {
                Object id = e.nextElement();
                if (players.get(id) == player) {
                    players.remove(id);
                    player.close();
                }
            }
        }
    }

    /**
     * Stops what plays and remembers it for resumeSound.
     */
    public static void pause() {
        paused = true;
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            Player player = (Player) e.nextElement();
            // Only players that were running are queued, so resumeSound restarts just those.
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                    pausedSounds.addElement(player);
                } catch (Throwable t) {}
            }
        }
    }

    public static void resume() {
        // Only clears the flag; queued sounds wait until resumeSound starts them.
        paused = false;
    }

    public static void resumeSound() {
        // Starts every queued player, then empties the queue.
        for (int i = 0; i < pausedSounds.size(); i++) {
            try {
                ((Player) pausedSounds.elementAt(i)).start();
            } catch (Throwable t) {}
        }
        pausedSounds.removeAllElements();
    }

    /**
     * The game track stops under the in-game menu and plays again on return.
     */
    public static void suspendGame() {
        // Nothing is stopped while sound is off.
        if (GameCanvas.isSoundEnabled()) {
            stopSound(32769);
        }
    }

    public static void restoreGame() {
        if (GameCanvas.isSoundEnabled()) {
            // Loop count -1 repeats the track until it is stopped.
            playSound(32769, -1);
        }
    }

    public static void destroy() {
        // Sounds, images and texts are released. The language id is kept, so getText can still
        // reload texts afterwards.
        freeSounds();
        freeImages();
        freeTexts();
        canPause = false;
    }

    public static boolean isExitRequested() {
        return exitRequested;
    }

    /**
     * Opens the option's URL. When the phone must close the MIDlet first, the app exits; a refused
     * request shows a message.
     */
    public static void runExtraOption(int n) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served, and that result becomes exitRequested.
            exitRequested = GameCanvas.midlet.platformRequest(extraOptionUrls[n]);
        } catch (ConnectionNotFoundException e) {
            // A URL the phone cannot open shows a message instead.
            showMessage(151);
        }
    }

    private static void showMessage(int text) {
        messageText = text;
        // The key is cleared, so only a key pressed after this point closes the message.
        messageKey = 0;
        messageState = 1;
    }

    /**
     * Records the key that closes an open message.
     */
    public static void onKeyPressed(int mask) {
        if (messageState != 0) {
            // Stored only while a message is up; updateMessage acts on it.
            messageKey = mask;
        }
    }

    public static void updateMessage() {
        // The first update after a key closes the message and clears the key.
        if (messageKey != 0) {
            messageKey = 0;
            messageState = 0;
        }
    }

    public static void drawMessage(Graphics g) {
        GameCanvas.clearScreen(g);
        GameCanvas.drawPanel(g, 8, 60, 160, 88);
        drawText(g, messageText, 14, 66, 148, 56, 0, Graphics.HCENTER);
        // A second, one-line text sits at the bottom of the panel.
        drawText(g, 152, 14, 128, 148, lineHeight, 0, Graphics.HCENTER);
    }

    public static void drawPauseScreen(Graphics g) {
        g.setClip(0, 0, 176, 208);
        GameCanvas.drawPanel(g, 8, 80, 160, 48);
        drawText(g, 150, 14, 86, 148, 36, 0, Graphics.HCENTER);
    }

    private static void startEffect(int kind) {
        effect = kind;
        effectTime = 0L;
    }

    /**
     * True once the running effect has had its time.
     */
    private static boolean updateEffect(long elapsed) {
        effectTime += elapsed;
        return effectTime >= EFFECT_TIME;
    }

    /**
     * The screen last shown is kept as a plain panel, and a curtain closes over it.
     */
    public static void prepareTransition() {
        // A new 176×208 image on every call; resetTitle drops it.
        cachedScreen = Image.createImage(176, 208);
        GameCanvas.drawPanel(cachedScreen.getGraphics(), 0, 0, 176, 208);
        startEffect(1);
    }

    public static boolean updateTransition(long elapsed) {
        return updateEffect(elapsed);
    }

    public static void prepareExit() {
        // Exit uses the same curtain as a transition.
        prepareTransition();
    }

    public static boolean updateExit(long elapsed) {
        return updateEffect(elapsed);
    }

    public static void resetTitle() {
        effect = 0;
        cachedScreen = null;
    }

    /**
     * The title opens from (x, y): the part of the screen shown grows from there to the whole.
     */
    public static void startTitle(int x, int y) {
        effectX = x;
        effectY = y;
        startEffect(2);
    }

    public static boolean updateTitle(long elapsed) {
        // With no title effect running, this reports done at once.
        return effect != 2 || updateEffect(elapsed);
    }

    public static void drawScreen(Graphics g) {
        // Progress in thousandths, capped at 1000 once the time is up; 250 ms of 1000 gives 250.
        int shown = (int) ((effectTime < EFFECT_TIME ? effectTime : EFFECT_TIME) * 1000L / EFFECT_TIME);
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        if (effect == 1) {
            if (cachedScreen != null) {
                g.drawImage(cachedScreen, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            // Each band grows to half of the 208 px height. At 250 the top and bottom bands are 26
            // px each, and at 1000 they meet in the middle.
            int band = 104 * shown / 1000;
            g.fillRect(0, 0, 176, band);
            g.fillRect(0, 208 - band, 176, band);
        } else if (effect == 2) {
            // The shown rectangle grows from the start point to the full screen. At 500 with a
            // start of (88, 104), it spans x 44..132 and y 52..156.
            int left = effectX - effectX * shown / 1000;
            int top = effectY - effectY * shown / 1000;
            int width = 176 * shown / 1000;
            int height = 208 * shown / 1000;
            // Four black fills cover everything outside the rectangle: above, below, left and
            // right of it.
            g.fillRect(0, 0, 176, top);
            g.fillRect(0, top + height, 176, 208 - top - height);
            g.fillRect(0, top, left, height);
            g.fillRect(left + width, top, 176 - left - width, height);
        }
    }
}
