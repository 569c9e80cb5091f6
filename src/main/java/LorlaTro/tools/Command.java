package LorlaTro.tools;

/**
 * A soft-key command in the J2ME style: a label and a type (2 BACK, 7 EXIT, 8 ITEM, ...). The
 * J2ME priority is taken but not used: a screen places its commands on its left and right keys.
 */
public class Command {

	public static final int BACK = 2;

	private final String myLabel;
	private final int myCommandType;

	public Command(String label, int commandType) {
		myLabel = label;
		myCommandType = commandType;
	}

	public Command(String label, int commandType, int priority) {
		this(label, commandType);
	}

	public String getLabel() {
		return myLabel;
	}

	public int getCommandType() {
		return myCommandType;
	}
}
