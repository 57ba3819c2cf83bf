import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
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
	/**
	 * The game's displayable, set by boot; type uses its class loader, so everything else needs
	 * boot first.
	 */
	static Object view;

	/**
	 * The other phone of a two-player test, in a JVM of its own: boots the MIDlet and answers each
	 * command line from the test ("wait Screen", "item k", "tap x y", "get Class.field.field") on a
	 * line of its own that starts with "> ".
	 */
	public static void main(String[] args) throws Exception
	{
		// Arguments: width, height, then extra host options.
		boot(Integer.parseInt(args[0]), Integer.parseInt(args[1]), "en-US", java.util.Arrays.copyOfRange(args, 2, args.length));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
		{
			// Words split on single spaces, so a text argument to call cannot hold a space.
			String[] w = line.split(" ");
			String answer = "ok";
			try
			{
				if (w[0].equals("wait"))
					waitFor(w[1], 25000);
				else if (w[0].equals("item"))
					tapItem(Integer.parseInt(w[1]));
				else if (w[0].equals("tap"))
					tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				else if (w[0].equals("launcher"))
				{
					// as in the host's window, whose current MIDlet is known to every thread
					MIDletBridge.setCurrentMIDlet(MIDletBridge.getCurrentMIDlet());
					EmulatorLauncher.destroyOnExit();
				}
				else if (w[0].equals("pixel"))
					answer = Integer.toHexString(pixel(Integer.parseInt(w[1]), Integer.parseInt(w[2])));
				else if (w[0].equals("call"))
				{
					// Class.method, then its arguments: numbers, or texts
					Object[] a = new Object[w.length - 2];
					for (int i = 0; i < a.length; i++)
						a[i] = w[i + 2].matches("-?\\d+") ? (Object) Integer.valueOf(w[i + 2]) : text(w[i + 2]);
					int dot = w[1].lastIndexOf('.');
					answer = String.valueOf(call(w[1].substring(0, dot), w[1].substring(dot + 1), a));
				}
				else
					answer = String.valueOf(path(w[1]));
			}
			catch (Throwable t)
			{
				// Errors come back as an answer, so ask on the test side always gets its line.
				answer = "error " + t;
			}
			// The "> " prefix sets answers apart from the other output merged into the same
			// stream.
			System.out.println("> " + answer);
		}
	}

	private static Process peer;
	private static BufferedReader peerOut;
	private static PrintStream peerIn;

	/** Starts the other phone with these system properties and Emu.main arguments. */
	static void startPeer(String[] properties, String... args) throws Exception
	{
		java.util.List<String> command = new java.util.ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-Djava.awt.headless=true");
		// Keeps reflective calls on HotSpot's native accessors rather than generated classes.
		command.add("-Dsun.reflect.inflationThreshold=2147483647");
		for (String p : properties)
			command.add("-D" + p);
		command.add("-cp");
		// Same class path, so the peer runs the same Emu and game classes.
		command.add(System.getProperty("java.class.path"));
		command.add("Emu");
		command.addAll(java.util.Arrays.asList(args));
		peer = new ProcessBuilder(command).redirectErrorStream(true).start();
		peerOut = new BufferedReader(new InputStreamReader(peer.getInputStream()));
		peerIn = new PrintStream(peer.getOutputStream(), true);
		// Answers come only after boot, so this first one waits until the peer is up.
		ask("get GameContext.controller");
	}

	static String ask(String command) throws Exception
	{
		peerIn.println(command);
		// Lines without "> " are other output and skipped; the stream ending means the peer has
		// stopped.
		for (String line; (line = peerOut.readLine()) != null;)
			if (line.startsWith("> "))
				return line.substring(2);
		throw new AssertionError("the other phone stopped");
	}

	/** Sends a command that ends the other phone's JVM, and waits for its end. */
	static void endPeer(String command) throws Exception
	{
		peerIn.println(command);
		// Waits with no timeout.
		peer.waitFor();
	}

	static void stopPeer()
	{
		if (peer != null)
			peer.destroy();
	}

	/** Class.field.field...: a static field, then fields of it; a text shows as its string. */
	static Object path(String path) throws Exception
	{
		String[] p = path.split("\\.");
		Object value = get(p[0], p[1]);
		for (int i = 2; i < p.length && value != null; i++)
			value = value.getClass().isArray() ? java.lang.reflect.Array.get(value, Integer.parseInt(p[i])) : get(value, p[i]);
		// By class name, since the game's Text comes from another loader and instanceof would not
		// match.
		return value != null && value.getClass().getName().equals("Text") ? str(value) : value;
	}

	static void boot(int width, int height, String locale, String... options)
	{
		MIDletSystemProperties.setProperty("microedition.locale", locale);
		java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList(options));
		// Host options first, then the device size and class path, with "midlet" last.
		args.addAll(java.util.Arrays.asList("--resizableDevice", "" + width, "" + height, "--appclasspath", "target/classes", "midlet"));
		Headless.main(args.toArray(new String[0]));
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 seconds until the display shows a GameView.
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
			// the game loop runs once the start-up pause is over; a size without a layout has none
			Object canvas = get(view, "renderer");
			// Waits until 5 frames have run, or the canvas is ready with scaleMode 0.
			while ((Integer) get(view, "frameCount") < 5 && !((Boolean) get(canvas, "canvasReady") && (Integer) get(canvas, "scaleMode") == 0))
				sleep(50);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** From the first question, sound off, through the title to the main menu. */
	static void toMainMenu() throws Exception
	{
		waitFor("MainMenu", 10000);
		tapItem(0);
		waitFor("ScoreMenu", 15000);
		tap(240, 400);
		waitFor("OptionsScreen", 5000);
	}

	/** Boots at 480x800 and starts a one-player game. */
	static void startGame() throws Exception
	{
		boot(480, 800, "en-US");
		toMainMenu();
		tapItem(0);
		waitFor("GameScreen", 5000);
	}

	static Class type(String name) throws Exception
	{
		// The emulator's loader, so fields read are the running game's statics.
		return Class.forName(name, true, view.getClass().getClassLoader());
	}

	/** A field of an object, or a static one when on is a class name. */
	static Object get(Object on, String name) throws Exception
	{
		Class c = on instanceof String ? type((String) on) : on.getClass();
		Field f = null;
		// Searches superclasses too; set finds only fields declared on the class itself.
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
		return type("Text").getConstructor(String.class).newInstance(s);
	}

	static String str(Object text) throws Exception
	{
		return (String) get(text, "value");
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
		// Also waits for the tile transition to stop running.
		while (!screen.equals(screen()) || (Boolean) get(get("Screen", "animation"), "running"))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waiting for " + screen + ", still on " + screen());
			sleep(50);
		}
		// A further 200 ms for the new screen to settle.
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
		// 150 ms held spans several frames, so the game sees both press and hold.
		sleep(150);
		release(x, y);
		sleep(150);
	}

	/** The colour of a pixel of the view's buffer. */
	static int pixel(int x, int y) throws Exception
	{
		int[] rgb = new int[1];
		call(get(view, "offscreenBuffer"), "getRGB", rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}

	/** Taps touch region k of the screen's first menu. */
	static void tapItem(int k) throws Exception
	{
		// k indexes itemBounds of the first control in Screen.controls.
		tapRect(((Object[]) get(((java.util.Vector) get("Screen", "controls")).elementAt(0), "itemBounds"))[k]);
	}

	static void tapRect(Object rect) throws Exception
	{
		// The centre: left 100 and right 300 give x 200.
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
		// Holding the view's lock stops the loop at its next frame end; the 60 ms let a frame in
		// progress reach that wait.
		synchronized (view)
		{
			sleep(60);
			step.run();
		}
	}

	static void sleep(long ms)
	{
		// An interrupt only cuts the sleep short.
		try { Thread.sleep(ms); } catch (InterruptedException e) { }
	}
}
