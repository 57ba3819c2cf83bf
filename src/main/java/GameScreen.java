/**
 * Runs the play screen: stage 1 is a solo game, any other stage a two-player match over session,
 * whose packets are byte arrays typed by their first byte. enter loads images, composes the
 * background into image 313 and copies it to 314, and in a match the host sends a random seed that
 * the peer echoes so both seed the engine alike. update advances grid.step each frame unless an
 * animation, the pause menu or a peer pause is active, exchanges well snapshots and moves, and
 * settles the match by comparing elapsed times. draw repaints only flagged regions unless
 * fullRedraw is set.
 */
final class GameScreen extends Screen implements Handler {
	/**
	 * Type-6 finish packet; in update, bytes 1 to 4 are overwritten with the big-endian elapsed
	 * match time before it is sent.
	 */
	private static byte[] finishPacket= {6, 0, 0, 0, 0 };
	private static byte[] youLosePacket= {7 };

	private static byte[] pausePacket= {8 };

	private static byte[] resumePacket= {9 };

	static int levelLeft;
	static int levelTop;
	static int levelRight;
	static int scoreLeft;
	static int scoreTop;
	static int scoreRight;
	static int scoreBottom;
	static int nextLeft;
	static int nextTop;
	static int nextRight;
	static int nextBottom;
	static int soloNextLeft;
	static int soloNextTop;
	static int soloNextRight;
	static int soloNextBottom;
	static int matchNextLeft;
	static int matchNextTop;
	static int matchNextRight;
	static int matchNextBottom;
	static int barLeft;
	static int barTop;
	private static int barRight;
	private static int barBottom;
	static int barStep;
	static int soloWellX;
	static int soloWellY;
	static int matchWellX;
	static int matchWellY;
	static int peerLeft;
	static int peerTop;
	static int peerRight;
	static int peerBottom;
	/**
	 * Indexed by level modulo 6; index 0 gives 118, which no case of the overlay switch in enter
	 * handles, so no overlay is drawn for it.
	 */
	private static int[] backgroundIds= {118, 119, 120, 121, 122, 123 };

	/**
	 * Pressed images for touch regions 1 to 4, read as pressedButtonIds[i - 1] in draw, so region
	 * 3 uses 114 and region 4 uses 113.
	 */
	private static int[] pressedButtonIds= {111, 112, 114, 113 };

	boolean useLargeLayout;
	private int cellWidth;
	private int cellHeight;
	private byte[] wellPacket;
	private byte[] peerWell;

	boolean redrawWell= false;
	boolean redrawScore= false;
	private boolean redrawPeerWell= false;
	public int barWidth;
	private long matchStartTime;
	private WobblingSprite endSign;
	private long endSignDeadline;
	/**
	 * Static, so it is shared by all instances; set when a match starts, cleared when an end sign
	 * appears, the player quits or exit runs in a match, and read by onResume.
	 */
	private static boolean matchRunning;
	private boolean menuOpen, peerPaused;

