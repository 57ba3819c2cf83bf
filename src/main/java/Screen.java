/*
 * Shared base for game screens: static state and helpers for switching screens, building pickers,
 * dialogs and paged lists, drawing a tiled menu frame and swapping touch region sets. Screen
 * changes take two steps: transitionTo records the target, resets the animation and disables the
 * deadline, and showPendingScreen later exits the current screen and sets the new one. Built
 * controls go into the controls vector, which updateControls drives, removing each once inactive,
 * and which paintControls draws. Each region helper clears engine's regions, registers one set and
 * then calls allocateExtras, in that order.
 */
import java.util.Vector;

abstract class Screen extends GameContext {
    static int frameCounter, deadline, pendingScreen;
    static boolean isHost;
    static boolean needsRebuild;
    static boolean visible;
    static boolean paused;
    static final int[] selectorIds = {97, 98};
    static final int[] optionIds = {99, 100, 101, 102};
    static Vector controls = new Vector();
    private static int frameTop;
    private static int framePieceHeight;
    private static int framePieces;
    public static FontFitter[] fonts;
    private static int[] screenTouchIds = {3};
    public static Rect[] screenBounds;
    private static int[] stageIds;
    static Rect[] stageBounds;
    /**
     * Touch region ids per stage; selectStageRegions indexes this with stage - 1, so stages start at 1.
     */
    private static int[][] stageIdSets = {{8, 4, 5, 3, 7 },
                                         {8, 4, 5, 3, 7, 11, 13, 16, 18 }};
    public static Rect[][] stageBoundSets;
    static int[] stageStates;
    /**
     * Set when the background is rebuilt; refreshIfIdle and paintControls then clear the screen
     * and repaint every control.
     */
    public static boolean fullRedraw = false;
    static TileAnimation animation;
    public static boolean hasUpdate;
    public static boolean showingHint;
    public static boolean hasStage;
    public static boolean keyLocked;
    public static Grid grid;

    public static void transitionTo(int screen) {
        // With the deadline at the maximum, a frameCounter >= deadline check cannot fire again
        // while the transition runs.
        deadline = Integer.MAX_VALUE;
        pendingScreen = screen;
        animation.reset();
    }

    public static void showPendingScreen() {
        showScreen(pendingScreen);
    }

    public static void showScreen(int index) {
        controller.exitScreen();
        controller.setScreen(index);
    }

    protected static ItemPicker buildPicker(int menuId, int height, Handler listener) {
        // Centres a block of the given height vertically.
        int top = (canvas.screenHeight - height) >> 1;
        // For a screen height of 800 and a height of 400, top is 200 and bottom 600.
        return buildPickerAt(menuId, top, canvas.screenHeight - top, listener);
    }

    protected static ItemPicker buildPickerAt(int menuId, int top, int bottom, Handler listener) {
        return new ItemPicker(menuId, canvas.centerX, top, bottom, fonts[3], new int[] { 103, 104, 105, 106 }, canvas.scaleY(20), listener);
    }

    private static PagedList buildPagedList(Text title, Rect bounds, Handler listener) {
        return new PagedList(title, fonts[3], fonts[3], bounds, new int[] { 107, 108, 109, 110 }, canvas.scaleY(20), listener);
    }

    protected static void buildDialog(int menuId, Text message, Text button, Handler listener) {
        buildDialogAt(menuId, message, button, canvas.scaleY(150), canvas.scaleY(650), listener);
    }

    protected static void buildDialogAt(int menuId, Text message, Text button, int top, int bottom, Handler listener) {
        int center = (top + bottom) >> 1;
        // The dialog height is rounded up to whole frame pieces and recentred on the original
        // midpoint. With pieces 64 high, 150 to 650 becomes size 512, top 144 and frameBottom 656.
        int size = roundUp(bottom - top);
        top = center - (size >> 1);
        int frameBottom = top + size;
        // Regions are cleared before the picker's layout registers its rows, and allocateExtras
        // runs after every region is in place.
        engine.clearTouchRegions();
        int selectorHeight = canvas.getImageHeight(97);
        // The picker's single row, a selector image high, sits 50 scaled units above the dialog
        // bottom.

        ItemPicker picker = buildPickerAt(menuId, frameBottom - canvas.scaleY(50) - selectorHeight, frameBottom - canvas.scaleY(50), listener);
        picker.addItem(new MenuItem(button, selectorIds));
        picker.layout(0);
        PagedList view = buildPagedList(message, new Rect(canvas.scaleX(80), top + canvas.scaleY(50), canvas.scaleX(400), frameBottom - canvas.scaleY(80) - selectorHeight), listener);
        engine.allocateExtras();
        // The frame is drawn only when render target 313 can be selected.
        if (canvas.setRenderTarget(313)) {
            drawFrameAt(top, frameBottom - top);
        }
        addControl(picker);
        addControl(view);
        fullRedraw = true;
        refreshIfIdle();
    }

