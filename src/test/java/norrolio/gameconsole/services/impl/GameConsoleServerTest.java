package norrolio.gameconsole.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import norrolio.common.logger.SSLAcceptAllLogSyncUploader;
import norrolio.common.utils.SafeHttpClientFactory;
import norrolio.gameconsole.core.models.AccountOperationResult.AccountCode;
import norrolio.gameconsole.core.models.BillingState;
import norrolio.gameconsole.core.models.BillingState.BillingCode;
import norrolio.gameconsole.core.models.LocaleInfo;
import norrolio.gameconsole.core.models.NetworkUserIdentifier;
import norrolio.gameconsole.core.models.PurchasePlan.PlanTypes;
import norrolio.server.ConsoleServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameConsoleServerTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	private ConsoleServerStandIn mStandIn;
	private GameConsoleServer mServer;

	@Before
	public void setUp() throws Exception {
		mStandIn = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
		mServer = new GameConsoleServer(mContext, new SafeHttpClientFactory(new ConnectivityMonitor(mContext), mContext,
				new WebKitUserAgentProvider(mContext)));
	}

	@After
	public void tearDown() {
		mStandIn.stop();
	}

	@Test
	public void registersOverTlsAndAPurchaseStaysUnpaid() {
		NetworkUserIdentifier user = new NetworkUserIdentifier();
		user.ChannelId = 1;
		user.SusbriberId = "310260000000001";
		assertNull(mServer.Login(user));
		assertEquals(AccountCode.SUCCESS, mServer.Register(user).Code);
		assertEquals(user.UserId, mServer.Login(user).UserId);

		LocaleInfo locale = new LocaleInfo();
		locale.Locale = "en";
		BillingState state = mServer.Purchase(user.UserId, mServer.getPurchasePlans(1, locale).get(0).Id);
		assertEquals(BillingCode.BILLING_NOT_SUPPORTED, state.State);
		assertFalse(mServer.completeWithoutPayment(state.TransactionID));
		assertFalse(mServer.isInPlan(user.UserId, PlanTypes.ALL_YOU_CAN_EAT));
		assertEquals("https POST /GameConsole/AccountService/json/RegisterNetworkIdentity", mStandIn.getRequests().get(1));
	}

	@Test
	public void logsGoToTheLogUploadUrl() {
		assertTrue(new SSLAcceptAllLogSyncUploader(mContext, mServer.getLogUploadUrl()).upload("campaign-7", "line one & two"));
		assertEquals("https POST /GameConsole/LoggingService/WriteToLog", mStandIn.getRequests().get(0));
		assertEquals("line one & two", mStandIn.getLogUploads().get(0)[1]);
	}
}
