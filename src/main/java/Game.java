/*
 * Keeps the whole play state in statics: the room, the player Entity, and bit masks for seen
 * rooms, collected rooms and items. saveSettings and saveProgress write two record stores, and
 * loadRecord reads them back in the same field order. start or restoreState places the player and
 * calls enterRoom. After that, update drops the player to the ground, marks a room seen when its
 * spot is touched, and advances Scene, Effects and the sprite. draw paints the same state.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game: the settings and progress records, and the play of the rooms.
 */
public final class Game
{
    /**
     * Rooms are bits of long masks, so ROOMS must stay under 64; with 33 rooms the full mask is
     * (1L << 33) - 1.
     */
    public static final int ROOMS = 33;
    /**
     * The ground band starts here; the spot of a room is SPOT px wide and lies on the ground.
     */
    public static final int GROUND_Y = 170;
    public static final int SPOT = 10;
    /**
     * Pixels per walk step. Walking off an edge lands the player one step inside the next room.
     */
    private static final int STEP = 4;
    /**
     * The most pixels the player drops in one update during the entry fall.
     */
    private static final int FALL = 8;
    public static int controlScheme = 1;
    public static boolean exitRequested;
    public static int room;
    public static Entity player;
    /**
     * Bit n is set once the player has touched room n's spot. It allows map travel to that room
     * and taking its entry.
     */
    private static long seen;
    private static long collected;
    /**
     * -1 until an entry is taken; written and read back as a signed byte.
     */
    private static int lastCollected = -1;
    /**
     * Bit n is item n for hasItem; after cheats it is -1, with every bit set.
     */
    static int items;


    /**
     * Record n lives in the record store "r<n>" as its first record.
     */
    public static boolean hasRecord(int n) {
        try {
            // Opened without creating, so a store that does not exist throws and counts as no
            // record.
            RecordStore store = RecordStore.openRecordStore("r" + n, false);
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static void writeRecord(int n, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("r" + n, true);
            // The first write adds the record. Later writes overwrite the newest one, whose id is
            // one less than the next record id.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    private static DataInputStream readRecord(int n) throws Exception {
        RecordStore store = RecordStore.openRecordStore("r" + n, false);
        // Finds the newest record with the same id rule as writeRecord; a missing store throws to
        // the caller.
        byte[] data = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Record 1 holds the settings: language index, sound, control scheme and exitRequested.
     * Record 0 holds the progress: room, seen and collected entries, items, Bonus unlocks,
     * cheatUnlocked and the entry collected last.
     */
    public static void loadRecord(int n) {
        // Any failure, such as no record yet, ends reading quietly; fields already read keep their
        // new values.
        try {
            DataInputStream in = readRecord(n);
            if (n == 0) {
                // Fields are read in exactly the order saveProgress writes them, so a change to
                // one must be made in both.
                room = in.readByte();
                seen = in.readLong();
                collected = in.readLong();
                items = in.readInt();
                Bonus.unlocks = in.readInt();
                GameCanvas.cheatUnlocked = in.readBoolean();
                lastCollected = in.readByte();
                return;
            }
            // A negative index leaves the current language.
            int language = in.readByte();
            if (language >= 0) {
                GameCanvas.selectLanguage(language);
            }
            GameCanvas.setSoundEnabled(in.readBoolean());
            controlScheme = in.readByte();
            exitRequested = in.readBoolean();
        } catch (Exception e) {}
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Written in the same order that the settings branch of loadRecord reads.
            out.writeByte(GameCanvas.selectedLanguage);
            out.writeBoolean(GameCanvas.isSoundEnabled());
            out.writeByte(controlScheme);
            out.writeBoolean(exitRequested);
            writeRecord(1, bytes.toByteArray());
        } catch (Exception e) {}
    }

    public static void setControlScheme(int scheme) {
        controlScheme = scheme;
    }

    public static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The room fits in one byte, since it lies in 0..32.
            out.writeByte(room);
            out.writeLong(seen);
            out.writeLong(collected);
            out.writeInt(items);
            out.writeInt(Bonus.unlocks);
            out.writeBoolean(GameCanvas.cheatUnlocked);
            out.writeByte(lastCollected);
            writeRecord(0, bytes.toByteArray());
            GameCanvas.hasSave = true;
        } catch (Exception e) {}
    }

