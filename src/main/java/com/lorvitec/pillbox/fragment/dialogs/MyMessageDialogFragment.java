/*
 * Shows a title, a message and two buttons in a dialog with no window title. onCreateView reads
 * the four texts when the view is built, so init must run before showDialog. okAction and
 * cancelAction are public and read only when a button is pressed, so they can be set after show.
 * Either action may be null, and the dialog is dismissed all the same.
 */
package com.lorvitec.pillbox.fragment.dialogs;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.db.interfaces.MyAction;

/**
 * A message with a cancel and an OK button. Each button runs its action, read when it is pressed,
 * and closes the dialog.
 */
public class MyMessageDialogFragment extends DialogFragment {

	public MyAction okAction;
	public MyAction cancelAction;
	/**
	 * Null until init runs; setText shows a null text as empty.
	 */
	private String mTitle, mMessage, mCancelText, mOkText;

	public void init(String title, String message, String cancelText, String okText) {
		mTitle = title;
		mMessage = message;
		mCancelText = cancelText;
		mOkText = okText;
	}

	/**
	 * Shows the dialog; cancelable tells whether Back and a touch outside close it.
	 */
	public void showDialog(FragmentManager fm, boolean cancelable) {
		setCancelable(cancelable);
		// The tag is the class's simple name, so every instance shown through the same manager
		// carries the same tag.
		show(fm, getClass().getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// requestWindowFeature has to run before the dialog's content is added, which is why it
		// comes before the inflate.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.dialog_message, container, false);
		((TextView) view.findViewById(R.id.tv_dialog_title)).setText(mTitle);
		((TextView) view.findViewById(R.id.tv_dialog_message)).setText(mMessage);
		Button cancel = (Button) view.findViewById(R.id.bt_dialog_cancel);
		Button ok = (Button) view.findViewById(R.id.bt_dialog_ok);
		cancel.setText(mCancelText);
		ok.setText(mOkText);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The action runs before dismiss, so it still runs while the dialog is showing.
				if (cancelAction != null) {
					cancelAction.OnAction();
				}
				dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (okAction != null) {
					okAction.OnAction();
				}
				dismiss();
			}
		});
		return view;
	}
}
