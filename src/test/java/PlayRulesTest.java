/*
 * Drives the game's rule code directly, without the phone's frame loop. A quiet screen is taken
 * once per class, and every test starts a fresh game with the player landed. frame and walkTo
 * advance play in 65 ms steps that update and then draw. Input reaches Scene.handleInput as action
 * codes. The tests check rooms, seen and collected flags, the take question, the saved record and
 * the hint timer.
 */
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules of play, driven directly with the frame loop stopped: rooms and the drop, seen and
 * collected entries, the take question, the progress record and the hint.
 */
public class PlayRulesTest
{
    private static Image screen;

    @BeforeClass
    public static void quietPhone() {
        screen = Phone.quiet();
    }

    @Before
    public void newGame() {
        // The flag is static and the last test sets it once every entry is taken, so it is reset
        // by hand; otherwise test order would decide the unlock assertions.
        GameCanvas.cheatUnlocked = false;
        Phone.newGame();
        Phone.land(screen);
    }

    /**
     * One frame: the update, then the drawing that places the sprites.
     */
    private static void frame() {
        Game.update(65);
        Game.draw(screen.getGraphics());
    }

    /**
     * Walks until the player stands on x or has just passed it.
     */
    private static void walkTo(int x) {
        int dx = x > Game.player.x ? 1 : -1;
        // The product stays positive while x is still ahead in the walking direction, so the loop
        // stops on x or one step past it; it relies on each walk and frame moving the player, and
        // would not end otherwise.
        while ((x - Game.player.x) * dx > 0) {
            Game.walk(dx);
            frame();
        }
    }

    @Test
    public void thePlayerDropsOntoTheGroundAndWalksBetweenRooms() {
        assertEquals(Game.GROUND_Y - 1, Game.player.y);
        assertFalse(GameCanvas.canEntityPass(Game.player, Game.player.x, Game.player.y));
        walkTo(0);
        Game.walk(-1);
        assertEquals("no room before the first", 0, Game.room);
        assertEquals(0, Game.player.x);
        // walk alone, with no frames, is enough to cross the right edge; the loop stops at the
        // first change of room.
        while (Game.room == 0) {
            Game.walk(1);
        }
        assertEquals(1, Game.room);
        assertTrue("entering drops in from the top", Scene.isCutscene());
        assertEquals(0, Game.player.y);
        Phone.land(screen);
        Game.enterRoom(Game.ROOMS - 1);
        Phone.land(screen);
        // From 172, one more step right must leave the room unchanged, since there is no room
        // after the last.
        walkTo(172);
        Game.walk(1);
        assertEquals("no room after the last", Game.ROOMS - 1, Game.room);
    }

    @Test
    public void aSpotIsSeenOnTouchAndOnlyASeenSpotCanBeTaken() {
        Scene.handleInput(0, 0, 4);
        assertFalse("nothing seen, nothing asked", Dialog.active);
        // Stopping SPOT + 20 from the spot's left edge keeps the player out of touch, so nearness
        // alone must not mark it seen.
        walkTo(Game.spotX(0) + Game.SPOT + 20);
        assertFalse(Game.isSeen(0));
        walkTo(Game.spotX(0) + Game.SPOT / 2);
        frame();
        assertTrue(Game.isSeen(0));
        assertFalse(Game.isSeen(1));
        assertEquals(153, Game.getCollectionText());
        Scene.handleInput(0, 0, 4);
        assertTrue(Dialog.active);
        assertTrue(Dialog.hasChoice());
        assertEquals(1, Scene.dialogState);
        Scene.handleInput(0, 0, 6);
        assertFalse("cancelled", Dialog.active);
        assertFalse(Game.isCollected(0));
        Scene.handleInput(0, 0, 4);
        // This input puts the selection on the second answer, which confirming then treats as no.
        Scene.handleInput(0, 1, 17);
        assertEquals(1, Dialog.selection);
        Scene.handleInput(0, 0, 4);
        assertFalse("answered no", Game.isCollected(0));
        // The question reopens on its first answer, so two presses of action 4 now take the entry.
        Scene.handleInput(0, 0, 4);
        Scene.handleInput(0, 0, 4);
        assertTrue(Game.isCollected(0));
        assertEquals(1, Stats.count);
        assertEquals(301, Game.getCollectionText());
        assertTrue("the sparkle plays", Game.isBusy());
        assertTrue("nothing blocks the player while busy", GameCanvas.canEntityPass(Game.player, Game.player.x, Game.player.y));
        // Twenty frames of 65 ms, 1300 ms in all, are enough for the sparkle to end.
        for (int i = 0; i < 20; i++) frame();
        assertFalse(Game.isBusy());
        Scene.handleInput(0, 0, 4);
        assertFalse("taken once only", Dialog.active);
    }

    @Test
    public void collectingAllEntriesUnlocksTheTutorialChoice() {
        for (int room = 0; room < Game.ROOMS; room++) {
            Game.enterRoom(room);
            assertFalse(GameCanvas.cheatUnlocked);
            // collect takes the current room's entry without the question; the unlock must appear
            // only with the last of the ROOMS entries.
            Game.collect();
        }
        assertTrue(GameCanvas.cheatUnlocked);
        assertEquals(Game.ROOMS, Stats.count);
    }

    @Test
    public void progressSurvivesSaveAndReset() {
        walkTo(Game.spotX(0));
        frame();
        Game.collect();
        Game.items = 1;
        Bonus.unlocks = 1 << 10;
        Game.enterRoom(5);
        Game.saveProgress();
        assertTrue(GameCanvas.hasSave);
        Game.reset();
        assertFalse(Game.isCollected(0));
        assertFalse(Game.hasItem(0));
        // start(true) has to run before restoreState, which then brings back room 5 and every flag
        // set above from the saved record.
        Game.start(true);
        Game.restoreState();
        assertEquals(5, Game.room);
        assertTrue(Game.isSeen(0));
        assertTrue(Game.isCollected(0));
        assertFalse(Game.isCollected(5));
        assertTrue(Game.hasItem(0));
        assertTrue(Bonus.isUnlocked(10));
        assertEquals(301, Game.getCollectionText());
    }

    @Test
    public void theHintNeedsTheLampAndShowsTheSpotForThreeSeconds() {
        Scene.handleInput(0, 0, 5);
        assertEquals("no lamp, no hint", -1L, Scene.hintTime);
        Game.items = 1;
        Scene.handleInput(0, 0, 5);
        assertTrue(Scene.hintVisible);
        // Blink trace: 300 ms covers one 250 ms period, so the blink is off; at 550 ms two periods
        // have passed and it is on again; at 2950 ms the hint still shows, and at 3050 ms three
        // seconds have passed and it ends.
        Scene.update(300);
        assertFalse("blinks every 250 ms", Scene.hintBlink);
        Scene.update(250);
        assertTrue(Scene.hintBlink);
        Scene.update(2400);
        assertTrue(Scene.hintVisible);
        Scene.update(100);
        assertEquals(-1L, Scene.hintTime);
        assertFalse(Scene.hintVisible);
    }
}
