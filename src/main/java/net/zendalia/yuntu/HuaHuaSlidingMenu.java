/*
 * Builds the left sliding menu that the main, setting, feedback and hot-apps screens share for
 * switching between them. onSldingMenuViewGet inflates the menu and wires a click handler for each
 * entry. onSldingMenuViewUpdate re-highlights the entry that matches the host activity when the
 * menu is shown. A static flag shared across instances remembers whether the feedback red dot
 * should show, and showRedPoint keeps that flag and the dot views in step.
 */
package net.zendalia.yuntu;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLSlidingMenu;
import net.zendalia.yuntu.feedback.FeedbackActivity;
import net.zendalia.yuntu.feedback.FeedbackModel;
import net.zendalia.yuntu.main.HotAppsActivity;
import net.zendalia.yuntu.main.MainActivity;
import net.zendalia.yuntu.setting.SettingActivity;

/**
 * 主页使用的滑动菜单界面
 * 
 */
public class HuaHuaSlidingMenu extends VLSlidingMenu {


    // 显示的小红点，即有新的反馈
    public ImageView mFeedbackRedpoint;
    /**
     * Set from outside this class, if at all; showRedPoint skips it while it is null.
     */
    public ImageView mMainActivityRedpoint;
    /**
     * Static, so the dot state outlives this menu instance and is shared by every menu; the
     * setting branch of onSldingMenuViewUpdate restores the dot from it.
     */
    public static boolean mIsShowRedpoint = false;
    // 判断是否点击反馈按钮，然后显示的小红点去消失
    public  boolean mIsClickFeedbackBtn = false;
    /**
     * Fetched once in the constructor and used to clear the new-response state when the feedback
     * entry is tapped.
     */
    private FeedbackModel mFeedbackModel;

    public HuaHuaSlidingMenu() {
        // The cast assumes the model registered as model_feedback is a FeedbackModel; any other
        // type throws ClassCastException when the menu is built.
        mFeedbackModel = (FeedbackModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("model_feedback");

    }

    /**
     * SlidingMenu配置
     * 
     * @param slidingMenu
     */
    @Override
    protected void onSldingMenuConfig(SlidingMenu slidingMenu) {
        // 设置SlidingMenu滑动模式
        slidingMenu.setMode(SlidingMenu.LEFT);

        // 设置滑动方式：2表示不能在主页面上拖动弹出SlidingMenu
        slidingMenu.setTouchModeAbove(2);

        // 设置SlidingMenu划出后主页面剩余的宽度
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_behind_offset);

        // 设置SlidingMenu自身的滑动范围是否随内部View的滑动而动态变化
        slidingMenu.setBehindScrollScale(0.0f);

        // 关闭SlidingMenu划出过程中主页面的渐暗效果
        slidingMenu.setFadeEnabled(false);

        // 设置SlidingMenu划出界面的过程中，主页面从正常亮度到黑色的幅度(1表示一直是黑色，0表示保持原样)。
        slidingMenu.setFadeDegree(0.35f);
    }

    /**
     * SlidingMenu界面
     * 
     * @param activity
     * @return SlidingMenu布局界面
     */
    @Override
    protected View onSldingMenuViewGet(final VLActivity activity) {
        LayoutInflater mInflater = LayoutInflater.from(activity);
        // 主页SlidingMenu界面
        View slidingMenuView;
        // Inflated with a null parent, so layout parameters on the layout's root element are not
        // applied here.
        slidingMenuView = mInflater.inflate(R.layout.layout_slidingmenu, null);
        // The entry views are final so that every click handler below can capture them and swap
        // highlights among them.
        final View viewAlbum = slidingMenuView.findViewById(R.id.slidingmenu_album);
        final View viewSetting = slidingMenuView.findViewById(R.id.slidingmenu_setting);
        final View viewFeedback = slidingMenuView.findViewById(R.id.slidingmenu_feedback);
        final View viewHotApps = slidingMenuView.findViewById(R.id.slidingmenu_hotapps);
        // 初始化显示的小红点不显示，值为false
        mFeedbackRedpoint = (ImageView)slidingMenuView.findViewById(R.id.feedback_redpoint);
        // The dot starts hidden whatever the stored flag says; showRedPoint and the setting and
        // feedback branches of onSldingMenuViewUpdate later bring it in line.
        mFeedbackRedpoint.setVisibility(View.INVISIBLE);
        viewAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the entry for the screen already shown only closes the menu. Otherwise
                // the tapped entry gets the highlight drawable, the others reset to the dark
                // 0xff1e1e1e color, the target screen starts and the current one finishes. The
                // other three entries below follow the same pattern.
                if (activity instanceof MainActivity) {
                    slidingMenuShow(false);
                } else {
                    viewAlbum.setBackgroundResource(R.drawable.slidingmenu_background);
                    viewSetting.setBackgroundColor(0xff1e1e1e);
                    viewFeedback.setBackgroundColor(0xff1e1e1e);
                    viewHotApps.setBackgroundColor(0xff1e1e1e);
                    Intent intent = new Intent(activity, MainActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        });

        viewSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof SettingActivity) {
                    slidingMenuShow(false);
                } else {
                    viewAlbum.setBackgroundColor(0xff1e1e1e);
                    viewSetting.setBackgroundResource(R.drawable.slidingmenu_background);
                    viewFeedback.setBackgroundColor(0xff1e1e1e);
                    viewHotApps.setBackgroundColor(0xff1e1e1e);
                    Intent intent = new Intent(activity, SettingActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        });

        viewFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击了Feedback按钮，就把小红点去掉
                showRedPoint(false);
                //重置反馈为没有新的反馈
                mFeedbackModel.hasReadNewResponseOfFeedback();
                // The dot is cleared and the model reset before this branch, so tapping while
                // already on the feedback screen still marks responses as read.
                if (activity instanceof FeedbackActivity) {
                    slidingMenuShow(false);
                } else {
                    viewAlbum.setBackgroundColor(0xff1e1e1e);
                    viewSetting.setBackgroundColor(0xff1e1e1e);
                    viewFeedback.setBackgroundResource(R.drawable.slidingmenu_background);
                    viewHotApps.setBackgroundColor(0xff1e1e1e);
                    Intent intent = new Intent(activity, FeedbackActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        });
        viewHotApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof HotAppsActivity) {
                    slidingMenuShow(false);
                } else {
                    viewAlbum.setBackgroundColor(0xff1e1e1e);
                    viewSetting.setBackgroundColor(0xff1e1e1e);
                    viewFeedback.setBackgroundColor(0xff1e1e1e);
                    viewHotApps.setBackgroundResource(R.drawable.slidingmenu_background);
                    Intent intent = new Intent(activity, HotAppsActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        });
        return slidingMenuView;
    }

    /**
     * 显示SlidingMenu时更新界面
     * 
     * @param slidingMenuView
     */
    @Override
    protected void onSldingMenuViewUpdate(final VLActivity activity, View slidingMenuView) {

        // The entries are looked up again from the passed view rather than reusing those captured
        // in onSldingMenuViewGet, so this works on whatever menu view the caller supplies.
        final View viewAlbum = slidingMenuView.findViewById(R.id.slidingmenu_album);
        final View viewSetting = slidingMenuView.findViewById(R.id.slidingmenu_setting);
        final View viewFeedback = slidingMenuView.findViewById(R.id.slidingmenu_feedback);
        final View viewHotApps = slidingMenuView.findViewById(R.id.slidingmenu_hotapps);
        // Only the four known screens are matched, and for any other activity the highlights stay
        // as they were. The setting branch also restores the dot from the static flag, so a dot
        // raised while another menu was shown reappears.
        if (activity instanceof MainActivity) {
            viewAlbum.setBackgroundResource(R.drawable.slidingmenu_background);
            viewSetting.setBackgroundColor(0xff1e1e1e);
            viewFeedback.setBackgroundColor(0xff1e1e1e);
            viewHotApps.setBackgroundColor(0xff1e1e1e);
        } else if (activity instanceof SettingActivity) {
            //设置界面按钮获得焦点背景，
            showRedPoint(mIsShowRedpoint);
            viewAlbum.setBackgroundColor(0xff1e1e1e);
            viewSetting.setBackgroundResource(R.drawable.slidingmenu_background);
            viewFeedback.setBackgroundColor(0xff1e1e1e);
            viewHotApps.setBackgroundColor(0xff1e1e1e);
        } else if (activity instanceof FeedbackActivity) {
            // Being on the feedback screen counts as having seen the dot, so it is hidden and the
            // shared flag is reset to false.
            showRedPoint(false);
            viewAlbum.setBackgroundColor(0xff1e1e1e);
            viewSetting.setBackgroundColor(0xff1e1e1e);
            viewFeedback.setBackgroundResource(R.drawable.slidingmenu_background);
            viewHotApps.setBackgroundColor(0xff1e1e1e);
        } else if (activity instanceof HotAppsActivity) {
            viewAlbum.setBackgroundColor(0xff1e1e1e);
            viewSetting.setBackgroundColor(0xff1e1e1e);
            viewFeedback.setBackgroundColor(0xff1e1e1e);
            viewHotApps.setBackgroundResource(R.drawable.slidingmenu_background);
        }
    }
    /**
     * Stores the state in the static flag first so later menus can restore it, then shows or hides
     * the dots; INVISIBLE keeps their layout space. mFeedbackRedpoint is not null-checked, so
     * calling this before onSldingMenuViewGet throws NullPointerException.
     */
    public void showRedPoint(boolean show) {
        mIsShowRedpoint = show;
        mFeedbackRedpoint.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if(mMainActivityRedpoint != null){
            mMainActivityRedpoint.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        
    }

}
