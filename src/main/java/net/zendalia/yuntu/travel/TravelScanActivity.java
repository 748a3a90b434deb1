/*
 * Runs a scan screen that waits for a location-sync check, settles the user's home province and
 * city, and then shows candidate travel albums in a pager. onCreate fetches three models from the
 * ModelManager, starts location syncing, and polls the data model until it reports ready.
 * onScanReady then either shows a province/city picker or goes straight on, first setting the
 * travel model's module state to 1 when it is not already 1. onSettleAddressReady queries albums
 * for the stored location in a scheduled block and drops those under 10 photos, and
 * onScanInfoReady fills the pager with one MyFragment per remaining album. The relocate button
 * reruns the flow with the force flag set, and manual creation opens TravelAlbumActivity for a new
 * empty album.
 */
package net.zendalia.yuntu.travel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLDialog;
import net.zendalia.vl.VLProvinceCityPicker;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.vl.VLViewPagerContainer;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel;
import net.zendalia.yuntu.framework.model.ModelManager;

/**
 * Screen steps run in a fixed order: poll for sync readiness, settle the location, query and
 * filter albums, then show them. Each step starts the next from its own callback.
 */
public class TravelScanActivity extends VLActivity implements View.OnClickListener {

    /**
     * Intent extra flag. When true, onScanReady shows the location picker even if the stored
     * location already has a province and city. onClick sets it before restart for the relocate
     * button.
     */
    public static final String KEY_FORCE_SET_LOCATION = "key_force_set_location";

    /**
     * Models are looked up by name in onCreate and shared by every later step and callback, so
     * they must be set before any of them runs.
     */
    private DataManageModel mDataModel;
    private TravelModel mTravelModel;
    private SyncModel mSyncModel;

