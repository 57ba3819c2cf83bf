import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Not part of the MIDlet: starts MicroEmulator's window (org.microemu.app.Main, same arguments).
 * That window's Exit and close end the JVM without destroying the MIDlet; a phone destroys it, so
 * the game writes its settings. This launcher destroys it as the JVM ends.
 */
public final class EmulatorLauncher
{
	public static void main(String[] args)
	{
		// Registered before the window opens, so an Exit at any time still finds the hook.
		destroyOnExit();
		org.microemu.app.Main.main(args);
	}

	static void destroyOnExit()
	{
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				// No MIDlet yet, or no access to it: there is nothing to destroy.
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				MIDletAccess access = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet);
				// A failure while destroying must not hold up the JVM's end.
				try
				{
					if (access != null)
						access.destroyApp(true);
				}
				catch (Exception e)
				{
				}
			}
		});
	}
}
