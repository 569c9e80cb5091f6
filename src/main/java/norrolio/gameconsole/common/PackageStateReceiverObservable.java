/*
 * Registers itself on the application context, when constructed, for package added and removed
 * broadcasts. It turns each broadcast into a PackageStateEventArgs and passes it to every
 * observer, in the order the observers were registered. registerObserver only ever adds observers.
 */
package norrolio.gameconsole.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.mvc.IObserver;

import roboguice.util.Ln;

/**
 * Receives the system's package added and removed broadcasts while the application runs and passes
 * them on to its observers.
 */
public class PackageStateReceiverObservable extends BroadcastReceiver implements IPackageStateReceiverObservable {
	/**
	 * The list is copy-on-write so an observer can be added while onReceive is iterating. The
	 * running iteration sees the list as it was when the iteration began.
	 */
	private final List<IObserver<PackageStateEventArgs>> mObservers = new CopyOnWriteArrayList<IObserver<PackageStateEventArgs>>();

	@Inject
	public PackageStateReceiverObservable(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, and an action filter without a data scheme
		// would match none of them.
		filter.addDataScheme("package");
		// From API 33 the registration passes RECEIVER_EXPORTED; older releases use the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.getApplicationContext().registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.getApplicationContext().registerReceiver(this, filter);
		}
	}

	@Override
	public void registerObserver(IObserver<PackageStateEventArgs> observer) {
		mObservers.add(observer);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without data names no package, so nothing is passed on.
		if (intent.getData() == null)
			return;
		// Any action other than ADDED counts as REMOVED; the filter lets only these two actions
		// through.
		PackageStateEventArgs.PackageState state = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
				? PackageStateEventArgs.PackageState.ADDED : PackageStateEventArgs.PackageState.REMOVED;
		// For example, the scheme-specific part of "package:com.example.game" is
		// "com.example.game".
		PackageStateEventArgs args = new PackageStateEventArgs(intent.getData().getSchemeSpecificPart(), state);
		Ln.d("package %s %s", args.getPackageName(), state);
		for (IObserver<PackageStateEventArgs> observer : mObservers) {
			observer.onChanged(this, args);
		}
	}
}
