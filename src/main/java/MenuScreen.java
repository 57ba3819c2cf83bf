import java.util.Vector;

final class MenuScreen extends Screen implements Handler
{
	public final void onEnter()
	{
		// Clear every pending state so that a flag left from an earlier visit cannot start a
		// resume, load or device list in update().
		pendingLoad = pendingResume = hasSavedGames = false;

		if (session.enabled)
		{
			session.isConnected();

			engine.clearTouchRegions();

			clearScreen();

			final int top = layoutHeader();
			final int height = fitMenuHeight(top - canvas.scaleHeight(94) - canvas.scale(40));
			// (top - height) >> 1 centres the menu in the space above the header; for example, top
			// 600 and height 200 give menuTop 200.
			final int menuTop = top - height >> 1;
			final int menuBot = menuTop + height;

			if (canvas.hasImage(313))
				drawCursor(menuTop, menuBot);

			ItemPicker picker = createItemPicker(2, menuTop + canvas.scale(30), menuBot - canvas.scale(30), this);

			if (session.connected)
				picker.addItem(new MenuItem(engine.getText(39), CENTER));

			picker.addItem(new MenuItem(engine.getText(30), CENTER));
			picker.addItem(new MenuItem(engine.getText(31), CENTER));
			picker.addItem(new MenuItem(engine.getText(32), CENTER));

			picker.layout(0);
			engine.allocateExtras();
			showPicker(picker);
			picker.exit();
		}
		else
		{
			clearScreen();
			showDialog(5, engine.getText(29), engine.getText(33), this);
		}
	}

	private void showStartDialog()
	{
		clearScreen();
		showDialog(5, engine.getText(38), engine.getText(33), this);
	}

	public final void onPause()
	{ }

	public final void onResume()
	{ }

	public final void update()
	{
		refreshIfIdle();

		if (pendingResume)
		{
			if (session.errorCode != 0)
			{
				pendingResume = false;

				// Empty the stack first so the start dialog becomes the only screen shown.
				screenStack.removeAllElements();
				showStartDialog();
			}
			else if (session.accepted)
			{
				pendingResume = false;

				if (session.openStreams())
				{
					// A resumed session sets quitPending, but a loaded one clears it at the
					// matching step below.
					quitPending = true;
					screenManager.showPage(2);
					return;
				}
				else
				{
					screenStack.removeAllElements();
					showStartDialog();
				}
			}
		}
		else if (pendingLoad)
		{
			if (session.errorCode != 0)
			{
				pendingLoad = false;

				screenStack.removeAllElements();
				showStartDialog();
			}
			else if (session.connected)
			{
				pendingLoad = false;
				quitPending = false;
				screenManager.showPage(2);
				return;
			}
		}
		else if (hasSavedGames && !session.inquiring)
		{
			hasSavedGames = false;
			screenStack.removeAllElements();

			Vector devices = session.getDevices();

			// An empty search result shows a dialog instead of a picker with only the back item.
			if (devices.isEmpty())
			{
				clearScreen();
				showDialog(5, engine.getText(37), engine.getText(33), this);
			}
			else
			{
				engine.clearTouchRegions();
				clearScreen();

				ItemPicker picker = createItemPicker(4, canvas.scale(500), this);
				// Item 0 is back, so device i gets id i + 1 and case 4 subtracts one.
				picker.addItem(new MenuItem(engine.getText(32), CENTER));

				for (int i = 0; i < devices.size(); ++i)
					picker.addItem(new MenuItem(((DeviceInfo) devices.elementAt(i)).name, CENTER));

				picker.layout(0);
				scrollTo(picker.totalHeight + canvas.scale(100));
				engine.allocateExtras();
				showPicker(picker);
				picker.exit();

				// The picker is already built here, so the refresh can show the finished list.
				listReady = true;
				refreshIfIdle();
			}
		}

		if (!history.active)
			pruneScreens();
	}

