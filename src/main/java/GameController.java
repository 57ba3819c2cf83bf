/**
 * Builds the ten game screens, connects the shared engine services and drives the active screen
 * through its lifecycle. The constructor fills the screen table and registers the instance in
 * GameContext.controller. initialize must then run once before update, because it creates the
 * fonts, the tile animation and the grid, and it ends by entering screen 0. Along the way,
 * initialize turns the canvas scale mode (and, in modes 3 and 4, the view width) into pixel
 * coordinates stored in GameScreen, IntroScreen and Grid statics, and builds the redraw regions
 * from those coordinates. Each frame, update advances the current screen and draws it unless a
 * tile animation is running, while pause, resume and destroy pass lifecycle events to the current
 * screen, and destroy also writes the volume and high scores back to the store that initialize
 * read.
 */
final class GameController extends GameContext {

   /**
    * Record store name for the saved settings. initialize opens it to read the volume and high
    * scores, and destroy opens it to write them back.
    */
   private static Text configStoreName = new Text("ZIPTRIX_CFG");
   // record store name for the settings
   
   
   private Screen[] screens; // all screens (title, menus and so on)
   /**
    * Starts at -1 and is written only by setScreen, so it holds a real index only after the first
    * screen change.
    */
   private int screenIndex = -1; // index of the current screen
   private Screen currentScreen; // current screen
   int stage; // 1: one player, 2: two players over Bluetooth
   /**
    * Image id that drawRegion passes to canvas.drawImage; it is 0 until useGameBackground sets it.
    */
   private int backgroundImage;

   /**
    * The screens are constructed here, before initialize has built the fonts, the layout
    * coordinates, the tile animation or the grid.
    */
   public GameController() {
      // The array order fixes the screen indices used by setScreen and Screen.transitionTo. Index 7
      // must stay the GameScreen because initialize casts screens[7] to GameScreen, and setStage
      // moves to screen 7. Valid indices are 0 to 9.
      this.screens = new Screen[]
                                { 
                                      new MainMenu(), // 0 first start: language, then sound
                                      new SplashScreen(), // 1 splash
                                      new ScoreMenu(), // 2 title
                                      new OptionsScreen(), // 3 main menu
                                      new MenuScreen(), // 4 Bluetooth menu
                                      new MainMenuScreen(),// 5 options
                                      new HighScoreScreen(), // 6 high scores
                                      new GameScreen(), // 7 game
                                      new IntroScreen(), // 8 get ready, or the match's rules
                                      new NameEntry() };// 9 name entry
      // Registers this instance globally, so code reached only through GameContext can get back to the
      // controller.
      GameContext.controller = this;
   }

