/*
 * Shows a modal date-picker dialog and reports the result to a VLResHandler. Each show overload
 * fills in defaults and ends in the int-based show, which clamps the fields, stores them on a new
 * fragment and displays it. onCreateDialog later builds the dialog from those fields. A picked
 * date arrives as {year, zero-based month, day} through setParam and handlerSuccess. The negative
 * button or a back press ends in onCancel, which reports error -1.
 */
package net.zendalia.vl;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class VLDatePicker extends DialogFragment {

	private VLResHandler mResHandler;
	private int mYear;
	private int mMonth;
	private int mDay;
	private boolean mLimitMaxDate;
	
	public static void show(FragmentActivity activity,String dateStr,String dateformat,final VLResHandler resHandler) {
		show(activity, false, dateStr, dateformat, resHandler);
	}
	
	public static void show(FragmentActivity activity, boolean limitMaxDate, String dateStr,String dateformat,final VLResHandler resHandler){
		final SimpleDateFormat format = new SimpleDateFormat(dateformat,Locale.getDefault());
		final Calendar calendar = Calendar.getInstance();
		try {
			// If dateStr does not parse, the exception is swallowed and the calendar keeps the
			// current date and time, so the dialog opens on today.
			calendar.setTime(format.parse(dateStr));
		} catch (ParseException e) {
		}
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		show(activity, limitMaxDate, year, month, day, new VLResHandler(0) {

			@Override
			protected void handler(boolean succeed) {
				if (!succeed) {
					if (resHandler != null) {
						resHandler.handler(this);
					}
					return;
				}
				if (resHandler != null) {
					// The array comes from onDateSet. calendar.set changes only the date fields,
					// so the time of day from the parse, or from now, is kept. For example,
					// picking 15 March 2020 gives {2020, 2, 15}, which is formatted back with the
					// caller's pattern.
					int[] params = (int[]) param();
					int y = params[0];
					int m = params[1];
					int d = params[2];
					calendar.set(y, m, d);
					String dateStr = format.format(calendar.getTime());
					// Milliseconds are divided by 1000 with truncation, giving Unix time in
					// seconds.
					String tsInSecStr = String.valueOf(calendar.getTime().getTime() / 1000);
					resHandler.setParam(new String[]{dateStr,tsInSecStr});
					resHandler.handlerSuccess();
				}
			}
		});		
	}
	
	public static void show(FragmentActivity activity,VLResHandler resHandler){
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		show(activity, year, month, day, resHandler);
	}
	
	public static void show(FragmentActivity activity,int year,int month,int day,VLResHandler resHandler){
		show(activity, false, year, month, day, resHandler);
	}
	
	public static void show(FragmentActivity activity,boolean limitMaxDate,int year,int month,int day,VLResHandler resHandler){
		VLDatePicker picker = new VLDatePicker();
		// Only month and day are clamped, to 0..11 and 1..31. Year passes through unchanged, and a
		// day such as 31 in a short month is left to the dialog.
		if (month < 0) {
			month = 0;
		}
		if (month > 11) {
			month = 11;
		}
		if (day < 1) {
			day = 1;
		}
		if (day > 31) {
			day = 31;
		}
		picker.mYear = year;
		picker.mMonth = month;
		picker.mDay = day;
		picker.mResHandler = resHandler;
		picker.mLimitMaxDate = limitMaxDate;
		picker.show(activity.getSupportFragmentManager(), VLDatePicker.class.getName());
	}
	
	@TargetApi(11)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if (mResHandler != null) {
					mResHandler.setParam(new int[]{year,monthOfYear,dayOfMonth});
					mResHandler.handlerSuccess();
				}
			}
		};
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, mYear, mMonth, mDay){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The negative button is routed to onCancel, so it reports the same error as a
				// back press instead of using the default handling.
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					VLDatePicker.this.onCancel(dialog);
				}else{
					super.onClick(dialog, which);
				}
			}
			
		};
		// Passing the dialog as its own listener sends negative clicks to the onClick override
		// above.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		if (Build.VERSION.SDK_INT >= 11) {
			DatePicker picker = dialog.getDatePicker();
			Calendar calendar = Calendar.getInstance();
			// calendar.set keeps the current time of day, so the bounds are 1920-01-01 and
			// 2037-12-31 at that time; with mLimitMaxDate the latest allowed date is now.
			calendar.set(1920, 0, 1);
			picker.setMinDate(calendar.getTimeInMillis());
			if (mLimitMaxDate) {
				picker.setMaxDate(System.currentTimeMillis());
			}else{
				calendar.set(2037, 11, 31);
				picker.setMaxDate(calendar.getTimeInMillis());				
			}
		}
		return dialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mResHandler != null) {
			mResHandler.handlerError(-1, "user canceled");
		}
	}
}
