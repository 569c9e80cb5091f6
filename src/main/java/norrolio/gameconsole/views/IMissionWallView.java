/*
 * View interface of the mission wall; it adds nothing to IView.
 */
package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

public interface IMissionWallView extends IView
{
}
