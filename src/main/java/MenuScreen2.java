abstract class MenuScreen2 extends GameContext
{
	public int menuId;
	public boolean active= true;
	boolean dirty;
	Rect menu;

	public MenuScreen2(int menuId)
	{
		this.menuId= menuId;
	}

	public static void releaseResources()
	{
		Canvas.flushGraphics();
		engine.waitForFrames();
	}

	public abstract void update();

	public abstract void exit();

	public abstract void resume();
}
