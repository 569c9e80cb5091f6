package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.webkit.WebSettings;

import com.google.inject.Inject;

import norrolio.gameconsole.services.IUserAgentProvider;

/**
 * The User-Agent of the device's WebKit, so the console's requests look like its browser's.
 */
public class WebKitUserAgentProvider implements IUserAgentProvider
{
	private final Context mContext;
	private String mUserAgent;

	@Inject
	public WebKitUserAgentProvider(Context context)
	{
		mContext = context.getApplicationContext();
	}

	@Override
	public synchronized String getUserAgent()
	{
		if (mUserAgent == null) {
			mUserAgent = WebSettings.getDefaultUserAgent(mContext);
		}
		return mUserAgent;
	}
}
