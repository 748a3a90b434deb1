/*
 * Stand-in for jfeinstein's SlidingMenu library (not served by any registry): a menu laid behind the
 * content, shown by sliding the content aside by the menu's width (the view's width less the behind
 * offset), with the scroll scale and fade of the menu while it slides. A touch on the content while the
 * menu shows closes it; the touch modes are kept but no drag opens the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    private static final long SLIDE_MILLIS = 250;

    private final FrameLayout mBehind;
    private View mContent;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private float mBehindScrollScale = 0.33f;
    private boolean mFadeEnabled = true;
    private float mFadeDegree = 0.33f;
    private boolean mMenuShowing;
    /** 0 while the content covers the menu, 1 while the menu shows. */
    private float mOpen;
    private ValueAnimator mAnimator;
    private final Paint mFadePaint = new Paint();

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(INVISIBLE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mFadePaint.setColor(Color.BLACK);
    }

    /** Moves the activity's content (or its whole window) into this view, above the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu is already attached");
        }
        // Any slideStyle other than SLIDING_WINDOW is taken as SLIDING_CONTENT here, while the
        // library's attachToActivity throws IllegalArgumentException for a value that is neither
        // constant.
        ViewGroup parent = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        View content = parent.getChildAt(0);
        parent.removeView(content);
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContent(content);
    }

    public void setContent(View view) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyOpen(mOpen);
    }

    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        // Only LEFT and RIGHT pass here, while the library also accepts its LEFT_RIGHT mode, with
        // menus on both sides.
        if (mode != LEFT && mode != RIGHT) {
            throw new IllegalStateException("SlidingMenu mode must be LEFT or RIGHT");
        }
        mMode = mode;
        updateBehindMargins();
    }

    public void setTouchModeAbove(int touchMode) {
        // Any value is stored and none of them lets a drag open the menu, while the library throws
        // IllegalStateException for a value that is not one of its three TOUCHMODE constants.
        mTouchModeAbove = touchMode;
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        updateBehindMargins();
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset(getContext().getResources().getDimensionPixelSize(resId));
    }

    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        slideTo(true);
    }

    public void showContent() {
        slideTo(false);
    }

    private void slideTo(boolean open) {
        mMenuShowing = open;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mOpen, open ? 1f : 0f);
        mAnimator.setDuration(SLIDE_MILLIS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOpen((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private int getMenuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private void applyOpen(float open) {
        mOpen = open;
        int direction = mMode == LEFT ? 1 : -1;
        int menuWidth = getMenuWidth();
        if (mContent != null) {
            mContent.setTranslationX(direction * open * menuWidth);
        }
        mBehind.setTranslationX(-direction * (1 - open) * menuWidth * mBehindScrollScale);
        mBehind.setVisibility(open > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    private void updateBehindMargins() {
        LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
        lp.leftMargin = mMode == RIGHT ? mBehindOffset : 0;
        lp.rightMargin = mMode == LEFT ? mBehindOffset : 0;
        mBehind.setLayoutParams(lp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyOpen(mOpen);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == mBehind && mFadeEnabled && mOpen > 0 && mOpen < 1) {
            mFadePaint.setAlpha((int) (mFadeDegree * (1 - mOpen) * 255));
            canvas.drawRect(mBehind.getLeft(), 0, mBehind.getRight(), getHeight(), mFadePaint);
        }
        return more;
    }

    /** While the menu shows, a touch on the uncovered content closes it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mMenuShowing && isOnContent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mMenuShowing) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && isOnContent(ev)) {
            showContent();
        }
        return true;
    }

    private boolean isOnContent(MotionEvent ev) {
        int menuWidth = getMenuWidth();
        return mMode == LEFT ? ev.getX() >= menuWidth : ev.getX() < getWidth() - menuWidth;
    }
}
