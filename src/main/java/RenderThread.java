/**
 * Draws the loading screen while the frame loop is busy loading: one step every 250 ms while
 * running. Clearing stopRequested on the way out tells stopLoading that the thread has ended.
 */
public final class RenderThread implements Runnable
{
	public volatile boolean running;
	public volatile boolean stopRequested;

	public RenderThread(GameCanvas canvas) {}

	public void run()
	{
		running = true;
		while (running) {
			GameCanvas.updateLoading();
			try {
				Thread.sleep(250L);
			} catch (InterruptedException e) {}
		}
		stopRequested = false;
	}
}
