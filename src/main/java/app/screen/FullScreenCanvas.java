/*
 * A GameCanvas in full-screen mode that still gets key events and maps three extra key codes to
 * custom game actions ahead of the standard mapping.
 */
package app.screen;

import javax.microedition.lcdui.game.GameCanvas;

public class FullScreenCanvas extends GameCanvas
{

	private boolean useSuperKeyMapping;

	public FullScreenCanvas()
	{
		super(false);

		useSuperKeyMapping = true;

		setFullScreenMode(true);

	}

	public final int getGameAction(int keyCode)
	{
		int action = 0;

		// Codes -6, -7 and -11 become actions 30, 31 and 29; other codes go to the standard
		// mapping while useSuperKeyMapping is true.
		if (keyCode == -6)
			action = 30;
		if (keyCode == -7)
			action = 31;
		if (keyCode == -11)
			action = 29;

		if (action != 0
				|| !useSuperKeyMapping
				&& (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND))
			return action;

		return super.getGameAction(keyCode);
	}

	public final int getScreenWidth()
	{
		return getWidth();
	}

	public final int getScreenHeight()
	{
		return getHeight();
	}
}
