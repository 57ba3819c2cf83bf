import java.util.Vector;

final class MenuScreen extends Screen implements Handler
{
	private boolean awaitingHost, awaitingClient, searching;

	public final void enter()
	{
		// Clear every pending state so that a flag left from an earlier visit cannot start a
		// match or device list in update().
		awaitingHost = awaitingClient = searching = false;

		if (session.enabled)
		{
			session.isConnected();

			engine.clearTouchRegions();

			drawMenuBackground();

			final int top = layoutHeader();
			final int height = roundUp(top - canvas.getImageHeight(94) - canvas.scaleY(40));
			// (top - height) >> 1 centres the menu in the space above the header; for example, top
			// 600 and height 200 give menuTop 200.
			final int menuTop = top - height >> 1;
			final int menuBot = menuTop + height;

			if (canvas.setRenderTarget(313))
				drawFrameBetween(menuTop, menuBot);

			ItemPicker picker = buildPickerAt(2, menuTop + canvas.scaleY(30), menuBot - canvas.scaleY(30), this);

			if (session.connected)
				picker.addItem(new MenuItem(engine.getText(39), selectorIds));

			picker.addItem(new MenuItem(engine.getText(30), selectorIds));
			picker.addItem(new MenuItem(engine.getText(31), selectorIds));
			picker.addItem(new MenuItem(engine.getText(32), selectorIds));

			picker.layout(0);
			engine.allocateExtras();
			addControl(picker);
			picker.paint();
		}
		else
		{
			drawMenuBackground();
			buildDialog(5, engine.getText(29), engine.getText(33), this);
		}
	}

	private void showFailedDialog()
	{
		drawMenuBackground();
		buildDialog(5, engine.getText(38), engine.getText(33), this);
	}

	public final void exit()
	{ }

	public final void onResume()
	{ }

	public final void update()
	{
		refreshIfIdle();

		if (awaitingClient)
		{
			if (session.errorCode != 0)
			{
				awaitingClient = false;

				// Remove the controls first so the dialog becomes the only one shown.
				controls.removeAllElements();
				showFailedDialog();
			}
			else if (session.accepted)
			{
				awaitingClient = false;

				if (session.openStreams())
				{
					// The host that accepted sets isHost, and a client that connected clears it
					// at the matching step below.

					isHost = true;
					controller.setStage(2);
					return;
				}
				else
				{
					controls.removeAllElements();
					showFailedDialog();
				}
			}
		}
		else if (awaitingHost)
		{
			if (session.errorCode != 0)
			{
				awaitingHost = false;

				controls.removeAllElements();
				showFailedDialog();
			}
			else if (session.connected)
			{
				awaitingHost = false;
				isHost = false;
				controller.setStage(2);
				return;
			}
		}
		else if (searching && !session.inquiring)
		{
			searching = false;
			controls.removeAllElements();

			Vector devices = session.getDevices();

			// An empty search result shows a dialog instead of a picker with only the back item.
			if (devices.isEmpty())
			{
				drawMenuBackground();
				buildDialog(5, engine.getText(37), engine.getText(33), this);
			}
			else
			{
				engine.clearTouchRegions();
				drawMenuBackground();

				ItemPicker picker = buildPicker(4, canvas.scaleY(500), this);
				// Item 0 is back, so device i gets id i + 1 and case 4 subtracts one.
				picker.addItem(new MenuItem(engine.getText(32), selectorIds));

				for (int i = 0; i < devices.size(); ++i)
					picker.addItem(new MenuItem(((DeviceInfo) devices.elementAt(i)).name, selectorIds));

				picker.layout(0);
				drawCenteredFrame(picker.totalHeight + canvas.scaleY(100));
				engine.allocateExtras();
				addControl(picker);
				picker.paint();

				// The picker is already built here, so the refresh can show the finished list.
				fullRedraw = true;
				refreshIfIdle();
			}
		}

		if (!animation.running)
			updateControls();
	}