	public final void enter() {
		peerPaused = false;
		menuOpen = false;
		canvas.releaseImage(89);
		canvas.releaseImage(90);
		canvas.releaseImage(91);
		canvas.releaseImage(92);
		canvas.releaseImage(93);
		// Stage 1 uses the solo layout and bar image; any other stage uses the match layout, with
		// peer cell size taken from atlas 126.
		if (controller.stage == 1) {
			nextLeft = soloNextLeft;
			nextTop = soloNextTop;
			nextRight = soloNextRight;
			nextBottom = soloNextBottom;
			canvas.loadImageSlot(115, 2130706736);
			canvas.loadImageSlot(117, 2130706768);
			useLargeLayout = false;
			// Bar bounds come from the size of image 117, which draw clips to the current
			// barWidth.
			barRight = barLeft + canvas.getImageWidth(117);
			barBottom = barTop + canvas.getImageHeight(117);
			grid.x = soloWellX;
			grid.y = soloWellY;
			Grid.applyLayout(0);
		} else {
			nextLeft = matchNextLeft;
			nextTop = matchNextTop;
			nextRight = matchNextRight;
			nextBottom = matchNextBottom;
			canvas.loadAtlas(126, 88, 2130706912);
			cellWidth = canvas.getImageWidth(126);
			cellHeight = canvas.getImageHeight(126);
			canvas.loadImageSlot(214, 2130706928);
			canvas.loadImageSlot(215, 2130706944);
			canvas.loadImageSlot(216, 2130706960);
			canvas.loadAtlas(305, 2, 2130706992);
			canvas.loadAtlas(307, 2, 2130707008);
			canvas.loadAtlas(309, 2, 2130707024);
			canvas.loadAtlas(311, 2, 2130707040);
			grid.x = matchWellX;
			grid.y = matchWellY;
			// One type byte plus 200 cells, a 10 by 20 well, which grid.writeWell fills from
			// offset 1.
			wellPacket = new byte[201];
			wellPacket[0] = 2;
			// True only for 240x320, 240x360 and 320x480 scaled screens; && binds tighter than ||,
			// so 320x360 gives false.
			useLargeLayout= canvas.scaledWidth == 240 && (
					canvas.scaledHeight == 320 || canvas.scaledHeight == 360) ||
					canvas.scaledWidth == 320 && canvas.scaledHeight == 480;
			if (useLargeLayout) {
				canvas.loadAtlas(217, 88, 2130706976);
				Grid.applyLayout(217);
			} else {
				Grid.applyLayout(0);
			}
		}
		// Image 313 receives the composed background, which is then copied into 314 further down.
		canvas.createImage(314, canvas.scaledWidth, canvas.scaledHeight);
		canvas.setBackgroundImage(313);
		controller.useGameBackground();
		selectStageRegions();
		canvas.loadImageSlot(111, 2130706672);
		canvas.loadImageSlot(112, 2130706688);
		canvas.loadImageSlot(113, 2130706704);
		canvas.loadImageSlot(114, 2130706720);
		registerStageRegions();
		if (controller.stage == 2) {
			// the host picks the random seed and the peer echoes it back
			if (isHost) {
				// The seed is below 65536 and sent high byte first, e.g. 0x1234 goes out as {1,
				// 0x12, 0x34}; any reply counts as the echo, and a failed send or receive drops
				// back to screen 2.
				int seed = engine.nextRandom(65536);
				if (!session.sendPacket(new byte[] { 1, (byte) (seed >> 8),(byte) seed}))
				{
					showScreen(2);
					return ;
				}
				if (session.receiveCommand() == null) {
					showScreen(2);
					return ;
				}
				engine.seedRandom(seed);
			} else {
				session.flush();
				byte[] packet;
				if ((packet = session.receiveCommand()) == null) {
					showScreen(2);
					return ;
				}
				if (!session.sendPacket(packet)) {
					showScreen(2);
					return ;
				}
				// The masks undo sign extension: a byte 0xB3 reads as -77, and & 0xFF00 after the
				// shift restores 0xB300.
				int seed = (packet[1] << 8) & 0xFF00 | packet[2] & 0xFF;
				engine.seedRandom(seed);
				try {
					Thread.sleep(15L);
				} catch (Exception ex1) {
				}

			}
			// Start time for the elapsed value sent in the finish packet.
			matchStartTime = GameView.currentTime();
			matchRunning = true;
		}

		// For example level 7 gives 7 % 6 = 1, so overlay 119 is drawn at the well origin.
		int choice = grid.getLevel() % backgroundIds.length;
		if (canvas.setRenderTarget(313)) {
			int layerId;
				if (controller.stage == 1) {
					canvas.loadImageSlot(layerId= 118,2130706784);
				} else {
					canvas.loadImageSlot(layerId= 125,2130706896);
				}
			canvas.resetClip();
			canvas.drawImage(layerId, 0, 0);
			canvas.releaseImage(layerId);

			if (controller.stage == 1) {
				int choiceId;
				switch (choiceId= backgroundIds[choice]) {
				case 119:
					canvas.loadImageSlot(119, 2130706800);
					canvas.drawImage(choiceId, grid.x, grid.y);
					canvas.releaseImage(119);
					break;

				case 120:
					canvas.loadImageSlot(120, 2130706816);
					canvas.drawImage(choiceId, grid.x, grid.y);
					canvas.releaseImage(120);
					break;

				case 121:
					canvas.loadImageSlot(121, 2130706832);
					canvas.drawImage(choiceId, grid.x, grid.y);
					canvas.releaseImage(121);
					break;

				case 122:
					canvas.loadImageSlot(122, 2130706848);
					canvas.drawImage(choiceId, grid.x, grid.y);
					canvas.releaseImage(122);
					break;

				case 123:
					canvas.loadImageSlot(123, 2130706864);
					canvas.drawImage(choiceId, grid.x, grid.y);
					canvas.releaseImage(123);
				}
			}

			// With fewer than 20 rows, image 116 is drawn directly below the last row.
			if (grid.rowCount < 20) {
				canvas.loadImageSlot(116, 2130706752);
				canvas.drawImage(116, grid.x, grid.y + grid.rowCount * Grid.cellHeight);
				canvas.releaseImage(116);
			}

			if (canvas.setRenderTarget(314)) {
				canvas.resetClip();

				canvas.drawImage(313, 0, 0);

			}
		}
		grid.reset();
		sound.clear();
		sound.playLoop(1, 1);
	}

