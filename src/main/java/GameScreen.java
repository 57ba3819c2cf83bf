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

	public final void enter() {
		awaitingReply = false;
		menuOpen = false;
		canvas.hideLayer(89);
		canvas.hideLayer(90);
		canvas.hideLayer(91);
		canvas.hideLayer(92);
		canvas.hideLayer(93);
		if (controller.stage == 1) {
			mapLeft = mapStartX;
			mapTop = mapStartY;
			mapRight = mapEndX;
			mapBottom = mapEndY;
			canvas.placeLayer(115, 2130706736);
			canvas.placeLayer(117, 2130706768);
			useLargeLayout = false;
			infoX = scoreX + canvas.layerX(117);
			infoY = scoreY + canvas.layerY(117);
			grid.x = slotX;
			grid.y = slotY;
			Board.applyLayout(0);
		} else {
			mapLeft = panelLeft;
			mapTop = panelTop;
			mapRight = panelRight;
			mapBottom = panelBottom;
			canvas.placeLayerAt(126, 88, 2130706912);
			cellWidth = canvas.layerX(126);
			cellHeight = canvas.layerY(126);
			canvas.placeLayer(214, 2130706928);
			canvas.placeLayer(215, 2130706944);
			canvas.placeLayer(216, 2130706960);
			canvas.placeLayerAt(305, 2, 2130706992);
			canvas.placeLayerAt(307, 2, 2130707008);
			canvas.placeLayerAt(309, 2, 2130707024);
			canvas.placeLayerAt(311, 2, 2130707040);
			grid.x = slotLeft;
			grid.y = slotTop;
			levelBuffer = new byte[201];
			levelBuffer[0] = 2;
			useLargeLayout= canvas.width == 240 && (
					canvas.height == 320 || canvas.height == 360) ||
					canvas.width == 320 && canvas.height == 480;
			if (useLargeLayout) {
				canvas.placeLayerAt(217, 88, 2130706976);
				Board.applyLayout(217);
			} else {
				Board.applyLayout(0);
			}
		}
		canvas.setLayerSize(314, canvas.width, canvas.height);
		canvas.showLayer(313);
		controller.resetDelay();
		initLayout();
		canvas.placeLayer(111, 2130706672);
		canvas.placeLayer(112, 2130706688);
		canvas. placeLayer(113, 2130706704);
		canvas.placeLayer(114, 2130706720);
		setupGrid();
		if (controller.stage == 2) {
			// the host picks the random seed and the peer echoes it back
			if (isHost) {
				int seed = engine.nextRandom(65536);
				if (!session.sendPacket(new byte[] { 1, (byte) (seed >> 8),(byte) seed}))
				{
					showPage(2);
					return ;
				}
				if (session.receiveCommand() == null) {
					showPage(2);
					return ;
				}
				engine.seedRandom(seed);
			} else {
				session.flush();
				byte[] packet;
				if ((packet = session.receiveCommand()) == null) {
					showPage(2);
					return ;
				}
				if (!session.sendPacket(packet)) {
					showPage(2);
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

		int choice = board.nextIndex() % choiceIds.length;
		if (canvas.isLayerVisible(313)) {
			int layerId;
				if (controller.stage == 1) {
					canvas.placeLayer(layerId= 118,2130706784);
				} else {
					canvas.placeLayer(layerId= 125,2130706896);
				}
			canvas.beginFrame();
			canvas.moveLayer(layerId, 0, 0);
			canvas.hideLayer(layerId);

			if (controller.stage == 1) {
				int choiceId;
				switch (choiceId= choiceIds[choice]) {
				case 119:
					canvas.placeLayer(119, 2130706800);
					canvas.moveLayer(choiceId, grid.x, grid.y);
					canvas.hideLayer(119);
					break;

				case 120:
					canvas.placeLayer(120, 2130706816);
					canvas.moveLayer(choiceId, grid.x, grid.y);
					canvas.hideLayer(120);
					break;

				case 121:
					canvas.placeLayer(121, 2130706832);
					canvas.moveLayer(choiceId, grid.x, grid.y);
					canvas.hideLayer(121);
					break;

				case 122:
					canvas.placeLayer(122, 2130706848);
					canvas.moveLayer(choiceId, grid.x, grid.y);
					canvas.hideLayer(122);
					break;

				case 123:
					canvas.placeLayer(123, 2130706864);
					canvas.moveLayer(choiceId, grid.x, grid.y);
					canvas.hideLayer(123);
				}
			}

			if (board.count < 20) {
				canvas.placeLayer(116, 2130706752);
				canvas.moveLayer(116, grid.x, grid.y + board.count * Board.cellSpacing);
				canvas.hideLayer(116);
			}

			if (canvas.isLayerVisible(314)) {
				canvas.beginFrame();

				canvas.moveLayer(313, 0, 0);

			}
		}
		board.reset();
		sound.clear();
		sound.playLoop(1, 1);
	}

	public final void update() {
		refreshIfIdle();

		if (!menu.active) {
			if (menuOpen) {
				pruneScreens();
			} else if (awaitingReply) {
				pruneScreens();
				if (controller.stage > 1) {
					byte[] packet= session.pollPacket();

					while (packet != null) {
						switch (packet[0]) {
						case 6:
							screenStack.removeAllElements();
							awaitingReply= false;
							startSync();
							showDialog(216);
							sound.clear();
							sound.playLoop(3, 1);
							return ;

						case 9:
							screenStack.removeAllElements();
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
							(engine.gameOver== 1)) {
						if (controller.stage != 2 && board.score >= HighScoreScreen.scores[5])
						{
							restart(9);
						} else
						{
							restart(2);
						}
					}
				} else
				{
					lable2: switch (board.getState()) {
					case 1:
						if (board.getLives() > 0) {
							restart(8);
						} else
						{
							menu.releaseResources();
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
						restart(2);
						break;

					default:
						if (controller.stage == 2) {
							if (frame % 4 == 0) {
								board.fill(levelBuffer, 1);
								session.sendBuffered(levelBuffer);
							}
							session.flush();
							byte[] packet;
							if ((packet = session.pollPacket()) != null) {
								switch (packet[0]) {
								case 8:
									awaitingReply = true;
									showMessage(engine.getText(46), this);
									return;

								case 2:
									if (packet.length >= levelBuffer.length) {
										mapData = packet;
										redrawGrid = true;
									}
									break;

								case 3:
									board.advance();
									break;

								case 5:
									board.swapCells();
									break;

								case 6:
									session.sendPacket(cancelPacket);
									showDialog(216);
									sound.clear();
									sound.playLoop(4, 1);
								break;

							case 4:
									board.setFocus(board.count - 1);
 								break;
								}
							}
						}
						break;
					}
				}

				if (engine.pendingAction == 2) {
					menuOpen = true;
					engine.stopMusic();
					ItemPicker picker= buildMenuColumn(8, canvas.anchor(600), this);


					picker.addItem(new MenuItem(engine.getText(43), wrap));

					int index= 0;
					if (!sound.running)
					{
						index++;
					}
					picker.addItem(new MenuItem(new DeviceInfo2[] { engine.getText(16), engine.getText(17) }, imageIds,true, index));

					picker.addItem(new MenuItem(new DeviceInfo2[] { engine.getText(18), engine.getText(19), engine.getText(20), engine.getText(21), engine.getText(22), engine.getText(23), engine.getText(24), engine.getText(25), engine.getText(26), engine.getText(27)}, imageIds, false, Math.max(sound.volume / 10 - 1, 0)));

					picker.addItem(new MenuItem(engine.getText(44), wrap));

					picker.layout(0);

					canvas.resetClip();
					setMenuTop( picker.totalHeight + canvas.anchor(100));
					engine.resumeSound();
					showMenu(picker);
					picker.exit();
					sendResumePacket();
				}
			}
		}
	}

	public final void exit() {
		canvas.hideLayer(111);
		canvas.hideLayer(112);
		canvas.hideLayer(113);
		canvas.hideLayer(114);
		if (controller.stage == 1) {
			canvas.hideLayer(117);
			canvas.hideLayer(115);
		} else {
			canvas.hideLayer(126);
			canvas.hideLayer(214);
			canvas.hideLayer(215);
			canvas.hideLayer(216);
			canvas.hideLayer(305);
			canvas.hideLayer(307);
			canvas.hideLayer(309);
			canvas.hideLayer(311);
			if (useLargeLayout) {
				canvas.hideLayer(217);
			}
			mapData = null;
			levelBuffer = null;
			syncPending = false;
		}
		canvas.hideLayer(314);
		dialog = null;
		if (state == 2 || state == 9) {
			sound.clear();
			sound.playLoop(0, -1);
		}
	}

	public final void resume() {
		sendResumePacket();
	}

	public final void render() {
		if (controller.stage > 1) {
			session.sendPacket(pausePacket);
		}
	}

	public final void paint() {
		if (menuOpen | awaitingReply) {
			if (fullRedraw) {
				clearRegions();
			}
			paintScreens();
		} else {
			if (!fullRedraw) {
				if (redrawMap) {
					canvas.repaintRegion(mapLeft, mapTop, mapRight, mapBottom);
				}
				if (controller.stage == 1) {
					if (board.targetOffset - scrollOffset != 0) {
						canvas.repaintRegion(scoreX, scoreY, infoX, infoY);
					}
					if (redrawScore) {
						canvas.repaintRegion(cursorX, cursorY, cursorScreenX, cursorScreenY);
					}
				} else if (redrawGrid) {
					canvas.repaintRegion(gridLeft, gridTop, gridRight, gridBottom);
				}
				if (dialog != null) {
					canvas.repaintRegion(grid.x, grid.y, grid.x + grid.width, grid.y + grid.height);
				}
			}
			if (redrawMap || fullRedraw) {
				board.draw();
				redrawMap= false;
			}
			if (controller.stage == 1) {
				int delta= board.targetOffset - scrollOffset;
				if (delta != 0|| fullRedraw) {
					if (delta < 0) {
						scrollOffset = Math.max(scrollOffset - scrollStep, 0);
					} else if (delta > 0) {
						scrollOffset = Math.min(scrollOffset + scrollStep, grid.maxScroll);
					}
					canvas.clearRegion(scoreX, scoreY, scoreX + scrollOffset, infoY);
					canvas.moveLayer(117, scoreX, scoreY);
				}
				if (redrawScore || fullRedraw) {
					canvas.beginFrame();
					canvas.selectImage(fonts[0]);
					canvas.drawText(new DeviceInfo2(board.score + ""), cursorScreenX, cursorY, 1);
					redrawScore= false;
				}
				if (fullRedraw) {
					canvas.beginFrame();
					canvas.selectImage(fonts[0]);
					canvas.drawText(new DeviceInfo2(board.level + 1 + ""), hudX + hudRight >> 1, hudY, 5);
				}
			} else {
				if (redrawGrid || fullRedraw) {
					drawMap();
					redrawGrid= false;
				}
				board.setDirty(fullRedraw);
			}
			for (int i= 1; i <= 4; i++) {
				switch (buttonStates[i]) {
				case 1:
					if (!fullRedraw) {
						canvas.drawRect(buttonAreas[i]);
					}
					buttonStates[i] = 0;
					break;

				case 2:
					canvas.moveLayer(keyCodes[i - 1], buttonAreas[i].x, buttonAreas[i].y);
					break;
				}
			}
			if (dialog != null && dialog.update()) {

				canvas.clearRegion(grid.x, grid.y, grid.x + grid.width, grid.y + grid.height);
				dialog.draw();
			}
		}
	}

	public final boolean onSelect(ItemPicker picker, int option) {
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
			restart(2);
			break;

		default:
			int volume;
			if ((volume = option - 3 + 1) > 0 && volume <= 10) {
				sound.setVolume(volume * 10);
			}
		}
		return false;
	}

	public final boolean onCancel(ItemPicker menu, int option) {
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

	public final boolean poll() {
		return false;
	}

	public final boolean onKey(int action) {
		return false;
	}

	private void startSync() {
		fullRedraw = true;
		refreshIfIdle();
		if (dialog != null) {
			dialogDeadline = GameView.currentTime() + 5000L;
		}
		if (dialog == null) {
			setupGrid();
		} else
		{
			initScreen();
		}
	}

	private void showDialog(int layerId) {
		syncPending = false;
		dialog = new WobblingSprite(layerId, 0, canvas.anchorX(4) + grid.x + (grid.width >> 1), canvas.anchor(340), canvas
				.anchor(600));
		dialogDeadline = GameView.currentTime() + 7000L;
		initScreen();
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
						canvas.moveLayer(cell + 126, x, y);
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