    /**
     * Reads the saved progress; a new game started after it keeps the collection.
     */
    public static void loadGame() {
        loadRecord(0);
    }

    /**
     * Continue: back to the saved room with the saved collection.
     */
    public static void restoreState() {
        // loadGame must run first, so enterRoom receives the saved room.
        loadGame();
        enterRoom(room);
    }

    /**
     * Forgets the game played: the next one starts with an empty collection.
     */
    public static void reset() {
        // The effects, the scene and the dialog are cleared before the fields are zeroed.
        Effects.reset();
        Scene.reset();
        Dialog.close();
        room = 0;
        seen = 0L;
        collected = 0L;
        lastCollected = -1;
        items = 0;
        Bonus.unlocks = 0;
        if (player != null) {
            // The sprite goes back to the pool, and the next start creates a new player.
            player.sprite.release();
            player = null;
        }
    }

    /**
     * Starts play in room 0 (fresh) or in the current room; the collection is kept.
     */
    public static void start(boolean fresh) {
        Effects.reset();
        Scene.reset();
        Dialog.close();
        Bonus.leave();
        Bonus.mode = 0;
        // The player is created once and kept across starts until reset.
        if (player == null) {
            player = new Entity();
            player.sprite = AnimatedSprite.createSprite(1);
            player.sprite.setFrame(0);
            player.sprite.play();
        }
        if (fresh) {
            room = 0;
        }
        // Every start puts the player at x 88, and enterRoom sets y to 0, so the player falls in
        // mid-screen.
        player.x = 88;
        enterRoom(room);
    }

    public static void startTutorial() {
        Hints.start();
    }

    /**
     * All items and all Bonus unlocks; progress is then not saved.
     */
    public static void applyCheats() {
        // -1 sets every bit of both masks, so every hasItem and isUnlocked test is true.
        items = -1;
        Bonus.unlocks = -1;
        Bonus.mode = 67;
        GameCanvas.setSoftKeys(13, 22);
    }

    /**
     * The player drops in from the top of the room.
     */
    public static void enterRoom(int n) {
        room = n;
        player.state = 0;
        player.y = 0;
        // With cutscene true, update runs the fall and reads keys as in a cutscene until the
        // player lands.
        Scene.cutscene = true;
        // -1 means no hint is running; draw checks this before blinking the spot.
        Scene.hintTime = -1L;
        Scene.hintVisible = false;
        GameCanvas.setSoftKeys(13, 22);
    }

    /**
     * Walking off an edge enters the next or the previous room.
     */
    public static void walk(int dx) {
        player.x += dx * STEP;
        // At x 2, a step left gives -2. In room 5 the player then enters room 4 at x 172; in room
        // 0 the player stops at 0.
        if (player.x < 0) {
            if (room > 0) {
                player.x = 176 - STEP;
                enterRoom(room - 1);
            } else {
                player.x = 0;
            }
        } else if (player.x >= 176) {
            // ROOMS - 1 is the last room; there the player stops one step short of the edge.
            if (room < ROOMS - 1) {
                player.x = STEP;
                enterRoom(room + 1);
            } else {
                player.x = 176 - STEP;
            }
        }
    }

    /**
     * Mode 2 is the ground band at the bottom of the room.
     */
    public static boolean isSolid(int x, int y, int mode) {
        // Only the ground band counts as solid, only within the screen width, and only in mode 2.
        return mode == 2 && x >= 0 && x < 176 && y >= GROUND_Y;
    }

    public static boolean isBusy() {
        return Effects.isPlaying();
    }

    public static boolean hasItem(int n) {
        return (items & (1 << n)) != 0;
    }

    public static boolean isSoftKeysHidden() {
        return Scene.isCutscene();
    }

    public static boolean isSeen(int entry) {
        return (seen & (1L << entry)) != 0;
    }

