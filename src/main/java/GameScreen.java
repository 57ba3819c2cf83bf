final class GameScreen extends Screen implements Handler {
	private static byte[] pingPacket= {6, 0, 0, 0, 0 };
	private static byte[] cancelPacket= {7 };

	private static byte[] resumePacket= {8 };

	private static byte[] pausePacket= {9 };

	static int hudX;
	static int hudY;
	static int hudRight;
	static int cursorX;
	static int cursorY;
	static int cursorScreenX;
	static int cursorScreenY;
	static int mapLeft;
	static int mapTop;
	static int mapRight;
	static int mapBottom;
	static int mapStartX;
	static int mapStartY;
	static int mapEndX;
	static int mapEndY;
	static int panelLeft;
	static int panelTop;
	static int panelRight;
	static int panelBottom;
	static int scoreX;
	static int scoreY;
	private static int infoX;
	private static int infoY;
	static int scrollStep;
	static int slotX;
	static int slotY;
	static int slotLeft;
	static int slotTop;
	static int gridLeft;
	static int gridTop;
	static int gridRight;
	static int gridBottom;
	private static int[] choiceIds= {118, 119, 120, 121, 122, 123 };

	private static int[] keyCodes= {111, 112, 114, 113 };

	boolean useLargeLayout;
	private int cellWidth;
	private int cellHeight;
	private byte[] levelBuffer;
	private byte[] mapData;

	boolean redrawMap= false;
	boolean redrawScore= false;
	private boolean redrawGrid= false;
	public int scrollOffset;
	private long syncStartTime;
	private WobblingSprite dialog;
	private long dialogDeadline;
	private static boolean syncPending;
	private boolean menuOpen, awaitingReply;

	public final void enter() {
		awaitingReply = false;
		menuOpen = false;
		canvas.releaseImage(89);
		canvas.releaseImage(90);
		canvas.releaseImage(91);
		canvas.releaseImage(92);
		canvas.releaseImage(93);
		if (controller.stage == 1) {
			mapLeft = mapStartX;
			mapTop = mapStartY;
			mapRight = mapEndX;
			mapBottom = mapEndY;
			canvas.loadImageSlot(115, 2130706736);
			canvas.loadImageSlot(117, 2130706768);
			useLargeLayout = false;
			infoX = scoreX + canvas.getImageWidth(117);
			infoY = scoreY + canvas.getImageHeight(117);
			grid.x = slotX;
			grid.y = slotY;
			Grid.applyLayout(0);
		} else {
			mapLeft = panelLeft;
			mapTop = panelTop;
			mapRight = panelRight;
			mapBottom = panelBottom;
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
			grid.x = slotLeft;
			grid.y = slotTop;
			levelBuffer = new byte[201];
			levelBuffer[0] = 2;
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
		canvas.createImage(314, canvas.scaledWidth, canvas.scaledHeight);
		canvas.setOverlayImage(313);
		controller.resetDelay();
		selectStageRegions();
		canvas.loadImageSlot(111, 2130706672);
		canvas.loadImageSlot(112, 2130706688);
		canvas. loadImageSlot(113, 2130706704);
		canvas.loadImageSlot(114, 2130706720);
		registerStageRegions();
		if (controller.stage == 2) {
			// the host picks the random seed and the peer echoes it back
			if (isHost) {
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
				int seed = (packet[1] << 8) & 0xFF00 | packet[2] & 0xFF;
				engine.seedRandom(seed);
				try {
					Thread.sleep(15L);
				} catch (Exception ex1) {
				}

			}
			syncStartTime = GameView.currentTime();
			syncPending = true;
		}

		int choice = grid.getLevel() % choiceIds.length;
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
				switch (choiceId= choiceIds[choice]) {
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
			} else if (awaitingReply) {
				updateControls();
				if (controller.stage > 1) {
					byte[] packet= session.pollPacket();

					while (packet != null) {
						switch (packet[0]) {
						case 6:
							controls.removeAllElements();
							awaitingReply= false;
							startSync();
							showDialog(216);
							sound.clear();
							sound.playLoop(4, 1);
							return ;

						case 9:
							controls.removeAllElements();
							awaitingReply= false;
							startSync();
							return ;
						}
						packet= session.pollPacket();
					}

				}
			} else {
				if (dialog != null) {
					if (GameView.currentTime() >= dialogDeadline ||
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
					lable2: switch (grid.step()) {
					case 1:
						if (grid.getLives() > 0) {
							transitionTo(8);
						} else
						{
							MenuControl.flushAndWait();
						}
						break;

					case 2:
						if (controller.stage == 1) {
							showDialog(115);
							sound.clear();
							sound.playLoop(3, 1);
							break;
						}

						// send the elapsed time and compare it with the peer's
						long elapsed= GameView.currentTime() - syncStartTime;
						pingPacket[1] = (byte) (int) ((elapsed >> 24) & 255L);
						pingPacket[2] = (byte) (int) ((elapsed >> 16) & 255L);
						pingPacket[3] = (byte) (int) ((elapsed >> 8) & 255L);
						pingPacket[4] = (byte) (int) (elapsed & 255L);
						session.sendPacket(pingPacket);
						for (byte[] packet = session.receiveWithTimeout(10000L); packet != null; packet = session
								.receiveWithTimeout(5000L)) {
							switch (packet[0]) {
							case 6:
								if (elapsed > ((packet[1] & 0xFF) << 24) + ((packet[2] & 0xFF) << 16) + ((packet[3] & 0xFF) << 8)
										+ (packet[4] & 0xFF))
								{
									showDialog(216);
									sound.clear();
									sound.playLoop(4, 1);
								} else
								{
									showDialog(215);
									sound.clear();
									sound.playLoop(3, 1);
								}
								break lable2;

							case 7:
								showDialog(215);
								sound.clear();
								sound.playLoop(3, 1);
								break lable2;
							}
						}
						transitionTo(2);
						break;

					default:
						if (controller.stage == 2) {
							if (frameCounter % 4 == 0) {
								grid.writeWell(levelBuffer, 1);
								session.sendBuffered(levelBuffer);
							}
							session.flush();
							byte[] packet;
							if ((packet = session.pollPacket()) != null) {
								switch (packet[0]) {
								case 8:
									awaitingReply = true;
									buildList(engine.getText(46), this);
									return;

								case 2:
									if (packet.length >= levelBuffer.length) {
										mapData = packet;
										redrawGrid = true;
									}
									break;

								case 3:
									grid.dropPiece();
									break;

								case 5:
									grid.swapPieces();
									break;

								case 6:
									session.sendPacket(cancelPacket);
									showDialog(216);
									sound.clear();
									sound.playLoop(4, 1);
								break;

							case 4:
									grid.setRowCount(grid.rowCount - 1);
 								break;
								}
							}
						}
						break;
					}
				}

				if (engine.button8History == 2) {
					menuOpen = true;
					engine.clearTouchRegions();
					ItemPicker picker= buildPicker(8, canvas.scaleY(600), this);


					picker.addItem(new MenuItem(engine.getText(43), selectorIds));

					int index= 0;
					if (!sound.running)
					{
						index++;
					}
					picker.addItem(new MenuItem(new Text[] { engine.getText(16), engine.getText(17) }, optionIds,true, index));

					picker.addItem(new MenuItem(new Text[] { engine.getText(18), engine.getText(19), engine.getText(20), engine.getText(21), engine.getText(22), engine.getText(23), engine.getText(24), engine.getText(25), engine.getText(26), engine.getText(27)}, optionIds, false, Math.max(sound.volume / 10 - 1, 0)));

					picker.addItem(new MenuItem(engine.getText(44), selectorIds));

					picker.layout(0);

					canvas.resetClip();
					showCentered( picker.totalHeight + canvas.scaleY(100));
					engine.allocateExtras();
					addControl(picker);
					picker.paint();
					sendResumePacket();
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
			mapData = null;
			levelBuffer = null;
			syncPending = false;
		}
		canvas.releaseImage(314);
		dialog = null;
		if (pendingScreen == 2 || pendingScreen == 9) {
			sound.clear();
			sound.playLoop(0, -1);
		}
	}

	public final void onPause() {
		sendResumePacket();
	}

	public final void onDestroy() {
		if (controller.stage > 1) {
			session.sendPacket(pausePacket);
		}
	}

	public final void draw() {
		if (menuOpen | awaitingReply) {
			if (fullRedraw) {
				redrawMenuFrame();
			}
			paintControls();
		} else {
			if (!fullRedraw) {
				if (redrawMap) {
					canvas.fillClippedRect(mapLeft, mapTop, mapRight, mapBottom);
				}
				if (controller.stage == 1) {
					if (grid.barTargetWidth - scrollOffset != 0) {
						canvas.fillClippedRect(scoreX, scoreY, infoX, infoY);
					}
					if (redrawScore) {
						canvas.fillClippedRect(cursorX, cursorY, cursorScreenX, cursorScreenY);
					}
				} else if (redrawGrid) {
					canvas.fillClippedRect(gridLeft, gridTop, gridRight, gridBottom);
				}
				if (dialog != null) {
					canvas.fillClippedRect(grid.x, grid.y, grid.x + grid.width, grid.y + grid.height);
				}
			}
			if (redrawMap || fullRedraw) {
				grid.draw();
				redrawMap= false;
			}
			if (controller.stage == 1) {
				int delta= grid.barTargetWidth - scrollOffset;
				if (delta != 0|| fullRedraw) {
					if (delta < 0) {
						scrollOffset = Math.max(scrollOffset - scrollStep, 0);
					} else if (delta > 0) {
						scrollOffset = Math.min(scrollOffset + scrollStep, grid.barFullWidth);
					}
					canvas.setClipRect(scoreX, scoreY, scoreX + scrollOffset, infoY);
					canvas.drawImage(117, scoreX, scoreY);
				}
				if (redrawScore || fullRedraw) {
					canvas.resetClip();
					canvas.setFont(fonts[0]);
					canvas.drawTextAligned(new Text(grid.score + ""), cursorScreenX, cursorY, 1);
					redrawScore= false;
				}
				if (fullRedraw) {
					canvas.resetClip();
					canvas.setFont(fonts[0]);
					canvas.drawTextAligned(new Text(grid.level + 1 + ""), hudX + hudRight >> 1, hudY, 5);
				}
			} else {
				if (redrawGrid || fullRedraw) {
					drawMap();
					redrawGrid= false;
				}
				grid.drawItems(fullRedraw);
			}
			for (int i= 1; i <= 4; i++) {
				switch (stageStates[i]) {
				case 1:
					if (!fullRedraw) {
						canvas.fillRectArea(stageBounds[i]);
					}
					stageStates[i] = 0;
					break;

				case 2:
					canvas.drawImage(keyCodes[i - 1], stageBounds[i].left, stageBounds[i].top);
					break;
				}
			}
			if (dialog != null && dialog.update()) {

				canvas.setClipRect(grid.x, grid.y, grid.x + grid.width, grid.y + grid.height);
				dialog.draw();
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

		case 13:
			if (controller.stage > 1) {
				session.sendPacket(pingPacket);
				syncPending = false;
			}
			transitionTo(2);
			break;

		default:
			int volume;
			if ((volume = option - 3 + 1) > 0 && volume <= 10) {
				sound.setVolume(volume * 10);
			}
		}
		return false;
	}

	public final boolean onRelease(ItemPicker menu, int option) {
		switch (option) {
		case 0:

			menu.active = false;
			menuOpen = false;
			startSync();
			if (controller.stage > 1) {
				session.sendPacket(pausePacket);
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

	private void startSync() {
		fullRedraw = true;
		refreshIfIdle();
		if (dialog != null) {
			dialogDeadline = GameView.currentTime() + 5000L;
		}
		if (dialog == null) {
			registerStageRegions();
		} else
		{
			registerScreenTouch();
		}
	}

	private void showDialog(int layerId) {
		syncPending = false;
		dialog = new WobblingSprite(layerId, 0, canvas.scaleX(4) + grid.x + (grid.width >> 1), canvas.scaleY(340), canvas
				.scaleY(600));
		dialogDeadline = GameView.currentTime() + 7000L;
		registerScreenTouch();
	}

	private static void sendResumePacket() {
		if (controller.stage > 1) {
			session.sendPacket(resumePacket);
		}
	}

	// the map is 10 cells wide and 20 cells tall; negative cells stay empty
	private void drawMap() {
		if (mapData != null) {
			int index= 1;
			int maxX= gridLeft + 10 * cellWidth;
			int startX= gridLeft;
			int y;
			int maxY= (y= gridTop) + 20 * cellHeight;
			for (; y < maxY; y += cellHeight) {
				for (int x= startX; x < maxX; x += cellWidth) {
					byte cell;
					if ((cell= mapData[index++])>= 0) {
						canvas.drawImage(cell + 126, x, y);
					}
				}
			}
		}
	}

	public final void onResume() {
		if (syncPending && controller.stage > 1) {
			session.sendPacket(pingPacket);
			try {
				Thread.sleep(1000L);
			} catch (Exception ex) {
			}
		}
	}
}
