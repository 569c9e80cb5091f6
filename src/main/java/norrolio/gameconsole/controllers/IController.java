package norrolio.gameconsole.controllers;

import android.os.Bundle;

import norrolio.gameconsole.activities.ActivityControlProvider;

/**
 * A controller of a view shown in an activity; the activity hands on its life cycle.
 */
public interface IController<TView>
{
	void setView(TView view);

	void setActivityControlProvider(ActivityControlProvider provider);

	void onCreate(Bundle creationArgs);

	void onResume();

	void onPause();

	void onDestroy();
}
