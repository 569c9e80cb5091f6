package norrolio.common.components.mailslot;

/**
 * What the mailslot gives when no message is left in it.
 */
public class MailslotIsEmptyMessage extends MailslotMessage {
}
