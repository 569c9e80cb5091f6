/*
 * Finds which of the given games currently have a running process. It gathers the names of the
 * running processes and their package lists into one set, then keeps the apps whose package is in
 * that set.
 */
package norrolio.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import norrolio.gameconsole.core.models.Application;

public class ProcessUtils {
	/**
	 * The given games that have a running process.
	 */
	public static List<Application> getListOfRunningGameConsoleApps(Context context, List<Application> apps) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		Set<String> runningPackages = new HashSet<String>();
		// May be null, and is then treated as no running processes, so the result is empty.
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				runningPackages.add(process.processName);
				if (process.pkgList != null) {
					// Package lists catch a game whose process name differs from its package, for
					// example a "pkg:remote" process.
					runningPackages.addAll(Arrays.asList(process.pkgList));
				}
			}
		}

		List<Application> running = new ArrayList<Application>();
		for (Application app : apps) {
			// The result keeps the input order, including any duplicates.
			if (runningPackages.contains(app.getPackage())) {
				running.add(app);
			}
		}
		return running;
	}
}
