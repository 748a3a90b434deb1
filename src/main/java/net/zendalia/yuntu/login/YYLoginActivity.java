/*
 * Login screen that passes an account name, exactly as typed, and a password to LoginModel.login.
 * The progress dialog is hidden on both outcomes. Failure shows a toast with the error text.
 * Success saves the account under "yy_login_id" in this activity's private preferences, closes the
 * open activities and starts MainActivity.
 */
package net.zendalia.yuntu.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.main.MainActivity;

/**
 * 使用LoginModel进行登录
 * 
 */
public class YYLoginActivity extends VLActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_yy_login);
		final EditText username = (EditText) findViewById(R.id.username);
		// Filled in from the last successful login, and empty on first use.
		username.setText(getPreferences(0).getString("yy_login_id", ""));
		final EditText password = (EditText) findViewById(R.id.password);
		ImageView backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView completeButton = (TextView) findViewById(R.id.complete);
		completeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String account = username.getText().toString();
				// Unlike the account, the password goes through getHashIfPassIsPlainText before
				// login.
				String pass = Utils.getHashIfPassIsPlainText(password.getText()
						.toString());
				hideKeyboard();
				showProgressDialog(null, "正在登录", true);
				LoginModel loginModel = LoginModel.getInstance();
				loginModel
						.login(account, pass, "", false, new VLResHandler(0) {
							@Override
							protected void handler(boolean succeed) {
								hideProgressDialog();
								if (!succeed) {
									String msg = "登录出错 :" + errorString();
									Toast.makeText(YYLoginActivity.this, msg,
											Toast.LENGTH_SHORT).show();
								} else {
									// This is written only after a successful login, so an account
									// that failed to log in is never filled in next time.
									getPreferences(0).edit()
											.putString("yy_login_id", account)
											.commit();
									HuahuaApplication.getInstance()
											.finishAllActivies();

									Intent intent = new Intent(
											YYLoginActivity.this,
											MainActivity.class);
									startActivity(intent);
								}
							}
						});
			}
		});
	}
}