	public final void update() {
		refreshIfIdle();

		if (!animation.running) {
			if (menuOpen) {
				updateControls();
			} else if (peerPaused) {
				updateControls();
				if (controller.stage > 1) {
					byte[] packet= session.pollPacket();

					while (packet != null) {
						switch (packet[0]) {
						case 6:
							controls.removeAllElements();
							peerPaused= false;
							resumePlay();
							showEndSign(216);
							sound.clear();
							sound.playLoop(4, 1);
							return ;

						case 9:
							controls.removeAllElements();
							peerPaused= false;
							resumePlay();
							return ;
						}
						packet= session.pollPacket();
					}

				}
			} else {
				if (endSign != null) {
					// The end sign stays until its deadline or button 3; outside stage 2, a score
					// at least the sixth table entry leads to screen 9, otherwise to screen 2.
					if (GameView.currentTime() >= endSignDeadline ||
							(engine.button3History == 1)) {
						if (controller.stage != 2 && grid.score >= HighScoreScreen.scores[5])
						{
							transitionTo(9);
						} else
						{
							transitionTo(2);
						}
					}
				} else
				{
					frame: switch (grid.step()) {
					case 1:
						// Step result 1 goes to screen 8 while lives remain; with none left it
						// only flushes and waits.
						if (grid.getLives() > 0) {
							transitionTo(8);
						} else
						{
							MenuControl.flushAndWait();
						}
						break;

					case 2:
						if (controller.stage == 1) {
							showEndSign(115);
							sound.clear();
							sound.playLoop(3, 1);
							break;
						}

						// send the elapsed time and compare it with the peer's
						long elapsed= GameView.currentTime() - matchStartTime;
						// Big-endian low 32 bits of the elapsed time, e.g. 70000 (0x00011170)
						// becomes 0, 1, 17, 112.
						finishPacket[1] = (byte) ((elapsed >> 24) & 255L);
						finishPacket[2] = (byte) ((elapsed >> 16) & 255L);
						finishPacket[3] = (byte) ((elapsed >> 8) & 255L);
						finishPacket[4] = (byte) (elapsed & 255L);
						session.sendPacket(finishPacket);
						// Waits with timeout 10000 for the first reply and 5000 for each later
						// one, skipping other packet types; when a wait returns null the loop ends
						// and play returns to screen 2.
						for (byte[] packet = session.receiveWithTimeout(10000L); packet != null; packet = session
								.receiveWithTimeout(5000L)) {
							switch (packet[0]) {
							case 6:
								// A longer own time than the peer's shows sign 216 with loop 4; an
								// equal or shorter one shows 215 with loop 3, as a type-7 reply
								// does.
								if (elapsed > ((packet[1] & 0xFF) << 24) + ((packet[2] & 0xFF) << 16) + ((packet[3] & 0xFF) << 8)
										+ (packet[4] & 0xFF))
								{
									showEndSign(216);
									sound.clear();
									sound.playLoop(4, 1);
								} else
								{
									showEndSign(215);
									sound.clear();
									sound.playLoop(3, 1);
								}
								break frame;

							case 7:
								showEndSign(215);
								sound.clear();
								sound.playLoop(3, 1);
								break frame;
							}
						}
						transitionTo(2);
						break;

					default:
						if (controller.stage == 2) {
							// A well snapshot is queued every fourth frame, but the session is
							// flushed every frame.
							if (frameCounter % 4 == 0) {
								grid.writeWell(wellPacket, 1);
								session.sendBuffered(wellPacket);
							}
							session.flush();
							byte[] packet;
							if ((packet = session.pollPacket()) != null) {
								switch (packet[0]) {
								case 8:
									peerPaused = true;
									buildList(engine.getText(46), this);
									return;

								case 2:
									// Shorter snapshots are ignored, so drawPeerWell can read
									// indices 1 to 200.
									if (packet.length >= wellPacket.length) {
										peerWell = packet;
										redrawPeerWell = true;
									}
									break;

								case 3:
									grid.dropPiece();
									break;

								case 5:
									grid.swapPieces();
									break;

								case 6:
									// The peer finished while this side is still playing: reply
									// with type 7 and show sign 216.
									session.sendPacket(youLosePacket);
									showEndSign(216);
									sound.clear();
									sound.playLoop(4, 1);
								break;

							case 4:
									// Type 4 takes one row away from this well.
									grid.setRowCount(grid.rowCount - 1);
 								break;
								}
							}
						}
						break;
					}
				}

				// Button 8 opens the pause picker with items from texts 43, 16/17, 18 to 27 and
				// 44, and in a match tells the peer with a pause packet.
				if (engine.button8History == 2) {
					menuOpen = true;
					engine.clearTouchRegions();
					ItemPicker picker= buildPicker(8, canvas.scaleY(600), this);


					picker.addItem(new MenuItem(engine.getText(43), selectorIds));

					int index= 0;
					// The sound choice starts at index 1 when sound is not running.
					if (!sound.running)
					{
						index++;
					}
					picker.addItem(new MenuItem(new Text[] { engine.getText(16), engine.getText(17) }, optionIds,true, index));

					// The volume index is volume / 10 - 1, floored at 0; e.g. volume 70 selects
					// index 6.
					picker.addItem(new MenuItem(new Text[] { engine.getText(18), engine.getText(19), engine.getText(20), engine.getText(21), engine.getText(22), engine.getText(23), engine.getText(24), engine.getText(25), engine.getText(26), engine.getText(27)}, optionIds, false, Math.max(sound.volume / 10 - 1, 0)));

					picker.addItem(new MenuItem(engine.getText(44), selectorIds));

					picker.layout(0);

					canvas.resetClip();
					drawCenteredFrame( picker.totalHeight + canvas.scaleY(100));
					engine.allocateExtras();
					addControl(picker);
					picker.paint();
					sendPausePacket();
				}
			}
		}
	}

