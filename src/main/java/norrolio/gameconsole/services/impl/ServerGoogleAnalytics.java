/*
 * Sends each tracked page as a form-encoded HTTP POST to the console server's collect endpoint.
 * track only queues the work on the injected Executor, so it returns at once and the request runs
 * on the executor's thread. mWebPropertyId and the helpers for installation id, launches, days and
 * membership come from BaseGoogleAnalyticsMgr. A failure is logged and the hit is dropped.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.ISharedPreferencesHelper;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IUserMembership;
import norrolio.gameconsole.services.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import roboguice.util.Ln;

/**
 * Sends the page views server to server: each one is posted to the console server's analytics
 * service with the tracking id, the installation id and the custom variables.
 */
public class ServerGoogleAnalytics extends BaseGoogleAnalyticsMgr implements IAnalyticsManager
{
	private static final String COLLECT_PATH = "AnalyticsService/Collect";

	private final IHttpClientFactory mHttpClientFactory;
	private final Executor mTrackingExecutor;
	private final String mCollectUrl;

	@Inject
	public ServerGoogleAnalytics(Context context, IUserMembership um, IAwardsManager am, Executor executor,
			ISharedPreferencesHelper prefHelper, IHttpClientFactory httpClientFactory)
	{
		super(context, um, am, prefHelper);
		mHttpClientFactory = httpClientFactory;
		mTrackingExecutor = executor;
		mCollectUrl = "http://" + context.getString(R.string.game_console_hostname)
				+ context.getString(R.string.game_console_base_url) + COLLECT_PATH;
	}

	@Override
	protected void track(final String page)
	{
		mTrackingExecutor.execute(new Runnable() {
			public void run() {
				// Values are read when the task runs, not when track was called. cid and cd1 both
				// carry the installation id.
				List<NameValuePair> fields = new ArrayList<NameValuePair>();
				fields.add(new BasicNameValuePair("tid", mWebPropertyId));
				fields.add(new BasicNameValuePair("cid", getInstallationId()));
				fields.add(new BasicNameValuePair("dp", page));
				fields.add(new BasicNameValuePair("cd1", getInstallationId()));
				fields.add(new BasicNameValuePair("cd2", String.valueOf(getNumGameLaunches())));
				fields.add(new BasicNameValuePair("cd3", String.valueOf(getDaysSinceActivation())));
				fields.add(new BasicNameValuePair("cd4", getMembershipStatus()));
				fields.add(new BasicNameValuePair(CAMPAIGN_ID, constructCampignId()));
				try {
					HttpPost post = new HttpPost(mCollectUrl);
					// Form-encoded in UTF-8, so non-ASCII page names survive.
					post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
					HttpResponse response = mHttpClientFactory.create().execute(post);
					// The body is consumed before the status is checked, so the connection is
					// released on every answer.
					EntityUtils.consume(response.getEntity());
					// A non-200 answer is only logged.
					if (response.getStatusLine().getStatusCode() != 200) {
						Ln.w("Analytics hit %s answered HTTP %d", page, response.getStatusLine().getStatusCode());
					}
				}
				catch (Exception e) {
					Ln.w(e, "Could not send analytics hit %s", page);
				}
			}
		});
	}
}
