/*
 * Drives the home screen: it builds three feature modules, forwards its lifecycle to them, and
 * rebuilds the visible module list when a registered message arrives. onMessage only calls
 * notifyUpdate, while onUpdateUi re-adds each module whose state is not STATE_OFF and sets the
 * logo by login state. A top-bar button opens a grid panel dialog whose chosen item launches a
 * screen, and a menu button opens the sliding menu. A timer started in onCreate polls feedback
 * every minute and lights red points shared with the sliding menu.
 */
package net.zendalia.yuntu.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import java.util.Vector;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLSlidingMenu;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuaHuaSlidingMenu;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.baby.BabyJoinActivity;
import net.zendalia.yuntu.baby.BabyMainModule;
import net.zendalia.yuntu.backup.ui.SyncMainModule;
import net.zendalia.yuntu.feedback.FeedbackModel;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.ui.GridPannelDialogFragment;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;
import net.zendalia.yuntu.magicwand.MagicWandModel;
import net.zendalia.yuntu.travel.TravelMainModule;

public class MainActivity extends VLActivity implements View.OnClickListener {
    private View mBtnMenu;
    private View mTopBarView;
    private ImageView mLogoImage;
    private ImageView mBtnMenuRedpoint;
    private LinearLayout mMainModulesLayout;
   
    private ImageView mBtnMagicWand;
    /**
     * Fragment tag under which the panel dialog is shown through the support fragment manager.
     */
    private static final String TAG_MAGIC_WAND_FRAGMENT_DIALOG = "magic_wand_fragment_dialog";
    /**
     * Null while no panel is open; built on the first tap and set back to null after a pick or a
     * cancel.
     */
    private GridPannelDialogFragment mGridPannelDialogFragment;
    
    private SyncMainModule mSyncMainModule;
    private BabyMainModule mBabyMainModule;
    private TravelMainModule mTravelMainModule;
    private HuaHuaSlidingMenu mHuaHuaSlidingMenu;
    
    private FeedbackModel mFeedbackModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        mBtnMenu = findViewById(R.id.mainMenuBtn);
        mBtnMenuRedpoint = (ImageView) findViewById(R.id.main_menu_btn_redpoint);
        // Starts hidden; only checkFeedback makes it visible.
        mBtnMenuRedpoint.setVisibility(View.INVISIBLE);
        // mHuaHuaSlidingMenu is assigned only in onSlidingMenuCreate, so that callback must have
        // run before this line.
        mHuaHuaSlidingMenu.mMainActivityRedpoint = mBtnMenuRedpoint;
        mBtnMenu.setOnClickListener(this);

        mTopBarView = findViewById(R.id.mainTopBar);
        mLogoImage = (ImageView)findViewById(R.id.mainLogo);
        
        mMainModulesLayout = (LinearLayout)findViewById(R.id.mainModules);
        
        mBtnMagicWand = (ImageView) findViewById(R.id.btn_magic_wand);
        mBtnMagicWand.setOnClickListener(this);
        
        mTravelMainModule = new TravelMainModule(this);
        
        mBabyMainModule = new BabyMainModule(this);
        
        mSyncMainModule = new SyncMainModule(this);
        
        // Fetched by the key "model_feedback" and cast, so the registered model must be a
        // FeedbackModel.
        mFeedbackModel =
                (FeedbackModel) HuahuaApplication.getInstance().getModelManager()
                        .getModel("model_feedback");

        // These six ids are exactly the ones onMessage reacts to.
        registerMessageIds(IMessageId.MSG_ID_OFFLINED, IMessageId.MSG_ID_CONNECTTING,
                IMessageId.MSG_ID_ONLINED, IMessageId.MSG_ID_MAIN_MODULE_CHANGED,
                IMessageId.MSG_ID_TRAVEL_INFO_CHANGED, IMessageId.MSG_ID_BABY_INFO_CHANGED);
        
        // Schedules the first feedback poll, one minute from now.
        checkFeedback();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Module views are detached from the layout before the modules themselves are destroyed.
        mMainModulesLayout.removeAllViews();
        