	public final void exit() {
		canvas.releaseImage(111);
		canvas.releaseImage(112);
		canvas.releaseImage(113);
		canvas.releaseImage(114);
		if (controller.stage == 1) {
			canvas.releaseImage(117);
			canvas.releaseImage(115);
		} else {
			canvas.releaseImage(126);
			canvas.releaseImage(214);
			canvas.releaseImage(215);
			canvas.releaseImage(216);
			canvas.releaseImage(305);
			canvas.releaseImage(307);
			canvas.releaseImage(309);
			canvas.releaseImage(311);
			if (useLargeLayout) {
				canvas.releaseImage(217);
			}
			peerWell = null;
			wellPacket = null;
			matchRunning = false;
		}
		canvas.releaseImage(314);
		endSign = null;
		// Menu music restarts only when leaving for screen 2 or 9.
		if (pendingScreen == 2 || pendingScreen == 9) {
			sound.clear();
			sound.playLoop(0, -1);
		}
	}

	public final void onPause() {
		sendPausePacket();
	}

	/**
	 * In a match, sends the type-9 packet that a paused peer treats as resume.
	 */
	public final void onDestroy() {
		if (controller.stage > 1) {
			session.sendPacket(resumePacket);
		}
	}

	public final void draw() {
		// The menu or peer-pause overlay replaces all gameplay drawing.
		if (menuOpen | peerPaused) {
			if (fullRedraw) {
				redrawMenuFrame();
			}
			paintControls();
		} else {
			// On a partial redraw each dirty region is cleared before repainting; a full redraw
			// skips the clears.
			if (!fullRedraw) {
				if (redrawWell) {
					canvas.fillClippedRect(nextLeft, nextTop, nextRight, nextBottom);
				}
				if (controller.stage == 1) {
					if (grid.barTargetWidth - barWidth != 0) {
						canvas.fillClippedRect(barLeft, barTop, barRight, barBottom);
					}
					if (redrawScore) {
						canvas.fillClippedRect(scoreLeft, scoreTop, scoreRight, scoreBottom);
					}
				} else if (redrawPeerWell) {
					canvas.fillClippedRect(peerLeft, peerTop, peerRight, peerBottom);
				}
				if (endSign != null) {
					canvas.fillClippedRect(grid.x, grid.y, grid.x + grid.width, grid.y + grid.height);
				}
			}
			if (redrawWell || fullRedraw) {
				grid.draw();
				redrawWell= false;
			}
			if (controller.stage == 1) {
				int delta= grid.barTargetWidth - barWidth;
				if (delta != 0|| fullRedraw) {
					// The bar moves one barStep per draw toward grid.barTargetWidth, clamped to 0
					// and barFullWidth; e.g. width 30, target 46, step 8 goes to 38, then 46.
					if (delta < 0) {
						barWidth = Math.max(barWidth - barStep, 0);
					} else if (delta > 0) {
						barWidth = Math.min(barWidth + barStep, grid.barFullWidth);
					}
					canvas.setClipRect(barLeft, barTop, barLeft + barWidth, barBottom);
					canvas.drawImage(117, barLeft, barTop);
				}
				if (redrawScore || fullRedraw) {
					canvas.resetClip();
					canvas.setFont(fonts[0]);
					canvas.drawTextAligned(new Text(grid.score + ""), scoreRight, scoreTop, 1);
					redrawScore= false;
				}
				if (fullRedraw) {
					canvas.resetClip();
					canvas.setFont(fonts[0]);
					// The level is shown one-based and centred between levelLeft and levelRight; +
					// binds before >>.
					canvas.drawTextAligned(new Text(grid.level + 1 + ""), levelLeft + levelRight >> 1, levelTop, 5);
				}
			} else {
				if (redrawPeerWell || fullRedraw) {
					drawPeerWell();
					redrawPeerWell= false;
				}
				grid.drawItems(fullRedraw);
			}
			// For regions 1 to 4, state 1 erases the pressed image once and resets to 0, and state
			// 2 draws the pressed image.
			for (int i= 1; i <= 4; i++) {
				switch (stageStates[i]) {
				case 1:
					if (!fullRedraw) {
						canvas.fillRectArea(stageBounds[i]);
					}
					stageStates[i] = 0;
					break;

				case 2:
					canvas.drawImage(pressedButtonIds[i - 1], stageBounds[i].left, stageBounds[i].top);
					break;
				}
			}
			// endSign.update() decides whether the sign is drawn this frame; the drawing is
			// clipped to the well.
			if (endSign != null && endSign.update()) {

				canvas.setClipRect(grid.x, grid.y, grid.x + grid.width, grid.y + grid.height);
				endSign.draw();
			}
		}
	}

