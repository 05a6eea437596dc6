package com.lorvitec.pillbox.fragment.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.lorvitec.ksopillbox.R;

/**
 * A spinner that only its owner closes, shown while a request runs.
 */
public class ProgressbarFragment extends DialogFragment {

	public ProgressbarFragment() {
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(R.string.please_wait));
		return dialog;
	}
}
