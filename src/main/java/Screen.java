import java.util.Vector;

abstract class Screen extends GameContext {
    static int frameCounter, deadline, pendingScreen;
    static boolean isHost;
    static boolean needsRebuild;
    static boolean visible;
    static boolean paused;
    /**
     * Image id arrays for a plain selector row (normal, pressed) and a two-state option row (two
     * pairs).
     */
    static final int[] selectorIds = {97, 98};
    static final int[] optionIds = {99, 100, 101, 102};
    static Vector controls = new Vector();
    private static int menuTop;
    private static int menuItemHeight;
    private static int menuItemCount;
    public static FontFitter[] fonts;
    private static int[] menuIds = {3};
    public static Rect[] menuBounds;
    private static int[] stageIds;
    static Rect[] stageBounds;
    /**
     * Touch region ids per stage; loadStage indexes this with stage - 1, so stages start at 1.
     */
    private static int[][] stageIdSets = {{8, 4, 5, 3, 7 },
                                         {8, 4, 5, 3, 7, 11, 13, 16, 18 }};
    public static Rect[][] stageBoundSets;
    static int[] stageStates;
    public static boolean built = false;
    static TileAnimation animation;
    public static boolean hasUpdate;
    public static boolean showingHint;
    public static boolean hasStage;
    public static boolean keyLocked;
    public static Grid grid;

    public static void restart(int sid) {
        // Setting deadline to the largest int stops a time-based switch until the next screen is
        // loaded.
        deadline = Integer.MAX_VALUE;
        pendingScreen = sid;
        animation.reset();
    }

    public static void showCurrent() {
        showPage(pendingScreen);
    }

    public static void showPage(int flags) {
        controller.clearScreens();
        controller.setScreen(flags);
    }

    protected static ItemPicker buildPicker(int numChoices, int height, Handler listener) {
        // Centres a block of the given height vertically; the name left holds the top offset.
        int left = (canvas.screenHeight - height) >> 1;
        return buildPickerAt(numChoices, left, canvas.screenHeight - left, listener);
    }

    protected static ItemPicker buildPickerAt(int numChoices, int top, int numItems, Handler listener) {
        return new ItemPicker(numChoices, canvas.centerX, top, numItems, fonts[3], new int[] { 103, 104, 105, 106 }, canvas.scaleY(20), listener);
    }

    private static PagedList buildPagedList(Text title, Rect bounds, Handler listener) {
        return new PagedList(title, fonts[3], fonts[3], bounds, new int[] { 107, 108, 109, 110 }, canvas.scaleY(20), listener);
    }

    protected static void buildDialog(int numChoices, Text label, Text title, Object listener) {
        buildDialogAt(numChoices, label, title, canvas.scaleY(150), canvas.scaleY(650), listener);
    }

    protected static void buildDialogAt(int numChoices, Text label, Text title, int top, int bottom, Object parent) {
        int center = (top + bottom) >> 1;
        // Rounds the dialog height up to a whole number of tile pieces so the frame tiles exactly,
        // and keeps the centre in place.
        int size = roundUp(bottom - top);
        top = center - (size >> 1);
        int bottom2 = top + size;
        engine.clearTouchRegions();
        int k = canvas.getImageHeight(97);
        // The picker's single row sits 50 scaled units above the dialog bottom; k is the selector
        // image height.
        ItemPicker picker = buildPickerAt(numChoices, bottom2 - canvas.scaleY(50) - k, bottom2 - canvas.scaleY(50), (Handler) parent);
        picker.addItem(new MenuItem(title, selectorIds));
        picker.layout(0);
        PagedList view = buildPagedList(label, new Rect(canvas.scaleX(80), top + canvas.scaleY(50), canvas.scaleX(400), bottom2 - canvas.scaleY(80) - k), (Handler) parent);
        engine.allocateExtras();
        if (canvas.setRenderTarget(313)) {
            showRows(top, bottom2 - top);
        }
        addControl(picker);
        addControl(view);
        built = true;
        refreshIfIdle();
    }

