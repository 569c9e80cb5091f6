package norrolio.common.components.mailslot;

import java.io.IOException;

/**
 * A lasting queue of messages: they are taken out in the order they were posted, and they stay
 * until taken, across restarts.
 */
public interface MailslotService {
	/**
	 * Makes the mailslot's store; done once, when the console is first bootstrapped.
	 */
	void create() throws IOException;

	/**
	 * @throws IOException when the message cannot be stored, or the mailslot was not created
	 */
	void post(MailslotMessage message) throws IOException;

	/**
	 * Takes out the oldest message; a MailslotIsEmptyMessage when there is none.
	 */
	MailslotMessage poll();

	/**
	 * Whether no message waits.
	 */
	boolean isEmpty();
}
