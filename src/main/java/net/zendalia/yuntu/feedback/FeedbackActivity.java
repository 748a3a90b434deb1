/*
 * Shows a chat-style feedback screen. Sent messages and replies from FeedbackModel appear as
 * bubbles in a ListView, and a text box with a send button posts new feedback. The activity
 * registers itself as the model's FeedbackListener in onCreate and clears that registration in
 * onDestroy. It starts the model's querying in onResume and stops it in onDestroy. Sends and model
 * changes both go through onChatDataChanged, which reloads the adapter on the UI thread, scrolls
 * to the end, and replaces the welcome tip with the list once there is data. The adapter builds
 * two mirrored row layouts and reuses rows through a ViewHolder tag.
 */
package net.zendalia.yuntu.feedback;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLSlidingMenu;
import net.zendalia.yuntu.HuaHuaSlidingMenu;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.HuahuaImageCacheModel;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

/**
 * 反馈界面
 */
public class FeedbackActivity extends VLActivity implements FeedbackListener {

	private FeedbackModel mFeedbackModel = null;

	private EditText mEditText = null;
	private ListView mChatList = null;
	private ChatListAdapter mChatListAdapter = null;
	private TextView mTextView = null;

	/**
	 * With two view types, ListView hands getView only a convertView built for the same type, so a
	 * reused row's layout always matches its item.
	 */
	private class ChatListAdapter extends BaseAdapter {
		public static final int BUBBLE_REQUEST = 0;
		public static final int BUBBLE_RESPONSE = 1;
		public static final int BUBBLE_COUNT = 2;

		public class ViewHolder {
			public TextView bubble;
			public ImageView avatar;
			public ImageView badge;
			public TextView span;
		}

		/**
		 * Starts empty and is replaced as a whole by reloadData with the vector the model returns.
		 */
		protected Vector<FeedbackModel.Feedback> mFeedbacks = new Vector<FeedbackModel.Feedback>();
		/**
		 * Caches the user's avatar after the first successful load. While the load returns null,
		 * the field stays null and the load is retried for each sent row.
		 */
		Bitmap mBitmap = null;

		public void reloadData() {
			mFeedbacks = mFeedbackModel.getFeedBacks();
		}

		@Override
		public int getCount() {
			return mFeedbacks.size();
		}

		@Override
		public Object getItem(int position) {
			VLDebug.Assert(position >= 0 && position < mFeedbacks.size());
			return mFeedbacks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return BUBBLE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			VLDebug.Assert(position >= 0 && position < mFeedbacks.size());
			FeedbackModel.Feedback feedback = mFeedbacks.get(position);
			// Any type other than Send is drawn as a response bubble.
			return (feedback.type != FeedbackModel.FeedbackType.Send) ? BUBBLE_RESPONSE
					: BUBBLE_REQUEST;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout linearLayout = null;
			ViewHolder viewHolder = null;
			int type = getItemViewType(position);
			// Rows are built only when there is no view to reuse. Reused rows keep their layout,
			// and only the avatar and text are reset below.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				viewHolder.avatar = new ImageView(FeedbackActivity.this);
				viewHolder.avatar.setImageResource(R.drawable.ic_launcher);
				viewHolder.bubble = new TextView(FeedbackActivity.this);
				viewHolder.bubble.setTextSize(18);
				viewHolder.bubble.setTextColor(Color.BLACK);
				viewHolder.bubble.setGravity(Gravity.CENTER_VERTICAL);
				viewHolder.bubble.setMaxWidth(getDim(R.dimen.chat_bubble_maxwidth));
				viewHolder.bubble.setLinksClickable(true);
				viewHolder.bubble
						.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
								| Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
				viewHolder.span = new TextView(FeedbackActivity.this);
				viewHolder.badge = new ImageView(FeedbackActivity.this);

				linearLayout = new LinearLayout(FeedbackActivity.this);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);

