/*
 * Maps integer image ids to image file names and turns an id into an absolute resource path. Names
 * that start with an underscore are placed under the current locale's folder. Call register to
 * fill the static table before getImagePath.
 */
import java.util.Hashtable;

public final class  ImageRegistry{
	/**
	 * Keys are boxed ids, and lookup relies on Integer value equality. A repeated key would
	 * replace the earlier name.
	 */
	private static Hashtable imageNames  = new Hashtable();
	public static void register(){
		imageNames.put(new Integer(2130706432), "fichas.png");
		imageNames.put(new Integer(2130706448), "logo1.png");
		imageNames.put(new Integer(2130706464), "splash.jpg");
		imageNames.put(new Integer(2130706480), "s4.png");
		imageNames.put(new Integer(2130706496), "s1.png");
		imageNames.put(new Integer(2130706512), "s3.png");
		imageNames.put(new Integer(2130706528), "s2.png");
		imageNames.put(new Integer(2130706544), "win.png");
				imageNames.put(new Integer(2130706560), "boton.png");
		imageNames.put(new Integer(2130706576), "boton_left.png");
		imageNames.put(new Integer(2130706592), "boton_right.png");
		
		imageNames.put(new Integer(2130706608), "up.png");
		imageNames.put(new Integer(2130706624), "down.png");
		imageNames.put(new Integer(2130706640), "left.png");
		imageNames.put(new Integer(2130706656), "right.png");
		imageNames.put(new Integer(2130706672), "left_on.png");
		imageNames.put(new Integer(2130706688), "right_on.png");
		imageNames.put(new Integer(2130706704), "down_on.png");
		imageNames.put(new Integer(2130706720), "rotation_on.png");
		imageNames.put(new Integer(2130706736), "_gameover.png");
		imageNames.put(new Integer(2130706752), "bloque.jpg");
			imageNames.put(new Integer(2130706768), "barra.png");
			imageNames.put(new Integer(2130706784), "_fondo.jpg");
			imageNames.put(new Integer(2130706800), "fondo2.png");
			imageNames.put(new Integer(2130706816), "fondo3.png");
			imageNames.put(new Integer(2130706832), "fondo4.png");
			imageNames.put(new Integer(2130706848), "fondo5.png");
		imageNames.put(new Integer(2130706864), "fondo6.jpg");
		imageNames.put(new Integer(2130706880), "bonus.jpg");
		imageNames.put(new Integer(2130706896), "_fondo2p.jpg");
		imageNames.put(new Integer(2130706912), "fichas2p.png");
		imageNames.put(new Integer(2130706928), "interr.png");
		imageNames.put(new Integer(2130706944), "_youlose.png");
		imageNames.put(new Integer(2130706960), "_youwin.png");
		imageNames.put(new Integer(2130706976), "fichas1p2p.png");
		imageNames.put(new Integer(2130706992), "it1.png");
		imageNames.put(new Integer(2130707008), "it2.png");
		imageNames.put(new Integer(2130707024), "it3.png");
		imageNames.put(new Integer(2130707040), "it4.png");
		
		
	}
	/**
	 * An id that was never registered makes get return null, and startsWith then throws
	 * NullPointerException.
	 */
	public final static String getImagePath(int image) {
		String path = (String) imageNames.get(new Integer(image));
		// names starting with '_' are localized and live in the locale folder
		if (path.startsWith("_")) {
			// For example, "fichas.png" becomes "/fichas.png", while "_gameover.png" becomes "/" +
			// the locale value + "/_gameover.png"; the underscore stays in the file name.
			path = GameView.currentLocale.value + "/" + path;
		}
		return "/" + path;
	}
}
