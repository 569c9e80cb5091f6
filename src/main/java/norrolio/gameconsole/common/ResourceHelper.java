/*
 * Reads and writes UTF-8 text files in the application's private storage and reads text assets,
 * through the application context. A failed read is logged and returns null; a failed write is
 * logged and ignored.
 */
package norrolio.gameconsole.common;

import android.content.Context;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import norrolio.common.utils.StreamUtils;

import roboguice.util.Ln;

public class ResourceHelper implements IResourceHelper {
	private final Context mContext;

	@Inject
	public ResourceHelper(Context context) {
		// The application context is kept so that an activity passed in is not held.
		mContext = context.getApplicationContext();
	}

	@Override
	public String readFile(String name) {
		try {
			// readAndClose closes the stream even when reading fails.
			return readAndClose(mContext.openFileInput(name));
		} catch (IOException e) {
			Ln.w(e, "Cannot read file %s", name);
			return null;
		}
	}

	@Override
	public void writeFile(String name, String content) {
		try {
			// MODE_PRIVATE replaces any existing file of that name with the new content.
			OutputStream out = mContext.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				out.write(content.getBytes("UTF-8"));
			} finally {
				// Closing in finally releases the file even when write throws.
				out.close();
			}
		} catch (IOException e) {
			Ln.e(e, "Cannot write file %s", name);
		}
	}

	@Override
	public boolean fileExists(String name) {
		return mContext.getFileStreamPath(name).exists();
	}

	@Override
	public String readAsset(String name) {
		try {
			return readAndClose(mContext.getAssets().open(name));
		} catch (IOException e) {
			Ln.w(e, "Cannot read asset %s", name);
			return null;
		}
	}

	private static String readAndClose(InputStream in) throws IOException {
		try {
			// readToEnd returns null on a read error itself, so the callers' catch blocks see only
			// errors from opening or closing.
			return StreamUtils.readToEnd(in);
		} finally {
			in.close();
		}
	}
}
