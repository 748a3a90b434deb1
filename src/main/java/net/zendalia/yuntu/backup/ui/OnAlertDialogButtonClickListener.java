/*
 * Callback for an alert dialog's positive and negative buttons; each method receives the dialog.
 */
package net.zendalia.yuntu.backup.ui;

import android.content.DialogInterface;

public interface OnAlertDialogButtonClickListener {
	public void onPositiveButtonClick(DialogInterface paramDialogInterface);

	public void onNegativeButtonClick(DialogInterface paramDialogInterface);
}
