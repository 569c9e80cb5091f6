/*
 * Shows a guided-tour welcome page and, on the next slide, a launch page with a bouncing pointer,
 * forwarding user actions to registered listeners. initView runs when the root layout is set. It
 * loads the welcome HTML into a web view from the guided tour manager and wires the close button,
 * launch button, overlay and Back key. Close notifies listeners with onNextClicked, Back with
 * onBackClicked, and launch with onDemoGameLaunched. Slides change only through showNext and
 * showPrevious.
 */
package norrolio.gameconsole.views.impl;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IGTWelcomeView;

import roboguice.util.Ln;

public class GTWelcomeView extends BaseView implements IGTWelcomeView
{
	/**
	 * Slide index on which showNext loads the launch page and starts the pointer animation.
	 */
	private static final int LAUNCH_GAME_VIEW_INDEX = 1;
	private static final String WELCOME_HTML_PATH = "file:///android_asset/guided_tour/welcome.html";
	private static final String LAUNCH_HTML_PATH = "file:///android_asset/guided_tour/launch.html";
	private ViewFlipper mViewFlipper;
	private ImageButton mCloseButton;
	private View mOverlay;
	private List<Listener> mListeners = new ArrayList<Listener>();
	@Inject
	private IGuidedTourManager mManager;
	private ImageView mPointer;
	private ImageButton mLauncher;

	@Override
	public void setRootLayout(View rootLayout)
	{
		super.setRootLayout(rootLayout);
		initView();
	}

	private void initView()
	{
		View rootLayout = getRootLayout();
		mCloseButton = (ImageButton) rootLayout.findViewById(R.id.gt_close_ok_btn);
		mOverlay = rootLayout.findViewById(R.id.gt_welcome_overlay);
		mPointer = (ImageView) rootLayout.findViewById(R.id.gt_arrow_pointer);
		mViewFlipper = (ViewFlipper) rootLayout.findViewById(R.id.gt_welcome_flipper);
		mLauncher = (ImageButton) rootLayout.findViewById(R.id.gd_launch_item);
		WebView webView = mManager.provideWebView(rootLayout.getContext(),
			(ViewGroup) rootLayout.findViewById(R.id.gt_welcome_web_view_container));
		webView.loadUrl(WELCOME_HTML_PATH);
		mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
		mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));
		// The overlay consumes every touch, so taps on it never reach views beneath.
		mOverlay.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		mCloseButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onCloseClicked();
			}
		});
		mLauncher.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onLaunchClicked();
			}
		});
		rootLayout.setFocusable(true);
		rootLayout.setFocusableInTouchMode(true);
		rootLayout.requestFocus();
		// Consumes all keys; only a Back key-down is forwarded.
		rootLayout.setOnKeyListener(new View.OnKeyListener()
		{

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
				{
					onBackPressed();
				}
				return true;
			}
		});
	}

	@Override
	public void showPrevious()
	{
		// No bounds check: the flipper wraps around at either end.
		mViewFlipper.showPrevious();
	}

	@Override
	public void showNext()
	{
		mViewFlipper.showNext();
		// Checked after moving, so the launch page loads each time the flipper lands on slide 1,
		// including after wrapping.
		if (mViewFlipper.getDisplayedChild() == LAUNCH_GAME_VIEW_INDEX)
		{
			WebView webView = mManager.provideWebView(getRootLayout().getContext(),
				(ViewGroup) getRootLayout().findViewById(R.id.gt_launch_web_view_container));
			webView.setOnClickListener(null);
			webView.loadUrl(LAUNCH_HTML_PATH);
			mPointer.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.up_down_animation));
		}
	}

	@Override
	public synchronized void addListener(Listener listener)
	{
		Ln.d("Welcome view - listener added");
		mListeners.add(listener);
	}

	@Override
	public synchronized void removeListener(Listener listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * Close reports onNextClicked rather than a separate event, so listeners cannot tell a close
	 * from a next request.
	 */
	protected synchronized void onCloseClicked()
	{
		for (Listener listener : mListeners)
		{
			listener.onNextClicked();
		}
	}

	protected synchronized void onBackPressed()
	{
		for (Listener listener : mListeners)
		{
			listener.onBackClicked();
		}
	}

	/**
	 * Iterating the copy lets a listener remove itself during the callback without a
	 * ConcurrentModificationException.
	 */
	private void onLaunchClicked()
	{
		// A copy: the launch ends the tour, and its controller then stops listening.
		for (Listener listener : new ArrayList<Listener>(mListeners))
		{
			listener.onDemoGameLaunched();
		}
	}
}
