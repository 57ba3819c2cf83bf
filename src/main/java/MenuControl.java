/**
 * Base for menu controls: menuId lets handlers tell menus apart, active and dirty flag state, and
 * subclasses supply update, paint and invalidate.
 */
abstract class MenuControl extends GameContext
{
	public int menuId;
	public boolean active= true;
	boolean dirty;
	Rect menu;

	public MenuControl(int menuId)
	{
		this.menuId= menuId;
	}

	public static void flushAndWait()
	{
		Canvas.flushGraphics();
		engine.waitForFrames();
	}

	public abstract void update();

	public abstract void paint();

	public abstract void invalidate();
}
