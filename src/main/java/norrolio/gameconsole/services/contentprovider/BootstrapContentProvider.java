/*
 * Tells other apps whether the console is bootstrapped through a one-column cursor. onCreate
 * resolves the BootstrapService from the application's injector. query answers "is_bootstrapped"
 * with 1 or 0, and when bootstrapping has not finished it submits bootstrap() to the injected
 * Executor so a later query can return 1. Insert, update and delete change nothing.
 */
package norrolio.gameconsole.services.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.util.concurrent.Executor;

import roboguice.util.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.services.BootstrapService;

import norrolio.gameconsole.com.GameConsoleApplication;

public class BootstrapContentProvider extends ContentProvider {
	  
	private GameConsoleApplication mGameConsoleApp;
	private BootstrapService mBootStrapperService;
	private MoDi mInjector;
	  
	@Override
	public boolean onCreate() {
		mGameConsoleApp = (GameConsoleApplication)getContext().getApplicationContext();
		mInjector = MoDi.getInjector(mGameConsoleApp);
		mBootStrapperService = mInjector.getInstance(BootstrapService.class);
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.norrolio.is_dalrodex_bootstrapped";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// Beyond this null check the URI is not examined, so any non-null URI gets the same
		// answer.
		if (null == uri) {
			Ln.e("uri must not be null!");
			return null;
		}

		if (null == projection) {
			Ln.e("projection must not be null!");
			return null;
		}

		String columns[] = { "is_bootstrapped" };
		MatrixCursor cursor = new MatrixCursor(columns);

		// One row is added per matching projection entry, so a repeated "is_bootstrapped" yields
		// repeated rows, and each one repeats the bootstrap check.
		for (String col1 : projection) {
			for (String col2 : columns) {
				if (col1.equals(col2)) {
					if (col2.equals("is_bootstrapped")) {
						boolean isBootstrapped = mBootStrapperService.isBootstrapped();
						if (!isBootstrapped) {
							// Starts the console's bootstrap; the game asks again until it is done.
							mInjector.getInstance(Executor.class).execute(new Runnable() {
								public void run() {
									try {
										mBootStrapperService.bootstrap();
									} catch (IOException e) {
										Ln.e(e, "Bootstrap failed");
									}
								}
							});
						}
						// Checked again after submitting the task. 1 needs both a finished
						// bootstrap and a created application, so a query that has just started
						// the task returns 0 unless the task has already completed.
						cursor.newRow().add(
								(mBootStrapperService.isBootstrapped() && mGameConsoleApp.isCreated()) ? 1 : 0);
					}
					break;
				}
			}
		}

		// A projection without "is_bootstrapped" leaves the cursor empty, and null is returned in
		// its place.
		if (cursor.getCount() > 0) {
			return cursor;
		}

		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
