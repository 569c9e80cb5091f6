/*
 * Reads an input stream to its end, either as UTF-8 text or as raw bytes, in chunks of 8192 chars
 * or bytes. Neither method closes the stream, so the caller must close it.
 */
package norrolio.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import roboguice.util.Ln;

public class StreamUtils {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Reads the stream to its end as UTF-8 text; null when reading fails.
	 */
	public static String readToEnd(InputStream stream) {
		try {
			Reader reader = new InputStreamReader(stream, "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[BUFFER_SIZE];
			int read;
			// read returns -1 at end of stream. Only the filled part of the buffer is appended,
			// because the last chunk is usually shorter than the buffer.
			while ((read = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, read);
			}
			return sb.toString();
		} catch (IOException e) {
			Ln.e(e, "could not read stream");
			return null;
		}
	}

	/**
	 * Works like readToEnd, but an IOException reaches the caller instead of turning into null.
	 */
	public static byte[] readAllBytes(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = stream.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
