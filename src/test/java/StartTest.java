/*
 * Boots on a German device, whose first menu asks for a language, then picks Spanish and checks
 * that the texts and the sound question after it are in Spanish.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void aDeviceInAnotherLanguageIsAskedForOneFirst() throws Exception
	{
		Emu.boot(480, 800, "de-DE");
		Emu.waitFor("MainMenu", 10000);
		Object engine = Emu.get("GameContext", "engine");
		assertEquals("Español", Emu.str(Emu.call(engine, "getText", 1)));
		Emu.tapItem(1);
		Emu.sleep(500);
		// The choice sets the locale, and the engine's texts switch with it.
		assertEquals("es", Emu.str(Emu.get("GameView", "currentLocale")));
		assertEquals("1 jugador", Emu.str(Emu.call(engine, "getText", 11)));
		// then the sound question, in that language
		java.util.Vector menus = (java.util.Vector) Emu.get("Screen", "controls");
		Object items = Emu.get(menus.lastElement(), "items");
		assertEquals("Sonido no", Emu.str(((Object[]) Emu.get(((java.util.Vector) items).elementAt(0), "labels"))[0]));
	}
}
