/*
 * Opens the console's screens one after another in a single test and saves a PNG of each. Screens
 * come up through Screens.open with the screen name the program uses and an extras Bundle, or from
 * the intent a previous screen started; screens that show a dialog are shot from the dialog's own
 * window. Both shot overloads end in save, which idles the main looper, lays out a view that has
 * no size yet, draws it into an ARGB bitmap and writes it beside the resource APK named in
 * Robolectric's test_config.properties. State carries from step to step: the Catalog opened for
 * the welcome tour hosts the purchase screens, and the badge and level-up posted before the award
 * dialog fill its pages.
 */
package norrolio.gameconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Injector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import norrolio.common.components.mailslot.MailslotService;
import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.controllers.DownloadController;
import norrolio.gameconsole.controllers.IPurchaseManager;
import norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.LocaleInfo;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IUserMembership;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.IPurchaseView.PurchaseViewType;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Screenshots of the console's screens (mvn -q test -Dconsole.tests=ConsoleScreens.java -Dgame.tests=none):
 * each screen is opened as the program opens it, and what it shows is printed and saved as
 * console-<screen>.png in the build folder (Robolectric's native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsoleScreens {
	private static ConsoleServerStandIn sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Test
	public void screens() throws Exception {
		Injector injector = ConsoleJobs.bootstrapped();
		IAppRepository games = injector.getInstance(IAppRepository.class);
		Bundle data = new Bundle();
		// DownloadScreen needs the ID of a stored game under DOWNLOAD_ID_KEY; norrolio.spacedrop's
		// is used.
		data.putLong(DownloadController.DOWNLOAD_ID_KEY, games.getByPackage("norrolio.spacedrop").getID());
		Activity download = Screens.open(null, "DownloadScreen", data);
		shot("download", download, "progress " + text(download, R.id.MBLeft));
		// The download screen finishes by itself, and the test waits for that before opening the
		// next screen.
		Screens.waitFor(download::isFinishing);

		Activity tutorial = Screens.open(null, "tutorial", null);
		shot("tutorial", tutorial, "page 1 of 2");
		Activity eula = Screens.open(null, "EulaView", null);
		// The EULA screen shows its text in a dialog, so that dialog's window is shot and the
		// activity is finished afterwards.
		shot("eula", ShadowDialog.getLatestDialog(), "EULA dialog");
		eula.finish();

		Catalog catalog = Screens.catalog(null);
		shot("welcome-tour", catalog, "welcome tour over the catalog");
		// OK on the welcome tour moves it to its launch slide.
		catalog.findViewById(R.id.gt_close_ok_btn).performClick();
		shot("welcome-tour-launch", catalog, "its launch slide");

		IPurchaseManager purchases = injector.getInstance(IPurchaseManager.class);
		// showPurchase starts the EULA purchase page from the Catalog, and that intent is opened
		// as the next screen.
		purchases.showPurchase(catalog);
		Activity eulaPurchase = Screens.started(shadowOf(catalog).getNextStartedActivity());
		shot("eula-purchase", eulaPurchase, "purchase_view_type " + PurchaseViewType.EULA_PURCHASE_PAGE);
		IUserMembership membership = injector.getInstance(IUserMembership.class);
		// Plans for the monthly payment channel are loaded with the "en" locale so that
		// PurchaseScreen can show the price of plan 0.
		LocaleInfo locale = new LocaleInfo();
		locale.Locale = "en";
		membership.loadAvailablePlans(membership.getChannelIdFromPurchaseType(PurchaseViewType.MONTHLY_PAYMENT_PURCHASE_PAGE), locale);
		data = new Bundle();
		data.putInt(IPurchaseManager.PURCHASE_PLAN_ID_KEY, 0);
		Activity purchase = Screens.open(catalog, "PurchaseScreen", data);
		shot("purchase", purchase, "price " + text(purchase, R.id.txtPurchasePrice));
		Activity obbelia = Screens.open(catalog, "FortomoPurchaseScreen", null);
		// This screen starts another activity at once, and the dialog that activity shows is the
		// one shot.
		Screens.started(shadowOf(obbelia).getNextStartedActivity());
		shot("obbelia-payment", ShadowDialog.getLatestDialog(), "the payment stand-in's dialog");

		Application lorlatro = games.getByPackage("norrolio.lorlatro");
		// A badge unlock and a posted level-up to level 2 (from mission 1, with a 5% bonus) give
		// the award dialog a mission page followed by a level-up page.
		injector.getInstance(IAwardsManager.class).unlockBadge(lorlatro, "first_room");
		LevelUpMessage levelUp = new LevelUpMessage();
		levelUp.ToLevel = 2;
		levelUp.MissionIdThatTriggeredLevelUp = 1;
		levelUp.NewBonusPercent = 5;
		injector.getInstance(MailslotService.class).post(levelUp);
		Activity award = Screens.open(null, "AwardDialog", null);
		shot("award-mission", award, text(award, R.id.ad_title) + ": " + text(award, R.id.ad_sub_title));
		award.findViewById(R.id.ad_close_ok_Btn).performClick();
		// OK moves to the level-up page, which opens its tour.
		shot("award-level-up-tour", award, text(award, R.id.ad_title) + " with the award tour");
		View tour = ((ViewGroup) award.findViewById(android.R.id.content)).getChildAt(1);
		// Two touches at (10, 10) step the tour to its last slide.
		for (int i = 0; i < 2; i++) {
			tour.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		}
		shot("award-level-up-tour-more", award, "the award tour's last slide over the level-up");

		data = new Bundle();
		// PACKAGE_NAME_KEY names the game the market redirect points at.
		data.putString(RedirectToMarketViewControllerImpl.PACKAGE_NAME_KEY, "norrolio.spacedrop");
		Activity redirect = Screens.open(null, "RedirectToMarket", data);
		shot("redirect-to-market", redirect, text(redirect, R.id.market_dialog_title));
		// The same Bundle gets the RateUs dialog type and level 3 added, which turns the redirect
		// into the rate-us screen.
		data.putInt(RedirectToMarketActivity.DIALOG_TYPE_KEY, RedirectToMarketActivity.DialogType.RateUs.ordinal());
		data.putInt(RedirectToMarketActivity.RATE_ME_LEVEL_KEY, 3);
		Activity rateUs = Screens.open(null, "RedirectToMarket", data);
		shot("rate-us", rateUs, text(rateUs, R.id.market_dialog_title));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Activity shots are labelled with the activity's class name; dialog shots carry only the
	 * given text.
	 */
	private static void shot(String name, Activity screen, String shows) throws Exception {
		save(name, screen.getWindow().getDecorView(), screen.getClass().getSimpleName() + ": " + shows);
	}

	private static void shot(String name, Dialog dialog, String shows) throws Exception {
		save(name, dialog.getWindow().getDecorView(), shows);
	}

	private static void save(String name, View view, String shows) throws Exception {
		// Pending main-thread work runs first so the screen is complete before drawing.
		shadowOf(Looper.getMainLooper()).idle();
		// A view that was never laid out has width 0, and createBitmap rejects a zero size, so it
		// is measured up to the display width with unbounded height and laid out at the measured
		// size.
		if (view.getWidth() == 0) {
			int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		Properties config = new Properties();
		// test_config.properties gives the resource APK path, and the PNG goes in that file's
		// folder; if the resource is missing, in is null and load throws.
		try (InputStream in = ConsoleScreens.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
			config.load(in);
		}
		File png = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "console-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(shows + " -> " + png.getPath() + " (" + view.getWidth() + "x" + view.getHeight() + ")");
	}
}
