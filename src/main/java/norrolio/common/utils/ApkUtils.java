/*
 * Checks whether a file Uri points at a zip archive with a manifest entry at its root.
 */
package norrolio.common.utils;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import roboguice.util.Ln;

public class ApkUtils {
	private static final String MANIFEST_ENTRY = "AndroidManifest.xml";

	/**
	 * True when the file is a readable package archive holding a manifest.
	 */
	public boolean isValidApk(Uri apk) {
		// Only the Uri's path is used, so it must name a local file.
		if (apk == null || apk.getPath() == null)
			return false;
		File file = new File(apk.getPath());
		ZipFile zip = null;
		try {
			// A file that is missing, unreadable or not a zip throws an IOException here and gives
			// false.
			zip = new ZipFile(file);
			return zip.getEntry(MANIFEST_ENTRY) != null;
		} catch (IOException e) {
			Ln.w(e, "%s is not a valid apk", file);
			return false;
		} finally {
			if (zip != null) {
				try {
					// A failed close is ignored, because the answer is already decided.
					zip.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
