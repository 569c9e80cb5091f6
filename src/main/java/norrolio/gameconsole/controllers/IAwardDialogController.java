package norrolio.gameconsole.controllers;

import norrolio.gameconsole.views.IAwardDialogView;

public interface IAwardDialogController extends IController<IAwardDialogView>, IAwardDialogView.Listener
{
	/**
	 * The texts a level-up is shared with: shareText takes rank, game name and market link,
	 * marketUri takes the game's package.
	 */
	void setShareText(String title, String subject, String shareText, String marketUri);
}
