import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The canvas and its frame loop are made on the first start; later
 * starts only show the canvas again, and the player resumes a pause with key 5.
 */
public class MV extends MIDlet
{
	public void startApp()
	{
		if (GameCanvas.instance == null) {
			Display.getDisplay(this).setCurrent(new GameCanvas(this));
			new Thread(GameCanvas.instance).start();
			return;
		}
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

	public void pauseApp()
	{
		GameCanvas.pause();
	}

	public void destroyApp(boolean unconditional)
	{
		GameCanvas.stop();
	}
}