    private View mBackBtn;
    private View mRelocateBtn;
    private ImageView mSacningAnimatedImage;
    private VLViewPagerContainer mPagerContainer;
    private FrameLayout mScanAnchor;
    private TextView mTitleTextView;
    private TextView mSanningTextView;
    private LinearLayout mManualCreateAlbum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_travel_scan);
        ModelManager modelManager = HuahuaApplication.getInstance().getModelManager();
        mDataModel = (DataManageModel) modelManager
                .getModel("model_data_manager");
        mTravelModel = (TravelModel) modelManager.getModel("sync_travel");
        mSyncModel = (SyncModel) modelManager.getModel("sync_model");
        // Starts location syncing so that the poll below can eventually see the data model report
        // completion.
        mSyncModel.beginSyncLocation();
        mBackBtn = findViewById(R.id.travelScanBackBtn);
        mBackBtn.setOnClickListener(this);
        mRelocateBtn = findViewById(R.id.travelScanResetLocation);
        mRelocateBtn.setOnClickListener(this);
        mPagerContainer = (VLViewPagerContainer) findViewById(R.id.travelScanContent_pager);
        // Stays hidden until the end of onScanInfoReady's animation, and is only shown there when
        // at least one album survived the filter.
        mPagerContainer.setVisibility(View.GONE);
        mScanAnchor = (FrameLayout) findViewById(R.id.travelScanAnchor);
        mTitleTextView = (TextView)findViewById(R.id.travel_san_title_id);
        mTitleTextView.setText("正在检测旅游照片");
        mSanningTextView =(TextView)findViewById(R.id.travel_scan_tips);
        mManualCreateAlbum=(LinearLayout)findViewById(R.id.manual_create_album);
        mManualCreateAlbum.setOnClickListener(this);
        mSanningTextView.setText("照片扫描中，请稍后...");
        mSacningAnimatedImage = (ImageView) findViewById(R.id.travelScanAnimatedImage);
        // The rotating image spins for as long as the poll runs. It is cleared when the picker
        // appears or when the album result is shown.
        mSacningAnimatedImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
        waitUntilLocationSyncFinishedOrReach300();

    }

    /**
     * Polls by recursion. Each pass asks the data model once, and if it is not ready, schedules
     * the same check again after a 1000 delay. A canceled block ends the chain, so onScanReady
     * never runs after cancellation.
     */
    private void waitUntilLocationSyncFinishedOrReach300() {
        if (mDataModel.isLocationSyncFinishedOrReach300()) {
            onScanReady();
        } else {
            scheduleMain(1000, new VLBlock() {
                @Override
                protected void process(boolean canceled) {
                    if (!canceled) {
                        waitUntilLocationSyncFinishedOrReach300();
                    }
                }
            });
        }
    }

    /**
     * Chooses one of three paths. The first shows the picker when the location is incomplete or
     * forced. The second sets the module state silently when the location is complete but the
     * state is not 1. The third continues directly.
     */
    private void onScanReady() {
        final LinearLayout locationPick = (LinearLayout) findViewById(R.id.travelScanLocationPick);
        final String[] location = mTravelModel.getLocation();
        boolean forceSetLocation = getIntent().getBooleanExtra(KEY_FORCE_SET_LOCATION, false);
        // Index 1 holds the province and index 2 the city, as the picker callback writes them. An
        // empty value in either one, or the force flag, sends the user to the picker.
        if (location[1].length() == 0 || location[2].length() == 0
                || forceSetLocation) {
            mSanningTextView.setVisibility(View.GONE);
            // The picker is only built once the anchor's move animation ends, so the scanning
            // image is cleared and hidden before the picker appears.
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.travel_scan_anchor_move);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSacningAnimatedImage.clearAnimation();
                    mScanAnchor.setVisibility(View.INVISIBLE);
                    // Picker edits go into this local array. The model only receives them when OK
                    // passes the array to setLocation.
                    final String[] detectLocation = new String[]{location[0], location[1], location[2]};
                    if (detectLocation[1].length() == 0
                            || detectLocation[2].length() == 0) {
                        // If the stored location is incomplete, a location computed from all
                        // travel albums is offered as the default. When only the force flag led
                        // here, the stored location is kept.
                        List<TravelScanInfo> scanInfos = mDataModel.queryTravelAlbum();
                        String[] tmp = mTravelModel.computeSettlementLocation(scanInfos);
                        detectLocation[0] = tmp[0];
                        detectLocation[1] = tmp[1];
                        detectLocation[2] = tmp[2];
                    }
                    final TextView locationText = (TextView) findViewById(R.id.travelScanLocation);
                    String locationValue = VLProvinceCityPicker.encodeProvinceCity(detectLocation[1],
                            detectLocation[2]);
                    final TextView okBtn = (TextView) findViewById(R.id.travelScanOkBtn);
                    // An empty encoding shows a prompt instead, and OK stays disabled until a
                    // province and city are picked in the callback below.
                    if (locationValue == null || locationValue.length() == 0) {
                        locationValue = "请选择居住地";
                        okBtn.setEnabled(false);
                    }
                    locationText.setText(locationValue);
                    locationText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabled while the picker is open so that a second tap cannot open
                            // another one. The pick callback enables it again.
                            locationText.setEnabled(false);
                            VLProvinceCityPicker.show(TravelScanActivity.this, "请选择居住地", detectLocation[1],
                                    detectLocation[2], new VLProvinceCityPicker.VLProvinceCityPickerListener() {
                                        @Override
                                        public void onProvinceCityPick(String province,
                                                                       String city) {
                                            locationText.setEnabled(true);
                                            // The picker only yields a province and city, so index
                                            // 0 is set to this fixed literal on every pick.
                                            detectLocation[0] = "中国";
                                            detectLocation[1] = province;
                                            detectLocation[2] = city;
                                            locationText
                                                    .setText(VLProvinceCityPicker
                                                            .encodeProvinceCity(
                                                                    detectLocation[1],
                                                                    detectLocation[2]));
                                            okBtn.setEnabled(true);
                                        }
                                    });
                        }
                    });
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If the module state is not yet 1, it is set first behind a blocking
                            // progress dialog. On failure a toast is shown and the picker stays
                            // up, so the user can tap OK again.
                            if (mTravelModel.getModuleState() != 1) {
                                showProgressDialog(null, null, false);
                                mTravelModel.setModuleState(
                                        1, new VLResHandler(0) {
                                            @Override
                                            protected void handler(boolean succ) {
                                                hideProgressDialog();
                                                if (!succ) {
                                                    showToast("设置出错");
                                                } else {
                                                    // The success branch matches the else branch below.
                                                    // It saves the location, hides the picker, restarts
                                                    // the spinner and continues with
                                                    // onSettleAddressReady.
                                                    mTravelModel
                                                            .setLocation(detectLocation);
                                                    locationPick.clearAnimation();
                                                    locationPick
                                                            .setVisibility(View.INVISIBLE);
                                                    mSacningAnimatedImage
                                                            .startAnimation(AnimationUtils
                                                                    .loadAnimation(
                                                                            TravelScanActivity.this,
                                                                            R.anim.rotate));
                                                    mScanAnchor
                                                            .setVisibility(View.VISIBLE);
                                                    onSettleAddressReady();
                                                }
                                            }
                                        });
                            } else {
                                mTravelModel.setLocation(detectLocation);
                                locationPick.clearAnimation();
                                locationPick.setVisibility(View.INVISIBLE);
                                mSacningAnimatedImage
                                        .startAnimation(AnimationUtils
                                                .loadAnimation(
                                                        TravelScanActivity.this,
                                                        R.anim.rotate));
                                mScanAnchor.setVisibility(View.VISIBLE);
                                onSettleAddressReady();
                            }
                        }
                    });
                    locationPick.setVisibility(View.VISIBLE);
                    locationPick.startAnimation(AnimationUtils
                            .loadAnimation(TravelScanActivity.this, R.anim.emerge));
                }
            });
            mScanAnchor.startAnimation(anim);
        } else if (mTravelModel.getModuleState() != 1) {
            mTravelModel.setModuleState(1, new VLResHandler(0) {
                @Override
                protected void handler(boolean succ) {
                    if (!succ) {
                        VLDialog.showAlertDialog(TravelScanActivity.this,
                                "设置出错,请检查网络",
                                null,
                                false, new VLResHandler(0) {
                                    @Override
                                    protected void handler(boolean succ) {
                                        finish();
                                    }
                                });
                    } else {
                        locationPick.setVisibility(View.INVISIBLE);
                        onSettleAddressReady();
                    }
                }
            });
        } else {
            // The location is complete and the state is already 1, so the picker is hidden and the
            // album scan starts at once.
            locationPick.setVisibility(View.INVISIBLE);
            onSettleAddressReady();
        }
    }

    /**
     * Shows the relocate button, then queries albums for the location just stored. The query and
     * filter run in a scheduled block, and the result is passed on through a second scheduled
     * block.
     */
    private void onSettleAddressReady() {
        mRelocateBtn.setVisibility(View.VISIBLE);
        VLTaskScheduler.instance.schedule(0,
                2, new VLBlock() {
                    @Override
                    protected void process(boolean canceled) {
                        final List<TravelScanInfo> scanInfos = mDataModel
                                .queryTravelAlbum2(mTravelModel.getLocation());
                        Iterator<TravelScanInfo> it = scanInfos.iterator();
                        while (it.hasNext()) {
                            TravelScanInfo scanInfo = it.next();
                            // Albums with fewer than 10 photos are dropped; for example, one with
                            // 9 is removed and one with 10 is kept. Removal goes through the
                            // iterator so the list can be changed while it is walked.
                            if (scanInfo.getPhotosCount() < 10) {
                                it.remove();
                            }
                        }
                        for (TravelScanInfo tsi : scanInfos) {
                            // Names are cleared so that each MyFragment fetches its own name
                            // through getTravelGroupName when its view is built.
                            tsi.name = null;
                        }
                        // The filtered list is handed to onScanInfoReady from a separate block
                        // rather than called directly from the query block.
                        VLTaskScheduler.instance.schedule(
                                0, 0,
                                new VLBlock() {
                                    @Override
                                    protected void process(boolean canceled) {
                                        onScanInfoReady(scanInfos);
                                    }
                                });
                    }
                });
    }

    /**
     * Sets up the pager only when albums exist. In both cases it plays the anchor animation, and
     * the result is revealed when that animation ends.
     */
    private void onScanInfoReady(final List<TravelScanInfo> scanInfos) {
        if (scanInfos.size() > 0) {
            int margin = getResources().getDimensionPixelSize(R.dimen.travle_pager_margin);
            int marginPage = getResources().getDimensionPixelSize(R.dimen.travle_pager_margin_page);
            mPagerContainer.init(margin, margin, 0, 0);
            mPagerContainer.getViewPager().setPageMargin(marginPage);
            // Keeps two pages on each side of the current page alive, so nearby cards do not
            // rebuild their views and name requests while swiping.
            mPagerContainer.getViewPager().setOffscreenPageLimit(2);
            mPagerContainer.getViewPager().setAdapter(
                    new FragmentPagerAdapter(getSupportFragmentManager()) {
                        @Override
                        public Fragment getItem(int position) {
                            // Positions index the filtered list directly, and getCount returns its
                            // size, so every position maps to exactly one album.
                            TravelScanInfo travelScanInfo = scanInfos.get(position);
                            return MyFragment.newInstance(travelScanInfo, position);
                        }

                        @Override
                        public int getCount() {
                            return scanInfos.size();
                        }
                    });
        }
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.travel_scan_anchor_move);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTitleTextView.setText("检测旅游照片");
                // With no albums, the tips text comes back with the empty-result message and the
                // pager stays hidden.
                if(scanInfos.size()==0) {
                    mSanningTextView.setVisibility(View.VISIBLE);
                    mSanningTextView.setText("未分析到旅游路线专辑,请打开GPS多拍照片并下次再来哦");
                } else {
                    mSanningTextView.setVisibility(View.GONE);
                    mPagerContainer.setVisibility(View.VISIBLE);
                }
                mSacningAnimatedImage.clearAnimation();
            }
        });
        mScanAnchor.startAnimation(anim);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
        } else if (v == mRelocateBtn) {
            // The flag is written to the intent that onScanReady reads, so rerunning the flow
            // after relocating opens the picker even if a location is already stored.
            getIntent().putExtra(KEY_FORCE_SET_LOCATION, true);
            restart();
        } else if (v == mManualCreateAlbum) {
            VLDialog.showInputDialog(this, "创建旅游专辑", "", false, new VLResHandler(0) {
                @Override
                protected void handler(boolean succ) {
                    if (succ) {
                        // The dialog's param is taken as the entered text and trimmed. Blank input
                        // only shows a toast, and nothing is created.
                        String newName = ((String) param()).trim();
                        if (newName.isEmpty()) {
                            Toast.makeText(TravelScanActivity.this, "请输入旅游专辑的名称", Toast.LENGTH_SHORT).show();
                        } else {
                            showProgressDialog(null, "正在创建旅游专辑...", false);
                            // The create call receives 1 when the sync model's state is 1, and 0
                            // otherwise.
                            boolean cloud = mSyncModel.getModuleState() == 1;
                            TravelScanInfo mScanInfo = new TravelScanInfo();
                            mScanInfo.name = newName;
                            // The new album starts with zero and empty values in every field
                            // except the name the user typed.
                            mScanInfo.ma = 0L;
                            mScanInfo.mi = 0L;
                            mScanInfo.mDayDesc = "";
                            mScanInfo.mCoverMd5 = "";
                            mTravelModel.createTravelAlbum(mScanInfo, cloud ? 1 : 0, 1, new VLResHandler(0) {
                                @Override
                                protected void handler(boolean succ) {
                                    hideProgressDialog();
                                    if (!succ) {
                                        showToast("旅游专辑创建失败 : " + errorMsg());
                                    } else {
                                        Intent intent = new Intent(TravelScanActivity.this,
                                                TravelAlbumActivity.class);
                                        intent.putExtra("key_jump_addphoto", true);
                                        // On success, param holds the new album's id as a Long. It
                                        // is passed to TravelAlbumActivity along with a flag to
                                        // open the add-photo step, and this screen then finishes.
                                        intent.putExtra("key_travel_id", (Long) param());
                                        TravelScanActivity.this.startActivity(intent);
                                        finish();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * One pager page showing a detected album's name, day description, day count, photo count and
     * cover. Tapping the page opens TravelCreateActivity for that album.
     */
    public static class MyFragment extends Fragment {

        public static final String KEY_TRAVEL_SCAN_INFO = "key_travel_scan_info";

        private TravelScanInfo mTravelScanInfo;

        private DataManageModel mDataModel;
        private TravelModel mTravelModel;

        /**
         * Models are fetched in the no-argument constructor, the form Android uses when it
         * recreates a fragment, so they are set on every creation path.
         */
        public MyFragment() {
            ModelManager modelManager = HuahuaApplication.getInstance().getModelManager();
            mDataModel = (DataManageModel) modelManager
                    .getModel("model_data_manager");
            mTravelModel = (TravelModel) modelManager.getModel("sync_travel");
        }

        /**
         * The album goes into the fragment's arguments as the string list from
         * TravelScanInfo.encode, so a recreated fragment can rebuild it in onCreate.
         */
        public static MyFragment newInstance(TravelScanInfo travelScaneInfo,
                                             int position) {
            MyFragment myFragment = new MyFragment();
            Bundle bundle = new Bundle();
            ArrayList<String> travelScanInfo = TravelScanInfo
                    .encode(travelScaneInfo);
            bundle.putStringArrayList(KEY_TRAVEL_SCAN_INFO, travelScanInfo);
            myFragment.setArguments(bundle);
            return myFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle argements = getArguments();
            VLDebug.Assert(argements != null);
            // Rebuilds the album from the string list stored by newInstance. This needs the
            // arguments, which the assert checks.
            mTravelScanInfo = TravelScanInfo.decode(argements.getStringArrayList(KEY_TRAVEL_SCAN_INFO));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.grid_travel_scan_list, null);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), TravelCreateActivity.class);
                    intent.putStringArrayListExtra("key_city_photo_info",
                            TravelScanInfo.encode(mTravelScanInfo));
                    // Request code 1 is checked again in onActivityResult.
                    startActivityForResult(intent, 1);
                }
            });
            final ImageView cover = (ImageView) view.findViewById(R.id.travelAlbumImage);
            final TextView desc1 = (TextView) view.findViewById(R.id.travelAlbumDesc1);
            TextView desc2 = (TextView) view
                    .findViewById(R.id.travelAlbumDesc2);
            TextView desc3 = (TextView) view.findViewById(R.id.travelAlbumDesc3);
            desc1.setText(mTravelScanInfo.getName());
            desc2.setText(mTravelScanInfo.getDayDesc() + "  " + mTravelScanInfo.getDaysCount() + "天");
            desc3.setText(mTravelScanInfo.getPhotosCount() + "张照片");
            // A null name, as set in onSettleAddressReady, triggers a lookup. Failure stores an
            // empty name. Success reads param as {name, level} and parses the level with
            // Integer.parseInt, which throws NumberFormatException on non-numeric text.
            if (mTravelScanInfo.name == null) {
                mTravelModel.getTravelGroupName(mTravelScanInfo, new VLResHandler(0) {
                    @Override
                    protected void handler(boolean succ) {
                        if (!succ) {
                            mTravelScanInfo.name = "";
                            desc1.setText(mTravelScanInfo.getName());
                        } else {
                            String[] name_level = (String[]) param();
                            mTravelScanInfo.name = name_level[0];
                            mTravelScanInfo.level = Integer.parseInt(name_level[1]);
                            desc1.setText(mTravelScanInfo.getName());
                        }
                    }
                });
            }
            String coverMd5 = mTravelScanInfo.getCoverMd5();
            // The cover is only requested when a non-empty md5 exists. The loaded bitmap is set on
            // the image view from the listener.
            if (coverMd5 != null && coverMd5.length() > 0) {
                mDataModel.requestBitmap(coverMd5,
                        ImageCacheModel.ImageSizeType.BIG_IMAGE,
                        new ImageCacheModel.DefaultImageLoadedListener() {
                            @Override
                            public void onImageLoaded(String key, Bitmap bitmap) {
                                cover.setImageBitmap(bitmap);
                            }
                        }, null);
            }
            return view;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode,
                                     Intent data) {
            // When the create screen started with request code 1 returns result code 123, the
            // hosting scan activity is finished as well.
            if (requestCode == 1 && resultCode == 123) {
                getActivity().finish();
            }
        }
    }
}