    protected static void addControl(MenuControl control) {
        controls.addElement(control);
        Canvas.flushGraphics();
    }

    protected static void buildList(Text message, Handler listener) {
        engine.clearTouchRegions();
        PagedList view = buildPagedList(message, new Rect(canvas.scaleX(80), canvas.scaleY(200), canvas.scaleX(400), canvas.scaleY(600)), listener);
        view.showArrows = false;
        canvas.resetDrawing();
        drawCenteredFrame(canvas.scaleY(500));
        engine.allocateExtras();
        addControl(view);
        fullRedraw = true;
        refreshIfIdle();
    }

    protected static int roundUp(int minHeight) {
        int height = canvas.getImageHeight(94);
        // Ceiling division: 500 with 64-high pieces gives 8 pieces, 512 in total; a height of 0 or
        // 1 yields one piece.
        int pieces = (minHeight - 1) / height + 1;
        return pieces * height;
    }

    protected static void drawFrameBetween(int top, int bottom) {
        drawFrameAt(top, bottom - top);
    }

    protected static void drawCenteredFrame(int minHeight) {
        int height = canvas.getImageHeight(94);
        int pieces = (minHeight - 1) / height + 1;
        drawMenuFrame((canvas.screenHeight - pieces * height) >> 1, height, pieces);
    }

    protected static void drawFrameAt(int top, int minHeight) {
        int height = canvas.getImageHeight(94);
        int pieces = (minHeight - 1) / height + 1;
        drawMenuFrame(top, height, pieces);
    }


    // Draws a column from a top piece, repeated middle pieces and a bottom piece
    private static void drawMenuFrame(int top, int pieceHeight, int pieces) {
        // The top and bottom pieces are always drawn, so a count of 1 or 2 draws no middle piece
        // and puts the bottom one pieceHeight below the top.
        canvas.resetClip();
        // The arguments are kept so redrawMenuFrame can repeat the last frame.
        frameTop = top;
        framePieceHeight = pieceHeight;
        framePieces = pieces;
        canvas.drawImageAnchored(94, canvas.centerX, top, 5);
        int y = top + pieceHeight;
        for (int i = 0; i < pieces - 2; i++) {
            canvas.drawImageAnchored(95, canvas.centerX, y, 5);
            y += pieceHeight;
        }
        canvas.drawImageAnchored(96, canvas.centerX, y, 5);
    }

    protected static void redrawMenuFrame() {
        drawMenuFrame(frameTop, framePieceHeight, framePieces);
    }

    protected static void updateControls() {
        for (int i = 0; i < controls.size(); i++) {
            MenuControl control = (MenuControl) controls.elementAt(i);
            control.update();
            if (!control.active) {
                controls.removeElement(control);
                // Stepping back keeps the control that shifted into slot i from being skipped.
                i--;
            }
        }
    }

    public static void registerScreenTouch() {
        engine.clearTouchRegions();
        engine.registerTouchRegions(screenTouchIds, screenBounds);
        engine.allocateExtras();
    }

    protected static void selectStageRegions() {
        // controller.stage must be 1 or 2 to index the two id and bound sets.
        stageIds = stageIdSets[controller.stage - 1];
        stageBounds = stageBoundSets[controller.stage - 1];
        // One state entry per region id of the chosen stage.
        stageStates = new int[stageIds.length];
    }

    protected static void registerStageRegions() {
        engine.clearTouchRegions();
        engine.registerTouchRegions(stageIds, stageBounds);
        engine.allocateExtras();
    }

    public static void refreshIfIdle() {
        // The screen is cleared only when no transition animation runs and a full redraw is
        // requested.
        if (!animation.running && fullRedraw) {
            canvas.resetDrawing();
            canvas.fillScreen();
        }
    }

    public static void drawMenuBackground() {
        // Draws the background image into render target 313, releases the image slot, then uses
        // that target as the background; nothing changes if the target cannot be selected.
        if (canvas.setRenderTarget(313)) {
            canvas.loadImageSlot(89, 0x7F000020);
            canvas.resetClip();
            canvas.drawImage(89, 0, 0);
            canvas.releaseImage(89);
            canvas.setBackgroundImage(313);
            fullRedraw = true;
        }
    }

    protected static void paintControls() {
        for (int i = 0; i < controls.size(); i++) {
            MenuControl control = (MenuControl) controls.elementAt(i);
            // On a full redraw every control is invalidated first, so all its items paint, not
            // only the dirty ones.
            if (fullRedraw) {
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
