/*
 * Gives views the parts every screen shares: the injected context, the layout an Activity hands
 * in, taking that layout out of its parent, and a yes/no dialog.
 */
package norrolio.common.mvc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;

/**
 * A view over a layout that an Activity hands in with setRootLayout.
 */
public abstract class BaseView implements IView {
	@Inject
	protected Context mContext;

	private View mRootLayout;

	@Override
	public void setRootLayout(View rootLayout) {
		mRootLayout = rootLayout;
	}

	protected View getRootLayout() {
		return mRootLayout;
	}

	@Override
	public void removeFromParent() {
		// Does nothing until setRootLayout has been called, or when the layout sits in no
		// ViewGroup.
		if (mRootLayout != null && mRootLayout.getParent() instanceof ViewGroup) {
			((ViewGroup) mRootLayout.getParent()).removeView(mRootLayout);
		}
	}

	@Override
	public void showYesNoMessage(String title, String body, DialogInterface.OnClickListener yesListener,
			DialogInterface.OnClickListener noListener, boolean cancelable) {
		// Shows the dialog at once, with the platform's own yes and no labels; a null listener
		// leaves its button only closing the dialog.
		new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setMessage(body)
				.setPositiveButton(android.R.string.yes, yesListener)
				.setNegativeButton(android.R.string.no, noListener)
				.setCancelable(cancelable)
				.show();
	}
}
