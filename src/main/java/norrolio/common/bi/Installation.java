/*
 * Gives a per-installation id. On the first call it writes a random UUID to the INSTALLATION file
 * in the app's files folder if that file is missing, then reads the file back and caches the text
 * in sID for later calls.
 */
package norrolio.common.bi;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import norrolio.common.utils.StreamUtils;

/**
 * A random id made on the installation's first use and kept in a file of the application.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	public synchronized static String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					try {
						out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					} finally {
						out.close();
					}
				}
				// Reading the file back keeps whatever id an earlier run wrote.
				FileInputStream in = new FileInputStream(installation);
				try {
					sID = StreamUtils.readToEnd(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// I/O failure is rethrown unchecked, and sID stays null so the next call tries
				// again.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
}