				// A response row holds the avatar on the left, then the bubble, then a weighted
				// spacer taking the rest. A request row mirrors this as spacer, bubble and avatar.
				if (type == BUBBLE_RESPONSE) {
					LinearLayout.LayoutParams layoutParams;
					RelativeLayout.LayoutParams rlp;
					RelativeLayout rlayout = new RelativeLayout(
							FeedbackActivity.this);
					layoutParams = new LinearLayout.LayoutParams(
							getDim(R.dimen.user_avatar_width),
							getDim(R.dimen.user_avatar_width));
					rlayout.addView(viewHolder.avatar);
					// The badge is a third of the avatar size, so a 48 px avatar gets a 16 px
					// badge in its lower-right corner.
					int bw = getDim(R.dimen.user_avatar_width) / 3;
					rlp = new RelativeLayout.LayoutParams(bw, bw);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					rlayout.addView(viewHolder.badge, rlp);
					layoutParams = new LinearLayout.LayoutParams(
							getDim(R.dimen.user_avatar_width),
							getDim(R.dimen.user_avatar_width));
					layoutParams.setMargins(10, 39, 0, 0);
					linearLayout.addView(rlayout, layoutParams);
					layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(10, 10, 0, 0);
					linearLayout.addView(viewHolder.bubble, layoutParams);
					layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
					layoutParams.setMargins(10, 10, 0, 0);
					linearLayout.addView(viewHolder.span, layoutParams);
					viewHolder.bubble.setBackgroundResource(R.drawable.bubbleother);
				} else if (type == BUBBLE_REQUEST) {
					LinearLayout.LayoutParams layoutParams;
					RelativeLayout.LayoutParams rlp;
					RelativeLayout rlayout = new RelativeLayout(
							FeedbackActivity.this);
					layoutParams = new LinearLayout.LayoutParams(
							getDim(R.dimen.user_avatar_width),
							getDim(R.dimen.user_avatar_width));
					rlayout.addView(viewHolder.avatar);
					int bw = getDim(R.dimen.user_avatar_width) / 3;
					rlp = new RelativeLayout.LayoutParams(bw, bw);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					rlayout.addView(viewHolder.badge, rlp);
					layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
					layoutParams.setMargins(10, 10, 0, 0);
					linearLayout.addView(viewHolder.span, layoutParams);
					layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, 10, 10, 0);
					linearLayout.addView(viewHolder.bubble, layoutParams);
					layoutParams = new LinearLayout.LayoutParams(
							getDim(R.dimen.user_avatar_width),
							getDim(R.dimen.user_avatar_width));
					layoutParams.setMargins(10, 39, 10, 0);
					linearLayout.addView(rlayout, layoutParams);
					viewHolder.bubble.setBackgroundResource(R.drawable.bubblemine);
				}

