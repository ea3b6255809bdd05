/*
 * Wraps a GameCanvas in the MIDlet lifecycle: it builds the canvas, shows it on start, records
 * pauses, and on destroy stops, disconnects and saves through the canvas before restoring
 * Bluetooth discoverability. It also draws text with sprite 3 of the canvas, turning each
 * character into a glyph frame. The public layout fields such as originX, originY, highlightX and
 * highlightWidth are read by LabelList when it paints its rows.
 */
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class CGFootball extends MIDlet
{
	//members
	public GameCanvas canvas;
	public boolean linked = false;
	/**
	 * The player the second user steers over the link; -1 while nobody steers from afar.
	 */
	public int remoteIndex = -1;
	public boolean soundOn;
	/**
	 * -1 makes destroyApp leave the device's discoverable mode alone; any other value is passed to
	 * setDiscoverable on exit.
	 */
	public int discoverableMode = -1;
	public int gameTime;
	public int frameCount;
	public int lastFrameTime;
	public boolean exitRequested;
	public int retryCount;
	public boolean musicOn;
	public int scoreHome;
	public int savedScreen = -1;
	public int scoreAway;
	public int pendingCount = -1;
	public int cursorX;
	public int cursorY;
	public int tickCounter;
	public int lastKey;
	private int menuIndex = 0;
	private int menuCount = 0;
	public boolean paused = false;
	public boolean resumed = false;
	public int idleTicks = 0;
	public int fadeLevel;
	public int playerCount;
	public int originX;
	public int viewRight;
	public int originY;
	public int viewBottom;
	public int viewCentreX;
	public int viewCentreY;
	public int highlightX;
	public int highlightWidth;
	//methods
	public CGFootball()
	{
		canvas = new GameCanvas(this, this);
	}
	
	public void startApp()
	{
		Display.getDisplay(this).setCurrent(canvas);
		// resumed is raised only once a pauseApp has run; paused is never cleared here, so every
		// later startApp sets resumed again.
		if (paused)
		{
			resumed = true;
		}
	}

	public void pauseApp()
	{
		paused = true;
		// pausedScreen is overwritten only in the match; in any other state it keeps its earlier
		// value.
		if (canvas.state == GameCanvas.MATCH)
		{
			canvas.pausedScreen = canvas.screen;
		}
	}

	public void destroyApp(boolean unconditional)
	{
		if (canvas != null)
		{
			// The state goes to SHUTDOWN before anything is stopped or released; an open
			// connection is then closed, and saving comes last.
			canvas.state = GameCanvas.SHUTDOWN;
			canvas.stopAll();
			canvas.releaseResources();
			if (canvas.connectionCount > 0)
			{
				canvas.disconnect();
			}
			canvas.saveData();
		}
		if (discoverableMode != -1)
		{
			// Any failure while restoring discoverability is swallowed so that exit still reaches
			// System.gc.
			try {
				LocalDevice.getLocalDevice().setDiscoverable(discoverableMode);
			} catch (Exception e) {}
		}
		System.gc();
	}
	
	/**
	 * Draws one 10-pixel glyph per character by setting the reference pixel of sprite 3. Digits
	 * map to frames 0-9 and the listed punctuation to frames 36-55. Any other character maps to
	 * its code minus 55, so 'A' (65) becomes frame 10 and 'Z' becomes frame 35.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		char[] arr = text.toCharArray();
		int frame = 0;
		boolean show = false;
		int currentX = x;
		// Only an anchor exactly equal to HCENTER moves the start. For "GOAL" (4 chars) x moves 20
		// pixels left; for a 5-char string it moves 20 pixels plus 3.
		if (anchor == Graphics.HCENTER)
		{
			currentX -= (10 * (text.length() / 2));
			if ((text.length() / 2) * 2 != text.length())
			{
				currentX -= 3; // center
			}
		}
		for (int i = 0; i < arr.length; i++)
		{
			show = true;
			if (Character.isDigit(arr[i]))
			{
				frame = arr[i] - '0';
			}
			else if (arr[i] == ' ')
			{
				// A space moves the pen on without drawing.
				currentX += 10;
				show = false;
			}
			else if (arr[i] == '!')
			{
				frame = 39;
			}
			else if (arr[i] == '#')
			{
				frame = 36;
			}
			else if (arr[i] == '*')
			{
				frame = 37;
			}
			else if (arr[i] == ',')
			{
				frame = 38;
			}
			else if (arr[i] == ':')
			{
				frame = 40;
			}
			else if (arr[i] == '/')
			{
				frame = 41;
			}
			else if (arr[i] == '-')
			{
				frame = 42;
			}
			else if (arr[i] == '.')
			{
				frame = 43;
			}
			else if (arr[i] == '\u00bf')
			{
				frame = 44;
			}
			else if (arr[i] == '?')
			{
				frame = 45;
			}
			else if (arr[i] == '(')
			{
				frame = 46;
			}
			else if (arr[i] == ')')
			{
				frame = 47;
			}
			else if (arr[i] == ';')
			{
				frame = 48;
			}
			else if (arr[i] == '+')
			{
				frame = 49;
			}
			else if (arr[i] == '<')
			{
				frame = 50;
			}
			else if (arr[i] == '$')
			{
				frame = 51;
			}
			else if (arr[i] == '_')
			{
				frame = 54;
			}
			else if (arr[i] == '\'')
			{
				frame = 55;
			}
			else
			{
				frame = arr[i] - 55;
				// A character whose code minus 55 falls outside 10-55 is dropped and, unlike a
				// space, does not move the pen.
				if (frame < 10 || 55 < frame)
				{
					show = false;
				}
			}
			if (show)
			{
				canvas.sprites[3].setFrame(frame);
				canvas.sprites[3].setRefPixelPosition(currentX, y);
				canvas.sprites[3].paint(g);
				currentX += 10;
			}
		}
	}
	
	//accessors
	public static final int setMenuIndex(CGFootball o, int v) { o.menuIndex = v; return v; }
	/**
	 * These static accessors expose the private menu fields; each setter returns the value it
	 * stored.
	 */
	public static final int getMenuCount(CGFootball o) { return o.menuCount; }
	public static final int getMenuIndex(CGFootball o) { return o.menuIndex; }
	public static final int setMenuCount(CGFootball o, int v) { o.menuCount = v; return v; }

}
