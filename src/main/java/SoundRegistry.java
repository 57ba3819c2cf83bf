/*
 * Maps integer sound ids to sound file names and turns an id into an absolute path, putting names
 * that start with an underscore under the current locale's folder. Call register first;
 * SoundManager checks this table's size against the ids it is given.
 */
import java.util.Hashtable;

public final class SoundRegistry {
	public  static Hashtable soundNames  = new Hashtable();

	public static void register() {
		soundNames.put(new Integer(2130706432), "splash.mp3");
		soundNames.put(new Integer(2130706448), "fase.mp3");

		soundNames.put(new Integer(2130706464), "bonus.mp3");
		soundNames.put(new Integer(2130706480), "gameover.mp3");
		soundNames.put(new Integer(2130706482), "win.mp3");
		soundNames.put(new Integer(2130706496), "line.mp3");
		soundNames.put(new Integer(2130706512), "cube.mp3");
		soundNames.put(new Integer(2130706528), "chose.mp3");
		soundNames.put(new Integer(2130706544), "put.mp3");
		soundNames.put(new Integer(2130706560), "ziptrix.mp3");
		soundNames.put(new Integer(2130706576), "sline.mp3");
		soundNames.put(new Integer(2130706688), "puteo.mp3");
		soundNames.put(new Integer(2130706704), "nogira.mp3");
		
		
		
	}

	public final static String getSoundPath(int sound) {
		String path = (String) soundNames.get(new Integer(sound));

		// An unregistered id gives a null path here, which throws NullPointerException.
		if (path.startsWith("_"))
			path = GameView.currentLocale.value + "/" + path;
		return "/" + path;
	}
}