        mSyncMainModule.onDestroy();
        mBabyMainModule.onDestroy();
        mTravelMainModule.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Resume, pause and destroy all reach the same three modules in the order sync, baby,
        // travel.
        mSyncMainModule.onResume();
        mBabyMainModule.onResume();
        mTravelMainModule.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        mSyncMainModule.onPause();
        mBabyMainModule.onPause();
        mTravelMainModule.onPause();
    }    

    @Override
    public void onBackPressed() {
        // Back first closes an open menu; otherwise the task goes to the background instead of
        // finishing, so the activity stays alive.
        if (mSlidingMenu.isShown()) {
            mSlidingMenu.slidingMenuShow(false);
        } else {
            moveTaskToBack(true);
        }
    }
    
    @Override
    protected void onMessage(int message) {
        switch (message) {
        case IMessageId.MSG_ID_ONLINED:
        case IMessageId.MSG_ID_CONNECTTING:
        case IMessageId.MSG_ID_OFFLINED:
        case IMessageId.MSG_ID_MAIN_MODULE_CHANGED:
        case IMessageId.MSG_ID_TRAVEL_INFO_CHANGED:
        case IMessageId.MSG_ID_BABY_INFO_CHANGED:
            // Every registered id ends in notifyUpdate; any other id is ignored.
            notifyUpdate();
            break;
        }
    }
    
    @Override
    protected void onUpdateUi(Object preparedData) {
      MyInfo info = LoginModel.getInstance().getMyInfo();
      // With no user info, nothing is touched and the previous module views and logo stay.
      if (info != null) {
          // Clearing first lets each module view be added again without an earlier parent and
          // keeps the order fixed as travel, baby, sync.
          mMainModulesLayout.removeAllViews();
          
          TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          
          // Only STATE_OFF hides a module; STATE_UNDEFINE and STATE_ON are both shown.
          if (mTravelMainModule.getModuleState() != MainModule.STATE_OFF) {
              mMainModulesLayout.addView(mTravelMainModule.getModuleView(), params);
          }

          if (mBabyMainModule.getModuleState() != MainModule.STATE_OFF) {
              mMainModulesLayout.addView(mBabyMainModule.getModuleView(), params);
          }

          if (mSyncMainModule.getModuleState() != MainModule.STATE_OFF) {
              mMainModulesLayout.addView(mSyncMainModule.getModuleView(), params);
          }
          
          // Only travel and baby are refreshed here; the sync module gets no update call.
          mTravelMainModule.update();
          mBabyMainModule.update();
          
          LoginModel.LoginState state = LoginModel.getInstance().getLoginState();
          // Connecting shows the colour logo spinning, online shows it still, and any other state
          // shows the grey logo without animation.
          if (state == LoginModel.LoginState.LoginConnectting) {
              mLogoImage.setImageResource(R.drawable.logo);
              mLogoImage.startAnimation(AnimationUtils.loadAnimation(this,
                      R.anim.rotate));
          } else {  
              if (state == LoginModel.LoginState.LoginOnline) {
                  mLogoImage.clearAnimation();
                  mLogoImage.setImageResource(R.drawable.logo);
              } else {
                  mLogoImage.clearAnimation();
                  mLogoImage.setImageResource(R.drawable.logo_grey);
              }
          }       
      }
    }
   
    @Override
    public void onClick(View v) {
        if (v == mBtnMagicWand) {
            handleMagicWandBtnClick();
        }else if(v == mBtnMenu){
            // The menu button does nothing if no sliding menu exists.
            if(mSlidingMenu != null){
                mSlidingMenu.slidingMenuShow(true);
            }
        }
    }
    
    private void handleMagicWandBtnClick() {
        // A fresh dialog is built only when none is open, because both close paths set the field
        // back to null.
        if (mGridPannelDialogFragment == null) {
            mGridPannelDialogFragment =
                    GridPannelDialogFragment.newInstance();
            mGridPannelDialogFragment
                    .setOnPanelItemClickListener(new GridPannelDialogFragment.OnPanelItemClickListener() {
                        @Override
                        public void onPanelItemClick(View view,
                                GridPannelDialogFragment.PanelItem item) {
                            
                            // Action 1 opens BabyJoinActivity, 4 and 2 start MagicWandModel
                            // screens, and any other value only shows a toast with the number.
                            switch (item.getActionType()) {
                            case 1:
                                Intent intent = new Intent(MainActivity.this,
                                        BabyJoinActivity.class);
                                startActivity(intent);
                                break;
                            case 4:
                                MagicWandModel.getInstance()
                                        .startDeleteNetworkActivity(
                                                MainActivity.this);
                                break;
                            case 2:
                                MagicWandModel.getInstance()
                                        .startDeleteRepeatActivity(MainActivity.this);
                                break;
                            default:
                                Toast.makeText(MainActivity.this, "item.actionType = " + item.getActionType(), Toast.LENGTH_SHORT).show();
                            }
                            // Nulling after dismiss makes the next tap build a new dialog instead
                            // of reusing this one.
                            if (mGridPannelDialogFragment != null) {
                                mGridPannelDialogFragment.dismiss();
                                mGridPannelDialogFragment = null;
                            }
                            // Restores the wand icon that was swapped for the close icon when the
                            // panel opened.
                            mBtnMagicWand.setImageResource(R.drawable.icon_magic_wand);
                        }
                    });
            mGridPannelDialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mBtnMagicWand.setImageResource(R.drawable.icon_magic_wand);
                    // A cancel leaves the same state as a pick, so the next tap starts from
                    // scratch.
                    mGridPannelDialogFragment = null;
                }
            });
            // The top bar's height is read each time a dialog is built, so the panel sits just
            // below the bar.
            mGridPannelDialogFragment.setYOffset(mTopBarView.getHeight());
            mGridPannelDialogFragment.setGravity(Gravity.TOP);
        }
        // Items are regenerated on every show, so each opening reflects the model's current list.
        mGridPannelDialogFragment.changePanelItems(MagicWandModel.getInstance()
                .genPanelItems());
        mGridPannelDialogFragment.show(
                getSupportFragmentManager(),
                TAG_MAGIC_WAND_FRAGMENT_DIALOG);
        // While the panel is open the button shows a close icon.
        mBtnMagicWand.setImageResource(R.drawable.icon_top_bar_close);
    }
    
    @Override
    protected void onVLKeyLongPress(int keyCode) {
        // Only a long press of volume down acts; other keys are ignored.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // 备份数据库文件到sd卡
            VLUtils.copyDb2SdCard(getApplication(), HuahuaApplication.getInstance().getHomeDirectory());
        }
    }
    
    @Override
    protected VLSlidingMenu onSlidingMenuCreate() {
        // Kept in a field so onCreate and checkFeedback can reach its red point views.
        mHuaHuaSlidingMenu =  new HuaHuaSlidingMenu();
        return  mHuaHuaSlidingMenu;
    }

    private void checkFeedback() {
        // 1 * 60 * 1000 = 60000 ms, so each poll runs one minute after the last one was scheduled.
        scheduleMain(1 * 60 * 1000, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                if (!canceled) {
                    Vector<FeedbackModel.Feedback> unSendVector = new Vector<FeedbackModel.Feedback>();
                    Vector<FeedbackModel.Feedback> sendVector = new Vector<FeedbackModel.Feedback>();
                    Vector<FeedbackModel.Feedback> vector = new Vector<FeedbackModel.Feedback>();
                    // The model fills the three vectors; only sendVector is used further, to look
                    // for new replies.
                    mFeedbackModel.getFeedbackList(unSendVector, sendVector, vector);
                    mFeedbackModel.getNewResponseOfFeedback(sendVector);
                    // The next poll is scheduled only inside this check, so a canceled block or a
                    // missing red point view ends the polling.
                    if (mHuaHuaSlidingMenu.mFeedbackRedpoint != null && mBtnMenuRedpoint != null) {
                        if (mFeedbackModel.hasNewResponseOfFeedback()) {
                            // The red points are only switched on here, never hidden; the static
                            // flag tells the sliding menu to show its point.
                            HuaHuaSlidingMenu.mIsShowRedpoint = true;
                            mHuaHuaSlidingMenu.mFeedbackRedpoint.setVisibility(View.VISIBLE);
                            mBtnMenuRedpoint.setVisibility(View.VISIBLE);
                        }
                        checkFeedback();
                    }
                }
            }
        });
    }
}
