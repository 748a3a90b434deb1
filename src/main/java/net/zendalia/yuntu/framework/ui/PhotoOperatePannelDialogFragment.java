/*
 * Shows a bottom-anchored dialog holding a grid of photo actions and reports which one the user
 * taps. The caller creates the fragment with newInstance and sets the listeners and vertical
 * offset. It then passes a list of action types to changePanelItems, which turns each one into a
 * PanelItem using the icon and description maps and sorts them by action code. onCreateDialog
 * inflates the layout, attaches the grid to mAdapter with this fragment as the item listener, and
 * positions the window. Taps come back through onItemClick as the ActionType stored on the tapped
 * cell.
 */
package net.zendalia.yuntu.framework.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zendalia.yuntu.R;

@SuppressWarnings("deprecation")
public class PhotoOperatePannelDialogFragment extends DialogFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	public static interface OnPanelItemClickListener {
		void onPanelItemClick(View v, Action.ActionType actionType);
	}

	public static interface Action {
		public enum ActionType {
			/**
			 * Each constant carries a unique numeric code, which valueOf(int) and the panel
			 * ordering both rely on.
			 */
			ACTION_SEND_FRIEND(1), ACTION_FEED(2), ACTION_WEIXIN_SEND_FRIEND(3), ACTION_SINA_WEIBO(4), ACTION_QQ_FRIEND(
					5), ACTION_WEIXIN_FEED(6), ACTION_QQ_WEIBO(7), ACTION_ONE_KEY_SHARE(8), ACTION_DOWNLOAD_PHOTO(9);

			private int mAction;

			private static int length = values().length;

			ActionType(int action) {
				mAction = action;
			}

			public int getAction() {
				return mAction;
			}

			/**
			 * Scans linearly for the constant whose code matches, so 9 returns
			 * ACTION_DOWNLOAD_PHOTO; any code outside 1 to 9 throws IllegalArgumentException
			 * rather than returning null.
			 */
			public static ActionType valueOf(int value) {
				ActionType[] values = values();
				for (int i = 0; i < length; ++i) {
					if (values[i].getAction() == value)
						return values[i];
				}
				throw new IllegalArgumentException("invalid value : " + value);
			}
		}

		public ActionType getActionType();

		public Object[] getData();

		public void execute();
	}

	/**
	 * Holds one grid cell's icon and text resource ids plus the action it triggers; the fields are
	 * package-visible so changePanelItems can fill them directly.
	 */
	public static class PanelItem {
		int mIconId;
		int mDescId;
		Action.ActionType mActionType;

		public PanelItem() {
		}

		public PanelItem(int iconId, int descId, Action.ActionType actionType) {
			mIconId = iconId;
			mDescId = descId;
			mActionType = actionType;
		}

		public Action.ActionType getActionType() {
			return mActionType;
		}
	}

	/**
	 * Orders items by ascending action code, so the grid order follows the codes and not the order
	 * the caller passes.
	 */
	private class PanelItemComparator implements Comparator<PanelItem> {
		@Override
		public int compare(PanelItem lhs, PanelItem rhs) {
			int lt = lhs.mActionType.getAction();
			int rt = rhs.mActionType.getAction();
			return lt < rt ? -1 : (lt > rt ? 1 : 0);
		}
	}

	private BaseAdapter mAdapter;
	private OnPanelItemClickListener mListener;
	private DialogInterface.OnCancelListener mOnCancelListener;
	private List<PanelItem> mPanelItems = new ArrayList<PanelItem>();
	/**
	 * Map an action code to resource ids; every action passed to changePanelItems needs an entry
	 * in both maps, since unboxing a missing (null) value throws NullPointerException.
	 */
	private Map<Integer, Integer> mIconResMap = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> mDescResMap = new HashMap<Integer, Integer>();

	private GridView mGridView;

	/**
	 * Read only in onCreateDialog, so setYOffset takes effect only if called before the dialog is
	 * created.
	 */
	private int mYOffset = 0;

	private PanelItemComparator mComparator = new PanelItemComparator();

	public static PhotoOperatePannelDialogFragment newInstance() {
		return new PhotoOperatePannelDialogFragment();
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		mOnCancelListener = listener;
	}

	public void setOnPanelItemClickListener(OnPanelItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Replaces the whole list: passing ACTION_DOWNLOAD_PHOTO then ACTION_FEED yields FEED (2)
	 * before DOWNLOAD_PHOTO (9), and duplicates stay as separate cells.
	 */
	public void changePanelItems(List<Action.ActionType> actions) {
		mPanelItems.clear();
		// A null list leaves the panel empty but still notifies the adapter so an open grid
		// redraws.
		if (actions == null) {
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
			return;
		}
		for (Action.ActionType action : actions) {
			PanelItem item = new PanelItem();
			item.mIconId = mIconResMap.get(action.getAction());
			item.mDescId = mDescResMap.get(action.getAction());
			item.mActionType = action;
			mPanelItems.add(item);
		}

		Collections.sort(mPanelItems, mComparator);

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Any orientation other than landscape, such as undefined, counts as portrait.
	 */
	private boolean isLandscape() {
		Configuration configuration = getResources().getConfiguration();
		int ori = configuration.orientation;
		boolean isLandscape = false;
		switch (ori) {
			case Configuration.ORIENTATION_LANDSCAPE:
				isLandscape = true;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				isLandscape = false;
				break;
		}
		return isLandscape;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.layout_popup_grid_dialog, null);
		initView(view);
		Dialog dialog = new Dialog(getActivity(), R.style.PopupDialogTheme);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM);
		// The width is the screen width less 10 pixels; with bottom gravity, lp.y moves the window
		// up from the bottom edge.
		lp.width = getResources().getDisplayMetrics().widthPixels - 10;
		lp.y = mYOffset;
		dialogWindow.setAttributes(lp);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mOnCancelListener != null)
			mOnCancelListener.onCancel(dialog);
	}

	public void setYOffset(int yoffset) {
		this.mYOffset = yoffset;
	}

	private void initView(View view) {
		mGridView = (GridView) view.findViewById(R.id.popup_dialog_grid);
		mGridView.setAdapter(mAdapter);
		mGridView.setSelector(new ColorDrawable(0));
		mGridView.setOnItemClickListener(this);
		// Landscape shows 5 columns; everything else shows 3.
		if (isLandscape()) {
			mGridView.setNumColumns(5);
		} else {
			mGridView.setNumColumns(3);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mListener != null) {
			// Whatever builds the cells must set each view's tag to its ActionType, or this cast
			// throws ClassCastException.
			Action.ActionType actionType = (Action.ActionType) view.getTag();
			mListener.onPanelItemClick(view, actionType);
		}
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
