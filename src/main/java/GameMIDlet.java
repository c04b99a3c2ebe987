/*
 * Hands itself to its canvas on each start; pausing and destroying do nothing here.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
	{
	private final GameCanvas canvas = new GameCanvas();

	protected final void startApp()
		{
		canvas.attachMidlet(this);
		}

	protected final void pauseApp()
		{
		}

	protected final void destroyApp(final boolean unconditional)
		{
		}
	}
