/*
 * Login screen that takes a phone number and password, turns the number into an account string and
 * signs in through LoginModel. The number from the last successful login is kept in this
 * activity's private preferences and filled in next time. On success the open activities are
 * closed and MainActivity is started.
 */
package net.zendalia.yuntu.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.main.MainActivity;

public class XmanLoginActivity extends VLActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.xman_login_layout);

		final EditText phone = (EditText) findViewById(R.id.editText_phones);
		phone.setText(getPreferences(0).getString("xman_login_id", ""));
		final EditText password = (EditText) findViewById(R.id.editText_password);
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		TextView complete = (TextView) findViewById(R.id.complete);
		complete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String input_text = phone.getText().toString();
				String account = "";
				// Input that doesn't start with "86" gets "86" in front and "xm" after, so "123"
				// becomes "86123xm". Input that already starts with "86" is sent as typed, with no
				// suffix.
				if (!input_text.startsWith("86")) {
					account = "86" + input_text + "xm";
				} else {
					account = input_text;
				}
				// The password goes through Utils.getHashIfPassIsPlainText before it is passed to
				// login.
				String hasPsw = Utils
						.getHashIfPassIsPlainText(password.getText().toString());
				hideKeyboard();
				showProgressDialog(null, "正在登录", true);
				LoginModel loginModel = LoginModel.getInstance();
				loginModel.login(account, hasPsw, "", false,
						new VLResHandler(0) {
							@Override
							protected void handler(boolean succeed) {
								hideProgressDialog();
								if (!succeed) {
									String msg = "登录出错 :" + errorString();
									Toast.makeText(XmanLoginActivity.this,
											msg,
											Toast.LENGTH_SHORT).show();
								} else {
									// The raw typed text is saved, not the built account string,
									// so the prefilled field shows what the user entered.
									getPreferences(0).edit()
											.putString("xman_login_id", input_text)
											.commit();
									HuahuaApplication.getInstance()
											.finishAllActivies();

									Intent intent = new Intent(
											XmanLoginActivity.this,
											MainActivity.class);
									startActivity(intent);
								}
							}
						});
			}
		});
	}

}
