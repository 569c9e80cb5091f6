package norrolio.gameconsole.views.impl;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.IPersonalBarView;

/**
 * The personal bar's view.
 */
public class PersonalBarView extends BaseView implements IPersonalBarView
{
}
