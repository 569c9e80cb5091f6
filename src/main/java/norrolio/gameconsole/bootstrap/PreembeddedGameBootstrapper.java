/*
 * Registers the game shipped inside this APK in the local app repository and copies its APK from
 * the assets through the app manager. Name, package, description, category and external id come
 * from string resources, and the thumbnail comes from the drawable named preinstalled. bootstrap
 * builds the record, then calls markBootstrapped with the given preferences. Failures inside
 * addToLocalRepo are logged rather than thrown, so that call runs either way.
 */
package norrolio.gameconsole.bootstrap;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import norrolio.common.utils.StreamUtils;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.R;

import roboguice.util.Ln;

public class PreembeddedGameBootstrapper extends AbstractBootstrapper {
	
	protected static final String IS_BOOTSTRAPPED_PREFERENCE = "norrolio.gameconsole.bootstrap.PreembeddedGameBootstrapper";
	private static final String PREINSTALLED_APK_PATH = "preinstalled.apk";
	
	private final Context mContext;
	private final IAppManager mAppMgr;
	private final IAppRepository mAppRepository;
	
	@Inject
	public PreembeddedGameBootstrapper(Context context, IAppManager mgr, IAppRepository localRepo) {
		super(UUID.fromString("f7f39f74-2a73-4427-9820-659ffc443eda"));
		mContext = context;
		mAppMgr = mgr;
		mAppRepository = localRepo;
	}
	
	@Override
	synchronized public void bootstrap(SharedPreferences preferences) throws IOException {
		
		addToLocalRepo(PREINSTALLED_APK_PATH, 
				mContext.getString(R.string.preloaded_game_package_name),
				mContext.getString(R.string.preloaded_game_name), 
				mContext.getString(R.string.preloaded_game_description),
				mContext.getString(R.string.preloaded_game_category),
				mContext.getString(R.string.preloaded_game_external_id),
				mContext.getResources().getIdentifier("preinstalled",
						"drawable", mContext.getPackageName()));
		
		markBootstrapped(preferences);
	}
	
	private void addToLocalRepo(String apkAssetName, String packageName, String gameName, String description,
			String category, String externalId, int resourceId) {
		Application app = new Application();
		app.setName(gameName);
		app.setPackage(packageName);
		// A package the app manager already reports as installed is stored as Installed, otherwise
		// as Downloaded.
		app.setState(mAppMgr.isInstalled(packageName) 
				? Application.State.Installed 
				: Application.State.Downloaded);

		app.setCategory(category, 0);
		app.setDescription(description);
		app.setExternalId(externalId);
		app.setSortOrder(0);

		Ln.v("adding app %s to local repository (categories: %s)",
				app.getName(), app.getCategories().toString());

		InputStream is = mContext.getResources().openRawResource(resourceId);
		// A failed image read is only logged, and the app is still saved.
		try {
			app.setThumbnail(StreamUtils.readAllBytes(is));
		} catch (IOException e1) {
			Ln.e(e1, "could not read app image from resources - %s", app.getName());
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Ln.e(e, "could not close the app image stream");
			}
		}
		
		app.setFree(true);

		is = null;
		// is is reset to null so the finally closes only a stream opened here; if create fails, no
		// asset is opened.
		try {
			// The returned record replaces the local one, and that record is what writeApp
			// receives.
			app = mAppRepository.create(app);
			
			is = mContext.getAssets().open(apkAssetName);
			// If opening or writing the asset fails, the record created above stays in the
			// repository.
			mAppMgr.writeApp(is, app);
		} catch (Exception e) {
			Ln.e(e, "could not write app %s to the local repository", app.getName());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Ln.e("coule not close input stream", e);
				}
			}
		}
	}
}