   /**
    * One-time setup that must finish before the first update. Order matters: the fonts come first
    * because the margin is derived from fonts[0]; the layout switch fills the Grid arrays that the
    * redraw regions read; the grid is built after the layout; and setScreen(0) comes last, so the
    * first screen enters with everything else already in place.
    */
   public final void initialize() {
      GameView.resetFrameDelay();
      // Five fitters, each given a height scaled through scaleY so text size follows the canvas
      // scale. The first pairs its height with a Panel, and the other four pair theirs with a
      // Brush whose width also goes through scaleUnit.
      Screen.fonts = new FontFitter[]
                                    { // builds the fonts; each resolution has its own sizes
                                          new FontFitter(Screen.canvas.scaleY(20), new Panel()),
                                          new FontFitter(Screen.canvas.scaleY(30), 
                                                new Brush(-16777216, Screen.canvas.scaleUnit(2))),
                                          new FontFitter(Screen.canvas.scaleY(40), 
                                                new Brush(-16777216, Screen.canvas.scaleUnit(3))),
                                          new FontFitter(Screen.canvas.scaleY(30), 
                                                new Brush(-12362510, Screen.canvas.scaleUnit(2))),
                                          new FontFitter(Screen.canvas.scaleY(20),
                                                new Brush(-12362510, Screen.canvas.scaleUnit(1)))
                                    };
      
      // Half the first font's height, rounded up. Addition binds tighter than the shift, so this
      // is (fontHeight + 1) / 2 for a non-negative height: a fontHeight of 25 gives 26 >> 1 = 13,
      // and 24 gives 25 >> 1 = 12.
      int marginSize = Screen.fonts[0].fontHeight + 1 >> 1;
      // Twice the margin, for example 26 when marginSize is 13. It is added to scoreTop below to
      // get scoreBottom.
      int doubleMargin = marginSize + marginSize;
      // Seeds the engine's random source with the current time, so the seed changes from run to
      // run as the clock advances.
      engine.seedRandom(GameView.currentTime());
      // Bottom edge of the four column regions built after the switch. Each layout case that falls
      // through to the region code sets it; it stays 0 only if the scale mode matches none of the
      // cases.
      int regionBottom = 0;
      
      // Sets each screen's coordinates from the screen layout.
      switch (Screen.canvas.scaleMode) {
      // Scale mode 0 leaves initialize here. On this path no atlas, redraw regions, animation,
      // grid, Bluetooth setup, settings, sounds or first screen are set up.
      case 0:
         return;
      case 1:
         // Layouts 1 and 2 assign the same set of statics in the same pattern. Right and bottom
         // edges are the left or top edge plus a scaled width or height, for example levelRight =
         // levelLeft + scaleX(106).
         GameScreen.levelLeft = Screen.canvas.scaleX(362);
         // The level and score rows are lifted by half a font height, so the text is centred on the
         // reference line.
         GameScreen.levelTop = Screen.canvas.scaleY(256) - marginSize;
         GameScreen.levelRight = GameScreen.levelLeft + Screen.canvas.scaleX(106);
         GameScreen.scoreLeft = Screen.canvas.scaleX(362);
         // Worked example: if scaleY returned its argument and marginSize were 13, scoreTop would
         // be 369 - 13 = 356 and scoreBottom 356 + 26 = 382, a band one margin above and one below
         // the reference line.
         GameScreen.scoreTop = Screen.canvas.scaleY(369) - marginSize;
         GameScreen.scoreRight = GameScreen.scoreLeft + Screen.canvas.scaleX(106);
         GameScreen.scoreBottom = GameScreen.scoreTop + doubleMargin;
         GameScreen.soloNextLeft = Screen.canvas.scaleX(375);
         // The solo next box is its top-left corner plus a scaled size: 66 reference units wide
         // and 139 tall in this layout.
         GameScreen.soloNextTop = Screen.canvas.scaleY(545);
         GameScreen.soloNextRight = GameScreen.soloNextLeft + Screen.canvas.scaleX(66);
         GameScreen.soloNextBottom = GameScreen.soloNextTop + Screen.canvas.scaleY(139);
         GameScreen.barLeft = Screen.canvas.scaleX(170);
         GameScreen.barTop = Screen.canvas.scaleY(759);
         GameScreen.barStep = Screen.canvas.scaleX(4);
         // The intro clip is 64 to 414 across and 216 to 586 down in reference units (left plus
         // 350, top plus 370). Layouts 1 to 4 all set the same values.
         IntroScreen.clipLeft = Screen.canvas.scaleX(64);
         IntroScreen.clipTop = Screen.canvas.scaleY(216);
         IntroScreen.clipRight = IntroScreen.clipLeft + Screen.canvas.scaleX(350);
         IntroScreen.clipBottom = IntroScreen.clipTop + Screen.canvas.scaleY(370);
         IntroScreen.waveTop = Screen.canvas.scaleY(300);
         IntroScreen.linesTop = Screen.canvas.scaleY(300);
         // The chained assignment keeps GameScreen.soloWellX and Grid.originX equal. Change both
         // together or the well's background and the grid will drift apart.
         GameScreen.soloWellX = Grid.originX = Screen.canvas.scaleX(47);
         // Same chained pattern as the line above: the solo well's top and Grid.originY always
         // receive one value.
         GameScreen.soloWellY = Grid.originY = Screen.canvas.scaleY(0);
         GameScreen.matchWellX = Screen.canvas.scaleX(32);
         GameScreen.matchWellY = Screen.canvas.scaleY(0);
         // Four columns across the reference width 0 to 480. Each left edge is one pixel past the
         // previous column's right edge; for example, column 0 ends at scaleX(120) and column 1
         // starts at scaleX(120) + 1, so neighbouring columns share no edge pixel.
         Grid.colLeft = new int[]
                                { Screen.canvas.scaleX(0) + 1, Screen.canvas.scaleX(120) + 1,
                                      Screen.canvas.scaleX(240) + 1, Screen.canvas.scaleX(360) + 1 };
         Grid.colRight = new int[]
                                 { Screen.canvas.scaleX(120),
                                       Screen.canvas.scaleX(240), Screen.canvas.scaleX(360),
                                       Screen.canvas.scaleX(480) };
         // In this layout every column uses the same top, bottom and centre row. The arrays still
         // hold one entry per column because the region rects built after the switch index them
         // column by column.
         Grid.rowTop = new int[]
                               { Screen.canvas.scaleY(678), 
                                     Screen.canvas.scaleY(678), Screen.canvas.scaleY(678),
                                     Screen.canvas.scaleY(678) };
         Grid.rowBottom = new int[]
                                  { Screen.canvas.scaleY(800),
                                        Screen.canvas.scaleY(800), Screen.canvas.scaleY(800),
                                        Screen.canvas.scaleY(800) };
         // Each centre is the middle of its column's reference span: 60 for 0 to 120, 180 for 120
         // to 240, and so on up to 420.
         Grid.colCenter = new int[]
                                  { Screen.canvas.scaleX(60), 
                                        Screen.canvas.scaleX(180), Screen.canvas.scaleX(300),
                                        Screen.canvas.scaleX(420) };
         Grid.rowCenter = new int[]
                                  { Screen.canvas.scaleY(777), 
                                        Screen.canvas.scaleY(777), Screen.canvas.scaleY(777),
                                        Screen.canvas.scaleY(777) };
         // In layout 1 this equals the grid row's bottom at scaleY(800), so the column regions
         // that start one row below rowBottom begin past regionBottom.
         regionBottom = Screen.canvas.scaleY(800);
         // The next box and the other player's well box are each set as a top-left corner plus a
         // scaled size; for example, peerRight is peerLeft + scaleX(160) and peerBottom is peerTop
         // + scaleY(400).
         GameScreen.matchNextLeft = Screen.canvas.scaleX(330);
         GameScreen.matchNextTop = Screen.canvas.scaleY(526);
         GameScreen.matchNextRight = GameScreen.matchNextLeft + Screen.canvas.scaleX(110);
         GameScreen.matchNextBottom = GameScreen.matchNextTop + Screen.canvas.scaleY(80);
         GameScreen.peerLeft = Screen.canvas.scaleX(304);
         GameScreen.peerTop = Screen.canvas.scaleY(32);
         GameScreen.peerRight = GameScreen.peerLeft + Screen.canvas.scaleX(160);
         GameScreen.peerBottom = GameScreen.peerTop + Screen.canvas.scaleY(400);
         break;
      case 2:
         GameScreen.levelLeft = Screen.canvas.scaleX(362);
         // Layout 2 raises the level and score rows to 238 and 322 (from 256 and 369) and moves
         // the bar to barLeft 348, barTop 394.
         GameScreen.levelTop = Screen.canvas.scaleY(238) - marginSize;
         GameScreen.levelRight = GameScreen.levelLeft + Screen.canvas.scaleX(108);
         GameScreen.scoreLeft = Screen.canvas.scaleX(362);
         GameScreen.scoreTop = Screen.canvas.scaleY(322) - marginSize;
         GameScreen.scoreRight = GameScreen.scoreLeft + Screen.canvas.scaleX(108);
         GameScreen.scoreBottom = GameScreen.scoreTop + doubleMargin;
         GameScreen.soloNextLeft = Screen.canvas.scaleX(377);
         GameScreen.soloNextTop = Screen.canvas.scaleY(495);
         GameScreen.soloNextRight = GameScreen.soloNextLeft + Screen.canvas.scaleX(66);
         GameScreen.soloNextBottom = GameScreen.soloNextTop + Screen.canvas.scaleY(139);
         GameScreen.barLeft = Screen.canvas.scaleX(348);
         GameScreen.barTop = Screen.canvas.scaleY(394);
         GameScreen.barStep = Screen.canvas.scaleX(4);
         IntroScreen.clipLeft = Screen.canvas.scaleX(64);
         IntroScreen.clipTop = Screen.canvas.scaleY(216);
         IntroScreen.clipRight = IntroScreen.clipLeft + Screen.canvas.scaleX(350);
         IntroScreen.clipBottom = IntroScreen.clipTop + Screen.canvas.scaleY(370);
         IntroScreen.waveTop = Screen.canvas.scaleY(300);
         IntroScreen.linesTop = Screen.canvas.scaleY(300);
         GameScreen.soloWellX = Grid.originX = Screen.canvas.scaleX(47);
         GameScreen.soloWellY = Grid.originY = Screen.canvas.scaleY(0);
         GameScreen.matchWellX = Screen.canvas.scaleX(32);
         GameScreen.matchWellY = Screen.canvas.scaleY(0);
         Grid.colLeft = new int[]
                                { Screen.canvas.scaleX(0) + 1, Screen.canvas.scaleX(120) + 1,
                                      Screen.canvas.scaleX(240) + 1, Screen.canvas.scaleX(360) + 1 };
         Grid.colRight = new int[]
                                 { Screen.canvas.scaleX(120),
                                       Screen.canvas.scaleX(240), Screen.canvas.scaleX(360),
                                       Screen.canvas.scaleX(480) };
         // The grid row is lifted to 555 through 670, with its centre at 640, while regionBottom
         // stays at scaleY(800). The column regions below the row therefore run from one row under
         // 670 down to 800.
         Grid.rowTop = new int[]
                               { Screen.canvas.scaleY(555), 
                                     Screen.canvas.scaleY(555), Screen.canvas.scaleY(555),
                                     Screen.canvas.scaleY(555) };
         Grid.rowBottom = new int[]
                                  { Screen.canvas.scaleY(670),
                                        Screen.canvas.scaleY(670), Screen.canvas.scaleY(670),
                                        Screen.canvas.scaleY(670) };
         Grid.colCenter = new int[]
                                  { Screen.canvas.scaleX(60), 
                                        Screen.canvas.scaleX(180), Screen.canvas.scaleX(300),
                                        Screen.canvas.scaleX(420) };
         Grid.rowCenter = new int[]
                                  { Screen.canvas.scaleY(640), 
                                        Screen.canvas.scaleY(640), Screen.canvas.scaleY(640),
                                        Screen.canvas.scaleY(640) };
         regionBottom = Screen.canvas.scaleY(800);
         GameScreen.matchNextLeft = Screen.canvas.scaleX(330);
         GameScreen.matchNextTop = Screen.canvas.scaleY(464);
         GameScreen.matchNextRight = GameScreen.matchNextLeft + Screen.canvas.scaleX(110);
         GameScreen.matchNextBottom = GameScreen.matchNextTop + Screen.canvas.scaleY(80);
         GameScreen.peerLeft = Screen.canvas.scaleX(304);
         GameScreen.peerTop = Screen.canvas.scaleY(32);
         GameScreen.peerRight = GameScreen.peerLeft + Screen.canvas.scaleX(160);
         GameScreen.peerBottom = GameScreen.peerTop + Screen.canvas.scaleY(400);
         break;
      case 3:
         // For every view width, layout 3 sets only the intro values, the column right edges and
         // centres, and regionBottom. The remaining statics come from the inner switch.
         IntroScreen.clipLeft = Screen.canvas.scaleX(64);
         IntroScreen.clipTop = Screen.canvas.scaleY(216);
         IntroScreen.clipRight = IntroScreen.clipLeft + Screen.canvas.scaleX(350);
         IntroScreen.clipBottom = IntroScreen.clipTop + Screen.canvas.scaleY(370);
         // For layouts 3 and 4, waveTop and linesTop go through scaleY, not scaleX, just as
         // in layouts 1 and 2.
         IntroScreen.waveTop = Screen.canvas.scaleY(306);
         IntroScreen.linesTop = Screen.canvas.scaleY(306);
         // The right edges stop at 119, 239, 359 and 479, one reference unit short of layouts 1
         // and 2.
         Grid.colRight = new int[]
                                 { Screen.canvas.scaleX(119), 
                                       Screen.canvas.scaleX(239), Screen.canvas.scaleX(359),
                                       Screen.canvas.scaleX(479) };
         Grid.colCenter = new int[]
                                  { Screen.canvas.scaleX(60), 
                                        Screen.canvas.scaleX(180), Screen.canvas.scaleX(300),
                                        Screen.canvas.scaleX(420) };
         regionBottom = Screen.canvas.scaleY(800);
         // Only view widths 240 and 320 assign the level, score, next box and well values here. Any other
         // width keeps whatever values these statics already held.
         switch (engine.renderer.scaledWidth) {
         case 240:
            // Width 240 narrows the grid offset to 41 and widens the level and score boxes to
            // scaleX(112).
            GameScreen.levelLeft = Screen.canvas.scaleX(358);
            GameScreen.levelTop = Screen.canvas.scaleY(216) - marginSize;
            GameScreen.levelRight = GameScreen.levelLeft + Screen.canvas.scaleX(112);
            GameScreen.scoreLeft = Screen.canvas.scaleX(358);
            GameScreen.scoreTop = Screen.canvas.scaleY(314) - marginSize;
            GameScreen.scoreRight = GameScreen.scoreLeft + Screen.canvas.scaleX(112);
            GameScreen.scoreBottom = GameScreen.scoreTop + doubleMargin;
            GameScreen.soloNextLeft = Screen.canvas.scaleX(374);
            GameScreen.soloNextTop = Screen.canvas.scaleY(472);
            GameScreen.soloNextRight = GameScreen.soloNextLeft + Screen.canvas.scaleX(66);
            GameScreen.soloNextBottom = GameScreen.soloNextTop + Screen.canvas.scaleY(135);
            GameScreen.barLeft = Screen.canvas.scaleX(150);
            GameScreen.barTop = Screen.canvas.scaleY(625);
            GameScreen.barStep = Screen.canvas.scaleX(5);
            GameScreen.soloWellX = Grid.originX = Screen.canvas.scaleX(41);
            GameScreen.soloWellY = Grid.originY = Screen.canvas.scaleY(0);
            GameScreen.matchWellX = Screen.canvas.scaleX(32);
            GameScreen.matchWellY = Screen.canvas.scaleY(0);
            GameScreen.matchNextLeft = Screen.canvas.scaleX(334);
            GameScreen.matchNextTop = Screen.canvas.scaleY(440);
            GameScreen.matchNextRight = GameScreen.matchNextLeft + Screen.canvas.scaleX(107);
            GameScreen.matchNextBottom = GameScreen.matchNextTop + Screen.canvas.scaleY(68);
            GameScreen.peerLeft = Screen.canvas.scaleX(304);
            GameScreen.peerTop = Screen.canvas.scaleY(28);
            // Here the left edges are scaleX(0), scaleX(120) and so on, without the +1 used
            // elsewhere. With right edges at 119, 239, 359 and 479, column n still ends before
            // column n + 1 starts.
            Grid.colLeft = new int[]
                                   { Screen.canvas.scaleX(0), 
                                         Screen.canvas.scaleX(120), Screen.canvas.scaleX(240),
                                         Screen.canvas.scaleX(360) };
            Grid.rowTop = new int[]
                                  { Screen.canvas.scaleY(546), 
                                        Screen.canvas.scaleY(546), Screen.canvas.scaleY(546),
                                        Screen.canvas.scaleY(546) };
            Grid.rowBottom = new int[]
                                     { Screen.canvas.scaleY(660), 
                                           Screen.canvas.scaleY(660), Screen.canvas.scaleY(660),
                                           Screen.canvas.scaleY(660) };
            Grid.rowCenter = new int[]
                                     { Screen.canvas.scaleY(628), 
                                           Screen.canvas.scaleY(628), Screen.canvas.scaleY(628),
                                           Screen.canvas.scaleY(628) };
            break;
         case 320:
            // Width 320 widens the level and score boxes to scaleX(134) and moves the solo well to
            // 17 across.
            GameScreen.levelLeft = Screen.canvas.scaleX(343);
            GameScreen.levelTop = Screen.canvas.scaleY(210) - marginSize;
            GameScreen.levelRight = GameScreen.levelLeft + Screen.canvas.scaleX(134);
            GameScreen.scoreLeft = Screen.canvas.scaleX(343);
            GameScreen.scoreTop = Screen.canvas.scaleY(297) - marginSize;
            GameScreen.scoreRight = GameScreen.scoreLeft + Screen.canvas.scaleX(134);
            GameScreen.scoreBottom = GameScreen.scoreTop + doubleMargin;
            GameScreen.soloNextLeft = Screen.canvas.scaleX(366);
            GameScreen.soloNextTop = Screen.canvas.scaleY(488);
            GameScreen.soloNextRight = GameScreen.soloNextLeft + Screen.canvas.scaleX(76);
            GameScreen.soloNextBottom = GameScreen.soloNextTop + Screen.canvas.scaleY(152);
            GameScreen.barLeft = Screen.canvas.scaleX(340);
            GameScreen.barTop = Screen.canvas.scaleY(382);
            GameScreen.barStep = Screen.canvas.scaleX(3);
            GameScreen.soloWellX = Grid.originX = Screen.canvas.scaleX(17);
            // A negative reference offset moves the well's origin above the canvas top at this
            // width.
            GameScreen.soloWellY = Grid.originY = Screen.canvas.scaleY(-9);
            GameScreen.matchWellX = Screen.canvas.scaleX(22);
            GameScreen.matchWellY = Screen.canvas.scaleY(0);
            GameScreen.matchNextLeft = Screen.canvas.scaleX(318);
            GameScreen.matchNextTop = Screen.canvas.scaleY(464);
            // Here the next box's right and bottom edges are absolute, not offsets from matchNextLeft or

            // matchNextTop as in the other cases.
            GameScreen.matchNextRight = Screen.canvas.scaleX(440);
            GameScreen.matchNextBottom = Screen.canvas.scaleY(535);
            GameScreen.peerLeft = Screen.canvas.scaleX(297);
            GameScreen.peerTop = Screen.canvas.scaleY(35);
            Grid.colLeft = new int[]
                                   { Screen.canvas.scaleX(0) + 1, 
                                         Screen.canvas.scaleX(120) + 1,
                                         Screen.canvas.scaleX(240) + 1,
                                         Screen.canvas.scaleX(360) + 1 };
            Grid.rowTop = new int[]
                                  { Screen.canvas.scaleY(552), 
                                        Screen.canvas.scaleY(552), Screen.canvas.scaleY(552),
                                        Screen.canvas.scaleY(552) };
            Grid.rowBottom = new int[]
                                     { Screen.canvas.scaleY(672), 
                                           Screen.canvas.scaleY(672), Screen.canvas.scaleY(672),
                                           Screen.canvas.scaleY(672) };
            Grid.rowCenter = new int[]
                                     { Screen.canvas.scaleY(640), 
                                           Screen.canvas.scaleY(640), Screen.canvas.scaleY(640),
                                           Screen.canvas.scaleY(640) };
         }
         // This runs after the inner switch for both widths, so peerLeft and peerTop must already
         // be set there.
         GameScreen.peerRight = GameScreen.peerLeft + Screen.canvas.scaleX(165);
         // At width 240 or 320 the box is scaleY(367) tall, measured from peerTop 28 or 35.
         GameScreen.peerBottom = GameScreen.peerTop + Screen.canvas.scaleY(367);
         break;
      case 4:
         // Layout 4 sets everything except the next box and the other player's box directly. Those
         // come from the inner switch below, which covers every width.
         GameScreen.levelLeft = Screen.canvas.scaleX(362);
         GameScreen.levelTop = Screen.canvas.scaleY(195) - marginSize;
         GameScreen.levelRight = GameScreen.levelLeft + Screen.canvas.scaleX(108);
         GameScreen.scoreLeft = Screen.canvas.scaleX(362);
         GameScreen.scoreTop = Screen.canvas.scaleY(283) - marginSize;
         GameScreen.scoreRight = GameScreen.scoreLeft + Screen.canvas.scaleX(108);
         GameScreen.scoreBottom = GameScreen.scoreTop + doubleMargin;
         GameScreen.soloNextLeft = Screen.canvas.scaleX(374);
         GameScreen.soloNextTop = Screen.canvas.scaleY(422);
         GameScreen.soloNextRight = GameScreen.soloNextLeft + Screen.canvas.scaleX(66);
         GameScreen.soloNextBottom = GameScreen.soloNextTop + Screen.canvas.scaleY(119);
         GameScreen.barLeft = Screen.canvas.scaleX(154);
         GameScreen.barTop = Screen.canvas.scaleY(595);
         GameScreen.barStep = Screen.canvas.scaleX(4);
         IntroScreen.clipLeft = Screen.canvas.scaleX(64);
         IntroScreen.clipTop = Screen.canvas.scaleY(216);
         IntroScreen.clipRight = IntroScreen.clipLeft + Screen.canvas.scaleX(350);
         IntroScreen.clipBottom = IntroScreen.clipTop + Screen.canvas.scaleY(370);
         IntroScreen.waveTop = Screen.canvas.scaleY(306);
         IntroScreen.linesTop = Screen.canvas.scaleY(306);
         GameScreen.soloWellX = Grid.originX = Screen.canvas.scaleX(41);
         GameScreen.soloWellY = Grid.originY = Screen.canvas.scaleY(0);
         GameScreen.matchWellY = Screen.canvas.scaleY(0);
         GameScreen.matchWellX = Screen.canvas.scaleX(27);
         Grid.colLeft = new int[]
                                { Screen.canvas.scaleX(0) + 1, 
                                      Screen.canvas.scaleX(120) + 1,
                                      Screen.canvas.scaleX(240) + 1,
                                      Screen.canvas.scaleX(360) + 1 };
         Grid.colRight = new int[]
                                 { Screen.canvas.scaleX(119), 
                                       Screen.canvas.scaleX(239), Screen.canvas.scaleX(359),
                                       Screen.canvas.scaleX(479) };
         Grid.rowTop = new int[]
                               { Screen.canvas.scaleY(560), 
                                     Screen.canvas.scaleY(560), Screen.canvas.scaleY(560),
                                     Screen.canvas.scaleY(560) };
         Grid.rowBottom = new int[]
                                  { Screen.canvas.scaleY(668), 
                                        Screen.canvas.scaleY(668), Screen.canvas.scaleY(668),
                                        Screen.canvas.scaleY(668) };
         Grid.colCenter = new int[]
                                  { Screen.canvas.scaleX(60), 
                                        Screen.canvas.scaleX(180), Screen.canvas.scaleX(300),
                                        Screen.canvas.scaleX(420) };
         Grid.rowCenter = new int[]
                                  { Screen.canvas.scaleY(638), 
                                        Screen.canvas.scaleY(638), Screen.canvas.scaleY(638),
                                        Screen.canvas.scaleY(638) };
         // regionBottom is scaleY(790) here, not 800, so the column regions run from one row under
         // 668 down to 790.
         regionBottom = Screen.canvas.scaleY(790);
         // View width 480 gets its own next box and box for the other player's well. Every other
         // width takes the default branch, so layout 4 always sets these values.

         switch (engine.renderer.scaledWidth) {
         // At width 480 the next and peer boxes are given as absolute corners rather than an
         // origin plus size; the default branch does the same with different corners.
         case 480:
            GameScreen.matchNextLeft = Screen.canvas.scaleX(371);
            GameScreen.matchNextTop = Screen.canvas.scaleY(396);
            GameScreen.matchNextRight = Screen.canvas.scaleX(439);
            GameScreen.matchNextBottom = Screen.canvas.scaleY(516);
            GameScreen.peerLeft = Screen.canvas.scaleX(337);
            GameScreen.peerTop = Screen.canvas.scaleY(46);
            GameScreen.peerRight = Screen.canvas.scaleX(483);
            GameScreen.peerBottom = Screen.canvas.scaleY(339);
            break;
         default:
            GameScreen.matchNextLeft = Screen.canvas.scaleX(365);
            GameScreen.matchNextTop = Screen.canvas.scaleY(418);
            GameScreen.matchNextRight = Screen.canvas.scaleX(433);
            GameScreen.matchNextBottom = Screen.canvas.scaleY(538);
            GameScreen.peerLeft = Screen.canvas.scaleX(323);
            GameScreen.peerTop = Screen.canvas.scaleY(43);
            GameScreen.peerRight = Screen.canvas.scaleX(469);
            GameScreen.peerBottom = Screen.canvas.scaleY(336);
         }
      }

      // The piece atlas is loaded first, then the menu frame pieces.
      Screen.canvas.loadAtlas(0, 88, 2130706432);
      Screen.canvas.loadFrameAtlas();
      // One rect covering the whole screen, from (0, 0) to the canvas screen size.
      Screen.screenBounds = new Rect[]
                                { new Rect(
                                      0, 0, Screen.canvas.screenWidth, Screen.canvas.screenHeight) };
      // Two sets of redraw regions built from the Grid arrays. Both start with the strip from the
      // top down to one row above the grid row, followed by the four column areas from one row
      // below the grid down to regionBottom. The second set adds the four grid cells themselves,
      // giving 5 and 9 rects, so the Grid arrays must already be filled by the switch above.
      Screen.stageBoundSets = new Rect[][]
                                     { { new Rect(0, 0, Screen.canvas.screenWidth, Grid.rowTop[0] - 1),
                                           new Rect(Grid.colLeft[0], Grid.rowBottom[0] + 1, 
                                                 Grid.colRight[0], regionBottom),
                                           new Rect(Grid.colLeft[1], Grid.rowBottom[1] + 1, 
                                                 Grid.colRight[1], regionBottom),
                                           new Rect(Grid.colLeft[2], Grid.rowBottom[2] + 1,
                                                 Grid.colRight[2], regionBottom),
                                           new Rect(Grid.colLeft[3], Grid.rowBottom[3] + 1, 
                                                 Grid.colRight[3], regionBottom) },
                                           { new Rect(0, 0, Screen.canvas.screenWidth,
                                                 Grid.rowTop[0] - 1),
                                                 new Rect(Grid.colLeft[0], Grid.rowBottom[0] + 1, 
                                                       Grid.colRight[0], regionBottom),
                                                       new Rect(Grid.colLeft[1], 
                                                             Grid.rowBottom[1] + 1, 
                                                             Grid.colRight[1], regionBottom),
                                                             new Rect(Grid.colLeft[2],
                                                                   Grid.rowBottom[2] + 1, 
                                                                   Grid.colRight[2], regionBottom),
                                                                   new Rect(Grid.colLeft[3], 
                                                                         Grid.rowBottom[3] + 1, 
                                                                         Grid.colRight[3], regionBottom),
                                                                         new Rect(Grid.colLeft[0],
                                                                               Grid.rowTop[0], 
                                                                               Grid.colRight[0],
                                                                               Grid.rowBottom[0]),
                                                                               new Rect(Grid.colLeft[1],
                                                                                     Grid.rowTop[1], 
                                                                                     Grid.colRight[1],
                                                                                     Grid.rowBottom[1]),
                                                                                     new Rect(Grid.colLeft[2],
                                                                                           Grid.rowTop[2], 
                                                                                           Grid.colRight[2], Grid.rowBottom[2]),
                                                                                           new Rect(Grid.colLeft[3], Grid.rowTop[3], Grid.colRight[3], Grid.rowBottom[3]) } };

              // The tile animation is created before any update, because update reads
              // Screen.animation.running on every frame.
              Screen.animation = new TileAnimation();
              // The grid is built only after the layout switch has filled Grid's static
              // coordinates. It gets this controller and the game screen at index 7.
              Screen.grid = new Grid(this, (GameScreen)this.screens[7]);
              // Bluetooth setup runs only if the session is already enabled. enabled is then
              // replaced by the result of initialize, so a false return leaves the session
              // disabled from here on.
              if (session.enabled) {
                 session.enabled = session.initialize(new Text("Ziptrix"), new Text(""));
              }

              // Mode 0 opens the settings store for reading. The volume int is read before the
              // high scores because destroy writes them in that order, so changing either side
              // alone would misread the store. If the store cannot be opened, the volume falls
              // back to 60 and loadScores is not called.
              if (recordStore.open(configStoreName, 0)) {
                 int volume = recordStore.readInt();
                 HighScoreScreen.loadScores();
                 recordStore.close();
                 sound.setVolume(volume);
              } else {
                 sound.setVolume(60);
              }

              // Thirteen sound resource ids are loaded before the first screen is entered.
              sound.load(new int[] { 2130706432, 2130706448, 2130706464, 2130706480, 2130706482, 
                    2130706496, 2130706512, 2130706528, 2130706544, 2130706560,
                    2130706576, 2130706688, 2130706704 });
              // Entering screen 0 is the last step, so its enter runs with the fonts, layout,
              // grid, settings and sounds already set up.
              this.setScreen(0);
   }

