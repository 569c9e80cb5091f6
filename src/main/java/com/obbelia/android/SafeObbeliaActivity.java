/*
 * Makes each dialog from the parent activity non-cancelable and blocks back and search keys on it,
 * applying both when the dialog is created and again each time it is prepared.
 */
package com.obbelia.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class SafeObbeliaActivity extends ObbeliaActivity {

	private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

			// Swallow back and search keys so the dialog cannot be dismissed
			return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;

		}

	};

	@Override
	public Dialog onCreateDialog(int id) {

		Dialog dlg = super.onCreateDialog(id);

		dlg.setCancelable(false);

		dlg.setOnKeyListener(mOnKeyListener);

		return dlg;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {

		super.onPrepareDialog(id, dlg);

		dlg.setOnKeyListener(mOnKeyListener);

		dlg.setCancelable(false);

	};
}
