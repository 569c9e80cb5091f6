/*
 * View interface of the personal bar; it adds nothing to IView.
 */
package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

public interface IPersonalBarView extends IView
{
}
