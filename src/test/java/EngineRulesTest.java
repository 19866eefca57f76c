import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectUtils;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules under the screens: flips and turns of the Nokia stand-in, word wrap, sprite sets
 * and the loading thread. The frame loop is stopped so that nothing else draws.
 */
public class EngineRulesTest
{
    @BeforeClass
    public static void quietPhone() {
        Phone.quiet();
    }

    /**
     * For each flip code, drawing at (dx - cx, dy - cy) with paint's cx and cy must put exactly
     * the part's rectangle into the clip at (dx, dy). The image is 8 x 6, the part 3 x 3 at (2, 1).
     */
    @Test
    public void transformsPutEachPartWherePaintExpectsIt() {
        int width = 8, height = 6, offX = 2, offY = 1, size = 3;
        int[] source = new int[width * height];
        for (int i = 0; i < source.length; i++) source[i] = 0xFF000000 | (i + 1) * 0x050301;
        Image image = Image.createRGBImage(source, width, height, false);
        int[][] offsets = {{offX, offY}, {offX, height - size - offY}, {width - size - offX, offY},
            {height - size - offY, offX}, {width - size - offX, height - size - offY}, {offY, width - size - offX},
            {offY, offX}, {height - size - offY, width - size - offX}};
        for (int code = 0; code < 8; code++) {
            Image target = Image.createImage(20, 20);
            Graphics g = target.getGraphics();
            g.setClip(5, 5, size, size);
            DirectUtils.getDirectGraphics(g).drawImage(image, 5 - offsets[code][0], 5 - offsets[code][1], Graphics.LEFT | Graphics.TOP, AnimatedSprite.transformTable[code]);
            int[] drawn = new int[size * size];
            target.getRGB(drawn, 0, size, 5, 5, size, size);
            assertDrawsPart("flip code " + code, drawn, source, width, offX, offY, size, size);
        }
        // Set 21 of the test data turns the same 8 x 6 image's 3 x 2 part at (2, 1) a quarter
        AnimatedSprite turned = AnimatedSprite.createSprite(21);
        turned.setFrame(0);
        Image target = Image.createImage(20, 20);
        Graphics g = target.getGraphics();
        Engine.directGraphics = DirectUtils.getDirectGraphics(g);
        turned.paint(g, 5, 5);
        turned.release();
        int[] drawn = new int[2 * 3];
        target.getRGB(drawn, 0, 2, 5, 5, 2, 3);
        assertDrawsPart("turned part", drawn, source, width, offX, offY, 3, 2);
    }

    /**
     * Each pixel drawn is a pixel of the w x h part at (offX, offY) of the source, none twice.
     */
    private static void assertDrawsPart(String what, int[] drawn, int[] source, int width, int offX, int offY, int w, int h) {
        Vector expected = new Vector();
        for (int y = offY; y < offY + h; y++) {
            for (int x = offX; x < offX + w; x++) expected.addElement(new Integer(source[y * width + x] & 0xFFFFFF));
        }
        for (int i = 0; i < drawn.length; i++) {
            assertTrue(what + " pixel " + i, expected.removeElement(new Integer(drawn[i] & 0xFFFFFF)));
        }
    }

    @Test
    public void engineTransformMapsRawFlipCodes() {
        assertEquals(8192, Engine.transform(2));
        // 6 and 4 turn the arrow a quarter, so loadIcons swaps width and height for them
        assertEquals(16654, Engine.transform(6));
        assertEquals(270, Engine.transform(4));
        assertEquals(0, Engine.transform(3));
    }

    @Test
    public void textWrapsAtSpacesAndLineBreaks() {
        Engine.loadFonts();
        int width = Engine.stringWidth(Engine.encode("aaa bbb"));
        assertEquals(2, Engine.wrap("aaa bbb ccc", width).size());
        assertEquals("aaa bbb", Engine.wrap("aaa bbb ccc", width).elementAt(0));
        assertEquals(2, Engine.wrap("aaa\nbbb", 1000).size());
        assertEquals("a word wider than the line stands alone", 3, Engine.wrap("a wordthatiswiderthanthisline b", width).size());
        Engine.loadLanguage(0);
        assertEquals(1, Engine.lineCount(214, 1000));
        assertTrue(Engine.lineCount(114, 150) > 3);
        assertEquals(Engine.lineCount(114, 150), Engine.wrap(Engine.getText(114), 150).size());
    }

    @Test
    public void spriteSetsLoadTheirFramesTypesAndTiming() {
        AnimatedSprite title = AnimatedSprite.loadSprite(20, new byte[]{5, 1, 15, 6}, -1L);
        title.setFrame(0);
        assertEquals(40, title.getBounds()[2]);
        assertEquals(24, title.getBounds()[3]);
        assertTrue(title.isActiveType(15));
        assertFalse(title.isActiveType(10));
        Image target = Image.createImage(80, 60);
        Graphics g = target.getGraphics();
        Engine.directGraphics = DirectUtils.getDirectGraphics(g);
        title.paint(g, 40, 40);
        int[] body = new int[1];
        target.getRGB(body, 0, 1, 25, 30, 1, 1);
        assertEquals("the part of type 1 is drawn", 0x40C040, body[0] & 0xFFFFFF);
        assertEquals("the part of type 6 sits 2 px below type 1", 2, title.getOffsetDelta(1, 6));
        AnimatedSprite.setViewport(100, 100, 76, 108);
        title.paint(g, 40, 40);
        AnimatedSprite.setViewport(0, 0, 176, 208);
        assertFalse("the viewport begins at its origin", title.isOnScreen());
        title.release();

        AnimatedSprite sparkle = AnimatedSprite.createSprite(2);
        sparkle.setFrame(0);
        sparkle.restart(true);
        assertTrue(sparkle.advance(160));
        assertTrue(sparkle.advance(160));
        assertTrue(sparkle.isPlaying());
        sparkle.advance(160);
        assertFalse("played once: three steps of 150 ms", sparkle.isPlaying());
        sparkle.release();
    }

    @Test
    public void renderThreadRunsUntilAskedToStopThenAnswers() {
        final RenderThread loader = new RenderThread(GameCanvas.instance);
        Thread thread = new Thread(loader);
        thread.start();
        Phone.waitUntil("running", new Phone.Condition() { boolean holds() { return loader.running; } });
        loader.stopRequested = true;
        loader.running = false;
        Phone.waitUntil("the stop answered", new Phone.Condition() { boolean holds() { return !loader.stopRequested; } });
        Phone.sleep(50);
        assertFalse(thread.isAlive());
    }
}
