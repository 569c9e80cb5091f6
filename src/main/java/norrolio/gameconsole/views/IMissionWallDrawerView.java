/*
 * View interface of the mission wall drawer; it adds nothing to IView.
 */
package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

public interface IMissionWallDrawerView extends IView
{
}
