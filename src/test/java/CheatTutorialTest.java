/*
 * Runs in name order on one MIDlet left at the title. a plays the tutorial and returns to the
 * title, then b types the cheat code there. Tips come from Hints, which opens a tip only if it is
 * not yet marked shown and no Dialog is open.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The tutorial offered once everything was collected, and the cheat code typed on the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTutorialTest
{
    @BeforeClass
    public static void toTitle() {
        Phone.toTitle();
    }

    @Test
    public void a_theTutorialShowsEachTipOnce() {
        // as after collecting all entries
        GameCanvas.cheatUnlocked = true;
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 22);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // Play is expected to start with the walking tip up, the one Hints.start shows first, as a
        // Dialog with no choice.
        Phone.waitForState(3);
        assertTrue("the walking tip", Dialog.active);
        assertFalse(Dialog.hasChoice());
        Phone.press('5');
        assertFalse(Dialog.active);
        Phone.waitForPlay();
        Phone.holdUntil(Phone.LEFT, "the taking tip", new Phone.Condition() { boolean holds() { return Dialog.active; } });
        assertTrue(Game.isSeen(0));
        Phone.press('5');
        assertFalse(Dialog.active);
        Phone.holdUntil(Phone.RIGHT, "room 2", new Phone.Condition() { boolean holds() { return Game.room == 1; } });
        Phone.waitForPlay();
        Phone.holdUntil(Phone.LEFT, "room 1", new Phone.Condition() { boolean holds() { return Game.room == 0; } });
        Phone.waitForPlay();
        // Back on the spot, the taking tip is already marked shown, so Hints.show opens nothing
        // even though taking is possible.
        Phone.holdUntil(Phone.LEFT, "the spot", new Phone.Condition() { boolean holds() { return Game.canTake(); } });
        assertFalse("a tip shows once", Dialog.active);
        Phone.toMainMenu(17);
    }

    @Test
    public void b_theCheatCodeGivesEverythingAndSavesNothing() {
        Phone.type("84838484");
        // its eights moved the cursor from continue down to help
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 9);
        Phone.startGame();
        assertTrue(Game.hasItem(0));
        assertTrue(Bonus.isUnlocked(10));
        assertEquals(67, Bonus.getMode());
        Phone.holdUntil(Phone.RIGHT, "room 2", new Phone.Condition() { boolean holds() { return Game.room == 1; } });
        Phone.waitForPlay();
        Phone.toMainMenu(12);
        // Loading after the cheated game moved to room 1 must still give room 0 with nothing
        // collected.
        Game.loadGame();
        assertEquals("the save is the one before the cheat", 0, Game.room);
        assertFalse(Game.isCollected(0));
    }
}
