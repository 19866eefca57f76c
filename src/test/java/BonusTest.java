/*
 * Presses keys on the running MIDlet to use the shop and the map as a player would. The tests run
 * in name order and share one game that toPlay starts once. a leaves play with the lamp bought, b
 * walks from room 0 into room 1 and travels back, and c spends points on the second goods.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The shop and the map, opened from play as a player does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusTest
{
    @BeforeClass
    public static void toPlay() {
        Phone.toTitle();
        Phone.startGame();
    }

    @Test
    public void a_theShopSellsTheLampForPointsAndRefusesWithoutThem() {
        Phone.press('0');
        Phone.waitForState(14);
        assertTrue(Bonus.active);
        Phone.press(Phone.SELECT);
        assertFalse("no points, no lamp", Game.hasItem(0));
        // as after taking three entries
        Stats.count = 3;
        // Three points buy the lamp and leave none, so the test holds its price at three.
        Phone.press('5');
        assertTrue(Game.hasItem(0));
        assertEquals(0, Stats.count);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(3);
        assertFalse(Bonus.active);
        Phone.sleep(500);
        // Scene.handleInput sets hintVisible only while item 0 is owned and no hint runs, so this
        // fails if the lamp was not kept.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("the lamp lights the hint", Scene.hintVisible);
    }

    @Test
    public void b_theMapTravelsOnlyToSeenRooms() {
        Phone.holdUntil(Phone.LEFT, "the spot is seen", new Phone.Condition() { boolean holds() { return Game.isSeen(0); } });
        Phone.holdUntil(Phone.RIGHT, "room 2", new Phone.Condition() { boolean holds() { return Game.room == 1; } });
        Phone.waitForPlay();
        Phone.press('#');
        Phone.waitForState(15);
        // Only room 0's spot was touched, so the map refuses to travel to room 1 and stays in
        // state 15.
        Phone.press(Phone.SELECT);
        assertEquals("room 2 was not seen", 15, GameCanvas.screenState);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.waitForPlay();
        assertEquals(0, Game.room);
    }

    @Test
    public void c_theUnlockChangesTheInGameMenu() {
        Stats.count = 5;
        Phone.press('0');
        Phone.waitForState(14);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertTrue(Bonus.isUnlocked(10));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(9, 10);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(9, 12);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(9, 10);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(9, 18);
    }
}