	public final boolean onPress(ItemPicker picker, int option) {
		switch (option) {
		case 1:
		case 2:
			sound.toggle();
			break;
		case 0:
			break;

		// Option 13 leaves for screen 2, first sending the finish packet in a match.
		case 13:
			if (controller.stage > 1) {
				session.sendPacket(finishPacket);
				matchRunning = false;
			}
			transitionTo(2);
			break;

		default:
			int volume;
			// Options 3 to 12 set volume 10 to 100; e.g. option 5 gives 30.
			if ((volume = option - 2) > 0 && volume <= 10) {
				sound.setVolume(volume * 10);
			}
		}
		return false;
	}

	public final boolean onRelease(ItemPicker menu, int option) {
		switch (option) {
		case 0:

			// Option 0 closes the picker, resumes play and, in a match, sends the resume packet;
			// returning true reports it handled.
			menu.active = false;
			menuOpen = false;
			resumePlay();
			if (controller.stage > 1) {
				session.sendPacket(resumePacket);
			}
			return true;
		}

		return false;
	}

	public final boolean onScroll() {
		return false;
	}

	public final boolean onScrolledTo(int index) {
		return false;
	}

	private void resumePlay() {
		fullRedraw = true;
		refreshIfIdle();
		// Resuming with an end sign shown gives it 5000 more from now; touch then covers the whole
		// screen instead of the stage regions.
		if (endSign != null) {
			endSignDeadline = GameView.currentTime() + 5000L;
		}
		if (endSign == null) {
			registerStageRegions();
		} else
		{
			registerScreenTouch();
		}
	}

