/*
 * Drives the link menu's host and join entries by key presses on the one MIDlet all tests share.
 * bluecove's emulator stack is selected before the first test and shut down after the last. The
 * host test restores the game's discoverable-mode field to -1 when it ends, which is the value the
 * no-stack test in LinkTest expects.
 */
import static org.junit.Assert.assertEquals;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HOST and JOIN on bluecove's emulated stack, its server run in this JVM; the stack is shut down
 * afterwards, so the other tests see none.
 */
public class BluetoothTest
{
	@BeforeClass
	public static void startStack()
	{
		// The property is set before any Bluetooth call in this class, so bluecove starts on the
		// emulator stack rather than a real one.
		System.setProperty("bluecove.stack", "emulator");
		EmulatorTestsHelper.startInProcessServer();
	}

	@AfterClass
	public static void stopStack()
	{
		// The stack is shut down before its in-process server stops, so the stack does not lose
		// its server while it still runs.
		BlueCoveImpl.shutdown();
		EmulatorTestsHelper.stopInProcessServer();
		System.clearProperty("bluecove.stack");
	}

	/**
	 * Forces the LINK screen, selects an entry and fires. Entry 1 hosts and shows WAITING; entry 2
	 * joins and shows SEARCHING.
	 */
	private static GameCanvas chooseLink(int item) throws Exception
	{
		GameCanvas c = Emulator.game().canvas;
		c.state = GameCanvas.LINK;
		c.linkMenu.setSelectedIndex(item);
		Emulator.press(c, Canvas.KEY_NUM5);
		return c;
	}

	@Test
	public void aJoinCancelledWhileSearchingDropsTheSearchsResult() throws Exception
	{
		GameCanvas c = chooseLink(2);
		assertEquals("SEARCHING", c.message);
		Emulator.press(c, Canvas.KEY_NUM5);
		assertEquals(GameCanvas.MENU, c.state);
		// No host is found; the search ends with nothing to show.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t instanceof GameCanvas.LinkThread)
			{
				// The join is bounded at 10 s, so a search that never ends cannot hang the run.
				// The state check after it still decides the test.
				t.join(10000);
			}
		}
		assertEquals(GameCanvas.MENU, c.state);
	}

	@Test
	public void hostingTwiceKeepsTheDevicesOwnDiscoverableModeForExit() throws Exception
	{
		// The device starts not discoverable, so the final assertion can see whether two hostings
		// restored this mode or overwrote it.
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		CGFootball g = Emulator.game();
		try
		{
			for (int i = 0; i < 2; i++)
			{
				GameCanvas c = chooseLink(1);
				assertEquals("WAITING", c.message);
				Emulator.press(c, Canvas.KEY_NUM5);
				Thread.sleep(200);
				assertEquals(GameCanvas.MENU, c.state);
			}
			assertEquals(DiscoveryAgent.NOT_DISCOVERABLE, g.discoverableMode);
		}
		finally
		{
			// -1 is the value the no-stack test in LinkTest expects this field to hold.
			g.discoverableMode = -1;
		}
	}
}
