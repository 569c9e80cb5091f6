/*
 * View interface of the game page; it adds nothing to IView.
 */
package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

public interface IGamePageView extends IView
{
}