   /**
    * One frame. The counter is bumped before the screen's update, and drawing state is reset
    * between update and draw, so each draw starts from a fresh state. currentScreen and
    * Screen.animation are used without null checks, so initialize must have run first.
    */
   public final void update() {
      Screen.frameCounter++;
      this.currentScreen.update();
      Screen.canvas.resetDrawing();
      // While a tile animation runs, the screen is not redrawn and fullRedraw stays set. The
      // animation still advances every frame.
      if (!Screen.animation.running) {
         this.currentScreen.draw();
         Screen.fullRedraw = false;
      }

      // advance runs after the running check, so any change advance makes to running only affects
      // the next frame's decision to draw.
      Screen.animation.advance();
   }

   /**
    * currentScreen is null until the first setScreen, so pause and resume do nothing before
    * initialize reaches setScreen(0).
    */
   public final void pause() {
      if (this.currentScreen != null) {
         this.currentScreen.onPause();
      }

   }

   public final void resume() {
      if (this.currentScreen != null) {
         this.currentScreen.onResume();
      }

   }

   /**
    * The current screen is told first. Then volume and scores are saved with mode 1, in the same
    * order initialize reads them, and finally the sounds are cleared.
    */
   public final void destroy() {
      if (this.currentScreen != null) {
         this.currentScreen.onDestroy();
      }

      // Mode 1 opens the store for writing. If it cannot be opened, nothing is saved, and destroy
      // still goes on to clear the sounds.
      if (recordStore.open(configStoreName, 1)) {
         recordStore.writeInt(sound.volume);
         HighScoreScreen.saveScores();
         recordStore.close();
      }

      if (sound != null) {
         sound.clear();
      }

   }

