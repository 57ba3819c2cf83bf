/**
 * Holds a six-entry high-score table in static arrays ordered from highest score down, reads and
 * writes it through recordStore as name, level, score per entry, and shows it as a screen. On
 * entry it loads a background image, registers one full-screen touch region and sets a deadline
 * 200 frames ahead. Update leaves for screen 3 when button 3 goes down, or for screen 2 once the
 * deadline passes.
 */
final class HighScoreScreen extends Screen {
    private static Text[] names = { 
                                    new Text("AAA"), new Text("BBB"), 
                                    new Text("CCC"), new Text("DDD"), 
                                    new Text("EEE"), new Text("FFF")};
    private static int[] levels = { 50, 40, 30, 20, 10, 5 };
    public static int[] scores = { 100000, 80000, 60000, 40000, 20000, 10000 };
	
    public static void insertScore(Text name, int score, int level) {
        int i = 0;
        // Finds the first entry whose score is not above the new one; on an equal score the new
        // entry goes after one whose level is at least as high. Example: inserting 40000 at level
        // 15 stops at i = 3, the tie with level 20 moves it to 4, so the old slot 4 shifts to 5
        // and the old last entry drops out.
        for (; (i < 6) && (score < scores[i]); i++) {}
        if ((i < 5) && (score == scores[i]) && (level <= levels[i])) {
            i++;
        }
        for (int j = 5; j > i; j--) {
            scores[j] = scores[j - 1];
            names[j] = names[j - 1];
            levels[j] = levels[j - 1];
        }
        scores[i] = score;
        names[i] = name;
        levels[i] = level;
    }
	
    public static void loadScores() {
        // Reads fields in the same order saveScores writes them, so the two must change together.
        for (int i = 0; i < 6; i++) {
            names[i] = recordStore.readText();
            levels[i] = recordStore.readInt();
            scores[i] = recordStore.readInt();
        }
    }
	
    public static void saveScores() {
        for (int i = 0; i < 6; i++) {
            recordStore.writeText(names[i]);
            recordStore.writeInt(levels[i]);
            recordStore.writeInt(scores[i]);
		}
    }
	
    public final void enter() {
        canvas.loadImageSlot(124, 0x7F0001C0);
        canvas.setBackgroundImage(124);
        registerScreenTouch();
        deadline = frameCounter + 200;
    }

    public final void update() {
        refreshIfIdle();
        if (engine.button3Down) {
            engine.button3Down = false;
            transitionTo(3);
        } else {
            if (frameCounter >= deadline) {
                transitionTo(2);
            }
        }
    }

    public final void exit() {
        canvas.releaseImage(124);
    }

    public final void onResume() {}

	public final void onDestroy() {}

	public final void onPause() {}

    public final void draw() {
        if (fullRedraw) {
            canvas.setFont(fonts[3]);
            canvas.setColor(-1);
            int headerHeight = canvas.currentFont.fontHeight + canvas.scaleY(15);
            int tableHeight = headerHeight + fonts[4].fontHeight * 6;
            int top = (canvas.screenHeight - tableHeight) >> 1;
            canvas.drawTextAligned(engine.getText(13), canvas.centerX, top, 4);
            top += headerHeight;
            canvas.setFont(fonts[4]);
            canvas.setColor(-12288);
            for (int i = 0; i < 6; i++) {
                canvas.drawText(names[i], canvas.scaleX(100), top);
                canvas.drawTextAligned(new Text(Integer.toString(levels[i])), canvas.scaleX(240), top, 1);
                canvas.drawTextAligned(new Text(Integer.toString(scores[i])), canvas.scaleX(380), top, 1);
                top += canvas.currentFont.fontHeight;
            }
        }
    }	
}
