package LorlaTro.tools;

/**
 * Receives the commands of a screen; context is the screen the command came from.
 */
public interface CommandListener {
	void commandAction(Command cmd, Object context);
}
