/*
 * Plays the whole MIDlet through Phone key presses and waits, in name order. Each test starts
 * where the one before left off: a new game and the first room, taking entry 0, moving to room 1,
 * the play keys, then saving, continuing, a new game over the save and exiting. Because state
 * carries over, reordering these tests or running one alone breaks the later ones.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Play from the MIDlet as a player runs it: a new game, the rooms, taking an entry, the keys of
 * play, then saving, continuing and exiting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    @BeforeClass
    public static void toTitle() {
        Phone.toTitle();
    }

    @Test
    public void a_newGameShowsTheIntroAndLoadingThenDropsIntoTheFirstRoom() {
        Phone.press(Phone.SELECT);
        // State 12 is the intro of a new game; a second press moves on to loading, state 10.
        Phone.waitForState(12);
        assertTrue(GameCanvas.isNewGame());
        Phone.press(Phone.SELECT);
        Phone.waitUntil("loading", new Phone.Condition() { boolean holds() { return GameCanvas.screenState == 10 && Phone.loading(); } });
        assertEquals("the band under the percentage", 20334, Phone.pixel(0, 200));
        Phone.waitForPlay();
        assertEquals(0, Game.room);
        assertEquals(Game.GROUND_Y - 1, Game.player.y);
        assertTrue("the player", Phone.shows(0xF04040));
    }

    @Test
    public void b_touchingTheSpotThenTakingItCollectsTheEntry() {
        // The spot lies left of the start, so holding LEFT reaches it; its colour is drawn only
        // once it is seen.
        Phone.holdUntil(Phone.LEFT, "the spot is seen", new Phone.Condition() { boolean holds() { return Game.isSeen(0); } });
        assertTrue("the spot shows once seen", Phone.shows(0xFFD700));
        // Key 5 asks to take the seen spot; SELECT answers with the first choice, which collects
        // it.
        Phone.press('5');
        assertTrue(Dialog.active);
        Phone.press(Phone.SELECT);
        assertFalse(Dialog.active);
        assertTrue(Game.isCollected(0));
        assertEquals(1, Stats.count);
        Phone.waitUntil("the sparkle ended", new Phone.Condition() { boolean holds() { return !Game.isBusy(); } });
    }

    @Test
    public void c_walkingOffTheEdgeEntersTheNextRoom() {
        Phone.holdUntil(Phone.RIGHT, "room 2", new Phone.Condition() { boolean holds() { return Game.room == 1; } });
        assertTrue(Scene.isCutscene());
        Phone.waitForPlay();
        assertEquals(1, Game.room);
    }

    @Test
    public void d_keysOpenTheCollectionTheMenuAndTheHint() {
        // The star key opens menu 11 and a second press returns to play, state 3; the right soft
        // key opens menu 10, which SELECT leaves.
        Phone.press('*');
        Phone.waitForMenu(9, 11);
        Phone.press('*');
        Phone.waitForState(3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(9, 10);
        Phone.press(Phone.SELECT);
        Phone.waitForState(3);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("no lamp, no hint", -1L, Scene.hintTime);
        Game.items |= 1;
        // the left soft key takes one press in 500 ms
        Phone.sleep(500);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Scene.hintVisible);
        Phone.waitUntil("the hint ended", new Phone.Condition() { boolean holds() { return Scene.hintTime == -1L; } });
    }

    @Test
    public void e_theMainMenuSavesAndContinueGoesBackToTheSavedRoom() {
        // Going to the main menu writes record 0 and clears entry 0 in memory, so Continue has to
        // read it back.
        Phone.toMainMenu(17);
        assertTrue(Game.hasRecord(0));
        assertFalse(Game.isCollected(0));
        Phone.press(Phone.SELECT);
        Phone.waitForPlay();
        assertFalse(GameCanvas.isNewGame());
        assertEquals(1, Game.room);
        assertTrue(Game.isCollected(0));
    }

    @Test
    public void f_aNewGameOverASaveAsksFirstAndKeepsTheCollection() {
        Phone.toMainMenu(17);
        // The second item starts a new game; since a save exists, menu 9 asks first, before
        // Phone.startGame goes on.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 9);
        Phone.startGame();
        assertEquals(0, Game.room);
        assertTrue(Game.isCollected(0));
    }

    @Test
    public void g_exitFromPlaySavesTheProgress() {
        Phone.holdUntil(Phone.RIGHT, "room 2", new Phone.Condition() { boolean holds() { return Game.room == 1; } });
        Phone.waitForPlay();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(9, 10);
        // UP then SELECT reaches menu 16, whose SELECT exits and saves.
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(9, 16);
        Phone.press(Phone.SELECT);
        Phone.waitUntil("the MIDlet is destroyed", new Phone.Condition() {
            boolean holds() { return org.microemu.MIDletBridge.getMIDletContext(GameCanvas.midlet) == null; }
        });
        // loadGame reads what exiting saved: room 1 with entry 0 still collected.
        Game.loadGame();
        assertEquals(1, Game.room);
        assertTrue(Game.isCollected(0));
    }
}
