package net.zendalia.yuntu.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import net.zendalia.yuntu.R;

public class AutoMoveListView implements OnTouchListener {
    /**
     * Values of currentPositionType: TOP is the expanded limit, BOTTOM the collapsed limit, and
     * MIDDLE anything between.
     */
    final int POSITION_TYPE_TOP = 0;//listView的位置
    final int POSITION_TYPE_MIDDLE = 1;
    final int POSITION_TYPE_BOTTOM = 2;
    
    final int MSG_MOVE_STEP = 1;
    final int INTERVAL_TIME = 1;//handler消息的间隔时间time
    
    //应用管理界面的header。两种高度，用来控制掉线警告的出现和隐藏两种状态
	int TOP_HEIGHT_UPLOAD_STATE = 18;// 显示掉线警告的高度
    /**
     * Replaced in the constructor by the one-third and two-thirds points between the passed
     * limits; with 139 and 540 the gap is 401, giving 139+133=272 and 139+266=405 after integer
     * division.
     */
    int TOP_MARGIN_THIRD_MIN = 253;// 最大高度和最小高度的三分之一。用来对控制自动停靠在哪里
	int TOP_MARGIN_THIRD_MAX = 396;// 最大高度和最小高度的三分之一。用来对控制自动停靠在哪里
	int TOP_MARGIN_MAX = 540;
	
	final int UPLOAD_INFO_HEIGHT = 88; //该值应该是显示正在上传的高度表
	int TOP_MARGIN_MIN = 139;//最上方位置，即完全展开
	
	boolean canMoveing = false;
	boolean isMovingUp = false;
	/**
	 * While true and the list is not at TOP, onTouch consumes the event, so the ListView does not
	 * scroll its own content.
	 */
	boolean isStopMoveList = true;// listView是否停止滑动
	/**
	 * The margin before the latest move, restored when a downward drag must not move the list.
	 */
	int lastPosition = 0;
	/**
	 * Starts at BOTTOM, so a list with fewer than two items cannot be dragged from the start.
	 */
	int currentPositionType = POSITION_TYPE_BOTTOM;
	
	float mAlpha = 0;
	ListView listView = null;
	Handler mHandler = null;
	/**
	 * Shared by touch handling and the animation Handler; setAlpha(int,...) reads its topMargin,
	 * so it must be set before that overload runs.
	 */
	LayoutParams param = null;
	
	//targeting various interfaces.
	View mCover = null;
	TextView mNameText = null;
	TextView mTimeText = null;
	TextView mTitleText = null;
	View mBybyNotificationBth = null;
	View mUploadBar = null;
	
	/**
	 * 
	 * @param context
	 * @param cover
	 * @param nameText
	 * @param timeText
	 * @param titleText
	 * @param bybyNotificationBtn
	 * @param uploadBar
	 * @param topMarginMin
	 * @param topMarginMax
	 */
	public AutoMoveListView(Context context ,View cover,TextView nameText,TextView timeText,TextView titleText
			,View bybyNotificationBtn,View uploadBar,int topMarginMin,int topMarginMax){
		mCover = cover;
		mNameText = nameText;
		mTimeText = timeText;
		mTitleText = titleText;
		mBybyNotificationBth = bybyNotificationBtn;
		mUploadBar = uploadBar;
		TOP_MARGIN_MIN = topMarginMin;
		TOP_MARGIN_MAX = topMarginMax;
		// The third points use the passed topMarginMax; init then sets TOP_MARGIN_MAX from a
		// dimension resource.
		TOP_MARGIN_THIRD_MIN = (topMarginMax - topMarginMin)/3 + topMarginMin;
		TOP_MARGIN_THIRD_MAX = ((topMarginMax - topMarginMin)/3)*2 + topMarginMin;
		init(context);
	}
	
