package norrolio.common.mvc;

import android.content.DialogInterface;
import android.view.View;

public interface IView {
	void setRootLayout(View rootLayout);

	/**
	 * Takes the view's layout out of the layout that holds it.
	 */
	void removeFromParent();

	void showYesNoMessage(String title, String body, DialogInterface.OnClickListener yesListener,
			DialogInterface.OnClickListener noListener, boolean cancelable);
}
