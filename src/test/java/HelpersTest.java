/*
 * Calls GameCanvas's static helpers directly and checks their results against known values.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The public helpers of GameCanvas that other code calls, as their comments state them.
 */
public class HelpersTest
{
    @Test
    public void squareRootsRoundDownAndRefuseTooLargeInputs() {
        assertEquals(3, GameCanvas.intSqrt(10));
        assertEquals(4, GameCanvas.sqrt(16));
        // 2^30 is the largest input accepted, with root 32768; one more gives -1, and a negative
        // input gives 0.
        assertEquals(32768, GameCanvas.intSqrt(1073741824));
        assertEquals(-1, GameCanvas.intSqrt(1073741825));
        assertEquals(0, GameCanvas.intSqrt(-5));
    }

    @Test
    public void crc32IsTheStandardOneAndNeedsItsTable() {
        GameCanvas.initCrcTable();
        // 0xCBF43926 is the standard CRC-32 check value of the nine ASCII digits; the second call
        // reaches the same bytes through offset 2.
        assertEquals(0xCBF43926L, GameCanvas.crc32("123456789".getBytes(), 0, 9));
        assertEquals(0xCBF43926L, GameCanvas.crc32("xx123456789".getBytes(), 2, 9));
        // Without the table, crc32 throws NullPointerException, so initCrcTable must come before
        // any use.
        GameCanvas.freeCrcTable();
        try {
            GameCanvas.crc32(new byte[1], 0, 1);
            fail("no table");
        } catch (NullPointerException e) {}
    }

    @Test
    public void behaviorTableReadsWhatTheFileHasAndLeavesTheRestZero() {
        GameCanvas.loadBehaviorTable();
        assertEquals(936, GameCanvas.behaviorTable.length);
        // The first entry reads the file's eight bytes most significant first; entries past the
        // file's data stay 0.
        assertEquals(0x0102030405060708L, GameCanvas.behaviorTable[0]);
        assertEquals(-2L, GameCanvas.behaviorTable[1]);
        assertEquals(0L, GameCanvas.behaviorTable[2]);
    }

    @Test
    public void progressIsClampedToOneToAHundred() {
        // 0 is raised to 1 and 250 cut to 100.
        GameCanvas.setProgress(0);
        assertEquals(1, GameCanvas.getProgress());
        GameCanvas.setProgress(99);
        assertEquals(99, GameCanvas.getProgress());
        GameCanvas.setProgress(100);
        assertEquals(100, GameCanvas.getProgress());
        GameCanvas.setProgress(250);
        assertEquals(100, GameCanvas.getProgress());
    }

    @Test
    public void switchingKeyMasksDropsTheFramesEvents() {
        int[] masks = {4096, 16384};
        GameCanvas.keyEventCount = 3;
        // The array itself is kept, not a copy, and the queued key events are discarded.
        GameCanvas.setKeyMasks(masks);
        assertSame(masks, GameCanvas.getKeyMasks());
        assertEquals(0, GameCanvas.keyEventCount);
    }
}
