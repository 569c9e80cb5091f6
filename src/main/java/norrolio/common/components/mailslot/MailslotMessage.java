package norrolio.common.components.mailslot;

/**
 * A message left in the mailslot. Subclasses keep their data in fields, which the mailslot stores.
 */
public abstract class MailslotMessage {
}
