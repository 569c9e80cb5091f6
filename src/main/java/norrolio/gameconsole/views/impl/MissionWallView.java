package norrolio.gameconsole.views.impl;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.IMissionWallView;

/**
 * The mission wall's view.
 */
public class MissionWallView extends BaseView implements IMissionWallView
{
}