    public static boolean isCollected(int entry) {
        return (collected & (1L << entry)) != 0;
    }

    /**
     * The text of the entry collected last, or the call to find them all.
     */
    public static int getCollectionText() {
        // Taking room 4's entry last makes this 305.
        return lastCollected < 0 ? 153 : 301 + lastCollected;
    }

    public static int spotX(int n) {
        // Spreads the spots over x 20..155: room 3 gives 20 + 159 % 136 = 43.
        return 20 + n * 53 % 136;
    }

    /**
     * True while the player touches the seen spot of an entry not yet taken.
     */
    static boolean canTake() {
        return isSeen(room) && !isCollected(room) && touchesSpot();
    }

    private static boolean touchesSpot() {
        // The spot is the SPOT-sized square just above the ground, and only a result of 1 counts
        // as touching.
        return player.sprite.collidesWith(spotX(room), GROUND_Y - SPOT, SPOT, SPOT) == 1;
    }

    public static void collect() {
        // Marks the room as taken and adds one point to Stats.count, which the shop spends.
        collected |= 1L << room;
        lastCollected = room;
        Stats.count++;
        Effects.play(2, spotX(room) + SPOT / 2, GROUND_Y - SPOT / 2);
        // With all ROOMS bits set, every entry has been taken, and GameCanvas.cheatUnlocked is
        // set.
        if (collected == (1L << ROOMS) - 1) {
            GameCanvas.cheatUnlocked = true;
        }
        Hints.show(Hints.COLLECTION);
    }

    /**
     * One frame of play. During the drop the keys are read as in a cutscene.
     */
    public static void update(long elapsed) {
        // Keys are read before the state check, so a key that opens a screen or a dialog in this
        // frame stops the rest of the update.
        if (Scene.isCutscene()) {
            GameCanvas.dispatchSceneInput();
        } else {
            GameCanvas.dispatchGameInput();
        }
        // Play advances only in state 3 with no Dialog open; otherwise nothing moves.
        if (GameCanvas.screenState != 3 || Dialog.active) {
            return;
        }
        if (Scene.cutscene) {
            // The player drops one pixel at a time, up to FALL per update, stopping at the first
            // position it cannot pass.
            for (int i = 0; i < FALL && GameCanvas.canEntityPass(player, player.x, player.y); i++) {
                player.y++;
            }
            // Landing ends the drop, and keys go back to normal play.
            if (!GameCanvas.canEntityPass(player, player.x, player.y)) {
                Scene.cutscene = false;
            }
        } else if (!isSeen(room) && touchesSpot()) {
            seen |= 1L << room;
            Hints.show(Hints.TAKE);
        }
        // The scene, the effects and the player's animation advance only while play runs.
        Scene.update(elapsed);
        Effects.update(elapsed);
        player.sprite.advance(elapsed);
    }

    /**
     * The room (sky, ground band), its spot once seen or during a hint, the player, the effects
     * and the open Dialog.
     */
    public static void draw(Graphics g) {
        GameCanvas.setGameClip(g);
        g.setColor(0x6090E0);
        g.fillRect(0, 0, 176, GROUND_Y);
        g.setColor(0x2F8F2F);
        g.fillRect(0, GROUND_Y, 176, 208 - GROUND_Y);
        // The room number is shown counted from 1.
        Engine.drawString(g, (room + 1) + "/" + ROOMS, 4, 4);
        // An unseen, untaken spot shows only while a hint runs and its blink is on; a collected
        // spot never shows.
        if (!isCollected(room) && (isSeen(room) || Scene.hintTime != -1L && Scene.hintBlink)) {
            g.setColor(0xFFD700);
            g.fillRect(spotX(room), GROUND_Y - SPOT, SPOT, SPOT);
        }
        player.sprite.paint(g, player.x, player.y);
        Effects.draw(g);
        if (Dialog.active) {
            Dialog.draw(g);
        }
    }

    /**
     * Nothing is pending any more when play goes on after the in-game menu.
     */
    public static void resume() {
        Scene.dialogState = 0;
    }
}