	public final boolean onPress(ItemPicker picker, int id)
	{
		switch (picker.type)
		{
		case 2:
			// when the continue item is shown it takes index -1
			if (session.connected)
				--id;

			switch (id)
			{
			case -1:
				screenManager.showPage(2);
				return true;

			case 0:
				picker.active = false;

				if (session.connected)
					session.closeStreams();

				clearScreen();

				showDialog(6, engine.getText(34),
					engine.getText(45), canvas.scale(100), canvas.scale(700), this);

				MainCanvas.repaintNow();

				// hasSavedGames marks a running inquiry; case 6 uses it to decide between
				// cancelling and resetting.
				if (session.startInquiry())
					hasSavedGames = true;
				else
				{
					screenStack.removeAllElements();
					clearScreen();
					showDialog(5, engine.getText(29), engine.getText(33), this);
				}

				return true;

			case 1: {
				picker.active = false;

				if (session.connected)
					session.closeStreams();

				clearScreen();

				int top = layoutHeader();
				int frameY = top - canvas.scaleHeight(94) - canvas.scale(40);
				int frameHeight = fitMenuHeight(frameY);
				int menuTop = top - frameHeight >> 1;

				showDialog(6, engine.getText(36),
					engine.getText(45), menuTop, top - menuTop, this);

				MainCanvas.repaintNow();

				if (session.startListening())
					pendingResume = true;
				else
				{
					screenStack.removeAllElements();
					showStartDialog();
				}

				return true;
			}
			case 2:
				restart(3);
				return true;
			}

			return false;

		case 4:	// device list
			switch (id)
			{
				case 0:
					restart(4);
					return true;

				default:
					picker.active = false;
					clearScreen();

					// Undo the offset from the back item; a null device falls through to the start
					// dialog.
					DeviceInfo device = session.getDevice(--id);

					if (device != null)
					{
						showDialog(6, engine.getText(35).concat(
							canvas.font.fitText(device.name, canvas.scaleWidth(340))).concat(new DeviceInfo2(" ...")),
							engine.getText(45), this);

						MainCanvas.repaintNow();

						// Only a successful selection waits in update() for the connection; every
						// other path returns to the start dialog.
						if (session.selectDevice(id))
						{
							pendingLoad = true;
							return true;
						}
					}

					screenStack.removeAllElements();
					showStartDialog();

					return true;
			}

		case 5:
			restart(3);
			return true;

		case 6:
			// While an inquiry runs, cancel it and let update() build the list; otherwise drop the
			// session and restart.
			if (hasSavedGames)
				session.cancelInquiry();
			else
			{
				session.reset();
				restart(3);
			}

			return true;
		}

		return false;
	}

	private static int layoutHeader()
	{
		canvas.drawSprite(sprites[4]);

		// Three header text lines, each sprite-height tall, plus a 10-unit gap.
		int textHeight = sprites[4].height * 3 + canvas.scale(10);
		int frameHeight = fitMenuHeight(textHeight + canvas.scale(30));
		int headerTop = canvas.scale(780);
		int top = headerTop - frameHeight;
		int mid = top + (frameHeight - textHeight >> 1);

		drawCursor(top, headerTop);

		canvas.drawString(engine.getText(40), canvas.centerX, mid, 5);

		canvas.drawString(canvas.wrapText(engine.getText(41).concat(session.localDevice.name),
			canvas.scaleWidth(360))[0], canvas.centerX, mid += canvas.font.height + canvas.scale(10), 5);

		canvas.drawString(engine.getText(42).concat(session.localDevice.address),
			canvas.centerX, mid += canvas.font.height, 5);

		return top;
	}

	public final boolean onRelease(ItemPicker picker, int id)
	{
		return false;
	}

	public final boolean onCancel()
	{
		return false;
	}

	public final void onDestroy()
	{
		return;
	}

	public final boolean handleKey(int keyCode)
	{
		return false;
	}

	public final void onStart()
	{ }

	public final void paint()
	{
		paintScreens();
	}
}
