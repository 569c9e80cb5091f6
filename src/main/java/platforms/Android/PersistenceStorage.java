package platforms.Android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Named records (the J2ME record stores of the port), each kept as one file in the application's
 * private storage. setContext must run before any other call.
 */
public class PersistenceStorage {

	private static final String RECORD_FILE_PREFIX = "record-";

	private static Context mContext;

	public static void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Returns the stored bytes, or null when no record has this name.
	 */
	public static byte[] get(String name) {
		FileInputStream in = null;
		try {
			in = mContext.openFileInput(RECORD_FILE_PREFIX + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			throw new RuntimeException("Cannot read record " + name, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Replaces the record's bytes.
	 */
	public static void set(String name, byte[] data) {
		FileOutputStream out = null;
		try {
			out = mContext.openFileOutput(RECORD_FILE_PREFIX + name, Context.MODE_PRIVATE);
			out.write(data);
		} catch (IOException e) {
			throw new RuntimeException("Cannot write record " + name, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void remove(String name) {
		mContext.deleteFile(RECORD_FILE_PREFIX + name);
	}
}
