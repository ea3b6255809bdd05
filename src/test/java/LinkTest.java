/*
 * Plays both ends of the link on one canvas over byte-array streams. A side's output is captured
 * with sendKeys or sendSnapshot and then fed to readKeys or readSnapshot with the joiner flag set
 * the other way. linkedMatch gives the remote side team 1's player 15 with the ball. Tests that
 * leave the canvas linked call disconnect, so later tests find the shared canvas back in MENU with
 * no link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The link's two sides over in-memory streams: one canvas plays the joiner, then the host.
 */
public class LinkTest
{
	/**
	 * Marks the match linked with one connection and a discarded output stream, so link code has
	 * somewhere to write. It then hands the ball to player 15 at (0, 10000), facing -Y.
	 */
	private static GameCanvas linkedMatch() throws Exception
	{
		GameCanvas c = Emulator.match();
		synchronized (c)
		{
			c.game.linked = true;
			c.connectionCount = 1;
			c.linkOut = new DataOutputStream(new ByteArrayOutputStream());
		}
		Emulator.give(c, 15, 0, 10000, 0, -1);
		Emulator.clear(c, 15, 15);
		// The remote player index follows the setup above; the tests depend on it being 15.
		assertEquals(15, c.game.remoteIndex);
		return c;
	}

	/**
	 * Replays everything written to bytes so far as a fresh input stream.
	 */
	private static DataInputStream sent(ByteArrayOutputStream bytes)
	{
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void theJoinersKeysSteerItsPlayerOnTheHost() throws Exception
	{
		GameCanvas c = linkedMatch();
		ByteArrayOutputStream keys = new ByteArrayOutputStream();
		// The joiner holds up on its turned-round screen and sends its keys.
		synchronized (c)
		{
			// With joiner set, sendKeys writes the held keys. The flag and stream are put back
			// afterwards so the same canvas then reads them as the host.
			c.joiner = true;
			c.linkOut = new DataOutputStream(keys);
			c.keyPressed(Canvas.KEY_NUM2);
			c.sendKeys();
			c.keyReleased(Canvas.KEY_NUM2);
			c.joiner = false;
			c.linkOut = new DataOutputStream(new ByteArrayOutputStream());
		}
		c.readKeys(sent(keys));
		int y = c.players[15].posY;
		Emulator.tick(c, 500);
		// Half a second of holding up must move the carrier more than 1000 units toward -Y.
		assertTrue(c.players[15].posY < y - 1000);
		// FIRE winds the kick up; it waits in state 20 until the joiner lets go.
		keys.reset();
		DataOutputStream out = new DataOutputStream(keys);
		// Two key frames: 16 is FIRE held, 0 is nothing held. Each readKeys call below takes the
		// next frame, which is why state 20 holds through 600 ms of ticks until the second call.
		out.writeByte(16);
		out.writeByte(0);
		DataInputStream in = sent(keys);
		c.readKeys(in);
		assertEquals(20, c.players[15].state);
		Emulator.tick(c, 600);
		assertEquals(20, c.players[15].state);
		assertEquals(15, c.ballOwner);
		c.readKeys(in);
		Emulator.tick(c, 20);
		// On release the ball leaves its owner, and kickerIndex records 15 as the one who kicked.
		assertEquals(-1, c.ballOwner);
		assertEquals(15, c.kickerIndex);
	}

	@Test
	public void theJoinerDrawsTheHostsSnapshotWithTheSamePositions() throws Exception
	{
		GameCanvas c = linkedMatch();
		Emulator.tick(c, 300);
		ByteArrayOutputStream snapshot = new ByteArrayOutputStream();
		int[] x = new int[22];
		int[] y = new int[22];
		synchronized (c)
		{
			c.linkOut = new DataOutputStream(snapshot);
			// The snapshot is taken from the real positions, which are then zeroed so only
			// readSnapshot can restore them.
			c.sendSnapshot();
			for (int i = 0; i < 22; i++)
			{
				x[i] = c.players[i].posX;
				y[i] = c.players[i].posY;
				c.players[i].posX = 0;
				c.players[i].posY = 0;
			}
			// A joiner waiting in LINK_WAIT is what readSnapshot expects; reading the snapshot
			// moves it to MATCH and turns the view round.
			c.state = GameCanvas.LINK_WAIT;
			c.joiner = true;
		}
		c.readSnapshot(sent(snapshot));
		try
		{
			assertEquals(GameCanvas.MATCH, c.state);
			assertEquals(-1, c.viewSign);
			for (int i = 0; i < 22; i++)
			{
				assertEquals(x[i], c.players[i].posX);
				assertEquals(y[i], c.players[i].posY);
			}
			// Turned round: the joiner's player stands where the host draws it, mirrored.
			Image image = Image.createImage(240, 320);
			synchronized (c)
			{
				c.drawMatch(image.getGraphics(), 240, 320);
			}
			// Mirrored mapping at 98 units per pixel. For example, a player 9800 units to +X of
			// camX is drawn 100 pixels left of viewCentreX.
			assertEquals(c.game.viewCentreX + (c.camX - c.players[15].posX) / 98, c.screenX(c.players[15].posX));
		}
		finally
		{
			// In finally, so a failed assertion still leaves the shared canvas unlinked.
			c.disconnect();
		}
	}

	@Test
	public void theJoinerSeesTheHostsPlayerMarked() throws Exception
	{
		GameCanvas c = linkedMatch();
		Image image = Image.createImage(240, 320);
		int[] pixel = new int[1];
		synchronized (c)
		{
			// As the joiner has it after a snapshot: linked is the host's alone.
			c.game.linked = false;
			c.joiner = true;
			c.viewSign = -1;
			c.controlledIndex = 5;
			c.players[5].posX = -3000;
			c.players[5].posY = 14000;
			c.drawMatch(image.getGraphics(), 240, 320);
			// Inside the top-left corner of the white ring drawAt mode 11 draws.
			image.getRGB(pixel, 0, 1, c.screenX(-3000) - 17, c.screenY(14000) - 26, 1, 1);
			c.disconnect();
		}
		// The sampled pixel must be the ring's white, whatever the alpha byte holds.
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void disconnectResetsTheLink() throws Exception
	{
		GameCanvas c = linkedMatch();
		c.disconnect();
		assertEquals(0, c.connectionCount);
		assertFalse(c.game.linked);
		assertEquals(-1, c.game.remoteIndex);
		assertEquals(GameCanvas.MENU, c.state);
		assertTrue(c.linkOut == null && c.linkIn == null);
	}

	@Test
	public void withoutABluetoothStackLinkPlaySaysSoAndReturns() throws Exception
	{
		CGFootball g = Emulator.game();
		GameCanvas c = g.canvas;
		c.state = GameCanvas.LINK;
		c.linkMenu.setSelectedIndex(1);
		Emulator.press(c, Canvas.KEY_NUM5);
		assertEquals(GameCanvas.LINK_WAIT, c.state);
		assertEquals("NO BLUETOOTH", c.message);
		assertEquals(-1, g.discoverableMode);
		assertEquals(0, c.connectionCount);
		Thread.sleep(2500);
		assertEquals(GameCanvas.LINK, c.state);
		// The test leaves the canvas in MENU for the tests that follow.
		c.state = GameCanvas.MENU;
	}
}
