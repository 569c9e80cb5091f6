/*
 * Base class for ad providers. It holds the container view given at construction, the current
 * Activity, and an optional Listener that subclasses reach through getListener. onPause drops the
 * Activity and onResume sets it again, so subclasses that call getActivity get null while paused.
 */
package platforms.Android.ads;

import android.app.Activity;
import android.graphics.Point;
import android.view.ViewGroup;

public abstract class AdsProvider
{
	public static interface AdSizeCallback
	{
		public void onSizeMeasured(Point size);
	}

	public static interface Listener
	{
		public void onAdReceived(AdsProvider sender);
		public void onAdReceiveFailed(AdsProvider sender);
		public void onAdClicked(AdsProvider sender);
	}

	public abstract boolean isReady();
	public abstract void refreshAd();
	public abstract void measure(AdSizeCallback callback);
	public abstract void destroy();

	
	public void setListener(Listener listener) { this.mListener = listener; }

	private final ViewGroup mViewContainer;
	private Activity mActivity;

	private Listener mListener;


	public AdsProvider(Activity activity, ViewGroup containerView)
	{
		mViewContainer = containerView;
		mActivity = activity;
	}

	public void onPause(Activity activity)
	{
		// The argument is ignored. Only onResume, setActivity or a new instance puts an Activity
		// back.
		mActivity = null;
	}

	public void onResume(Activity activity)
	{
		mActivity = activity;
	}

	protected ViewGroup getViewContainer()
	{
		return mViewContainer;
	}

	protected Listener getListener()
	{
		return mListener;
	}

	protected Activity getActivity(){ return mActivity; }
	protected void setActivity(Activity activity) { this.mActivity = activity;}
}
