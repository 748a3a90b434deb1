/*
 * Builds a two-button AlertDialog inside a DialogFragment from four string resource IDs.
 * newInstance stores the IDs in the arguments Bundle and onCreateDialog reads them back, while
 * button presses go to a listener given separately through the setter.
 */
package net.zendalia.yuntu.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

	/**
	 * Kept only in this field and not in the arguments, so a fragment the system recreates starts
	 * with it null, and its buttons then only close the dialog.
	 */
	private OnAlertDialogButtonClickListener mListener;

	public void setOnAlertDialogButtonClickListener(
			OnAlertDialogButtonClickListener listener) {
		mListener = listener;
	}

	/**
	 * Each int is passed to an AlertDialog.Builder setter, which treats it as a string resource
	 * ID.
	 */
	public static AlertDialogFragment newInstance(int title, int content, int positiveBtnText, int negativeBtnText) {
		AlertDialogFragment frag = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("content", content);
		args.putInt("positiveBtnText", positiveBtnText);
		args.putInt("negativeBtnText", negativeBtnText);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int title = getArguments().getInt("title");
		int content = getArguments().getInt("content");
		int positiveBtnText = getArguments().getInt("positiveBtnText");
		int negativeBtnText = getArguments().getInt("negativeBtnText");

		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setPositiveButton(positiveBtnText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The null check makes a press do nothing beyond the platform's
								// own dismiss when no listener is set.
								if (mListener != null) {
									mListener.onPositiveButtonClick(dialog);
								}
							}
						})
				.setNegativeButton(negativeBtnText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (mListener != null) {
									mListener.onNegativeButtonClick(dialog);
								}
							}
						}).setMessage(content).create();
	}
}