				// The tag stores the holder, so a reused row yields its child views without
				// searching.
				linearLayout.setTag(viewHolder);
				convertView = linearLayout;
			} else {
				linearLayout = (LinearLayout) convertView;
				viewHolder = (ViewHolder) linearLayout.getTag();
			}

			FeedbackModel.Feedback feedback = (FeedbackModel.Feedback) getItem(position);

			// Received rows get the launcher icon. Sent rows get the user's avatar, or the
			// launcher icon while no bitmap is loaded.
			if (feedback.type == FeedbackModel.FeedbackType.Recv) {
				viewHolder.avatar.setImageResource(R.drawable.ic_launcher);
			} else if (feedback.type == FeedbackModel.FeedbackType.Send) {
				if (mBitmap == null) {
					HuahuaImageCacheModel mCacheModel = (HuahuaImageCacheModel) HuahuaApplication
							.getInstance().getImageCacheModel();
					MyInfo mMyInfo = LoginModel.getInstance().getMyInfo();
					// The ImageView is passed to loadAvater along with the uid. A null return
					// makes the row show the launcher icon below.
					mBitmap = mCacheModel.loadAvater(mMyInfo.getUid(),
							viewHolder.avatar);
				}

				if (mBitmap == null) {
					viewHolder.avatar.setImageResource(R.drawable.ic_launcher);
				} else {
					viewHolder.avatar.setImageBitmap(mBitmap);
				}
			}

			viewHolder.bubble.setText(feedback.content);

			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_feedback);

		HuahuaApplication application = (HuahuaApplication) getApplication();
		// The model is looked up by its key and cast, so the key must map to a FeedbackModel.
		mFeedbackModel = (FeedbackModel) application.getModelManager().getModel("model_feedback");

		mTextView = (TextView) findViewById(R.id.tip_textview);
		mEditText = (EditText) findViewById(R.id.feedbackEditText);
		mChatList = (ListView) findViewById(R.id.feedbackChatList);
		View mMenuBtn = findViewById(R.id.feedbackMenuBtn);
		View mSendBtn = findViewById(R.id.feedbackSendBtn);
		mMenuBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mSlidingMenu comes from VLActivity and is null-checked here.
				if (mSlidingMenu != null) {
					mSlidingMenu.slidingMenuShow(true);
				}
				hideInputMethod();
			}
		});

		mSendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is trimmed, so whitespace-only input sends nothing. After a send, the
				// box is cleared and the list refreshed.
				String msg = mEditText.getText().toString().trim();
				if (msg.length() > 0) {
					mFeedbackModel.sendFeedback(msg);
					mEditText.setText("");
					onChatDataChanged();
				}
			}
		});

		// Returning false leaves the event to the list, so scrolling still works while the
		// keyboard is dismissed.
		mChatList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideInputMethod();
				return false;
			}
		});

		mChatListAdapter = new ChatListAdapter();
		mChatList.setAdapter(mChatListAdapter);
		mChatList.setDivider(null);
		mChatList.setDividerHeight(0);
		mChatList.setCacheColorHint(0);

		mFeedbackModel.setFeedbackUiListener(this);

		// This jumps to the end before any data is loaded. invalidate then loads the data, and
		// onChatDataChanged scrolls again once its posted work runs.
		mChatList.setSelection(mChatList.getCount());
		invalidate();
		onChatDataChanged();

	}

	/**
	 * 隐藏输入法
	 */
	private void hideInputMethod() {
		// The keyboard is hidden only while the input method is
		// active.
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (im.isActive()) {
			im.hideSoftInputFromWindow(mEditText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected VLSlidingMenu onSlidingMenuCreate() {
		return new HuaHuaSlidingMenu();
	}

	@Override
	public void onFeedbackChanged() {
		onChatDataChanged();

	}

	@Override
	public void onBackPressed() {
		// Back never leaves the activity; it only toggles the sliding menu.
		if (mSlidingMenu.isShown()) {
			mSlidingMenu.slidingMenuShow(false);
		} else {
			mSlidingMenu.slidingMenuShow(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener is cleared so the model no longer holds this destroyed activity as its
		// listener.
		mFeedbackModel.setFeedbackUiListener(null);
		mFeedbackModel.stopQueryFeedback();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Querying starts on every resume but stops only in onDestroy, so it keeps running while
		// the activity is paused.
		mFeedbackModel.startQueryFeedback();
	}

	public void invalidate() {
		// The vector is loaded before the notification, so the list records the new count.
		mChatListAdapter.reloadData();
		mChatListAdapter.notifyDataSetChanged();
	}

	public void onChatDataChanged() {
		// Posting runs the reload on the UI thread after pending work, and the 1-pixel scroll runs
		// before it. The inner post delays setSelection until after the reload, so it jumps to the
		// new last row.
		mChatList.post(new Runnable() {
			public void run() {
				mChatList.smoothScrollBy(-1, 1);
				invalidate();
				mChatList.post(new Runnable() {
					public void run() {
						mChatList.setSelection(mChatList.getCount());
					}
				});
			}
		});
		// This runs at once, before the posted reload, so it sees whatever data the last reload
		// left. In onCreate that is current, because invalidate ran just before.
		if (mChatListAdapter.mFeedbacks.isEmpty()) {
			// 初始为空，显示提示信息
			mTextView
					.setText("欢迎你使用花花相册，有什么意见可以随时反馈给我们。");

		} else {
			mTextView.setVisibility(View.INVISIBLE);
			// Once there is data, the list gets FrameLayout params that fill the parent, with a 3
			// px top margin and no side margins.
			setFrameLayout(mChatList, 3, 0, 0, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * getDimension returns pixels already scaled for density, and the cast truncates, so 48.75
	 * becomes 48.
	 */
	private int getDim(int id) {
		Resources resources = getResources();
		float dimen = resources.getDimension(id);
		return (int) dimen;
	}

	/**
	 * Layout位置变化
	 */
	private void setFrameLayout(View view, int top, int left, int right, int w,
			int h) {
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w, h);
		flp.topMargin = top;
		flp.leftMargin = left;
		flp.rightMargin = right;
		view.setLayoutParams(flp);
	}
}
