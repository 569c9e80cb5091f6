package norrolio.common.mvc;

/**
 * A screen that is an Activity of its own.
 */
public interface IActivityView {
	/**
	 * Closes the screen, handing resultCode back to the screen that opened it.
	 */
	void closeWithResult(int resultCode);

	void setStatusText(int resId);

	void setStatusText(String text);
}
