/*
 * Builds the dialogs and wires each button, item or text field to the caller's VLResHandler. Three
 * listener factories do the wiring: one for OK, one for the cancel event and one for the Cancel
 * button, which reuses the cancel event's listener so both report the same error. The
 * progress-dialog helpers return the dialog so the caller can update it and later close it with
 * hideProgressDialog. configSpinnerDialog works differently: the spinner's tag both chooses the
 * starting item and records the pick.
 */
package net.zendalia.vl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Dialogs, called on the main thread. The handler of a dialog gets handlerSuccess for OK (with the
 * picked index or the entered text as param) and handlerError(-1, "user canceled") for cancel; a
 * null label is the default one.
 */
public class VLDialog
{
	/**
	 * Default labels, used wherever a caller passes a null label and always for the input and
	 * alert dialogs.
	 */
	private static final String OK = "确定";
	private static final String CANCEL = "取消";

	/**
	 * With a null handler the button only closes the dialog. param is not touched, so it keeps
	 * whatever was set before.
	 */
	private static DialogInterface.OnClickListener okListener(final VLResHandler resHandler)
	{
		return new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (resHandler != null)
				{
					resHandler.handlerSuccess();
				}
			}
		};
	}

	private static DialogInterface.OnCancelListener cancelListener(final VLResHandler resHandler)
	{
		return new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (resHandler != null)
				{
					resHandler.handlerError(-1, "user canceled");
				}
			}
		};
	}

	/**
	 * The Cancel button and the cancel event (back key or touch outside) report the same error. A
	 * button click dismisses the dialog rather than canceling it, so the cancel listener does not
	 * report a second time.
	 */
	private static DialogInterface.OnClickListener cancelClickListener(final VLResHandler resHandler)
	{
		final DialogInterface.OnCancelListener cancel = cancelListener(resHandler);
		return new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				cancel.onCancel(dialog);
			}
		};
	}

	/**
	 * No buttons and no handler. When cancelable, the back key closes it and nobody is told.
	 */
	public static ProgressDialog showProgressDialog(Context context, String title, String message, boolean cancelable)
	{
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	public static ProgressDialog showOkCancelProgressDialog(Context context, String title, String message, String okLabel, String cancelLabel,
			boolean cancelable, VLResHandler resHandler)
	{
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, okLabel == null ? OK : okLabel, okListener(resHandler));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel == null ? CANCEL : cancelLabel, cancelClickListener(resHandler));
		dialog.setOnCancelListener(cancelListener(resHandler));
		dialog.show();
		return dialog;
	}

	/**
	 * Works on a dialog that is already showing, so one dialog can follow the steps of a long job.
	 */
	public static void updateProgressDialog(ProgressDialog dialog, String title, String message)
	{
		dialog.setTitle(title);
		dialog.setMessage(message);
	}

	/**
	 * A dialog that the user already canceled, or that was hidden before, is left alone.
	 */
	public static void hideProgressDialog(ProgressDialog dialog)
	{
		if (dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	public static void showOkCancelDialog(Context context, String title, String message, String okLabel, String cancelLabel, boolean cancelable,
			VLResHandler resHandler)
	{
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
				.setPositiveButton(okLabel == null ? OK : okLabel, okListener(resHandler))
				.setNegativeButton(cancelLabel == null ? CANCEL : cancelLabel, cancelClickListener(resHandler))
				.setOnCancelListener(cancelListener(resHandler)).show();
	}

	/**
	 * A single OK button. When cancelable, closing it by back or an outside touch still reports
	 * the cancel error.
	 */
	public static void showAlertDialog(Context context, String title, String message, boolean cancelable, VLResHandler resHandler)
	{
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
				.setPositiveButton(OK, okListener(resHandler)).setOnCancelListener(cancelListener(resHandler)).show();
	}

	/**
	 * param() of the handler is the Integer index picked.
	 */
	public static void showOptionsSelectDialog(Context context, String title, String[] items, int defaultIndex, boolean cancelable,
			final VLResHandler resHandler)
	{
		// There is no OK button: tapping an item picks it and closes the dialog at once. For items
		// {"A","B","C"}, tapping "B" sets param to 1.
		new AlertDialog.Builder(context).setTitle(title).setCancelable(cancelable)
				.setSingleChoiceItems(items, defaultIndex, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						if (resHandler != null)
						{
							// param is set before handlerSuccess because on the main thread the
							// handler runs inside that call and reads param.
							resHandler.setParam(which);
							resHandler.handlerSuccess();
						}
					}
				}).setOnCancelListener(cancelListener(resHandler)).show();
	}

	/**
	 * param() of the handler is the String entered.
	 */
	public static void showInputDialog(Context context, String title, String defaultText, boolean cancelable, final VLResHandler resHandler)
	{
		final EditText editText = new EditText(context);
		editText.setSingleLine();
		editText.setText(defaultText);
		// The labels are fixed here; the OK/Cancel label arguments of the other dialogs do not
		// exist for this one.
		new AlertDialog.Builder(context).setTitle(title).setView(editText).setCancelable(cancelable)
				.setPositiveButton(OK, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (resHandler != null)
						{
							// The text is read when OK is pressed, so edits made up to then count;
							// an empty field gives "".
							resHandler.setParam(editText.getText().toString());
							resHandler.handlerSuccess();
						}
					}
				}).setNegativeButton(CANCEL, cancelClickListener(resHandler)).setOnCancelListener(cancelListener(resHandler)).show();
	}

	public static void configSpinnerDialog(Context context, Spinner spinner, String[] items)
	{
		// 0 for both keeps the spinner's default text colour and gravity.
		configSpinnerDialog(context, spinner, items, 0, 0);
	}

	/**
	 * The spinner shows items, starts on the Integer index in its tag and keeps the index picked
	 * in its tag. A textColor of 0 and a gravity of 0 keep the defaults.
	 */
	public static void configSpinnerDialog(Context context, final Spinner spinner, String[] items, final int textColor, final int gravity)
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Only the closed spinner's view is styled; the drop-down rows come from
				// getDropDownView, which is not overridden and keeps the default look.
				TextView view = (TextView) super.getView(position, convertView, parent);
				if (textColor != 0)
				{
					view.setTextColor(textColor);
				}
				if (gravity != 0)
				{
					view.setGravity(gravity);
				}
				return view;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (spinner.getTag() instanceof Integer)
		{
			spinner.setSelection((Integer) spinner.getTag());
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Storing the position as an Integer tag lets a later call on the same spinner
				// reopen on this pick.
				spinner.setTag(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}
}
