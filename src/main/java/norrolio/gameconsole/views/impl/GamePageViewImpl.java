package norrolio.gameconsole.views.impl;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.IGamePageView;

/**
 * The game page's view; the game page activity hands it its layout.
 */
public class GamePageViewImpl extends BaseView implements IGamePageView
{
}
