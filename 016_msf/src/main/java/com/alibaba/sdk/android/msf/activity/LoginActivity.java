/*
 * Logs in with a phone number and an SMS verification code. login and sendVcode both check that
 * the number has 11 digits, then record the request in state, show progress and call
 * startBackThread. backRun reads state, calls LoginModel, and posts the ResultSdk to mHandler as
 * PRLOGIN or PRSENDVCODE. The handler routes login results by error code to RegisterActivity, to
 * finishing, or to a warning dialog. After a code is sent successfully, the handler also runs a
 * resend countdown on the code button. Location tracking comes from AmapBaseActivity.
 */
package com.alibaba.sdk.android.msf.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.common.db.PreHandler;
import com.alibaba.sdk.android.msf.common.util.UriUtil;
import com.alibaba.sdk.android.msf.dto.MsfUserDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.model.LoginModel;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class LoginActivity extends AmapBaseActivity {

	private enum State {
		PREVIEW, LOGIN, SENDMSG
	}

	/**
	 * Message codes used only by mHandler; they need to differ from each other.
	 */
	private final int PRLOGIN = 100010;
	private final int PRSENDVCODE = 100011;
	private final int WAITBTN = 100012;

	private Handler mHandler;

	private EditText username = null;
	private EditText password = null;
	private Button vcodeBtn = null;
	private Button login_btn = null;

	private Long user = null;
	private String pwd = null;

	/**
	 * Seconds left before the code can be requested again; it is restored to 60 when the countdown
	 * ends.
	 */
	private int waitsecond = 60;

	private Typeface typeface;

	/**
	 * Written by login or sendVcode before startBackThread and read by backRun to choose the
	 * request, so it must be set first.
	 */
	private State state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtils.getRLayout("msf_activity_sdklogin"));
		hideTranslucent();
		// The icon font must be loaded before initBodyView, which applies it to the icon text
		// views.
		typeface = Typeface.createFromAsset(getAssets(), "tae_sdk_plugins/msficonfont.ttf");
		hideTranslucent();
		initProgressDialog();
		initHandler();
		initTitleView();
		initBodyView();
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case PRLOGIN:
					hideProgressBar();
					if (msg.obj instanceof ResultSdk) {
						ResultSdk<MsfUserDTO> rs = (ResultSdk<MsfUserDTO>) msg.obj;
						// 304 opens RegisterActivity with the entered mobile and code; 100001
						// first saves the returned user and adds padding=true; 0 saves the user
						// and closes; any other code shows the server message.
						switch (rs.getErrorCode()) {
						case 304:
							Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
							intent.putExtra("mobile", user);
							intent.putExtra("identifyCode", pwd);
							startActivity(intent);
							overridePendingTransition(-1, -1);
							finish();
							break;
						case 100001:
							PreHandler.saveUserDTO(rs.getObject(), LoginActivity.this);
							intent = new Intent(LoginActivity.this, RegisterActivity.class);
							intent.putExtra("mobile", user);
							intent.putExtra("identifyCode", pwd);
							intent.putExtra("padding", true);
							startActivity(intent);
							overridePendingTransition(-1, -1);
							finish();
							break;
						case 0:
							PreHandler.saveUserDTO(rs.getObject(), LoginActivity.this);
							finish();
							break;
						default:
							creatWarnAlertDialog("提示", rs.getErrorMessage());
							break;
						}
					}
					break;
				case PRSENDVCODE:
					hideProgressBar();
					if (msg.obj instanceof ResultSdk) {
						ResultSdk rs = (ResultSdk) msg.obj;
						if (rs.isSuccess()) {
							// A single immediate WAITBTN starts the countdown; its first tick
							// shows 59.
							mHandler.sendEmptyMessage(WAITBTN);
						} else {
							creatWarnAlertDialog("提示", rs.getErrorMessage());
						}
					}
					break;
				case WAITBTN:
					// Each tick decrements first: 60 becomes 59, so "59s" shows and the next tick
					// is scheduled 1000 ms later. When 1 becomes 0, the button text is restored,
					// the button is re-enabled and the counter is reset to 60.
					waitsecond = waitsecond - 1;
					if (waitsecond > 0) {
						vcodeBtn.setEnabled(false);
						mHandler.sendEmptyMessageDelayed(WAITBTN, 1000);
						vcodeBtn.setText(waitsecond + "s后重新获取");
					} else {
						vcodeBtn.setText("获取验证码");
						vcodeBtn.setEnabled(true);
						waitsecond = 60;
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void initTitleView() {
		Button leftBtn = (Button) findViewById(ResourceUtils.getRId("msf_button_back"));
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				back();
			}
		});
		TextView titleView = (TextView) findViewById(ResourceUtils.getRId("msf_top_title"));
		titleView.setText(ResourceUtils.getString("login_title"));
	}

	private void initBodyView() {

		TextView err_ic = (TextView) findViewById(ResourceUtils.getRId("msf_bigt"));
		err_ic.setTypeface(typeface);

		TextView saveuser_text = (TextView) findViewById(ResourceUtils.getRId("saveuser_rb"));
		saveuser_text.setTypeface(typeface);

		login_btn = (Button) findViewById(ResourceUtils.getRId("login_login_btn"));

		username = (EditText) findViewById(ResourceUtils.getRId("username_EditText"));

		// A stored mobile is shown as 3-4-4 by inserting spaces at index 3 and then 8. For
		// example, 12345678901 becomes "123 4567 8901". A value shorter than 7 characters makes
		// insert throw, which is logged and leaves the field empty.
		if (null != GlobalUserInfo.getMobile() && !GlobalUserInfo.getMobile().equals("")) {
			try {
				StringBuffer tmobile = new StringBuffer();
				tmobile.append(GlobalUserInfo.getMobile());
				tmobile.insert(3, " ");
				tmobile.insert(8, " ");
				username.setText(tmobile.toString());
				username.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			} catch (Exception e) {
				Log.w("LoginActivity", "", e);
			}
		}

		password = (EditText) findViewById(ResourceUtils.getRId("password_EditText"));
		vcodeBtn = (Button) findViewById(ResourceUtils.getRId("vcode_Btn"));

		username.addTextChangedListener(new TextWatcher() {
			// Guards against re-entry: setText inside onTextChanged fires onTextChanged again, and
			// while the flag is 1 that nested call does nothing.
			AtomicInteger flag_text = new AtomicInteger(0);

			// Only pure insertions (before == 0) are reformatted. Spaces are stripped and re-added
			// after digit indexes 2 and 6, and start is bumped once per added space. The cursor
			// goes to start+1, clamped to the new length. Example: typing "4" after "123 " gives
			// "123 4" with start 4; the rebuild bumps start to 5, and 6 is clamped to length 5.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 输入时按 3-4-4 格式插入空格
				if (before == 0 && flag_text.get() == 0) {
					flag_text.getAndSet(1);
					String ts = s.toString().replace(" ", "");
					StringBuffer temp = new StringBuffer();
					for (int i = 0; i < ts.length(); i++) {
						temp.append(ts.charAt(i));
						if (i == 2 || i == 6) {
							temp.append(" ");
							start++;
						}
					}
					ts = temp.toString();
					count = ts.length();

					username.setText(ts);
					int maxs = start + 1;
					if (maxs > count) {
						maxs = count;
					}
					username.setSelection(maxs);
					flag_text.getAndSet(0);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Bold text is used whenever the field has content.
			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().equals("")) {
					username.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				} else {
					username.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				}
			}
		});

		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This watcher only enables the login button, and any typed code is enough.
				if (s.toString().length() > 0) {
					login_btn.setEnabled(true);
				}
			}
		});

	}

	/**
	 * Runs its checks in order and stops at the first failure with a toast: network, a non-empty
	 * number, 11 characters once spaces are removed, a number that parses as a Long, and a
	 * non-empty code.
	 */
	public void login(View v) {

		if (!UriUtil.isConnect(this)) {
			Toast.makeText(this, "需要链接网络才可以使用哦。", Toast.LENGTH_SHORT).show();
			return;
		}
		String userstr = username.getText().toString().trim();
		userstr = userstr.replace(" ", "");
		if (TextUtils.isEmpty(userstr)) {
			Toast.makeText(this, "请输入手机号。", Toast.LENGTH_SHORT).show();
			return;
		}

		if (userstr.length() != 11) {
			Toast.makeText(this, "请输入合法的手机号。", Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			user = Long.valueOf(userstr);
		} catch (Exception e) {
			Toast.makeText(this, "请输入合法的手机号。", Toast.LENGTH_SHORT).show();
			return;
		}
		pwd = password.getText().toString().trim();
		if (TextUtils.isEmpty(pwd)) {
			Toast.makeText(this, "请输入验证码。", Toast.LENGTH_SHORT).show();
			return;
		}
		state = State.LOGIN;
		GlobalUserInfo.setMobile(user + "");
		showProgressBar();
		startBackThread();
	}

	/**
	 * Runs the same phone checks as login but does not need a code; it enables login so the user
	 * can submit once the SMS arrives.
	 */
	public void sendVcode(View v) {
		if (!UriUtil.isConnect(this)) {
			Toast.makeText(this, "需要链接网络才可以使用哦。", Toast.LENGTH_SHORT).show();
			return;
		}
		String userstr = username.getText().toString().trim();
		userstr = userstr.replace(" ", "");
		if (TextUtils.isEmpty(userstr)) {
			Toast.makeText(this, "请输入手机号。", Toast.LENGTH_SHORT).show();
			return;
		}
		if (userstr.length() != 11) {
			Toast.makeText(this, "请输入合法的手机号。", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			user = Long.valueOf(userstr);
		} catch (Exception e) {
			Toast.makeText(this, "请输入合法的手机号。", Toast.LENGTH_SHORT).show();
			return;
		}
		login_btn.setEnabled(true);
		state = State.SENDMSG;
		showProgressBar();
		startBackThread();

	}

	public void showWeb(View v) {
		Intent intent = new Intent(this, MWebActivity.class);
		startActivity(intent);
	}

	/**
	 * Besides the base back, sets VerifyBySdkActivity.closesdk so that screen can see the login
	 * flow was abandoned.
	 */
	@Override
	protected void back() {
		super.back();
		VerifyBySdkActivity.closesdk = true;
	}

	/**
	 * Touches no views; each result is wrapped in a Message so mHandler handles it on its own
	 * thread. Any state other than SENDMSG or LOGIN sends nothing.
	 */
	@Override
	public void backRun() {
		if (state == State.SENDMSG) {
			ResultSdk<?> rs = LoginModel.getInstance().sendlogincode(user + "", 4);
			Message msg = new Message();
			msg.what = PRSENDVCODE;
			msg.obj = rs;
			mHandler.sendMessage(msg);
		} else if (state == State.LOGIN) {
			MsfUserDTO mudto = new MsfUserDTO();
			mudto.setMobile(user + "");
			mudto.setMobileCardId(GlobalUserInfo.getImsi(this));
			mudto.setDeviceId(GlobalUserInfo.getImei(this));
			mudto.setIdentifyCode(pwd);
			ResultSdk<MsfUserDTO> r = LoginModel.getInstance().login(mudto);
			Message msg = new Message();
			msg.what = PRLOGIN;
			msg.obj = r;
			mHandler.sendMessage(msg);
		}
	}

}
