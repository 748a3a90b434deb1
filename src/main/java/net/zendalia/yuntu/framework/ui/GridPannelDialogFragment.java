/*
 * Shows a dialog holding a grid of PanelItems sorted by action type, and hands a tapped item to
 * the registered OnPanelItemClickListener. changePanelItems swaps the backing list and notifies
 * the adapter once one exists, and the adapter reads that list live. onCreateDialog inflates the
 * layout and builds the grid with 5 columns in landscape or 3 otherwise. It sizes the window to
 * the full display width at the stored gravity and x/y offsets. Position, gravity and style are
 * read only there, so their setters count only when called before the dialog is created.
 */
package net.zendalia.yuntu.framework.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.zendalia.yuntu.R;

public class GridPannelDialogFragment extends DialogFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private OnPanelItemClickListener mListener;
	private List<PanelItem> mPanelItems = new ArrayList<PanelItem>();
	private GridView mGridView;
	/**
	 * setPosition and setYOffset both write this, and the later call wins.
	 */
	private int mY = 0;
	private int mX = 0;
	private BaseAdapter mAdapter;
	private DialogInterface.OnCancelListener mOnCancelListener;
	private PanelItemComparator mComparator = new PanelItemComparator();
	private int mGravity = Gravity.BOTTOM;
	private int mStyleId = R.style.PopupDialogTheme;

	public static GridPannelDialogFragment newInstance() {
		GridPannelDialogFragment frag = new GridPannelDialogFragment();
		return frag;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		mOnCancelListener = listener;
	}

	public void setOnPanelItemClickListener(
			OnPanelItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * A null list leaves the grid empty. Otherwise the given list is kept by reference and sorted
	 * in place, so the caller's list is reordered. An earlier, different list is cleared itself.
	 */
	public void changePanelItems(List<PanelItem> panelItems) {
		if (panelItems != mPanelItems) {
			mPanelItems.clear();
		}
		if (panelItems == null) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		} else {
			mPanelItems = panelItems;
			Collections.sort(mPanelItems, mComparator);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private class PanelItemComparator implements Comparator<PanelItem> {

		@Override
		public int compare(PanelItem lhs, PanelItem rhs) {
			int lhsActionType = lhs.mActionType;
			int rhsActionType = rhs.mActionType;
			return lhsActionType < rhsActionType ? -1
					: lhsActionType > rhsActionType ? 1 : 0;
		}
	}

	private boolean isLandscape() {
		Configuration configuration = getResources().getConfiguration();
		switch (configuration.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			return true;
		case Configuration.ORIENTATION_PORTRAIT:
			return false;
		// An undefined orientation is treated as portrait.
		case Configuration.ORIENTATION_UNDEFINED:
		default:
			return false;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.layout_popup_grid_dialog, null);
		initView(view);
		Dialog dialog = new Dialog(getActivity(), mStyleId);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(mGravity);
		// The window spans the full display width in pixels, and x and y shift it relative to the
		// gravity edge.
		lp.width = getResources().getDisplayMetrics().widthPixels;
		lp.x = mX;
		lp.y = mY;
		dialogWindow.setAttributes(lp);

		return dialog;
	}

	public void setPosition(int x, int y) {
		mX = x;
		mY = y;
	}

	public void setGravity(int gravity) {
		mGravity = gravity;
	}

	public void setStyle(int style) {
		mStyleId = style;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mOnCancelListener != null) {
			mOnCancelListener.onCancel(dialog);
		}
	}

	public void setYOffset(int yoffset) {
		mY = yoffset;
	}

	private void initView(View view) {
		mGridView = (GridView) view.findViewById(R.id.popup_dialog_grid);
		mAdapter = new OperationsAdapter(getActivity());
		mGridView.setAdapter(mAdapter);
		// A fully transparent selector, so tapped cells show no highlight.
		mGridView.setSelector(new ColorDrawable(0));
		mGridView.setOnItemClickListener(this);
		if (isLandscape()) {
			mGridView.setNumColumns(5);
		} else {
			mGridView.setNumColumns(3);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mListener != null) {
			// The tag is the PanelItem that getView attached to this cell.
			PanelItem panelItem = (PanelItem) view.getTag();
			mListener.onPanelItemClick(view, panelItem);
		}
	}

	@Override
	public void onClick(View v) {
		// Dismisses on any click routed to this listener, whatever the view.
		this.dismiss();
	}

	private class OperationsAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public OperationsAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Reads the current list each time, so a list swapped in by changePanelItems shows
			// after the notify.
			return mPanelItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mPanelItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh cell and tags it with its item. mIconId is used as a
			// drawable resource and mDescId as a string resource.
			View view = mInflater.inflate(
					R.layout.layout_photo_operate_pannel_item, null);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			TextView desc = (TextView) view.findViewById(R.id.title);
			if (mPanelItems != null) {
				PanelItem item = mPanelItems.get(position);
				icon.setImageResource(item.mIconId);
				desc.setText(item.mDescId);
				view.setTag(item);
			}
			return view;
		}
	}

	/**
	 * Icon, text and action type of one grid cell, able to travel in a Parcel. The action type is
	 * the sort key.
	 */
	public static class PanelItem implements Parcelable {
		int mIconId;
		int mDescId;
		int mActionType;

		public static final Parcelable.Creator<PanelItem> CREATOR = new Creator<PanelItem>() {

			@Override
			public PanelItem[] newArray(int size) {
				return new PanelItem[size];
			}

			@Override
			public PanelItem createFromParcel(Parcel source) {
				return new PanelItem(source);
			}
		};

		public PanelItem(int iconId, int descId, int actionType) {
			mIconId = iconId;
			mDescId = descId;
			mActionType = actionType;
		}

		/**
		 * Reads the three ints in the order writeToParcel writes them, so the two orders must stay
		 * in step.
		 */
		public PanelItem(Parcel in) {
			mIconId = in.readInt();
			mDescId = in.readInt();
			mActionType = in.readInt();
		}

		public int getActionType() {
			return mActionType;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mIconId);
			dest.writeInt(mDescId);
			dest.writeInt(mActionType);
		}
	}

	public interface OnPanelItemClickListener {
		void onPanelItemClick(View view, PanelItem item);
	}
}
