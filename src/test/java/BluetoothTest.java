/*
 * Plays a two-phone match over BlueCove's emulated radio: this JVM drives one MIDlet through Emu's
 * direct calls, while a second JVM, started by Emu.startPeer, runs the other phone and is steered
 * with text commands through Emu.ask. The tests run in name order and depend on it, because each
 * one leaves both phones on the screen the next one expects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two phones over BlueCove's emulated radio: this JVM is one, a second JVM the other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest
{
	/**
	 * Both JVMs get the same settings, here as system properties and for the peer as -D options,
	 * so both phones share one emulated radio reached through port 8391.
	 */
	private static final String[] RADIO = {"bluecove.stack=emulator", "bluecove.emu.rmiRegistryHost=localhost",
		"bluecove.emu.rmiRegistryPort=8391", "bluecove.emulator.properties=bluetooth-emulator.properties"};

	@BeforeClass
	public static void start() throws Exception
	{
		for (String p : RADIO)
			System.setProperty(p.split("=")[0], p.split("=")[1]);
		// The radio server starts before either phone boots, on the port the properties name.
		com.intel.bluetooth.rmi.Server.main(new String[] {"--port", "8391"});
		Emu.startPeer(RADIO, "480", "800");
		Emu.boot(480, 800, "en-US");
		// Each phone answers the first question with its first item: this one by a direct tap, the
		// other by a command.
		Emu.waitFor("MainMenu", 10000);
		Emu.tapItem(0);
		Emu.ask("wait MainMenu");
		Emu.ask("item 0");
		toBluetoothMenu();
	}

	@AfterClass
	public static void stop()
	{
		Emu.stopPeer();
	}

	/** Both phones from the title to the Bluetooth menu. */
	private static void toBluetoothMenu() throws Exception
	{
		// Each step is done here first and then repeated on the other phone; a tap at 240,400
		// leaves the title, and item 1 of the options leads to the Bluetooth menu.
		Emu.waitFor("ScoreMenu", 20000);
		Emu.tap(240, 400);
		Emu.waitFor("OptionsScreen", 5000);
		Emu.tapItem(1);
		Emu.waitFor("MenuScreen", 5000);
		Emu.ask("wait ScoreMenu");
		Emu.ask("tap 240 400");
		Emu.ask("wait OptionsScreen");
		Emu.ask("item 1");
		Emu.ask("wait MenuScreen");
	}

	private static Object session() throws Exception
	{
		return Emu.get("GameContext", "session");
	}

	/**
	 * With null this reads this phone's end sign, otherwise it asks the other phone; both give the
	 * text "null" when there is no sign, which becomes 0.
	 */
	private static int dialog(String of) throws Exception
	{
		String image = of == null ? String.valueOf(Emu.path("GameContext.controller.currentScreen.endSign.imageId"))
			: Emu.ask("get GameContext.controller.currentScreen.endSign.imageId");
		return image.equals("null") ? 0 : Integer.parseInt(image);
	}

	@Test
	public void a_waitingListensUntilCancelled() throws Exception
	{
		Emu.tapItem(1);
		Emu.sleep(500);
		assertTrue((Boolean) Emu.get(session(), "connecting"));
		assertNotNull(Emu.get(session(), "serverNotifier"));
		// The worker is read before cancelling, so the test can check afterwards that cancelling
		// ended it.
		Thread listening = (Thread) Emu.get(session(), "worker");
		Emu.tapItem(0); // cancel
		listening.join(2000);
		assertFalse(listening.isAlive());
		// Cancelling returns to the options, and the Bluetooth menu is entered again for the next
		// test.
		Emu.waitFor("OptionsScreen", 5000);
		Emu.tapItem(1);
		Emu.waitFor("MenuScreen", 5000);
	}

	@Test
	public void b_searchingFindsTheOtherPhoneAndConnectingStartsTheMatch() throws Exception
	{
		Emu.ask("item 1"); // the other phone waits
		Emu.tapItem(0);
		long end = System.currentTimeMillis() + 30000;
		// Polls every 200 ms, for up to 30 s, until the inquiry has ended and the screen shows a
		// single menu whose item bounds are set, which is the list of found devices.
		while ((Boolean) Emu.get(session(), "inquiring") || ((Vector) Emu.get("Screen", "controls")).size() != 1
			|| Emu.get(((Vector) Emu.get("Screen", "controls")).elementAt(0), "itemBounds") == null)
		{
			assertTrue(System.currentTimeMillis() < end);
			Emu.sleep(200);
		}
		assertEquals(1, ((Vector) Emu.get(session(), "devices")).size());
		Emu.tapItem(1);
		Emu.waitFor("GameScreen", 30000);
		assertEquals("ok", Emu.ask("wait GameScreen"));
		assertEquals(2, Emu.path("GameContext.controller.stage"));
		assertEquals("2", Emu.ask("get GameContext.controller.stage"));
		assertEquals("null", Emu.ask("get GameContext.session.serverNotifier")); // no longer listening
		// both got the same seed, so the same pieces
		assertEquals(String.valueOf(Emu.path("Screen.grid.nextType")), Emu.ask("get Screen.grid.nextType"));
	}

	@Test
	public void c_wellsAndAttacksCrossAndTheFirstFullWellLoses() throws Exception
	{
		Emu.sleep(1000);
		assertNotNull(Emu.path("GameContext.controller.currentScreen.peerWell"));
		final Object grid = Emu.get("Screen", "grid");
		// The item is granted between frames so the game loop never sees it half-written; the tap
		// at 180,614 then uses the second item, which sends packet 4.
		Emu.between(() -> ((int[]) Emu.get(grid, "items"))[1] = 1);
		Emu.tap(180, 614); // the second item: the other floor rises
		Emu.sleep(1000);
		assertEquals("19", Emu.ask("get Screen.grid.rowCount"));
		// fill this well: it loses, the other wins
		Emu.between(() -> {
			int[] cells = (int[]) Emu.get(grid, "cells");
			for (int i = 10; i < cells.length; i++)
				cells[i] = i % 10 == 0 ? -1 : 1;
		});
		long end = System.currentTimeMillis() + 20000;
		while (dialog(null) == 0)
		{
			assertTrue(System.currentTimeMillis() < end);
			Emu.sleep(100);
		}
		// 215 is the sign on the losing phone and 216 the sign on the winning one.
		assertEquals(215, dialog(null));
		assertEquals(216, dialog("peer"));
	}

	@Test
	public void d_afterAMatchTheMenuOffersToContinue() throws Exception
	{
		toBluetoothMenu();
		Object picker = ((Vector) Emu.get("Screen", "controls")).elementAt(0);
		Object first = ((Vector) Emu.get(picker, "items")).elementAt(0);
		assertEquals("Continue the match", Emu.str(((Object[]) Emu.get(first, "labels"))[0]));
		// The other phone picks its first item before this one does.
		Emu.ask("item 0");
		Emu.tapItem(0);
		Emu.waitFor("GameScreen", 30000);
		assertEquals("ok", Emu.ask("wait GameScreen"));
	}

	@Test
	public void e_pausingShowsTheOtherAMessageAndQuittingLetsItWin() throws Exception
	{
		// A tap at 240,300 opens the pause menu, and the other phone sees peerPaused until play
		// continues.
		Emu.tap(240, 300);
		Emu.sleep(1000);
		assertEquals("true", Emu.ask("get GameContext.controller.currentScreen.peerPaused"));
		Emu.tapItem(0); // continue
		Emu.sleep(1000);
		assertEquals("false", Emu.ask("get GameContext.controller.currentScreen.peerPaused"));
		Emu.tap(240, 300);
		Emu.sleep(500);
		Emu.tapItem(6); // quit
		Emu.waitFor("ScoreMenu", 10000);
		assertEquals(216, dialog("peer"));
	}
}
