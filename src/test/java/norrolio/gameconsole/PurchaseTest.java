package norrolio.gameconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.obbelia.android.SafeObbeliaActivity;

import java.lang.reflect.Field;

import norrolio.gameconsole.controllers.IPurchaseManager;
import norrolio.gameconsole.controllers.PurchaseManager;
import norrolio.gameconsole.core.models.LocaleInfo;
import norrolio.gameconsole.core.models.UserMembershipState;
import norrolio.gameconsole.services.IUserMembership;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IPurchaseView.PurchaseViewType;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.EulaPurchase;
import norrolio.gameconsole.views.impl.ObbeliaPurchase;
import norrolio.gameconsole.views.impl.PurchaseView;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * C8: PurchaseManager.showPurchase opens the purchase screen purchase_view_type names (its value is
 * switched here as the setting would); each answers 901 subscribe, 902 closed, 903 failed. None pays.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private static ConsoleServerStandIn sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	private static <T extends Activity> T purchase(PurchaseViewType type) throws Exception {
		Catalog catalog = Robolectric.buildActivity(Catalog.class).setup().get();
		IPurchaseManager manager = ConsoleJobs.injector().getInstance(IPurchaseManager.class);
		Field setting = PurchaseManager.class.getDeclaredField("mPurchaseViewType");
		setting.setAccessible(true);
		setting.set(manager, type);
		assertEquals(type, manager.showPurchase(catalog));
		IntentForResult started = shadowOf(catalog).getNextStartedActivityForResult();
		assertEquals(102, started.requestCode);
		return Screens.started(started.intent);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void eulaPageShowsTheEulaAndClosesWithSubscribeOrClose() throws Exception {
		EulaPurchase page = purchase(PurchaseViewType.EULA_PURCHASE_PAGE);
		assertTrue(text(page, R.id.txtPurchaseEula).startsWith("Game Console End User License Agreement"));
		Screens.tracked("catalog/EULA_viewd_via/EULA_PURCHASE");
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(page.isFinishing());
		page.findViewById(R.id.btnEULASubscribe).performClick();
		assertEquals(901, shadowOf(page).getResultCode());

		page = purchase(PurchaseViewType.EULA_PURCHASE_PAGE);
		page.findViewById(R.id.purchase_page_eula_close).performClick();
		assertEquals(902, shadowOf(page).getResultCode());
	}

	@Test
	public void monthlyPageShowsTheServersPlan() throws Exception {
		IUserMembership membership = Screens.bootstrapped().getInstance(IUserMembership.class);
		LocaleInfo locale = new LocaleInfo();
		locale.Locale = "en";
		membership.loadAvailablePlans(membership.getChannelIdFromPurchaseType(PurchaseViewType.MONTHLY_PAYMENT_PURCHASE_PAGE), locale);

		PurchaseView page = purchase(PurchaseViewType.MONTHLY_PAYMENT_PURCHASE_PAGE);
		assertEquals("$4.99 USD", text(page, R.id.txtPurchasePrice));
		assertEquals("All games in the catalog\nBilled monthly, cancel at any time", text(page, R.id.txtPurchaseNotes));
		page.findViewById(R.id.btnSubscribe).performClick();
		assertEquals(901, shadowOf(page).getResultCode());

		page = purchase(PurchaseViewType.MONTHLY_PAYMENT_PURCHASE_PAGE);
		page.onBackPressed();
		assertEquals(902, shadowOf(page).getResultCode());
	}

	@Test
	public void obbeliaPaymentAnswersUnpaidOrLeftAndNeedsASim() throws Exception {
		ObbeliaPurchase page = purchase(PurchaseViewType.OBBELIA_PURCHASE_PAGE);
		IntentForResult payment = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(SafeObbeliaActivity.class.getName(), payment.intent.getComponent().getClassName());
		SafeObbeliaActivity dialog = Screens.started(payment.intent);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isFinishing());
		shadowOf(page).receiveResult(payment.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertEquals(903, shadowOf(page).getResultCode());
		assertTrue(sServer.getTransactions().isEmpty());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("localPurchaseIndicator", 0).getBoolean("purchasedSuccessfuly", false));

		// The payment dialog went away without an answer: the page stays.
		page = purchase(PurchaseViewType.OBBELIA_PURCHASE_PAGE);
		payment = shadowOf(page).getNextStartedActivityForResult();
		shadowOf(page).receiveResult(payment.intent, Activity.RESULT_CANCELED, null);
		assertFalse(page.isFinishing());

		// No SIM: no payment dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences("membership", 0).edit()
				.putString("membership.membershupState", UserMembershipState.UserMembershipStatus.USER_NO_SIM.name()).commit();
		page = purchase(PurchaseViewType.OBBELIA_PURCHASE_PAGE);
		assertNull(shadowOf(page).getNextStartedActivityForResult());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.purchase_failed_no_sim), ShadowToast.getTextOfLatestToast());
		assertEquals(903, shadowOf(page).getResultCode());
	}
}
