/*
 * Keeps a first-in, first-out message queue as files. post names each new file one past the
 * highest name so far, zero-padded to 19 digits so that sorting names also sorts by age. poll
 * reads the lowest-named file, rebuilds the message from its class name and JSON, and deletes the
 * file. Every public method is synchronized on the instance. create must run first: until the
 * folder exists, post throws and poll reports empty.
 */
package norrolio.common.components.mailslot.impl;

import android.content.Context;

import com.google.gson.Gson;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import norrolio.common.components.mailslot.MailslotIsEmptyMessage;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.utils.StreamUtils;

import roboguice.util.Ln;

/**
 * Keeps each message in a file of its own under the application's "mailslot" folder, named by its
 * place in the queue; the file holds the message's class name on its first line and its fields as
 * JSON after it.
 */
public class MailslotServiceImpl implements MailslotService {
	private static final String MAILSLOT_DIR = "mailslot";
	private static final String NAME_FORMAT = "%019d";

	private final File mDir;
	private final Gson mGson = new Gson();

	@Inject
	public MailslotServiceImpl(Context context) {
		mDir = new File(context.getFilesDir(), MAILSLOT_DIR);
	}

	@Override
	public synchronized void create() throws IOException {
		if (!mDir.isDirectory() && !mDir.mkdirs()) {
			throw new IOException("Could not create the mailslot " + mDir);
		}
	}

	@Override
	public synchronized void post(MailslotMessage message) throws IOException {
		String[] names = listMessages();
		// After the file named 4 comes 5, padded; once the queue empties, numbering restarts at 0.
		long next = names.length == 0 ? 0 : Long.parseLong(names[names.length - 1]) + 1;
		String content = message.getClass().getName() + "\n" + mGson.toJson(message);

		File file = new File(mDir, String.format(NAME_FORMAT, next));
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	@Override
	public synchronized MailslotMessage poll() {
		String[] names;
		try {
			names = listMessages();
		} catch (IOException e) {
			Ln.e(e, "Cannot read the mailslot");
			return new MailslotIsEmptyMessage();
		}

		for (String name : names) {
			File file = new File(mDir, name);
			try {
				return read(file);
			} catch (Exception e) {
				Ln.e(e, "Dropping unreadable mailslot message %s", name);
			} finally {
				// Deleting in finally drops an unreadable message instead of blocking the queue;
				// the loop then tries the next file.
				file.delete();
			}
		}
		return new MailslotIsEmptyMessage();
	}

	@Override
	public synchronized boolean isEmpty() {
		// Unlike listMessages, this treats a missing folder as empty instead of as an error.
		String[] names = mDir.list();
		return names == null || names.length == 0;
	}

	private MailslotMessage read(File file) throws IOException, ClassNotFoundException {
		FileInputStream in = new FileInputStream(file);
		String content;
		try {
			content = StreamUtils.readToEnd(in);
		} finally {
			in.close();
		}
		int newline = content.indexOf('\n');
		// The first line names the concrete class, so Gson rebuilds the posted subclass;
		// asSubclass rejects any class that is not a MailslotMessage.
		Class<? extends MailslotMessage> type = Class.forName(content.substring(0, newline)).asSubclass(
				MailslotMessage.class);
		return mGson.fromJson(content.substring(newline + 1), type);
	}

	/**
	 * The messages' file names, oldest first.
	 */
	private String[] listMessages() throws IOException {
		String[] names = mDir.list();
		if (names == null) {
			throw new IOException("The mailslot " + mDir + " was not created");
		}
		Arrays.sort(names);
		return names;
	}
}
