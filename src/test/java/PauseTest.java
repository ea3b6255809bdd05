/*
 * Checks that a match frozen by the phone's pauseApp, or by the user's pause key, stops gameTime
 * and player movement. After a phone resume the canvas shows PAUSE and remembers the screen it
 * interrupted. Continue returns to that screen, and QUIT from the pause menu returns to MENU.
 * Tests end with the MIDlet paused again, so later tests can tick by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PauseTest
{
	@Test
	public void aPauseFreezesTheMatchAndContinueOrQuitLeaveItsPauseScreen() throws Exception
	{
		GameCanvas c = Emulator.match();
		CGFootball g = c.game;
		Emulator.give(c, 9, 0, 0, 0, 1);
		// Emulator.match leaves the game paused; clearing the flag lets the game loop advance time
		// on its own.
		g.paused = false;
		Thread.sleep(300);
		assertTrue(g.gameTime > 0);
		// As the host pauses and resumes the MIDlet.
		g.pauseApp();
		int time = g.gameTime;
		int x = c.players[20].posX;
		int y = c.players[20].posY;
		Thread.sleep(300);
		assertEquals(time, g.gameTime);
		assertEquals(x, c.players[20].posX);
		assertEquals(y, c.players[20].posY);
		// A resume does not restart play. It shows PAUSE, records PLAY as the screen to return to,
		// and clears both pause flags.
		g.startApp();
		Thread.sleep(200);
		assertEquals(GameCanvas.PAUSE, c.screen);
		assertEquals(GameCanvas.PLAY, c.pausedScreen);
		assertFalse(g.paused || g.resumed);
		assertEquals(time, g.gameTime);
		Emulator.press(c, Canvas.KEY_NUM5);
		assertEquals(GameCanvas.PLAY, c.screen);
		Thread.sleep(300);
		assertTrue(g.gameTime > time);
		// The pause key, then QUIT.
		Emulator.press(c, Canvas.KEY_POUND);
		assertEquals(GameCanvas.PAUSE, c.screen);
		time = g.gameTime;
		Thread.sleep(200);
		assertEquals(time, g.gameTime);
		// One step down from Continue then fire is QUIT.
		Emulator.press(c, Canvas.KEY_NUM8);
		Emulator.press(c, Canvas.KEY_NUM5);
		assertEquals(GameCanvas.MENU, c.state);
		// The game is paused again, so the next test's hand ticking has no loop beside it.
		g.pauseApp();
	}

	@Test
	public void aPhonePauseOverTheUsersPauseStillContinuesTheInterruptedScreen() throws Exception
	{
		GameCanvas c = Emulator.match();
		CGFootball g = c.game;
		synchronized (c)
		{
			// A goal puts the match on its INTERLUDE screen before either pause.
			c.goal(0);
		}
		Emulator.press(c, Canvas.KEY_POUND);
		g.pauseApp();
		g.startApp();
		Thread.sleep(200);
		assertEquals(GameCanvas.PAUSE, c.screen);
		// Continue goes back to INTERLUDE, the screen the user's pause interrupted. It does not go
		// to the PAUSE screen the phone's pause came back to.
		Emulator.press(c, Canvas.KEY_NUM5);
		g.pauseApp();
		assertEquals(GameCanvas.INTERLUDE, c.screen);
		assertEquals("GOAL", c.message);
		// The goal's interlude ends in the kick-off.
		Emulator.tick(c, 2100);
		assertEquals(1, c.setPiece);
		assertEquals(1, c.game.scoreHome);
	}

	@Test
	public void pausedWhileFoulIsShownThePauseMenuIsDrawn() throws Exception
	{
		GameCanvas c = Emulator.match();
		synchronized (c)
		{
			// A long foul display is under way when the pause comes.
			c.foulTimer = 10000;
		}
		Emulator.press(c, Canvas.KEY_POUND);
		c.game.pauseApp();
		Image image = Image.createImage(240, 320);
		int[] pixel = new int[1];
		synchronized (c)
		{
			c.drawMatch(image.getGraphics(), 240, 320);
		}
		// Inside the pause menu's panel, above where the FOUL box would be.
		image.getRGB(pixel, 0, 1, 10, 124, 1, 1);
		assertEquals(GameCanvas.PAUSE, c.screen);
		// The pixel must have the pause panel's colour, not the foul box's.
		assertEquals(0xD8E8D0, pixel[0] & 0xFFFFFF);
	}
}
