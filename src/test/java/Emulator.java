import java.util.Random;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless host, as the README's test
 * command does, and ticks its match by hand while the MIDlet is paused (the loop then leaves
 * the match alone).
 */
final class Emulator
{
	private static CGFootball game;

	static synchronized CGFootball game() throws Exception
	{
		if (game == null)
		{
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "CGFootball" });
			for (int i = 0; i < 200 && (game == null || game.canvas == null); i++)
			{
				Thread.sleep(50);
				game = (CGFootball) MIDletBridge.getCurrentMIDlet();
			}
		}
		return game;
	}

	/** A match between teams 0 and 1, frozen for ticking by hand, with a seeded random. */
	static GameCanvas match() throws Exception
	{
		CGFootball g = game();
		g.pauseApp();
		g.resumed = false;
		GameCanvas c = g.canvas;
		synchronized (c)
		{
			c.startMatch(0, 1);
			c.random = new Random(7);
		}
		return c;
	}

	static void tick(GameCanvas c, int ms)
	{
		for (int t = 0; t < ms; t += 20)
		{
			synchronized (c)
			{
				c.updateMatch(20);
			}
		}
	}

	/** Ends the kick-off and hands the ball to player index at (x, y), facing (dirX, dirY). */
	static void give(GameCanvas c, int index, int x, int y, int dirX, int dirY)
	{
		synchronized (c)
		{
			c.setPiece = 0;
			c.setPieceStage = 0;
			FootballPlayer p = c.players[index];
			p.posX = x;
			p.posY = y;
			p.dirX = dirX;
			p.dirY = dirY;
			c.takeBall(index);
			c.onBallTaken();
			c.placeHeldBall();
		}
	}

	/** Moves every player but a and b to the touchlines, out of their way. */
	static void clear(GameCanvas c, int a, int b)
	{
		for (int i = 0; i < 22; i++)
		{
			if (i != a && i != b)
			{
				c.players[i].posX = i % 2 == 0 ? GameCanvas.TOUCH_LINE : -GameCanvas.TOUCH_LINE;
			}
		}
	}

	static void press(GameCanvas c, int key)
	{
		c.keyPressed(key);
		c.keyReleased(key);
	}

	/**
	 * Team 1's carrier 15 stands at (x, y) facing -Y, a poor dribbler; the user's player 5, a
	 * strong tackler, starts a standing tackle (Game A) from dy along y.
	 */
	static void tackle(GameCanvas c, int x, int y, int dy)
	{
		give(c, 15, x, y, 0, -1);
		clear(c, 5, 15);
		FootballPlayer carrier = c.players[15];
		carrier.skillTier = 0;
		carrier.effectiveSpeed = 0;
		// Its move requests wait for its cooldown.
		carrier.cooldown = 100000;
		c.players[5].tackleRating = 5;
		c.players[5].posX = x;
		c.players[5].posY = y + dy;
		c.controlledIndex = 5;
		c.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM1);
	}
}
