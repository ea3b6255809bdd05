/*
 * Runs the menus by key presses on the shared canvas: 2 and 8 move the selection up and down, and
 * 5 fires. Tests set the starting state and selection directly, then read state, difficulty, teams
 * and labels. The drawing test locks the canvas while drawing text, because the font is one shared
 * sprite whose frame drawText changes.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class MenuTest
{
	@Test
	public void upDownAndFireChooseInTheMainMenuAndOptions() throws Exception
	{
		CGFootball g = Emulator.game();
		GameCanvas c = g.canvas;
		c.state = GameCanvas.MENU;
		c.mainMenu.setSelectedIndex(1);
		// Down, down, up, down is a net two steps from entry 1, landing on the entry that opens
		// OPTIONS.
		Emulator.press(c, Canvas.KEY_NUM8);
		Emulator.press(c, Canvas.KEY_NUM8);
		Emulator.press(c, Canvas.KEY_NUM2);
		Emulator.press(c, Canvas.KEY_NUM8);
		Emulator.press(c, Canvas.KEY_NUM5);
		assertEquals(GameCanvas.OPTIONS, c.state);
		int before = c.difficulty;
		Emulator.press(c, Canvas.KEY_NUM5);
		// Each fire on the first option steps difficulty through 0, 1, 2 and wraps; for example 2
		// becomes 0.
		assertEquals((before + 1) % 3, c.difficulty);
		assertEquals("DIFFICULTY " + new String[] { "EASY", "NORMAL", "HARD" }[c.difficulty], LabelList.getLabelsOf(c.optionsMenu)[0]);
		for (int i = 0; i < 5; i++)
		{
			// Five steps down reach the entry that leaves OPTIONS for MENU.
			Emulator.press(c, Canvas.KEY_NUM8);
		}
		Emulator.press(c, Canvas.KEY_NUM5);
		assertEquals(GameCanvas.MENU, c.state);
		c.mainMenu.setSelectedIndex(1);
		Emulator.press(c, Canvas.KEY_NUM5);
		assertEquals(GameCanvas.TEAMS, c.state);
		// Down selects team 1; fire confirms it as home team. The second fire confirms the same
		// selection as away team, so both are 1.
		Emulator.press(c, Canvas.KEY_NUM8);
		Emulator.press(c, Canvas.KEY_NUM5);
		Emulator.press(c, Canvas.KEY_NUM5);
		assertEquals(GameCanvas.MATCH, c.state);
		assertEquals(1, c.homeTeam);
		assertEquals(1, c.awayTeam);
		// Puts the shared canvas back in MENU for later tests.
		c.state = GameCanvas.MENU;
	}

	@Test
	public void optionsChangedInOptionsSurviveDestroyAppAndANewStart() throws Exception
	{
		CGFootball g = Emulator.game();
		GameCanvas original = g.canvas;
		// A fresh canvas is swapped in, so this test's option changes and shutdown do not touch
		// the canvas the other tests use.
		GameCanvas first = new GameCanvas(g, g);
		g.canvas = first;
		first.state = GameCanvas.OPTIONS;
		first.optionsMenu.setSelectedIndex(1);
		Emulator.press(first, Canvas.KEY_NUM5);
		int difficulty = first.difficulty;
		Emulator.press(first, Canvas.KEY_NUM8);
		Emulator.press(first, Canvas.KEY_NUM5);
		boolean sound = g.soundOn;
		g.destroyApp(true);
		assertEquals(GameCanvas.SHUTDOWN, first.state);
		// soundOn is flipped after the save. A new canvas must then load the saved value back to
		// pass.
		g.soundOn = !sound;
		GameCanvas second = new GameCanvas(g, g);
		second.state = GameCanvas.SHUTDOWN;
		// The MIDlet's own canvas is restored; the second canvas is left in SHUTDOWN.
		g.canvas = original;
		assertEquals(difficulty, second.difficulty);
		assertEquals(sound, g.soundOn);
	}

	@Test
	public void drawTextPicksGlyphFramesAndAdvancesTenPixels() throws Exception
	{
		CGFootball g = Emulator.game();
		Image image = Image.createImage(120, 20);
		Graphics gr = image.getGraphics();
		gr.setColor(0xFFFFFF);
		gr.fillRect(0, 0, 120, 20);
		String[] texts = { "7", "Z", "'", "?", "a" };
		// The sprite 3 frame each character selects, paired by index with texts.
		int[] frames = { 7, 35, 55, 45, 42 };
		for (int i = 0; i < texts.length; i++)
		{
			// The canvas paints text too; its lock keeps the font's frame ours.
			synchronized (g.canvas)
			{
				g.drawText(gr, texts[i], 0, 0, 0);
				assertEquals(texts[i], frames[i], g.canvas.sprites[3].getFrame());
			}
		}
		gr.setColor(0xFFFFFF);
		gr.fillRect(0, 0, 120, 20);
		synchronized (g.canvas)
		{
			g.drawText(gr, "A1 B", 10, 5, 0);
			// Glyphs at x 10, 20 and, after the space, 40; HCENTER moves "ABC" 13 pixels left of
			// 70.
			g.drawText(gr, "ABC", 70, 5, Graphics.HCENTER);
		}
		int[] row = new int[120];
		// Samples row 8, which crosses every glyph drawn at y 5.
		image.getRGB(row, 0, 120, 0, 8, 120, 1);
		String ink = "";
		for (int x = 0; x < 120; x++)
		{
			// Any pixel that is not white counts as ink.
			ink += (row[x] & 0xFFFFFF) == 0xFFFFFF ? "." : "#";
		}
		String expected = "";
		for (int x = 0; x < 120; x++)
		{
			boolean glyph = false;
			for (int start : new int[] { 10, 20, 40, 57, 67, 77 })
			{
				// Each glyph covers 8 pixels from its start. Starts 10 apart leave a 2-pixel gap,
				// and the space skips a whole 10.
				glyph |= x >= start && x < start + 8;
			}
			expected += glyph ? "#" : ".";
		}
		assertEquals(expected, ink);
	}
}
