/*
 * Shows a five-page swipeable guide with a page indicator and a login overlay, and runs the login
 * flows started from it. Tapping the login button fills the overlay with a blurred copy of the
 * current page; back or a tap on the overlay itself hides it again. The Weibo and QQ buttons chain
 * three asynchronous steps through VLResHandler callbacks: third-party authorization, then
 * syncThirdPartyUdb to obtain an account, openId and password, then LoginModel.login, whose
 * outcome reaches onLoginResult. The YY and Xman buttons instead open their own login activities.
 * If started with a non-empty kick_out extra, the screen first warns that the account was signed
 * in elsewhere.
 */
package net.zendalia.yuntu.guide;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLPageIndicator;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.XmanLoginActivity;
import net.zendalia.yuntu.login.YYLoginActivity;
import net.zendalia.yuntu.main.MainActivity;

public class GuideActivity extends VLActivity implements View.OnClickListener {
	/**
	 * Intent extra read by handleKickOut; any non-empty string value brings up the warning dialog.
	 */
	public static final String KEY_KICK_OUT = "kick_out";

	private VLPageIndicator mPageIndicator;
	private ViewPager mViewPager;

	/**
	 * Overlay holding the login choices; its visibility decides whether back closes it or leaves
	 * the activity.
	 */
	private View mLoginFrame;
	private View mLoginBtn;
	private View mWeiboBtn;
	private View mQQBtn;
	private View mYYBtn;
	private View mXmanBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_guide);

		mPageIndicator = (VLPageIndicator) findViewById(R.id.guidePageIndicator);
		mViewPager = (ViewPager) findViewById(R.id.guideViewPager);
		
		mLoginFrame = findViewById(R.id.guideLoginFrame);
		mLoginFrame.setOnClickListener(this);
		mLoginBtn = findViewById(R.id.guideLoginBtn);
		mLoginBtn.setOnClickListener(this);
		mWeiboBtn = findViewById(R.id.guideLoginWeibo);
		mWeiboBtn.setOnClickListener(this);
		mQQBtn = findViewById(R.id.guideLoginQQ);
		mQQBtn.setOnClickListener(this);
		mYYBtn = findViewById(R.id.guideLoginYY);
		mYYBtn.setOnClickListener(this);
		mXmanBtn = findViewById(R.id.guideLoginXman);
		mXmanBtn.setOnClickListener(this);

		FragmentManager fragmentManager = getSupportFragmentManager();
		mViewPager.setAdapter(new FragmentPagerAdapter(fragmentManager) {
			// Each page's fragment is created on first request and cached in these fields, so
			// repeated getItem calls for a position return one instance.
			private MyFragment mFragment0;
			private MyFragment mFragment1;
			private MyFragment mFragment2;
			private MyFragment mFragment3;
			private MyFragment mFragment4;
			@SuppressLint("ValidFragment")
			@Override
			public Fragment getItem(int position) {
				Fragment fragment = null;
				if (position == 0) {
					if (mFragment0 == null) {
						mFragment0 = MyFragment.newInstance(position);
					}

					fragment = mFragment0;
				} else if (position == 1) {
					if (mFragment1 == null) {
						mFragment1 = MyFragment.newInstance(position);
					}

					fragment = mFragment1;
				} else if (position == 2) {
					if (mFragment2 == null) {
						mFragment2 = MyFragment.newInstance(position);
					}

					fragment = mFragment2;
				} else if (position == 3) {
					if (mFragment3 == null) {
						mFragment3 = MyFragment.newInstance(position);
					}

					fragment = mFragment3;
				}else if (position == 4) {
					if (mFragment4 == null) {
						mFragment4 = MyFragment.newInstance(position);
					}

					fragment = mFragment4;
				}

				// Only positions 0 to 4 are filled and any other yields null; a getCount of 5
				// keeps the pager from asking for them.
				return fragment;
			}

			@Override
			public int getCount() {
				return 5;
			}
		});
		// A limit of 5 keeps every page's fragment alive while swiping instead of letting
		// off-screen pages be destroyed.
		mViewPager.setOffscreenPageLimit(5);

		mPageIndicator.setSizeAndColor(32, Color.WHITE, 0xff7c7c7c);
		mPageIndicator.setViewPager(mViewPager);

		handleKickOut();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears any progress dialog still showing when the activity comes back to the foreground.
		hideProgressDialog();
	}

	@Override
	public void onBackPressed() {
		if (mLoginFrame.getVisibility() == View.VISIBLE) {
			mLoginFrame.setVisibility(View.INVISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	private void handleKickOut() {
		String kictOut = getIntent().getStringExtra(KEY_KICK_OUT);
		if (!TextUtils.isEmpty(kictOut)) {
			new AlertDialog.Builder(this)
					.setTitle("警告")
					.setMessage("您的帐号在其他地方登录，您被迫下线！")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	private void onLoginResult(boolean succeed, String errorString) {
		if (!succeed) {
			Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
		} else {
			// Reached only from the final login callback of the Weibo and QQ flows in this class.
			HuahuaApplication.getInstance().finishAllActivies();

			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mLoginFrame) {
			mLoginFrame.setVisibility(View.INVISIBLE);
		} else if (v == mLoginBtn) {
			int resId = 0;
			// Picks the blurred background matching the page in view, e.g. page 2 maps to
			// bg_guide3_blur; an unexpected index leaves resId 0, and the frame keeps its current
			// background.
			switch (mViewPager.getCurrentItem()) {
			case 0:
				resId = R.drawable.bg_guide1_blur;
				break;
			case 1:
				resId = R.drawable.bg_guide2_blur;
				break;
			case 2:
				resId = R.drawable.bg_guide3_blur;
				break;
			case 3:
				resId = R.drawable.bg_guide4_blur;
				break;
			case 4:
				resId = R.drawable.bg_guide5_blur;
				break;

			default:
				break;
			}
			if (resId != 0) {
				mLoginFrame.setBackgroundResource(resId);
			}

			mLoginFrame.setVisibility(View.VISIBLE);
		} else if (v == mWeiboBtn) {
			// The dialog is hidden in each callback and shown again before login, so it covers
			// authorization and the final login but not syncThirdPartyUdb.
			showProgressDialog(null, "正在登录", true);

			final LoginModel loginModel = LoginModel.getInstance();
			loginModel.getWeiboManager().startAuth(this, new VLResHandler(0) {
				@Override
				protected void handler(boolean succeed) {
					hideProgressDialog();
					if (!succeed) {
						return;
					}

					// The auth result arrives as a String array holding the open id, the access
					// token and the expiry in milliseconds as text; Long.parseLong throws if the
					// third entry is not a plain number.
					String[] params = (String[]) param();
					final String thirdOpenId = params[0];
					final String accessToken = params[1];
					final long expireTimeMs = Long.parseLong(params[2]);
					loginModel.syncThirdPartyUdb("sina", thirdOpenId,
							accessToken, expireTimeMs, new VLResHandler(0) {
								@Override
								protected void handler(boolean succeed) {
									hideProgressDialog();
									if (!succeed) {
										hideProgressDialog();
										return;
									}

									// Sync returns the openId, account and password that login
									// needs, in that order.
									final String[] params = (String[]) param();
									String openId = params[0];
									String account = params[1];
									String password = params[2];

									// The third-party id, token and expiry are stored under keys
									// suffixed with the account, e.g. "accessToken_" + account,
									// which keeps entries for different accounts apart.
									HuahuaApplication.getPreference().putString(
											"thirdOpneId_" + account,
											thirdOpenId);
									HuahuaApplication.getPreference().putString(
											"accessToken_" + account,
											accessToken);
									HuahuaApplication.getPreference().putLong(
											"expireTimeMs_" + account,
											expireTimeMs);

									showProgressDialog(null, "正在登录", true);
									loginModel.login(account, password, openId,
											false, new VLResHandler(0) {
												@Override
												protected void handler(
														boolean succeed) {
													hideProgressDialog();
													onLoginResult(succeed,
															errorString());
												}
											});
								}
							});
				}
			});
		} else if (v == mQQBtn) {
			showProgressDialog(null, "正在登录", true);

			final LoginModel loginModel = LoginModel.getInstance();
			loginModel.getQQManager().startAuth(this, new VLResHandler(0) {
				@Override
				protected void handler(boolean succeed) {
					hideProgressDialog();
					if (!succeed) {
						return;
					}

					String[] params = (String[]) param();
					final String thirdOpenId = params[0];
					final String accessToken = params[1];
					final long expireTimeMs = Long.parseLong(params[2]);
					// Same flow as Weibo, differing only in the QQ manager and the "qq" platform
					// name passed to sync.
					loginModel.syncThirdPartyUdb("qq", thirdOpenId,
							accessToken, expireTimeMs, new VLResHandler(0) {
								@Override
								protected void handler(boolean succeed) {
									hideProgressDialog();
									if (!succeed) {
										hideProgressDialog();
										return;
									}

									String[] params = (String[]) param();
									String openId = params[0];
									String account = params[1];
									String password = params[2];

									HuahuaApplication.getPreference().putString(
											"thirdOpneId_" + account,
											thirdOpenId);
									HuahuaApplication.getPreference().putString(
											"accessToken_" + account,
											accessToken);
									HuahuaApplication.getPreference().putLong(
											"expireTimeMs_" + account,
											expireTimeMs);

									showProgressDialog(null, "正在登录", true);
									loginModel.login(account, password, openId,
											false, new VLResHandler(0) {
												@Override
												protected void handler(
														boolean succeed) {
													hideProgressDialog();
													onLoginResult(succeed,
															errorString());
												}
											});
								}
							});
				}
			});
		} else if (v == mYYBtn) {
			Intent intent = new Intent(this, YYLoginActivity.class);
			startActivity(intent);
		} else if (v == mXmanBtn) {
			Intent intent = new Intent(this, XmanLoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Page fragment that shows one guide image chosen by its position.
	 */
	public static class MyFragment extends Fragment {
		public static final String KEY_POSITION = "key_position";

		private int mPosition;

		/**
		 * The position travels in the arguments bundle rather than a constructor field, so the
		 * framework can restore it when it recreates the fragment.
		 */
		public static MyFragment newInstance(int position) {
			MyFragment myFragment = new MyFragment();

			Bundle bundle = new Bundle();
			bundle.putInt(KEY_POSITION, position);

			myFragment.setArguments(bundle);

			return myFragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle argements = getArguments();
			VLDebug.Assert(argements != null);
			mPosition = argements.getInt(KEY_POSITION);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			ImageView imageView = new ImageView(getActivity());
			// FIT_XY stretches the image to the page's size without keeping its aspect ratio.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			int resId = 0;
			if (mPosition == 0) {
				resId = R.drawable.bg_guide1;
			} else if (mPosition == 1) {
				resId = R.drawable.bg_guide2;
			} else if (mPosition == 2) {
				resId = R.drawable.bg_guide3;
			} else if (mPosition == 3) {
				resId = R.drawable.bg_guide4;
			} else if (mPosition == 4) {
				resId = R.drawable.bg_guide5;
			}
			// Positions match the pager's 0 to 4, with page n showing bg_guide(n+1); any other
			// position leaves resId at 0.
			imageView.setImageResource(resId);

			return imageView;
		}
	}
}