	private void showEndSign(int layerId) {
		matchRunning = false;
		// Centred on the well, shifted right by a scaled 4.
		endSign = new WobblingSprite(layerId, 0, canvas.scaleX(4) + grid.x + (grid.width >> 1), canvas.scaleY(340), canvas
				.scaleY(600));
		// The sign leaves on its own after 7000, or earlier on button 3.
		endSignDeadline = GameView.currentTime() + 7000L;
		registerScreenTouch();
	}

	private static void sendPausePacket() {
		if (controller.stage > 1) {
			session.sendPacket(pausePacket);
		}
	}

	// the other player's well is 10 cells wide and 20 cells tall; negative cells stay empty
	private void drawPeerWell() {
		if (peerWell != null) {
			// Index 1 skips the type byte; cells are read row by row, and a value v draws image
			// 126 + v.
			int index= 1;
			int maxX= peerLeft + 10 * cellWidth;
			int startX= peerLeft;
			int y;
			int maxY= (y= peerTop) + 20 * cellHeight;
			for (; y < maxY; y += cellHeight) {
				for (int x= startX; x < maxX; x += cellWidth) {
					byte cell;
					if ((cell= peerWell[index++])>= 0) {
						canvas.drawImage(cell + 126, x, y);
					}
				}
			}
		}
	}

	public final void onResume() {
		// While a match is still running, resuming sends the finish packet and then sleeps one
		// second.
		if (matchRunning && controller.stage > 1) {
			session.sendPacket(finishPacket);
			try {
				Thread.sleep(1000L);
			} catch (Exception ex) {
			}
		}
	}
}
