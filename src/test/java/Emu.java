import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Boots the MIDlet in MicroEmulator's headless host and reaches the running game through the
 * emulator's class loader, which holds its own copy of the game's classes.
 */
final class Emu
{
	static Object view;

	static void boot(int width, int height, String locale)
	{
		MIDletSystemProperties.setProperty("microedition.locale", locale);
		Headless.main(new String[] {"--resizableDevice", "" + width, "" + height, "--appclasspath", "target/classes", "midlet"});
		long end = System.currentTimeMillis() + 20000;
		while (view == null || !view.getClass().getName().equals("GameView"))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			sleep(50);
			if (MIDletBridge.getCurrentMIDlet() != null)
				view = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		try
		{
			// the game loop runs once the start-up pause is over
			while ((Integer) get(view, "frameCount") < 5)
				sleep(50);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static Class type(String name) throws Exception
	{
		return Class.forName(name, true, view.getClass().getClassLoader());
	}

	/** A field of an object, or a static one when on is a class name. */
	static Object get(Object on, String name) throws Exception
	{
		Class c = on instanceof String ? type((String) on) : on.getClass();
		Field f = null;
		for (; f == null; c = c.getSuperclass())
			try { f = c.getDeclaredField(name); } catch (NoSuchFieldException e) { }
		f.setAccessible(true);
		return f.get(on instanceof String ? null : on);
	}

	static void set(Object on, String name, Object value) throws Exception
	{
		Class c = on instanceof String ? type((String) on) : on.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(on instanceof String ? null : on, value);
	}

	/** Calls a method by name and argument count; on is an object or a class name. */
	static Object call(Object on, String name, Object... args) throws Exception
	{
		for (Class c = on instanceof String ? type((String) on) : on.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				{
					m.setAccessible(true);
					return m.invoke(on instanceof String ? null : on, args);
				}
		throw new NoSuchMethodException(name);
	}

	static Object text(String s) throws Exception
	{
		return type("DeviceInfo2").getConstructor(String.class).newInstance(s);
	}

	static String str(Object deviceInfo2) throws Exception
	{
		return (String) get(deviceInfo2, "wrappedText");
	}

	static String screen() throws Exception
	{
		Object controller = get("GameContext", "controller");
		Object screen = controller == null ? null : get(controller, "currentScreen");
		return screen == null ? "" : screen.getClass().getName();
	}

	/** Waits for the screen, and for the tile transition into it to end. */
	static void waitFor(String screen, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!screen.equals(screen()) || (Boolean) get(get("Screen", "animation"), "running"))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waiting for " + screen + ", still on " + screen());
			sleep(50);
		}
		sleep(200);
	}

	static void press(int x, int y) throws Exception
	{
		call(view, "pointerPressed", x, y);
	}

	static void release(int x, int y) throws Exception
	{
		call(view, "pointerReleased", x, y);
	}

	/** A touch held for a few frames, as a finger does. */
	static void tap(int x, int y) throws Exception
	{
		press(x, y);
		sleep(150);
		release(x, y);
		sleep(150);
	}

	/** Taps touch region k of the screen's first menu. */
	static void tapItem(int k) throws Exception
	{
		tapRect(((Object[]) get(((java.util.Vector) get("Screen", "screenStack")).elementAt(0), "itemBounds"))[k]);
	}

	static void tapRect(Object rect) throws Exception
	{
		tap(((Integer) get(rect, "left") + (Integer) get(rect, "right")) / 2, ((Integer) get(rect, "top") + (Integer) get(rect, "bottom")) / 2);
	}

	interface Step
	{
		void run() throws Exception;
	}

	/**
	 * Runs a step between two frames: the game loop waits on the view's lock at the end of each
	 * frame.
	 */
	static void between(Step step) throws Exception
	{
		synchronized (view)
		{
			sleep(60);
			step.run();
		}
	}

	static void sleep(long ms)
	{
		try { Thread.sleep(ms); } catch (InterruptedException e) { }
	}
}