	/**
	 * 初始化获取各种col值
	 * @param context
	 */
	private void init(Context context){
    	Resources res = context.getResources();
    	TOP_MARGIN_MAX = res.getDimensionPixelSize(R.dimen.auto_move_header_height);
    	TOP_HEIGHT_UPLOAD_STATE = res.getDimensionPixelSize(R.dimen.auto_move_header_top_height_upload_height);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v == null) {//如果触摸位置不存在就置否。
			return false;
		}
		// The listener must be attached to a ListView, or this cast throws.
		listView = (ListView)v;
	    //如果列表的长度很短，并且在最下端的位置，就不允许此ListView移动。
		//如果目前位置在顶部，或者有滚动条，则可以移动
		if(listView.getAdapter().getCount() < 2 && currentPositionType == POSITION_TYPE_BOTTOM){
			return false;
		}
		// These stay 0 for actions other than MOVE and UP, which also skip the opacity and layout
		// update below.
		int top_margin_max = 0;
		int top_margin_min = 0;
		int top_margin_third_max = 0;
		int top_margin_third_min = 0;
		switch (event.getAction()) {
		   // 手指移动
			case MotionEvent.ACTION_MOVE:
			{
				int realPos = 0;
				// With the upload bar gone, margins are measured from TOP_MARGIN_MAX, so the range
				// runs from 0 to TOP_MARGIN_MIN - TOP_MARGIN_MAX (139-540 = -401). Otherwise the
				// base moves by TOP_HEIGHT_UPLOAD_STATE and the upper limit drops another
				// UPLOAD_INFO_HEIGHT; a null bar takes this branch.
				if(mUploadBar != null && mUploadBar.getVisibility() == View.GONE){//提示条隐藏
					realPos = TOP_MARGIN_MAX;
					top_margin_max = TOP_MARGIN_MAX - realPos; 
					top_margin_min = TOP_MARGIN_MIN - realPos; 
				}else{
					realPos = TOP_MARGIN_MAX - TOP_HEIGHT_UPLOAD_STATE;
					top_margin_max = TOP_MARGIN_MAX - realPos; 
					top_margin_min = TOP_MARGIN_MIN - realPos - UPLOAD_INFO_HEIGHT; 
				}
				todoWhenActionMove(top_margin_max,top_margin_min,event);
			}
			break;
			// 手指抬起
			case MotionEvent.ACTION_UP:
			{
				if(mUploadBar != null && mUploadBar.getVisibility() == View.GONE){//提示条隐藏
					int realPos = TOP_MARGIN_MAX;
					top_margin_max = TOP_MARGIN_MAX - realPos; 
					top_margin_min = TOP_MARGIN_MIN - realPos; 
					top_margin_third_max = TOP_MARGIN_THIRD_MAX - realPos; 
					top_margin_third_min = TOP_MARGIN_THIRD_MIN - realPos; 
				}else{
					int realPos = TOP_MARGIN_MAX - TOP_HEIGHT_UPLOAD_STATE;
					top_margin_max = TOP_MARGIN_MAX - realPos; 
					top_margin_min = TOP_MARGIN_MIN - realPos - UPLOAD_INFO_HEIGHT; 
					top_margin_third_max = TOP_MARGIN_THIRD_MAX - realPos - UPLOAD_INFO_HEIGHT; 
					top_margin_third_min = TOP_MARGIN_THIRD_MIN - realPos - UPLOAD_INFO_HEIGHT; 
				}
				todoWhenActionUp(top_margin_max,top_margin_min,top_margin_third_max,top_margin_third_min);
			}
			break; 
		}
		if (param != null && (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP)) {
			setAlpha(top_margin_max, top_margin_min,
					mUploadBar == null || mUploadBar.getVisibility() == View.GONE,
					UPLOAD_INFO_HEIGHT); 
			listView.setLayoutParams(param);
		}
		// 当返回true的时候，此事件就会自己被解决，不会继续向下传递
		return currentPositionType != POSITION_TYPE_TOP && isStopMoveList;
	}
    
    /**
     * 改变背景颜色。分目前是否处在管理应用界面（上传进度条不显示），还是改变高度才能显示。
     * 1/3之前字体背景颜色会“三倍速”的变淡。
     * @param isUploadInfoGone
     */
    public void setAlpha(int top_margin_max,int top_margin_min,boolean isUploadInfoGone,int uploadInfoHeight){
    	float alpha = 0;
    	// Maps the margin to 0 at the collapsed limit and 1 at the expanded one; with max 0, min
    	// -401 and topMargin -200, alpha = 200/401 ≈ 0.5. An empty range gives 0 rather than
    	// dividing by zero.
    	if(isUploadInfoGone){
    		if(top_margin_max == top_margin_min){
    			alpha = 0;
    		}else{
    			//模拟的单页面变化 alpha = (exist - now) / exist
    			alpha = (top_margin_max - param.topMargin) / ((top_margin_max - top_margin_min)*1.0f);
    		}
    		setAlpha(alpha);
    	}else{//如果有出现掉线提示，就会出现距离参数的变化。因此需要单独重新设置。
    		// With upload info showing, alpha stays 0 until the margin passes uploadInfoHeight
    		// beyond the top limit, and the range shrinks by that height.
    		if(param.topMargin <= -uploadInfoHeight){
    			alpha = ((top_margin_max - uploadInfoHeight) - param.topMargin) / (((top_margin_max - uploadInfoHeight) - top_margin_min)*1.0f);
    			setAlpha(alpha);
    		}else{
    			alpha = 0;
    			setAlpha(alpha);
    		}
    	}
    }
    
    /**
     * 在ACTION_MOVE时做的控制
     */
    private void todoWhenActionMove(int top_margin_max,int top_margin_min,MotionEvent event){
		param = (LayoutParams)listView.getLayoutParams();
		if(param.topMargin == top_margin_min){
			currentPositionType = POSITION_TYPE_TOP;
		}
		if(event.getPointerCount() != 1){//如果当前不是一个点
			return;
		}
		// The offset is taken from the oldest batched sample of this event, so at least one is
		// needed.
		int historySize = event.getHistorySize();//获取历史位置个数
		if(historySize < 1 || param == null){//如果没有历史位置，退出此方法
			return;
		}
		//handler每一次都调用，删除以前的那个handler
		if(mHandler != null){
			// A new drag stops any running snap animation so it cannot fight the finger.
			mHandler.removeMessages(MSG_MOVE_STEP);
			mHandler = null;
		}
		lastPosition = param.topMargin;//当前的位置。
		// 按手指移动距离的1.5倍改变topMargin
		param.topMargin += (event.getY() - event.getHistoricalY(0)) * 1.5;
			
		if(lastPosition >= param.topMargin){//topMargin变小，说明在向上移动
			isMovingUp = true;
			//说明现在处于中间的位置
			if(param.topMargin > top_margin_min){
				currentPositionType = POSITION_TYPE_MIDDLE;
				isStopMoveList = true;
			}else{
				currentPositionType = POSITION_TYPE_TOP;
				//不能再大了，否则会有显示问题。
				param.topMargin = top_margin_min;
				isStopMoveList = true;
			}
		}else{
			isMovingUp = false;
			// From TOP the list slides down only once its content is scrolled to the very start;
			// otherwise the margin stays pinned and isStopMoveList false lets the ListView scroll
			// instead.
			if(currentPositionType == POSITION_TYPE_TOP){//如果初始状态是POSITION_TYPE_TOP
				if(listView.getFirstVisiblePosition() <= 0 && listView.getChildAt(0).getTop() == 0){//如果第一项可见，就移动
					currentPositionType = POSITION_TYPE_MIDDLE;
					isStopMoveList = true;
				}else{
					currentPositionType = POSITION_TYPE_TOP;
					//不能再大了，否则会有显示问题。
					param.topMargin = top_margin_min;
					isStopMoveList = false;
				}
			}else{
				// A downward drag in the middle continues only while the content is at its start,
				// else the margin reverts; passing the collapsed limit pins it as BOTTOM.
				if(param.topMargin < top_margin_max){
					if(listView.getFirstVisiblePosition() <= 0 && listView.getChildAt(0).getTop() == 0){//如果第一项可见，就移动
						isStopMoveList = true;
					}else{
						//不能再小了，否则会有显示问题。且此时已经设置了isStopMoveList = true;
						param.topMargin = lastPosition;
						isStopMoveList = true;
					}
				}else{
					currentPositionType = POSITION_TYPE_BOTTOM;
					//不能再小了，否则会有显示问题。
					param.topMargin = top_margin_max;
					isStopMoveList = false;
				}
			}
		}
	}
    
    /**
     * 在ACTION_UP时做的控制
     * @param top_margin_max
     * @param top_margin_min
     * @param top_margin_third_max
     * @param top_margin_third_min
     */
    private void todoWhenActionUp(int top_margin_max,int top_margin_min,int top_margin_third_max,int top_margin_third_min){
		param = (LayoutParams)listView.getLayoutParams();
		int targetMargin = 0;
		// The snap follows the drag direction. Upward, the list expands once at or above
		// top_margin_third_max, the point nearer the bottom; downward, it collapses unless above
		// top_margin_third_min. With range 0 to -401 and thirds -135 and -268, moving up at -150
		// expands, and moving down at -250 collapses.
		if(isMovingUp){//如果是向上拉，就再看看
			//再确定一些，向上拉一点，是返回第一页，还是继续第二页。
			if(param.topMargin <= top_margin_third_max){
				targetMargin = top_margin_min;
			}else{
				targetMargin = top_margin_max;
			}
		}else{
			if(param.topMargin < top_margin_third_min){
				targetMargin = top_margin_min;
			}else{
				targetMargin = top_margin_max;
			}
		}
		int distance = targetMargin - param.topMargin;
		// A fifteenth of the distance, truncated toward zero: 401 gives 26, reaching the end on
		// the 16th tick, which is clamped. Distances under 15 use steps of ±1; a zero distance
		// already sits on an end, so the first tick stops.
		int interval = distance / 15;//计算中间间隔，
		if(interval == 0){
			interval = Integer.signum(distance);
		}
		boolean isUploadInfoGone = mUploadBar != null && mUploadBar.getVisibility() == View.GONE;
		int uploadInfoHeight = UPLOAD_INFO_HEIGHT;
		createMoveHandler( top_margin_max,top_margin_min,interval,isUploadInfoGone,uploadInfoHeight);
		if(mHandler != null){
			mHandler.sendEmptyMessageDelayed(MSG_MOVE_STEP, INTERVAL_TIME);
		}
		setAlpha(top_margin_max, top_margin_min, isUploadInfoGone,
				uploadInfoHeight); 
    }
    
    /**
     * 缓存Handler
     */
    @SuppressLint("HandlerLeak")
	private void createMoveHandler(final int top_margin_max ,final int top_margin_min,final int step,final boolean isUploadInfoGone,final int uploadInfoHeight){
		// The Handler uses the looper of the calling thread, the UI thread when reached from
		// onTouch; range, step and upload state are fixed at release.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == MSG_MOVE_STEP){
					param = (LayoutParams)listView.getLayoutParams();
					// Each tick moves by the fixed step, then clamps and stops at either end, or
					// reposts itself after INTERVAL_TIME milliseconds.
					param.topMargin += step;
					if(param.topMargin >= top_margin_max){//ListView回到最下端，并且改变各种状态，
						currentPositionType = POSITION_TYPE_BOTTOM;
						//不能再大了，否则会有显示问题。
						param.topMargin = top_margin_max;
						setAlpha(top_margin_max, top_margin_min, isUploadInfoGone,
								uploadInfoHeight); 
						listView.setLayoutParams(param);
						removeMessages(MSG_MOVE_STEP);//取消所有的之前的消息。
						mHandler = null;
						// At rest onTouch returns false again, so the list scrolls its own
						// content.
						isStopMoveList = false;
					}else if(param.topMargin <= top_margin_min){
						currentPositionType = POSITION_TYPE_TOP;
						//不能再大了，否则会有显示问题。
						param.topMargin = top_margin_min;
						setAlpha(top_margin_max, top_margin_min, isUploadInfoGone,
								uploadInfoHeight); 
						listView.setLayoutParams(param);
						removeMessages(MSG_MOVE_STEP);//取消所有的之前的消息。
						mHandler = null;
						isStopMoveList = false;
					}else{
						setAlpha(top_margin_max, top_margin_min, isUploadInfoGone,
								uploadInfoHeight); 
						listView.setLayoutParams(param);
						sendEmptyMessageDelayed(MSG_MOVE_STEP, INTERVAL_TIME);
						isStopMoveList = true;
					}
				}
			}
		};
    }
    
    public void setAlpha(float alpha){
    	// Tiny values snap to 0, so a nearly collapsed list shows the header exactly as at rest.
    	if(alpha < 0.01f){
    		alpha = 0;
    	}
    	// View.setAlpha exists only from API 11. Cover, name and time fade three times as fast as
    	// alpha: at 0.2 their opacity is 1-0.6 = 0.4, and from 0.33 on they are transparent.
    	if(mCover != null && Build.VERSION.SDK_INT > 10){
        	//1/3之前字体背景颜色会“三倍速”的变淡。
    		float alphatemp = 1f - (alpha < 0.33f ? alpha * 3 : 1f);
    		mCover.setAlpha(alphatemp);
    	}
    	if(mNameText != null){
    		//1/3之前字体背景颜色会“三倍速”的变淡。
    		mNameText.setTextColor(Color.argb((int)((1f - (alpha < 0.33f ? alpha * 3 : 1f)) * 0xff), 0xff, 0xff,0xff)); 
    	}
    	if(mTimeText != null){
    		//1/3之前字体背景颜色会“三倍速”的变淡。
    		mTimeText.setTextColor(Color.argb((int)((1f - (alpha < 0.33f ? alpha * 3 : 1f)) * 0xff), 0xff, 0xff,0xff)); 
    	}
    	if(mTitleText != null){
    		// The title fades in linearly instead: alpha 0.5 gives white text with colour alpha
    		// 127.
    		mTitleText.setTextColor(Color.argb((int)(alpha * 0xff), 0xff, 0xff,0xff)); 
    	}
    	if(mBybyNotificationBth != null && Build.VERSION.SDK_INT > 10){
    		mBybyNotificationBth.setAlpha(alpha < 0.33f ? (1f - alpha * 3) : 0);
    	}
    }
	
}
