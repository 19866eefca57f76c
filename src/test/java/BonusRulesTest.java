/*
 * Checks shop prices, refusals and map travel by calling Bonus, Game and Stats directly while the
 * frame loop is stopped, so nothing changes between the test's own calls. quietPhone runs once and
 * keeps the off-screen image. newGame runs before each test, so each starts in room 0 with no
 * points. The map test depends on see, which marks rooms seen as play does.
 */
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Prices, refusals and travel, driven directly with the frame loop stopped.
 */
public class BonusRulesTest
{
    private static Image screen;

    @BeforeClass
    public static void quietPhone() {
        screen = Phone.quiet();
    }

    @Before
    public void newGame() {
        Bonus.reset();
        Phone.newGame();
    }

    /**
     * Enters room n and touches its spot.
     */
    private static void see(int n) {
        Game.enterRoom(n);
        Phone.land(screen);
        // Drawing before the update places the sprites, as in Phone.land's frames, so the update
        // can find the player on the spot.
        Game.player.x = Game.spotX(n);
        Game.draw(screen.getGraphics());
        Game.update(65);
        assertTrue(Game.isSeen(n));
    }

    @Test
    public void goodsCostTheirPriceOnceAndAreRefusedOtherwise() {
        Stats.count = Bonus.PRICES[0] - 1;
        Bonus.buy(0);
        assertFalse(Game.hasItem(0));
        assertEquals(Bonus.PRICES[0] - 1, Stats.count);
        // With PRICES[0] + PRICES[1] points, buying goods 0 leaves exactly PRICES[1], which then
        // pays for goods 1 and leaves 0.
        Stats.count = Bonus.PRICES[0] + Bonus.PRICES[1];
        Bonus.buy(0);
        assertTrue(Game.hasItem(0));
        assertEquals(Bonus.PRICES[1], Stats.count);
        Bonus.buy(0);
        assertEquals("owned goods are not sold again", Bonus.PRICES[1], Stats.count);
        Bonus.buy(1);
        assertTrue(Bonus.isUnlocked(10));
        assertEquals(0, Stats.count);
    }

    @Test
    public void theShopKeysMoveBuyAndLeave() {
        Stats.count = Bonus.PRICES[1];
        Bonus.openShop();
        assertEquals(14, GameCanvas.screenState);
        Bonus.onShopKey(17);
        Bonus.onShopKey(4);
        assertTrue(Bonus.isUnlocked(10));
        Bonus.onShopKey(6);
        assertEquals(3, GameCanvas.screenState);
        assertFalse(Bonus.active);
    }

    @Test
    public void theMapCursorStaysOnTheGridAndTravelsToSeenRoomsOnly() {
        see(0);
        see(7);
        see(32);
        Game.enterRoom(3);
        Bonus.openMap();
        Bonus.handleInput(1, 1, 18);
        // Selecting room 11, which was never seen, keeps the map (state 15) open.
        Bonus.handleInput(0, 0, 4);
        assertEquals("room 11 is unseen", 15, GameCanvas.screenState);
        Bonus.handleInput(0, -1, 11);
        Bonus.handleInput(0, -1, 11);
        for (int i = 0; i < 3; i++) Bonus.handleInput(-1, 0, 13);
        Bonus.handleInput(0, 1, 17);
        Bonus.handleInput(0, 0, 5);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(7, Game.room);
        Bonus.openMap();
        // Ten moves down and one right would leave the grid, and the cursor is expected to stop on
        // room 32.
        for (int i = 0; i < 10; i++) Bonus.handleInput(0, 1, 17);
        Bonus.handleInput(1, 0, 15);
        Bonus.handleInput(0, 0, 4);
        assertEquals("the cursor stopped on the last room", 32, Game.room);
        Bonus.openMap();
        Bonus.handleInput(0, 0, 6);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(32, Game.room);
    }
}