	public final boolean onPress(ItemPicker picker, int id)
	{
		switch (picker.menuId)
		{
		case 2:
			// when the continue item is shown it takes index -1
			if (session.connected)
				--id;

			switch (id)
			{
			case -1:
				controller.setStage(2);
				return true;

			case 0:
				picker.active = false;

				if (session.connected)
					session.closeStreams();

				drawMenuBackground();

				buildDialogAt(6, engine.getText(34),
					engine.getText(45), canvas.scaleY(100), canvas.scaleY(700), this);

				Canvas.flushGraphics();

				// searching marks a running inquiry; case 6 uses it to decide between
				// cancelling and resetting.
				if (session.startInquiry())
					searching = true;
				else
				{
					controls.removeAllElements();
					drawMenuBackground();
					buildDialog(5, engine.getText(29), engine.getText(33), this);
				}

				return true;

			case 1: {
				picker.active = false;

				if (session.connected)
					session.closeStreams();

				drawMenuBackground();

				int top = layoutHeader();
				int frameY = top - canvas.getImageHeight(94) - canvas.scaleY(40);
				int frameHeight = roundUp(frameY);
				int menuTop = top - frameHeight >> 1;

				buildDialogAt(6, engine.getText(36),
					engine.getText(45), menuTop, top - menuTop, this);

				Canvas.flushGraphics();

				if (session.startListening())
					awaitingClient = true;
				else
				{
					controls.removeAllElements();
					showFailedDialog();
				}

				return true;
			}
			case 2:
				transitionTo(3);
				return true;
			}

			return false;

		case 4:	// device list
			switch (id)
			{
				case 0:
					transitionTo(4);
					return true;

				default:
					picker.active = false;
					drawMenuBackground();

					// Undo the offset from the back item; a null device falls through to the failure
					// dialog.
					DeviceInfo device = session.getDevice(--id);

					if (device != null)
					{
						buildDialog(6, engine.getText(35).cat(
							canvas.currentFont.fitText(device.name, canvas.scaleX(340))).cat(new Text(" ...")),
							engine.getText(45), this);

						Canvas.flushGraphics();

						// Only a successful selection waits in update() for the connection; every
						// other path shows the failure dialog.
						if (session.selectDevice(id))
						{
							awaitingHost = true;
							return true;
						}
					}

					controls.removeAllElements();
					showFailedDialog();

					return true;
			}

		case 5:
			transitionTo(3);
			return true;

		case 6:
			// While an inquiry runs, cancel it and let update() build the list; otherwise drop the
			// session and restart.
			if (searching)
				session.cancelInquiry();
			else
			{
				// reset closes a listener, whose worker then reports an error: no longer awaited
				awaitingClient = false;
				session.reset();
				transitionTo(3);
			}

			return true;
		}

		return false;
	}

	private static int layoutHeader()
	{
		canvas.setFont(fonts[4]);

		// Three header text lines, each a font height tall, plus a 10-unit gap.
		int textHeight = fonts[4].fontHeight * 3 + canvas.scaleY(10);
		int frameHeight = roundUp(textHeight + canvas.scaleY(30));
		int headerTop = canvas.scaleY(780);
		int top = headerTop - frameHeight;
		int mid = top + (frameHeight - textHeight >> 1);

		drawFrameBetween(top, headerTop);

		canvas.drawTextAligned(engine.getText(40), canvas.centerX, mid, 5);

		canvas.drawTextAligned(canvas.wrapText(engine.getText(41).cat(session.localDevice.name),
			canvas.scaleX(360))[0], canvas.centerX, mid += canvas.currentFont.fontHeight + canvas.scaleY(10), 5);

		canvas.drawTextAligned(engine.getText(42).cat(session.localDevice.address),
			canvas.centerX, mid += canvas.currentFont.fontHeight, 5);

		return top;
	}

	public final boolean onRelease(ItemPicker picker, int id)
	{
		return false;
	}

	public final boolean onScroll()
	{
		return false;
	}

	public final void onDestroy()
	{
	}

	public final boolean onScrolledTo(int index)
	{
		return false;
	}

	public final void onPause()
	{ }

	public final void draw()
	{
		paintControls();
	}
}
