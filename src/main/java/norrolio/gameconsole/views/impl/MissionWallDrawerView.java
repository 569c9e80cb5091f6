package norrolio.gameconsole.views.impl;

import norrolio.gameconsole.activities.BaseActivity;
import norrolio.gameconsole.views.IMissionWallDrawerView;

/**
 * The personal bar screen ("PersonalBar").
 */
public class MissionWallDrawerView extends BaseActivity implements IMissionWallDrawerView
{
}
