/*
 * Gives the console's screens their shared behavior: status messages as short toasts, yes/no
 * dialogs, replacing or clearing the content view, starting other screens of the app, closing with
 * or without a result, and sharing plain text. Views reach it through IView and IActivityView, and
 * controllers reach it through ActivityControlProvider. Several methods overlap: close and
 * closeActivity() both only call finish, and closeWithResult and closeActivity(int, Intent) both
 * set a result before finishing.
 */
package norrolio.gameconsole.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import norrolio.common.mvc.IActivityView;
import norrolio.common.mvc.IView;

import roboguice.activity.RoboActivity;

/**
 * The console's screens: a RoboGuice activity that is its own view and gives its controllers
 * control of it. It leaves the life cycle methods to RoboActivity.
 */
public abstract class BaseActivity extends RoboActivity implements IView, IActivityView, ActivityControlProvider
{
	/**
	 * Closes the screen.
	 */
	public void close()
	{
		finish();
	}

	@Override
	public void closeWithResult(int resultCode)
	{
		// The result is set before finish so that the calling activity receives it.
		setResult(resultCode);
		finish();
	}

	@Override
	public void setStatusText(int resId)
	{
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void setStatusText(String text)
	{
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void setRootLayout(View rootLayout)
	{
		setContentView(rootLayout);
	}

	@Override
	public void removeFromParent()
	{
		// android.R.id.content is the frame that holds whatever setContentView placed. Removing
		// its children leaves the screen empty without finishing the activity.
		View content = findViewById(android.R.id.content);
		if (content instanceof ViewGroup) {
			((ViewGroup) content).removeAllViews();
		}
	}

	@Override
	public void showYesNoMessage(String title, String body, DialogInterface.OnClickListener yesListener,
			DialogInterface.OnClickListener noListener, boolean cancelable)
	{
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(body)
				.setPositiveButton(android.R.string.yes, yesListener)
				.setNegativeButton(android.R.string.no, noListener)
				.setCancelable(cancelable)
				.show();
	}

	@Override
	public void startLocalActivity(Class<?> activityClass, Bundle extras)
	{
		Intent intent = new Intent(this, activityClass);
		// With null extras the intent names only the target class.
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}

	@Override
	public void closeActivity()
	{
		finish();
	}

	@Override
	public void closeActivity(int resultCode, Intent data)
	{
		setResult(resultCode, data);
		finish();
	}

	@Override
	public void share(String title, String subject, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The system chooser lets the user pick the app to share with and shows title as its
		// heading.
		startActivity(Intent.createChooser(intent, title));
	}
}
