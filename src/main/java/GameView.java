/*
 * Runs the game on its own thread over a full-screen GameCanvas. The constructor publishes the
 * canvas, renderer, Bluetooth session, record store and sound manager through GameContext statics.
 * run registers the localized status messages, picks the device locale and starts the scene. Each
 * frame it then draws a status message or updates the scene and plays queued sounds, waits out the
 * frame delay, flushes graphics and shifts every button's two-bit history. Touch callbacks map
 * pointer coordinates onto registered rectangles to set button flags. Pause and resume change
 * loopState under this object's monitor, and throttleFrame waits on that state.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Core game surface and main loop. Handles touch input, frame timing,
// locale selection and loading of the localized text resources.
final class GameView extends GameCanvas implements Runnable {
    /**
     * Maps a locale code string to four messages, in order: paused, screen size unsupported,
     * screen mode unsupported, and rotate the device.
     */
    private Hashtable messagesByLocale;
    private Text[] messages;

    /**
     * Target milliseconds per frame; 33 gives roughly 30 frames a second.
     */
    private static int frameDelay = 33;

    private midlet midlet;
    GameController scene;
    public int frameCount;
    public Canvas renderer;
    private BluetoothConnection session;
    private SoundManager effects;
    /**
     * Time at which throttleFrame last finished waiting; the next delay is measured from it.
     */
    private long lastFrameTime;
    private int loopState;
    private Thread gameThread = null;

    boolean paused;

    /**
     * Locale tags; the value strings double as keys into messagesByLocale and as the resource folder
     * name in openTextStream.
     */
    public static final Text ENGLISH = new Text("en"),
            SPANISH = new Text("es"),
            FRENCH = new Text("fr"),
            GERMAN = new Text("de");

    protected static Text currentLocale = null;
    /**
     * Indexed through BoardStore.getIndex in getText; setLocale replaces the whole array.
     */
    private Text[] loadedTexts = new Text[50];

    /**
     * Down flags are set by dispatchTouch for the region under the pointer. Each history keeps two
     * bits: bit 0 is this frame and bit 1 the previous one. So 1 means just pressed, 3 held, and 2
     * just released.
     */
    private boolean button1Down, button2Down, button6Down, button8Down, button9Down;
    public boolean button3Down, button4Down, button5Down, button7Down;
    private boolean[] extraDown = null;
    private int button1History, button2History, button6History, button7History,
            button9History;
    public int button3History, button4History, button5History, button8History;
    public int[] extraHistory = null;

    private boolean button10Down, button11Down, button12Down, button13Down,
            button14Down, button15Down, button16Down, button17Down, button18Down;
    private int button10History;
    public int button11History, button13History, button16History, button18History;
    private int button12History, button14History, button15History, button17History;

    /**
     * Pointer callbacks write slot 0: action 1 is pressed, 2 dragged, 3 released, and 0 cleared.
     * Coordinates are already shifted by the letterbox offset.
     */
    private int[] pointerAction;
    private int[] pointerX;
    private int[] pointerY;

    /**
     * Kept equal to the size of touchIds and touchRegions, which are parallel lists.
     */
    private int touchRegionCount = 0;
    private Vector touchIds = new Vector();
    private Vector touchRegions = new Vector();
    /**
     * Counts registered ids of 19 or more; allocateExtras sizes extraDown and extraHistory from
     * it.
     */
    private int extraIdCount;

    private Random random;

    public static void resetFrameDelay() {
        frameDelay = 33;
    }

    public GameView(midlet midlet) {
        // Passing false keeps key events delivered to keyPressed and keyReleased.
        super(false);

        this.messagesByLocale = new Hashtable();
        this.frameCount = 0;
        this.loopState = 0;

        this.pointerAction = new int[4];
        this.pointerX = new int[4];
        this.pointerY = new int[4];
        this.random = new Random();

        setFullScreenMode(true);

        this.midlet = midlet;

        // These statics are set before GameController is created.
        GameContext.engine = this;

        GameContext.canvas = this.renderer = new Canvas();
        GameContext.session = this.session = new BluetoothConnection();
        GameContext.recordStore = new RecordStoreIO();
        GameContext.sound = this.effects = new SoundManager();

        this.scene = new GameController();
    }

    /**
     * loopState is 0 stopped, 1 running, 2 paused; throttleFrame keeps the loop spinning until it
     * reads 1, or until stopGame drops the thread, which ends the loop.
     */
    protected final void startThread() {
        // Set to running before the thread starts, so the thread's first throttleFrame does not
        // block.
        loopState = 1;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * The platform calls this when the canvas leaves the screen.
     */
    protected final synchronized void hideNotify() {
        pauseGame();
    }

    protected final synchronized void showNotify() {
        resumeGame();
    }

    protected final synchronized void pauseGame() {
        // The guard makes repeated calls harmless. While a Bluetooth connection is in progress,
        // pauseSubsystems leaves sound and scene alone and does not set paused. Even so, loopState
        // 2 still holds the loop inside throttleFrame.
        if (loopState != 2) {
            loopState = 2;

            pauseSubsystems();
        }

    }

    protected final synchronized void resumeGame() {
        if (loopState != 1) {
            resumeSubsystems();
            loopState = 1;
        }
        // Wakes a throttleFrame wait early, so a resumed loop does not sleep out the rest of its
        // delay.
        notifyAll();
    }

    private synchronized void pauseSubsystems() {
        if (session == null || !(session.connecting)) {
            if (effects != null) {
                effects.stopAll();
            }
            if (scene != null) {
                scene.pause();
            }
            paused = true;
        }
    }

    private synchronized void resumeSubsystems() {
        if (renderer != null) {
            // Reapplies the font and reloads the frame atlas. Setting layoutReady makes the game
            // branch of run reload the atlas and mark the scene dirty once more.
            renderer.setFont(renderer.currentFont);
            renderer.loadFrameAtlas();
            renderer.layoutReady = true;
        }
        resetInputState();
    }

    /**
     * Runs after startup and each time the player taps the pause screen. It clears input, resumes
     * the scene and reapplies the screen size. Sound resumes only in portrait, then the paused
     * flag is cleared so run returns to the game branch.
     */
    private void reinitialize() {
        resetInputState();

        renderer.layoutReady = true;

        if (scene != null) {
            scene.resume();
        }

        sizeChanged(getWidth(), getHeight());

        if (effects != null && renderer.portrait) {
            effects.resume();
        }

        paused = false;
    }

    protected final Graphics getGraphics() {
        return super.getGraphics();
    }

    /**
     * Clearing gameThread ends both the throttleFrame loops and the main while loop in run.
     */
    protected final synchronized void stopGame() {
        loopState = 0;
        gameThread = null;

        if (scene != null) {
            scene.destroy();
        }
    }

    public final void waitForFrames() {
        // Blocks the caller for about two frame delays; while paused or stopped it blocks until
        // the state changes.
        for (int i = 0; i < 2; i++) {
            throttleFrame();
        }
    }

    private void throttleFrame() {
        do {
            do {
                try {
                    // Delay is the time left in this frame. Last frame at 1000 ms and now 1020
                    // gives 33 - 20 = 13 ms of waiting; now 1040 gives -7, so it only yields. The
                    // wait is on this object, so resumeGame's notifyAll cuts it short.
                    long delay = (lastFrameTime - System.currentTimeMillis()) + frameDelay;
                    if (delay > 0) {
                        synchronized (this) {
                            this.wait(delay);
                        }
                    } else {
                        Thread.yield();
                    }
                } catch (Exception ex) {
                }
                lastFrameTime = System.currentTimeMillis();
            } while (loopState == 0 && gameThread != null);
        } while (loopState != 1 && gameThread != null);
    }

    public final void run() {
        Text[] englishMessages;
        Text[] frenchMessages;
        Text[] spanishMessages;
        String locale;

        {
            try {
                englishMessages = new Text[]{
                        new Text("Game Paused, touch the screen to continue."),
                        new Text("Screen size not supported."),
                        new Text("Screen mode not supported. Please change the screen orientation."),
                        new Text("Turn 90 degrees the device to play properly.")
                };
                frenchMessages = new Text[]{
                        new Text("Jeu en pause, appuyer sur l'\u00e9cran pour continuer."),
                        new Text("Taille de l'\u00e9cran n'est pas pris en charge."),
                        new Text("Mode d'\u00e9cran n'est pas pris en charge. S'il vous pla\u00eet changer l'orientation de l'\u00e9cran."),
                        new Text("Tournez le t\u00e9l\u00e9phone de 90 degr\u00e9s \u00e0 jouer correctement.")
                };
                spanishMessages = new Text[]{
                        new Text("Juego en pausa, pulsa en la pantalla para continuar."),
                        new Text("Tama\u00f1o de pantalla no soportado."),
                        new Text("Modo de pantalla no soportado. Cambia la orientacion."),
                        new Text("Gira el terminal para jugar correctamente.")
                };

                // German has no entry here, so selectMessages falls back to English for it and for
                // any other locale.
                messagesByLocale.put(ENGLISH.value, englishMessages);
                messagesByLocale.put(FRENCH.value, frenchMessages);
                messagesByLocale.put(SPANISH.value, spanishMessages);

                BoardStore.register();

                // Only the first two letters, lowercased, are kept, so a value such as "en-US"
                // becomes "en".
                locale = System.getProperty("microedition.locale");
                if (locale != null) {
                    locale = locale.substring(0, 2).toLowerCase();
                    setLocale(new Text(locale));
                }

                // Needed even when setLocale already ran, because a null locale skips setLocale
                // and messages would otherwise stay unset.
                selectMessages();

                lastFrameTime = System.currentTimeMillis();
                renderer.computeLayout();

                ImageRegistry.register();
                SoundRegistry.register();
                scene.initialize();

                // Reports the MIDlet paused and then requests resumption, with a half-second sleep
                // after each step, before the first reinitialize.
                midlet.notifyPaused();
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                }

                midlet.resumeRequest();
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                }
                reinitialize();

                while (gameThread != null) {
                    // Drawing is reset whenever the renderer has no active Graphics, including the
                    // first pass.
                    if (renderer.activeGraphics == null) {
                        renderer.resetDrawing();
                    }

                    if (paused) {
                        renderer.drawMessage(messages[0]);
                        // A press or drag on the pause screen waits for the finger to lift before
                        // resuming. This keeps the same touch from reaching the game as input.
                        if (pointerAction[0] == 1 || pointerAction[0] == 2) {
                            waitForPointerRelease();

                            reinitialize();
                        }
                    } else {
                        // scaleMode 0 is treated as an unsupported screen size. The game only
                        // updates in portrait, and any other orientation shows the unsupported
                        // mode message.
                        if (renderer.scaleMode == 0) {
                            renderer.drawMessage(messages[1]);
                        } else if (renderer.portrait) {
                            if (renderer.layoutReady) {
                                renderer.loadFrameAtlas();
                                GameController.markDirty();
                                renderer.layoutReady = false;
                            }

                            scene.update();

                            // Flush every queued sound event
                            // Walks the queue from the end so removeElementAt does not shift
                            // entries still to visit; every event is processed and removed each
                            // frame.
                            for (int i = effects.queuedClips.size() - 1; i >= 0; i--) {
                                SoundClip clip = (SoundClip) effects.queuedClips.elementAt(i);
                                effects.playClip(clip);
                                effects.queuedClips.removeElementAt(i);
                            }

                            // Counts only frames in which the scene actually updated.
                            frameCount++;
                        } else {
                            renderer.drawMessage(messages[2]);
                        }
                    }

                    throttleFrame();
                    Canvas.flushGraphics();

                    // Every button history shifts left, ORs in the current down flag and masks to
                    // two bits. A button held for three frames goes 1, 3, 3, and on release
                    // becomes 2, then 0.
                    button1History = button1History << 1;
                    button2History = button2History << 1;
                    button3History = button3History << 1;
                    button4History = button4History << 1;
                    button5History = button5History << 1;
                    button6History = button6History << 1;
                    button7History = button7History << 1;
                    button8History = button8History << 1;
                    button9History = button9History << 1;

                    if (button1Down) {
                        button1History = button1History | 1;
                    }
                    if (button2Down) {
                        button2History = button2History | 1;
                    }
                    if (button3Down) {
                        button3History = button3History | 1;
                    }
                    if (button4Down) {
                        button4History = button4History | 1;
                    }
                    if (button5Down) {
                        button5History = button5History | 1;
                    }
                    if (button6Down) {
                        button6History = button6History | 1;
                    }
                    if (button7Down) {
                        button7History = button7History | 1;
                    }
                    if (button8Down) {
                        button8History = button8History | 1;
                    }
                    if (button9Down) {
                        button9History = button9History | 1;
                    }

                    button1History = button1History & 3;
                    button2History = button2History & 3;
                    button3History = button3History & 3;
                    button4History = button4History & 3;
                    button5History = button5History & 3;
                    button6History = button6History & 3;
                    button7History = button7History & 3;
                    button8History = button8History & 3;
                    button9History = button9History & 3;

                    // extraDown and extraHistory are allocated and cleared together, so a non-null
                    // history implies a matching flag array.
                    if (extraHistory != null) {
                        for (int k = 0; k < extraHistory.length; k++) {
                            extraHistory[k] = extraHistory[k] << 1;
                            if (extraDown[k]) {
                                extraHistory[k] = extraHistory[k] | 1;
                            }
                            extraHistory[k] = extraHistory[k] & 3;
                        }
                    }

                    button10History = button10History << 1;
                    button11History = button11History << 1;
                    button13History = button13History << 1;
                    button16History = button16History << 1;
                    button18History = button18History << 1;

                    if (button10Down) {
                        button10History = button10History | 1;
                    }
                    if (button11Down) {
                        button11History = button11History | 1;
                    }
                    if (button13Down) {
                        button13History = button13History | 1;
                    }
                    if (button16Down) {
                        button16History = button16History | 1;
                    }
                    if (button18Down) {
                        button18History = button18History | 1;
                    }

                    button10History = button10History & 3;
                    button11History = button11History & 3;
                    button13History = button13History & 3;
                    button16History = button16History & 3;
                    button18History = button18History & 3;
                    button12History = button12History << 1;
                    button14History = button14History << 1;
                    button15History = button15History << 1;
                    button17History = button17History << 1;

                    if (button12Down) {
                        button12History = button12History | 1;
                    }
                    if (button14Down) {
                        button14History = button14History | 1;
                    }
                    if (button15Down) {
                        button15History = button15History | 1;
                    }
                    if (button17Down) {
                        button17History = button17History | 1;
                    }

                    button12History = button12History & 3;
                    button14History = button14History & 3;
                    button15History = button15History & 3;
                    button17History = button17History & 3;
                }
            } catch (Exception ex) {
                // Any exception ends the loop and the thread; only its stack trace is printed.
                ex.printStackTrace();
            }
        }
    }

    public final void exitGame() {
        midlet.destroyApp(false);
    }

    public final synchronized void paint(Graphics graphics) {
        super.paint(graphics);
    }

    /**
     * Fills a size-byte array from repeated reads until it is full or the stream ends. Bytes not
     * reached stay zero, so a short stream still returns an array of the requested length.
     */
    protected static byte[] readFully(DataInputStream stream, int size) {
        try {
            byte[] data;
            int offset;
            data = new byte[size];
            offset = 0;

            while (true) {
                int read = stream.read(data, offset, data.length - offset);

                offset += read;
                if (read == -1 | offset >= data.length) {
                    break;
                }
            }

            return data;
        } catch (Throwable t) {
            // fold rethrows t unchanged, including checked exceptions; the throw here only
            // satisfies the compiler.
            throw fold(t);
        }
    }

    public static Text getCurrentLocale() {
        return currentLocale;
    }

    /**
     * Replaces the whole loaded text table with the store's table for this locale and reselects
     * the system messages. It always returns true.
     */
    public final boolean setLocale(Text locale) {
        currentLocale = locale;
        loadedTexts = BoardStore.getTable(currentLocale);
        selectMessages();
        return true;
    }

    /**
     * Null or unknown locales use the English system messages, so messages is never null after this
     * runs.
     */
    private void selectMessages() {
        if (currentLocale == null) {
            messages = (Text[]) messagesByLocale.get(ENGLISH.value);
        } else {
            messages = (Text[]) messagesByLocale.get(currentLocale.value);
            if (messages == null) {
                messages = (Text[]) messagesByLocale.get(ENGLISH.value);
            }
        }
    }

    /**
     * Builds "/<locale>/_texts.bin". With no current locale this throws, which the loaders catch
     * and report as false.
     */
    private static DataInputStream openTextStream() {
        return new DataInputStream(DeviceInfo.loadResource(new StringBuffer().append("/").append(currentLocale.value).append("/_texts.bin").toString()));
    }

    /**
     * The file holds an int count followed by count UTF strings. Every string is read to move the
     * stream forward, but only selected indices are stored. With indices {0, 2} and count 3,
     * string 1 is read and discarded. An index outside 0..count-1 throws and returns false;
     * entries already stored stay in loadedTexts.
     */
    public final boolean loadTextIndices(int[] indices) {
        DataInputStream stream = null;
        try {
            stream = openTextStream();
            int count = stream.readInt();
            boolean[] selected = new boolean[count];

            int i = 0;
            int length = indices.length;
            while (i < length) {
                int localeIndex = indices[i];
                selected[localeIndex] = true;
                i++;
            }

            int index = 0;
            while (index < count) {
                String text = stream.readUTF();
                if (selected[index]) {
                    loadedTexts[index] = new Text(text);
                }
                index++;
            }
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            closeTextStream(stream);
        }
    }

    /**
     * Same format as loadTextIndices but keeps every string. On failure, the entries read before
     * the error remain.
     */
    public final boolean loadAllTexts() {
        DataInputStream stream = null;
        try {
            stream = openTextStream();
            int count = stream.readInt();

            for (int i = 0; i < count; i++) {
                String text = stream.readUTF();
                loadedTexts[i] = new Text(text);
            }
            return true;
        } catch (Exception ex) {
        } finally {
            closeTextStream(stream);
        }
        return false;
    }

    private static void closeTextStream(DataInputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null for a slot that has not been loaded.
     */
    public final Text getText(int key) {
        int localeIndex = BoardStore.getIndex(key);
        return loadedTexts[localeIndex];
    }

    /**
     * Clears down flags and histories so nothing pressed before a pause reads as pressed or
     * released afterward.
     */
    public final void resetInputState() {
        clearButtons();
        button17History = 0;
        button15History = 0;
        button14History = 0;
        button12History = 0;
        button18History = 0;
        button16History = 0;
        button13History = 0;
        button11History = 0;
        button10History = 0;
        button9History = 0;
        button8History = 0;
        button7History = 0;
        button6History = 0;
        button5History = 0;
        button4History = 0;
        button3History = 0;
        button2History = 0;
        button1History = 0;
        if (extraHistory != null) {
            for (int i = 0; i < extraHistory.length; i++) {
                extraHistory[i] = 0;
            }
        }
    }

    private void clearButtons() {
        int i;

        if (extraDown != null) {
            i = 0;
            while (i < extraDown.length) {
                extraDown[i] = false;
                i++;
            }
        }
        button18Down = false;
        button17Down = false;
        button16Down = false;
        button15Down = false;
        button14Down = false;
        button13Down = false;
        button12Down = false;
        button11Down = false;
        button10Down = false;
        button9Down = false;
        button8Down = false;
        button7Down = false;
        button6Down = false;
        button5Down = false;
        button4Down = false;
        button3Down = false;
        button2Down = false;
        button1Down = false;
    }

    /**
     * Keys are ignored; input comes only from touch regions.
     */
    protected final void keyPressed(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
    }

    /**
     * Blocks until the pointer is released, then clears every action slot.
     */
    public final void clearPointerState() {
        waitForPointerRelease();

        for (int i = 0; i < 4; i++) {
            pointerAction[i] = 0;
        }
    }

    /**
     * Afterward, new regions must be registered and allocateExtras called again before extra ids
     * register presses.
     */
    public final void clearTouchRegions() {
        waitForPointerRelease();

        touchIds.removeAllElements();
        touchRegions.removeAllElements();
        touchRegionCount = 0;
        extraIdCount = 0;
        extraDown = null;
        extraHistory = null;
    }

    /**
     * Returns the index at which this batch starts in the region list; ids and regions are
     * parallel arrays. Ids 1 to 18 map to fixed buttons, and ids of 19 or more map to extra slot
     * id - 19. So extras must be numbered consecutively from 19: ids {19, 20} give slots 0 and 1,
     * but {19, 25} size the arrays at 2 and slot 6 is ignored.
     */
    public final int registerTouchRegions(int[] ids, Rect[] regions) {
        int baseIndex = touchRegionCount;
        int count = ids.length;

        for (int i = 0; i < count; i++) {
            if (ids[i] >= 19) {
                extraIdCount++;
            }
            touchIds.addElement(new Integer(ids[i]));
            touchRegions.addElement(regions[i]);
        }

        touchRegionCount += count;
        return baseIndex;
    }

    public final void allocateExtras() {
        extraDown = new boolean[extraIdCount];
        extraHistory = new int[extraIdCount];
    }

    protected final void pointerPressed(int x, int y) {
        // Letterbox offsets are removed so coordinates are relative to the drawn game area.
        if (renderer.letterboxed) {
            x -= renderer.offsetLeft;
            y -= renderer.offsetTop;
        }

        pointerAction[0] = 1;
        pointerX[0] = x;
        pointerY[0] = y;

        if (touchRegionCount > 0) {
            dispatchTouch(x, y);
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (renderer.letterboxed) {
            x -= renderer.offsetLeft;
            y -= renderer.offsetTop;
        }

        pointerAction[0] = 3;
        pointerX[0] = x;
        pointerY[0] = y;

        // Lifting the finger releases every button at once.
        if (touchRegionCount > 0) {
            clearButtons();
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (renderer.letterboxed) {
            x -= renderer.offsetLeft;
            y -= renderer.offsetTop;
        }

        pointerAction[0] = 2;
        pointerX[0] = x;
        pointerY[0] = y;

        if (touchRegionCount > 0) {
            dispatchTouch(x, y);
        }
    }

    private void dispatchTouch(int x, int y) {
        // Clearing first means only regions under the current point stay down, so dragging off a
        // button releases it. Edges count as inside, and overlapping regions all press.
        clearButtons();

        for (int i = 0; i < touchRegionCount; i++) {
            Rect region = (Rect) touchRegions.elementAt(i);
            boolean inside = x >= region.left && x <= region.right
                    && y >= region.top && y <= region.bottom;
            if (!inside) {
                continue;
            }

            int id = ((Integer) touchIds.elementAt(i)).intValue();

            switch (id) {
                case 1:
                    button1Down = true;
                    break;
                case 2:
                    button2Down = true;
                    break;
                case 3:
                    button3Down = true;
                    break;
                case 4:
                    button4Down = true;
                    break;
                case 5:
                    button5Down = true;
                    break;
                case 6:
                    button6Down = true;
                    break;
                case 7:
                    button7Down = true;
                    break;
                case 8:
                    button8Down = true;
                    break;
                case 9:
                    button9Down = true;
                    break;
                case 10:
                    button10Down = true;
                    break;
                case 11:
                    button11Down = true;
                    break;
                case 12:
                    button12Down = true;
                    break;
                case 13:
                    button13Down = true;
                    break;
                case 14:
                    button14Down = true;
                    break;
                case 15:
                    button15Down = true;
                    break;
                case 16:
                    button16Down = true;
                    break;
                case 17:
                    button17Down = true;
                    break;
                case 18:
                    button18Down = true;
                    break;
                default:
                    // Extra ids are ignored until allocateExtras has run; ids of 0 or below land
                    // here and fail the range check.
                    if (extraDown != null) {
                        int extraIndex = id - 19;
                        if (extraIndex >= 0 && extraIndex < extraDown.length) {
                            extraDown[extraIndex] = true;
                        }
                    }
                    break;
            }
        }
    }

    private void waitForPointerRelease() {
        // Polls every 20 ms until a pointer callback sets a release or the state is cleared.
        while (pointerAction[0] == 1 || pointerAction[0] == 2) {
            try {
                sleepBriefly();
            } catch (Exception ex) {
            }
        }
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Copies the first ten elements; it throws if either array is shorter or their types differ.
     */
    public static void copyFirstTen(Object src, Object dst) {
        System.arraycopy(src, 0, dst, 0, 10);
    }

    private static boolean sleepBriefly() {
        try {
            Thread.sleep(20);
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public final void seedRandom(long seed) {
        random.setSeed(seed);
    }

    public final int nextRandom(int bound) {
        // Returns a value from 0 up to bound - 1; bound must be positive.
        return random.nextInt(bound);
    }

    protected final void sizeChanged(int width, int height) {
        // The null check skips any call that arrives before the constructor assigns the renderer,
        // such as one triggered by setFullScreenMode.
        if (isShown() && renderer != null) {
            renderer.onSizeChanged(width, height);
        }
    }

    /**
     * T is inferred at the call site and the cast is erased, so any Throwable, checked or not,
     * propagates without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException fold(Throwable t) throws T {
        throw (T) t;
    }
}
