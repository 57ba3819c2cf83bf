/*
 * Walks the menus of one running MIDlet in name order, each test starting where the previous one
 * left off, mostly on the options screen. Because '2' sorts before '_', b2_ runs before b_. Items
 * are tapped by index, and item(i) reads an entry of the first control's item list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus as a player goes through them, in one run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.boot(480, 800, "en-US");
		Emu.waitFor("MainMenu", 10000);
		Emu.tapItem(1); // sound on
	}

	@Test
	public void a_splashThenTitleThenMenu() throws Exception
	{
		Emu.waitFor("SplashScreen", 5000);
		Emu.waitFor("ScoreMenu", 10000);
		Emu.tap(240, 400);
		Emu.waitFor("OptionsScreen", 5000);
		assertEquals("1 player", Emu.str(((Object[]) Emu.get(item(0), "labels"))[0]));
	}

	@Test
	public void b2_twoPlayersWithoutBluetoothSaySo() throws Exception
	{
		Emu.tapItem(1);
		Emu.waitFor("MenuScreen", 5000);
		Object message = ((Vector) Emu.get("Screen", "controls")).elementAt(1);
		// Without Bluetooth, item 1 leads to a message page instead of a match.
		assertEquals("Bluetooth is not available.", Emu.str(((Object[]) Emu.get(message, "pageLines"))[0]));
		Emu.tapItem(0); // OK
		Emu.waitFor("OptionsScreen", 5000);
	}

	@Test
	public void b_optionsSetSoundAndVolume() throws Exception
	{
		Emu.tapItem(3);
		Emu.waitFor("MainMenuScreen", 5000);
		Object sound = Emu.get("GameContext", "sound");
		Emu.tapItem(3); // the volume row's right half
		// The volume moves in steps of 10: one step up reads 70, and two steps down from there
		// read 50.
		assertEquals(70, Emu.get(sound, "volume"));
		Emu.tapItem(2); // its left half
		Emu.tapItem(2);
		assertEquals(50, Emu.get(sound, "volume"));
		Emu.tapItem(0);
		assertFalse((Boolean) Emu.get(sound, "running"));
		Emu.tapItem(1);
		assertTrue((Boolean) Emu.get(sound, "running"));
		Emu.tapItem(4); // back
		Emu.waitFor("OptionsScreen", 5000);
	}

	@Test
	public void c_helpPagesThenOk() throws Exception
	{
		Emu.tapItem(4);
		Emu.sleep(500);
		Object pages = ((Vector) Emu.get("Screen", "controls")).elementAt(1);
		int count = (Integer) Emu.get(pages, "pageCount");
		assertTrue(count > 1);
		// the previous page of the first is the last, and the menu hears of the turn
		Emu.set("Screen", "deadline", 0);
		Emu.tapRect(((Object[]) Emu.get(pages, "arrowRects"))[0]);
		// Going back from page 0 wraps to the last page, and going forward from there wraps to
		// page 0.
		assertEquals(count - 1, Emu.get(pages, "pageIndex"));
		assertTrue((Integer) Emu.get("Screen", "deadline") > 0);
		Emu.tapRect(((Object[]) Emu.get(pages, "arrowRects"))[1]);
		assertEquals(0, Emu.get(pages, "pageIndex"));
		Emu.tapItem(0); // OK
		Emu.waitFor("OptionsScreen", 5000);
	}

	@Test
	public void d_highScoresThenBackOnATap() throws Exception
	{
		Emu.tapItem(2);
		Emu.waitFor("HighScoreScreen", 5000);
		// The table holds six entries.
		assertEquals(6, ((int[]) Emu.get("HighScoreScreen", "scores")).length);
		Emu.tap(240, 400);
		Emu.waitFor("OptionsScreen", 5000);
	}

	@Test
	public void e_idleMenuShowsHighScoresThenTitle() throws Exception
	{
		// Left idle, the menu moves on its own to the high scores and then to the title, each
		// within 12 seconds.
		Emu.waitFor("HighScoreScreen", 12000);
		Emu.waitFor("ScoreMenu", 12000);
	}

	@Test
	public void f_exitEndsTheMidlet() throws Exception
	{
		Emu.tap(240, 400);
		Emu.waitFor("OptionsScreen", 5000);
		Emu.tapItem(5);
		Emu.sleep(500);
		// destroyApp stopped the game and the host went back to its launcher
		assertEquals(null, Emu.get(Emu.view, "gameThread"));
		// Exit leaves no game thread, and the current MIDlet is no longer of class midlet.
		assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("midlet"));
	}

	private static Object item(int i) throws Exception
	{
		return ((Vector) Emu.get(((Vector) Emu.get("Screen", "controls")).elementAt(0), "items")).elementAt(i);
	}
}
