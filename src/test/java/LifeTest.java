/*
 * Drives the MIDlet through pause and resume, orientation and screen-size changes, and restarts
 * that must keep saved settings. The first two tests act on the one game started in setup through
 * its lifecycle calls and sizeChanged. The last two start separate peers and steer them with text
 * commands. After every test any peer is stopped, and name order makes a_ to d_ run in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The MIDlet's life: pause and resume, screen sizes, and settings kept from one start to the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeTest
{
	private static final int MESSAGE = 0x304060; // the background of the full-screen messages
	private static Object grid;

	@BeforeClass
	public static void start() throws Exception
	{
		Emu.startGame();
		grid = Emu.get("Screen", "grid");
	}

	@After
	public void stopPeer()
	{
		Emu.stopPeer();
	}

	/**
	 * True when the piece's row changed within 1.5 seconds, that is, when play is running.
	 */
	private static boolean falling() throws Exception
	{
		int row = (Integer) Emu.get(grid, "row");
		Emu.sleep(1500);
		return row != (Integer) Emu.get(grid, "row");
	}

	@Test
	public void a_aPausedGameWaitsForATouchAfterItsReturn() throws Exception
	{
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue((Boolean) Emu.get(Emu.view, "paused"));
		assertFalse(falling());
		// Resuming alone does not restart play: the piece stays put and the message shows until a
		// tap.
		MIDletBridge.getMIDletAccess().startApp();
		assertFalse(falling());
		assertEquals(MESSAGE, Emu.pixel(1, 1));
		Emu.tap(240, 300);
		assertFalse((Boolean) Emu.get(Emu.view, "paused"));
		assertTrue(falling());
		// no pause while a connection is being set up
		Object session = Emu.get("GameContext", "session");
		// While the session is connecting, pauseApp leaves play running; the flag is cleared
		// afterwards so later tests meet a normal session.
		Emu.set(session, "connecting", true);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertFalse((Boolean) Emu.get(Emu.view, "paused"));
		MIDletBridge.getMIDletAccess().startApp();
		Emu.set(session, "connecting", false);
	}

	@Test
	public void b_landscapeAsksToTurnAndPausesUntilPortrait() throws Exception
	{
		Emu.call(Emu.view, "sizeChanged", 800, 480);
		Emu.sleep(300);
		assertFalse(falling());
		assertEquals(MESSAGE, Emu.pixel(1, 1));
		Emu.call(Emu.view, "sizeChanged", 480, 800);
		// Turning back to portrait resumes play with no tap.
		assertTrue(falling());
	}

	@Test
	public void c_aListedSmallScreenRunsItsLayoutAndAnOtherSizeIsRefused() throws Exception
	{
		// A 240 by 320 screen runs with scale mode 2 and plays through the menus to a falling
		// piece.
		Emu.startPeer(new String[0], "240", "320");
		assertEquals("2", Emu.ask("get GameContext.canvas.scaleMode"));
		Emu.ask("item 0");
		Emu.ask("wait ScoreMenu");
		Emu.ask("tap 120 160");
		Emu.ask("wait OptionsScreen");
		Emu.ask("item 0");
		assertEquals("ok", Emu.ask("wait GameScreen"));
		String row = Emu.ask("get Screen.grid.row");
		Emu.sleep(1500);
		assertFalse(row.equals(Emu.ask("get Screen.grid.row")));
		Emu.stopPeer();

		Emu.startPeer(new String[0], "300", "300");
		Emu.sleep(1500);
		// A 300 by 300 screen gets scale mode 0 and no screen, and the message is drawn in its
		// place.
		assertEquals("0", Emu.ask("get GameContext.canvas.scaleMode"));
		assertEquals("null", Emu.ask("get GameContext.controller.currentScreen"));
		assertEquals(Integer.toHexString(MESSAGE), Emu.ask("pixel 1 1"));
	}

	@Test
	public void d_volumeAndHighScoresAreKeptForTheNextStart() throws Exception
	{
		// A new home directory for each run, so no saved settings from an earlier run are read.
		String[] home = {"user.home=" + new File("target/home-" + System.currentTimeMillis()).getAbsolutePath()};
		for (int run = 0; run < 3; run++)
		{
			Emu.startPeer(home, "480", "800", "--rms", "file");
			if (run > 0)
			{
				// Run 0 raises the volume two steps and run 1 one step, so the starts after them
				// read 80 and then 90.
				assertEquals(run == 1 ? "80" : "90", Emu.ask("get GameContext.sound.volume"));
				assertEquals("ABC", Emu.ask("get HighScoreScreen.names.3"));
				assertEquals("55555", Emu.ask("get HighScoreScreen.scores.3"));
				assertEquals("7", Emu.ask("get HighScoreScreen.levels.3"));
			}
			if (run < 2)
			{
				Emu.ask("item 0");
				Emu.ask("wait ScoreMenu");
				Emu.ask("tap 240 400");
				Emu.ask("wait OptionsScreen");
				Emu.ask("item 3");
				Emu.ask("wait MainMenuScreen");
				Emu.ask("item 3"); // volume up a step
			}
			if (run == 0)
			{
				Emu.ask("item 3");
				Emu.ask("call HighScoreScreen.insertScore ABC 55555 7");
				Emu.ask("item 4");
				Emu.ask("wait OptionsScreen");
				Emu.ask("item 5"); // exit
			}
			else if (run == 1)
			{
				// the host's window closes: its JVM ends, through the launcher's hook
				Emu.ask("launcher");
				// Run 2 still finds the values, so this way of ending saves them too.
				Emu.endPeer("call java.lang.System.exit 0");
			}
			Emu.sleep(1000);
			Emu.stopPeer();
		}
	}
}
