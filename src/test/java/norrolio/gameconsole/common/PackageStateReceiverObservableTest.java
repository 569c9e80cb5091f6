package norrolio.gameconsole.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PackageStateReceiverObservableTest {

	@Test
	public void observersHearWhichPackageWasAddedOrRemoved() {
		Context context = RuntimeEnvironment.getApplication();
		final List<PackageStateEventArgs> heard = new ArrayList<PackageStateEventArgs>();
		new PackageStateReceiverObservable(context).registerObserver((sender, args) -> heard.add(args));

		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:norrolio.lorlatro")));
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:norrolio.spacedrop")));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, heard.size());
		assertEquals("norrolio.lorlatro", heard.get(0).getPackageName());
		assertEquals(PackageStateEventArgs.PackageState.ADDED, heard.get(0).getPackageState());
		assertEquals("norrolio.spacedrop", heard.get(1).getPackageName());
		assertEquals(PackageStateEventArgs.PackageState.REMOVED, heard.get(1).getPackageState());
	}
}
