/*
 * Adds one ad View, which subclasses supply through setView, and measures it on the UI thread of
 * the current Activity.
 */
package platforms.Android.ads;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

public abstract class AndroidViewAdsProvider extends AdsProvider
{
	private View mView = null;

	public AndroidViewAdsProvider(Activity activity, ViewGroup containerView)
	{
		super(activity, containerView);
	}

	@Override
	public void measure(final AdsProvider.AdSizeCallback callback)
	{
		// If no view is set or no callback is given, nothing is posted and the callback never
		// fires.
		if (mView != null && callback != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mView.requestLayout();
				}
			});

			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A width spec of 0 means unspecified mode with size 0, so the view picks its
					// own width. Height is capped at 100 pixels. This post runs after the
					// requestLayout post, and the callback runs on the UI thread.
					mView.measure(0, View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));

					final int width = mView.getMeasuredWidth();
					final int height = mView.getMeasuredHeight();
					callback.onSizeMeasured(new Point(width, height));
				}
			});
		}
	}

	protected void setView(View view) { mView = view; }
}