   /**
    * Switches screens without calling exit on the old one; that is a separate call through
    * exitScreen. screenIndex is assigned before the lookup, so an index outside 0 to 9 leaves
    * screenIndex changed while currentScreen still points at the old screen when
    * ArrayIndexOutOfBoundsException is thrown.
    */
   public final void setScreen(int index) {
      this.screenIndex = index;
      this.currentScreen = this.screens[this.screenIndex];
      this.currentScreen.enter();
      // Runs after the new screen's enter, so the engine's pointer state is cleared once the new
      // screen is in place.
      engine.clearPointerState();
   }

   /**
    * The controls are removed before the current screen's exit runs, so exit sees none
    * left.
    */
   public final void exitScreen() {
      Screen.controls.removeAllElements();
      this.currentScreen.exit();
   }

   /**
    * The grid is reset before the move to screen 7, so the game screen starts on a fresh grid for the
    * new stage.
    */
   public final void setStage(int stage) {
      // The value is stored without a check; the field's comment lists 1 and 2. It is set before
      // the grid reset and the move to screen 7.
      this.stage = stage;
      Screen.grid.reset();
      Screen.transitionTo(7);
   }

   public final void useGameBackground() {
      // An image id that drawRegion draws from then on.
      this.backgroundImage = 314;
   }

   // Redraws the given region.
   public final void drawRegion(Rect rect) {
      // Drawing happens only if the render target can be set; otherwise the call does nothing. The
      // clip is set from rect's four edges before the full background image is drawn at the
      // origin, so the image lines up with the screen rather than with rect.
      if (canvas.setRenderTarget(313)) {
         canvas.setClipRect(rect.left, rect.top, rect.right, rect.bottom);

         canvas.drawImage(this.backgroundImage, 0, 0);
      }
   }

   /**
    * Sets the flag that update clears after each completed draw. While a tile animation runs, no
    * draw happens, so the flag stays set until drawing resumes.
    */
   public static void markDirty() {
      Screen.fullRedraw = true;
   }



}
