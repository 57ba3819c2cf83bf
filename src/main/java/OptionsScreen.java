final class OptionsScreen extends Screen implements Handler
{
	private int selectedOption;

	public final void enter()
	{		canvas.placeLayer(89, 2130706464);
		clearMenu();
		engine.stopMusic();
		ItemPicker picker;
		(picker = buildMenuColumn(1, canvas.anchor(630), this)).addItem(new MenuItem(engine
			.getText(11), wrap));
		picker.addItem(new MenuItem(engine.getText(12), wrap));
		picker.addItem(new MenuItem(engine.getText(13), wrap));
		picker.addItem(new MenuItem(engine.getText(14), wrap));
		picker.addItem(new MenuItem(engine.getText(15), wrap));
		picker.addItem(new MenuItem(engine.getText(28), wrap));
		picker.layout(selectedOption);
		if (canvas.isLayerVisible(313))
		{
			setMenuTop(picker.totalHeight + canvas.anchor(100));
		}
		engine.resumeSound();
		showMenu(picker);
		picker.exit();
		deadline= frame + 200;
		armed= true;
	}

	public final void update()
	{
		refreshIfIdle();
		if (!menu.active)
		{
			pruneScreens();
			if (armed && frame >= deadline)
			{
				restart(6);
			}
		}
	}

	public final void exit()
	{
		armed= false;
	}

	public final void resume()
	{
	}

	public final void render()
	{
	}

	public final void paint()
	{
		paintScreens();
	}

	public final boolean onSelect(ItemPicker picker, int option)
	{
		switch (picker.id)
		{
			case 1:
				selectedOption= option;
				switch (option)
				{
					case 0:
						controller.setStage(1);
						break;

					case 1:
						restart(4);
						break;

					case 2:
						restart(6);
						break;

					case 3:
						restart(5);
						break;

					case 4:
						picker.active= false;
						clearMenu();
						showConfirm(5, engine.getText(48), engine.getText(33), canvas
							.anchor(50), canvas.anchor(750), this);
						armed= false;
						return true;
				}
				deadline= frame + 200;
				break;

			case 5:
				restart(3);
				break;
		}
		return false;
	}

	public final boolean onCancel(ItemPicker picker, int option)
	{
		switch (picker.id)
		{
			case 1:
				switch (option)
				{
					case 5:
						engine.applySettings();
						deadline= frame + 200;
						return false;
				}
				deadline= frame + 200;
				return false;
		}
		deadline= frame + 200;
		return false;
	}

	public final boolean onKey(int action)
	{
		deadline= frame + 200;
		return false;
	}

	public final boolean poll()
	{
		deadline= frame + 200;
		return false;
	}

	public final void onResume()
	{
	}
}
