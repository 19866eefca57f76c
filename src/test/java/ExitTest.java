/*
 * From the title, choosing exit and confirming in menu 8 should reach state 5 and end the MIDlet.
 * The test sees this when MicroEmulator's bridge holds no context for it.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ExitTest
{
    @Test
    public void exitAsksThenPlaysTheExitSequenceAndDestroysTheMIDlet() {
        Phone.toTitle();
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(8, 8);
        Phone.press(Phone.SELECT);
        Phone.waitForState(5);
        Phone.waitUntil("the MIDlet is destroyed", new Phone.Condition() {
            boolean holds() { return org.microemu.MIDletBridge.getMIDletContext(GameCanvas.midlet) == null; }
        });
        assertFalse(Engine.canPause);
    }
}