    protected static void addControl(MenuControl control) {
        controls.addElement(control);
        Canvas.flushGraphics();
    }

    protected static void buildList(Text label, Handler listener) {
        engine.clearTouchRegions();
        PagedList view = buildPagedList(label, new Rect(canvas.scaleX(80), canvas.scaleY(200), canvas.scaleX(400), canvas.scaleY(600)), listener);
        view.showArrows = false;
        canvas.resetDrawing();
        showCentered(canvas.scaleY(500));
        engine.allocateExtras();
        addControl(view);
        built = true;
        refreshIfIdle();
    }

    protected static int roundUp(int minItemHeight) {
        int height = canvas.getImageHeight(94);
        // Ceiling division: 250 over a tile height of 100 gives 3 pieces, or 300.
        int numItems = (minItemHeight - 1) / height + 1;
        return numItems * height;
    }

    protected static void showRange(int top, int minItemHeight) {
        showRows(top, minItemHeight - top);
    }

    protected static void showCentered(int minItemHeight) {
        int height = canvas.getImageHeight(94);
        int numItems = (minItemHeight - 1) / height + 1;
        buildMenuColumn((canvas.screenHeight - numItems * height) >> 1, height, numItems);
    }

    protected static void showRows(int top, int minItemHeight) {
        int height = canvas.getImageHeight(94);
        int numItems = (minItemHeight - 1) / height + 1;
        buildMenuColumn(top, height, numItems);
    }

    // Draws a column from a top piece, repeated middle pieces and a bottom piece
    private static void buildMenuColumn(int top, int itemHeight, int numItems) {
        canvas.resetClip();
        menuTop = top;
        menuItemHeight = itemHeight;
        menuItemCount = numItems;
        canvas.drawImageAnchored(94, canvas.centerX, top, 5);
        int y = top + itemHeight;
        for (int i = 0; i < numItems - 2; i++) {
            canvas.drawImageAnchored(95, canvas.centerX, y, 5);
            y += itemHeight;
        }
        canvas.drawImageAnchored(96, canvas.centerX, y, 5);
    }

    protected static void rebuildMenu() {
        buildMenuColumn(menuTop, menuItemHeight, menuItemCount);
    }

    protected static void updateControls() {
        // i is stepped back after a removal so the element that moved into slot i is not skipped.
        for (int i = 0; i < controls.size(); i++) {
            MenuControl control = (MenuControl) controls.elementAt(i);
            control.update();
            if (!control.active) {
                controls.removeElement(control);
                i--;
            }
        }
    }

    public static void drawItems() {
        engine.clearTouchRegions();
        engine.registerTouchRegions(menuIds, menuBounds);
        engine.allocateExtras();
    }

    protected static void loadStage() {
        // controller.stage must be 1 or 2 to index the two id and bound sets.
        stageIds = stageIdSets[controller.stage - 1];
        stageBounds = stageBoundSets[controller.stage - 1];
        stageStates = new int[stageIds.length];
    }

    protected static void drawStage() {
        engine.clearTouchRegions();
        engine.registerTouchRegions(stageIds, stageBounds);
        engine.allocateExtras();
    }

    public static void refreshIfIdle() {
        if (!animation.running && built) {
            canvas.resetDrawing();
            canvas.fillScreen();
        }
    }

    public static void showPrompt() {
        if (canvas.setRenderTarget(313)) {
            canvas.loadImageSlot(89, 0x7F000020);
            canvas.resetClip();
            canvas.drawImage(89, 0, 0);
            canvas.releaseImage(89);
            canvas.setOverlayImage(313);
            built = true;
        }
    }

    protected static void paintControls() {
        for (int i = 0; i < controls.size(); i++) {
            MenuControl control = (MenuControl) controls.elementAt(i);
            if (built) {
                control.invalidate();
            }
            control.paint();
        }
    }

    public abstract void enter();

    public abstract void update();

    public abstract void draw();

    public abstract void exit();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDestroy();
}
