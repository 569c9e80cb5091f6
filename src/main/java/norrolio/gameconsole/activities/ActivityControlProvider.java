package norrolio.gameconsole.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * What a controller may ask of the activity it runs in.
 */
public interface ActivityControlProvider
{
	void startLocalActivity(Class<?> activityClass, Bundle extras);

	void closeActivity();

	void closeActivity(int resultCode, Intent data);

	void share(String title, String subject, String text);
}
