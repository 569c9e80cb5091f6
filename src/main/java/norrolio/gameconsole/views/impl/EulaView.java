/*
 * Activity that shows the in-memory license text, or the local copy when none is held, in a
 * dialog, and records an analytics view event for the link entry point. Pressing Close or
 * cancelling the dialog finishes the activity.
 */
package norrolio.gameconsole.views.impl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import com.google.inject.Inject;

import norrolio.gameconsole.activities.BaseActivity;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.R;

import roboguice.util.Ln;

public class EulaView extends BaseActivity implements DialogInterface.OnCancelListener
{
	@Inject
	Eula mEula;
	@Inject
	IResourceHelper mResourceHelper;
	/**
	 * Not field-injected; it is fetched from the injector in onCreate, after the dialog is shown.
	 */
	IAnalyticsManager mAnalyticsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showDialog();

		// add analytics
		mAnalyticsManager = getInjector().getInstance(IAnalyticsManager.class);
		mAnalyticsManager.EULAViewed(IAnalyticsManager.EULAs.LINK);
	}

	private void showDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.eula_title);
		builder.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				finish();
			}
		});
		builder.setOnCancelListener(this);
		// When no text is held yet, this may read the file on the UI thread.
		String eulaStr = mEula.getCachedEula();
		Ln.v("got eula " + eulaStr);
		builder.setMessage(Html.fromHtml(eulaStr));
		builder.create().show();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		finish();
	}
}
