package LorlaTro.tools;

/**
 * A soft-key command in the J2ME style: a label, a type (2 BACK, 7 EXIT, 8 ITEM, ...) and a
 * priority.
 */
public class Command {

	public static final int SCREEN = 1;
	public static final int BACK = 2;
	public static final int CANCEL = 3;
	public static final int OK = 4;
	public static final int HELP = 5;
	public static final int STOP = 6;
	public static final int EXIT = 7;
	public static final int ITEM = 8;

	private final String myLabel;
	private final int myCommandType;
	private final int myPriority;

	public Command(String label, int commandType) {
		this(label, commandType, 1);
	}

	public Command(String label, int commandType, int priority) {
		myLabel = label;
		myCommandType = commandType;
		myPriority = priority;
	}

	public String getLabel() {
		return myLabel;
	}

	public int getCommandType() {
		return myCommandType;
	}

	public int getPriority() {
		return myPriority;
	}
}
