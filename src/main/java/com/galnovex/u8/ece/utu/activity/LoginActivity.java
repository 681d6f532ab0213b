/*
 * Runs the login screen: it collects a server address, user ID and password, checks them, and logs
 * in on a worker thread. On success it saves the settings and opens MainActivity. Worker threads
 * report back through one Handler, and handleMessage dispatches on integer codes: 1 and 2 pick or
 * delete a remembered user, 3 and 4 are login success and failure, and MSG_RESIZE reports a layout
 * change. Remembered users are stored per server in the "Login_Users_List" preferences, keyed
 * first by server ID and then by server address. The last login is stored in "Login_Default". User
 * IDs ending in "@utu" are shown with "@uu" and turned back before login.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetec.es.communicate.proto.ResponseTimeoutException;
import com.galnovex.u8.ece.utu.CustomControl.ResizeRelativeLayout;
import com.galnovex.u8.ece.utu.CustomControl.ResizeRelativeLayout.OnResizeListener;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.LoginUserListViewAdapter;
import com.galnovex.u8.ece.utu.base.UserConfig;
import com.galnovex.u8.ece.utu.base.db.PublicGroupData;
import com.galnovex.u8.ece.utu.base.db.SharedPreferencesLogin;
import com.galnovex.u8.ece.utu.base.db.UserConfigData;
import com.galnovex.u8.ece.utu.common.Contracts.LoginToken;
import com.galnovex.u8.ece.utu.common.Contracts.OnlineStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.LoginResultEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.LoginReturnInfoContract;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.UserIDInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Implements Handler.Callback, so the handler built in onCreate sends every message, from worker
 * threads or the user-list adapter, to handleMessage.
 */
public class LoginActivity extends Activity implements Callback {

	private ResizeRelativeLayout resizeRelativeLayout;
	private ScrollView svLogin;
	private RelativeLayout rlLogin;
	private LinearLayout llCopyrightLayout;
	private EditText edtServer, edtUserId, edtPassword;
	private Button btnLogin;
	private ImageView imgvServer, imgvServerClear, imgvUser, imgvUserPull, imgvUserClear, imgvPwd, imgvPwdClear,
			imgvLogo;
	private LinearLayout loginLayout;
	private LinearLayout loginingLayout;
	private TextView loginingUser;
	private Handler handler;
	private UTUApplication myApp;

	/**
	 * Largest old height reported by the resize listener. A height below it counts as the layout
	 * shrinking.
	 */
	private int rootLayoutHeight;
	/**
	 * Values carried in arg1 of a MSG_RESIZE message.
	 */
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;
	/**
	 * Kept apart from the literal codes 1 to 4 that handleMessage also uses.
	 */
	private static final int MSG_RESIZE = 5;

	private PopupWindow selectPopupWindow;
	private ListView userListView;

	private String server;
	private String userId;
	private String password;
	/**
	 * User ID saved as the default when the screen opened. Deleting that user from the list clears
	 * the saved default.
	 */
	private String defaultUserId;

	ImageView loadingBar;

	/**
	 * Sets the fields declared at the end of the class and builds the three text watchers. The
	 * watchers read the EditText fields only when they fire, after onCreate has assigned those
	 * fields and init() has attached the watchers.
	 */
	public LoginActivity() {
		super();

		this.serverId = 0;
		this.serverChanged = false;
		this.userIdChanged = false;
		this.server = "";
		this.userId = "";
		this.password = "";

		this.state = OnlineStateEnum.online;
		this.flag = false;

		// Shows the clear icon only while the server field has text and focus, and tracks whether
		// the address really changed.
		this.serverTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && s.length() > 0) {
					if (edtServer.isFocused()) {
						imgvServerClear.setVisibility(View.VISIBLE);
					}
				} else {
					imgvServerClear.setVisibility(View.INVISIBLE);
				}
				// The comparison ignores case, so changing "Host" to "host" does not count as a
				// change and keeps the cached serverId.
				if (!server.equalsIgnoreCase(edtServer.getText().toString())) {
					server = edtServer.getText().toString();
					serverChanged = true;
					// Resetting the ID to 0 makes the next pull-down look up the server ID again
					// before loading users.
					serverId = 0;
				}
			}
		};

		this.userIdTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && s.length() > 0) {
					if (edtUserId.isFocused()) {
						imgvUserClear.setVisibility(View.VISIBLE);
					}
				} else {
					imgvUserClear.setVisibility(View.INVISIBLE);
				}
				// Once set, userIdChanged stays true in the code shown. From then on, every edit
				// of the user ID also empties the password field.
				if (!userId.equalsIgnoreCase(edtUserId.getText().toString())) {
					userId = edtUserId.getText().toString();
					userIdChanged = true;
				}
				if (userIdChanged) {
					edtPassword.setText("");
				}
			}
		};

		this.passwordTextWatcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s != null && s.length() > 0) {
					if (edtPassword.isFocused()) {
						imgvPwdClear.setVisibility(View.VISIBLE);
					}
				} else {
					imgvPwdClear.setVisibility(View.INVISIBLE);
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		myApp = (UTUApplication) getApplication();
		if (myApp.getIsRunning()) {
			myApp.setIsRunning(false);
		}
		// Messages sent to this handler run on the main thread, so worker threads use it for every
		// UI update.
		handler = new Handler(this);

		resizeRelativeLayout = (ResizeRelativeLayout) findViewById(R.id.resize_layout);
		svLogin = (ScrollView) findViewById(R.id.sv_login);
		rlLogin = (RelativeLayout) findViewById(R.id.rl_login);
		llCopyrightLayout = (LinearLayout) findViewById(R.id.ll_login_copyright);
		edtServer = (EditText) findViewById(R.id.edt_server);
		edtUserId = (EditText) findViewById(R.id.edt_userid);
		edtPassword = (EditText) findViewById(R.id.edt_password);
		btnLogin = (Button) findViewById(R.id.btn_login);

		imgvUserPull = (ImageView) findViewById(R.id.imgv_user_pull);

		// Loads the last server and user so that init() can fill the form with them.
		SharedPreferencesLogin sp1 = new SharedPreferencesLogin(LoginActivity.this, "Login_Default");
		server = sp1.getServer();
		userId = sp1.getUserId();
		defaultUserId = userId;
		// init() runs before getImageView(), so the clear and field icons are still unset while
		// init() works. The focus listener guards against that.
		init();
		getImageView();

		// Starts empty. The list is filled from preferences each time the pull-down or
		// saveSettings reads it.
		this.currentUsers = new ArrayList<String>();
		this.adapterView();
	}

	private void adapterView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (imgvLogo == null)
			imgvLogo = (ImageView) findViewById(R.id.imgv_logo);
		if (loginLayout == null)
			loginLayout = (LinearLayout) findViewById(R.id.ll_login_input);
		if (loginingLayout == null)
			loginingLayout = (LinearLayout) findViewById(R.id.ll_logining);
		if (tvCopyright == null)
			tvCopyright = (TextView) findViewById(R.id.tv_copyright);

		int widthpx = dm.widthPixels;
		int heightpx = dm.heightPixels;
		float density = dm.density;

		Log.d(TAG,
				String.format("widthpx:%1$s:heightpx:%2$s;density:%3$s", widthpx, heightpx, density));

		RelativeLayout.LayoutParams lp_logo = (RelativeLayout.LayoutParams) imgvLogo
				.getLayoutParams();
		RelativeLayout.LayoutParams lp_input = (RelativeLayout.LayoutParams) loginLayout
				.getLayoutParams();
		LinearLayout.LayoutParams lp_loginBtn = (LinearLayout.LayoutParams) btnLogin
				.getLayoutParams();
		LinearLayout.LayoutParams lp_tvCopy = (LinearLayout.LayoutParams) tvCopyright
				.getLayoutParams();

		// Scale factors relative to a 720x1280 reference screen
		float coef_h = heightpx / 1280f;
		float coef_w = widthpx / 720f;

		int marginHeight = 90;
		int logoHeight = 247;
		int logoWidth = 292;

		lp_logo.topMargin = (int) (marginHeight * coef_h);
		// The logo uses the smaller factor to keep its aspect ratio. On 720x1440, coef_w=1 and
		// coef_h=1.125, so the logo stays 292x247 while its top margin becomes
		// (int)(90*1.125)=101.
		lp_logo.height = (int) (logoHeight * Math.min(coef_w, coef_h));
		lp_logo.width = (int) (logoWidth * Math.min(coef_w, coef_h));

		lp_input.topMargin = (int) (60 * coef_h);
		// 720 times coef_w is the full screen width in pixels.
		lp_input.width = (int) (720 * coef_w);

		lp_loginBtn.topMargin = (int) (64 * coef_h);
		lp_tvCopy.bottomMargin = (int) (20 * coef_h);

		imgvLogo.setLayoutParams(lp_logo);
		loginLayout.setLayoutParams(lp_input);
		// The progress layout gets the same params object as the input layout, so both take the
		// same place on screen.
		loginingLayout.setLayoutParams(lp_input);
		btnLogin.setLayoutParams(lp_loginBtn);
		tvCopyright.setLayoutParams(lp_tvCopy);
	}

	/**
	 * ＊ＤＥＳＣ：初始化 ＊＠return void
	 */
	private void init() {
		Log.d(TAG, "start to intialize：server:" + server + "userId:" + userId);
		edtServer.setText(server);

		// Stored IDs ending in "@utu" are shown with "@uu". The whole ID is lowercased in that
		// case.
		if (userId.toLowerCase().endsWith("@utu")) {
			userId = userId.toLowerCase().replace("@utu", "@uu");
		}

		edtUserId.setText(userId);
		edtPassword.setText(password);
		// Focuses the first field still empty: the password when server and user are known, else
		// the user ID, else the server.
		if (server.length() > 0 && userId.length() > 0) {
			edtPassword.requestFocus();
		} else if (server.length() > 0 && userId.length() == 0) {
			edtUserId.requestFocus();
		} else {
			edtServer.requestFocus();
		}

		// The watchers are attached only after the fields are filled, so the initial setText calls
		// do not mark the server or user as changed or empty the password.
		btnLogin.setOnClickListener(btnLogin());
		edtServer.addTextChangedListener(serverTextWatcher);
		edtUserId.addTextChangedListener(userIdTextWatcher);
		edtPassword.addTextChangedListener(passwordTextWatcher);

		edtServer.setOnFocusChangeListener(getFocusChangeListener());
		edtUserId.setOnFocusChangeListener(getFocusChangeListener());
		edtPassword.setOnFocusChangeListener(getFocusChangeListener());
		imgvUserPull.setOnClickListener(getOnClickListener());
		resizeRelativeLayout.setOnResizeListener(getResizeListener());
		rlLogin.setOnClickListener(getOnClickListener());
	}

	private void getImageView() {
		imgvServer = (ImageView) findViewById(R.id.imgv_server);
		imgvServerClear = (ImageView) findViewById(R.id.imgv_server_clear);
		imgvUser = (ImageView) findViewById(R.id.imgv_user);
		imgvUserClear = (ImageView) findViewById(R.id.imgv_user_clear);
		imgvPwd = (ImageView) findViewById(R.id.imgv_password);
		imgvPwdClear = (ImageView) findViewById(R.id.imgv_password_clear);
		imgvServerClear.setOnClickListener(getOnClickListener());
		imgvUserClear.setOnClickListener(getOnClickListener());
		imgvPwdClear.setOnClickListener(getOnClickListener());
	}

	/**
	 * Remembers the tallest old height seen and compares each new height with it. For example,
	 * oldh=1200 and h=700 give SMALLER, and a later h=1200 gives BIGGER. The result is posted to
	 * the handler.
	 */
	private OnResizeListener getResizeListener() {
		return new OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				if (oldh > rootLayoutHeight) {
					rootLayoutHeight = oldh;
				}
				int change = BIGGER;
				if (h < rootLayoutHeight) {
					change = SMALLER;
				}
				Message msg = new Message();
				msg.what = MSG_RESIZE;
				msg.arg1 = change;
				handler.sendMessage(msg);
			}
		};
	}

	/**
	 * One listener serves the background layout, the three clear icons and the pull-down arrow. It
	 * switches on the view ID.
	 */
	private OnClickListener getOnClickListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_login:
					hideSoftKeybord(v);
					break;
				case R.id.imgv_server_clear:
					edtServer.setText("");
					break;
				case R.id.imgv_user_pull:
					pullDownUserList();
					break;
				case R.id.imgv_user_clear:
					edtUserId.setText("");
					break;
				case R.id.imgv_password_clear:
					edtPassword.setText("");
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Hides the soft keyboard for whichever of the three fields holds it, before the login form is
	 * replaced by the progress view.
	 */
	private void hideSofrKeybord() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtUserId.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(edtServer.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
	}

	private void hideSoftKeybord(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private OnFocusChangeListener getFocusChangeListener() {
		return new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus can change before getImageView() has run, so the icons are looked up on
				// demand.
				if (imgvServer == null) {
					getImageView();
				}
				switch (v.getId()) {
				case R.id.edt_server:
					imgvServer.setSelected(hasFocus);
					setImgvVisible(edtServer, imgvServerClear, hasFocus);
					break;
				case R.id.edt_userid:
					imgvUser.setSelected(hasFocus);
					setImgvVisible(edtUserId, imgvUserClear, hasFocus);
					break;
				case R.id.edt_password:
					imgvPwd.setSelected(hasFocus);
					setImgvVisible(edtPassword, imgvPwdClear, hasFocus);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * The clear icon is visible only when the field both has text and has focus.
	 */
	private void setImgvVisible(EditText edt, ImageView imgv, boolean hasFocus) {
		Editable text = edt.getText();
		if (text != null && text.length() > 0 && hasFocus) {
			imgv.setVisibility(View.VISIBLE);
		} else {
			imgv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Checks the form in this order: server, user ID, then network. It stops at the first failure
	 * with a toast. Otherwise it shows the progress view and runs login() on a new thread, so the
	 * network call stays off the main thread.
	 */
	private View.OnClickListener btnLogin() {
		return new View.OnClickListener() {
			public void onClick(View btnView) {
				server = edtServer.getText().toString().trim();
				userId = edtUserId.getText().toString().trim();
				password = edtPassword.getText().toString();

				// Turns the displayed "@uu" form back into "@utu" before the ID is used. The
				// password is not trimmed, unlike the server and user ID.
				if (userId.toLowerCase().endsWith("@uu")) {
					userId = userId.toLowerCase().replace("@uu", "@utu");
				}

				if (server.length() <= 0) {
					toast(R.string.serverIsEmpty, true, Toast.LENGTH_SHORT);
				} else if (userId.length() <= 0) {
					toast(R.string.userIdIsEmpty, true, Toast.LENGTH_SHORT);
				} else if (!myApp.checkNetWork()) {
					toast(R.string.networkUnconnected, true, Toast.LENGTH_SHORT);
				} else {
					hideSofrKeybord();
					setLoginingView(true);

					new Thread(new Runnable() {
						@Override
						public void run() {
							login();
						}
					}).start();
				}
			}
		};
	}

	private void setLoginingView(boolean showLogining) {
		if (loginLayout == null)
			loginLayout = (LinearLayout) findViewById(R.id.ll_login_input);
		if (loginingLayout == null)
			loginingLayout = (LinearLayout) findViewById(R.id.ll_logining);
		if (loginingUser == null)
			loginingUser = (TextView) loginingLayout.findViewById(R.id.tv_logining_user);
		if (showLogining) {
			if (userId.toLowerCase().endsWith("@utu")) {
				loginingUser.setText(userId.toLowerCase().replace("@utu", "@uu"));
			} else {
				loginingUser.setText(userId);
			}
			loginLayout.setVisibility(View.GONE);
			loginingLayout.setVisibility(View.VISIBLE);
			startLoading();
		} else {
			stopLoading();
			loginingLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The loading drawable is set once. Its start is posted to the view so the AnimationDrawable
	 * begins from the view's message queue, not during the current call.
	 */
	private void startLoading() {
		if (loadingBar == null) {
			loadingBar = (ImageView) findViewById(R.id.imgv_login_loading_bar);
			loadingBar.setBackgroundResource(R.drawable.login_loading);
		}
		loadingBar.post(new Runnable() {
			@Override
			public void run() {
				AnimationDrawable animatable = (AnimationDrawable) loadingBar.getBackground();
				animatable.start();
			}
		});
	}

	private void stopLoading() {
		if (loadingBar != null) {
			loadingBar.clearAnimation();
		}
	}

	/**
	 * Runs on a worker thread and always ends with exactly one message: 3 on success, or 4 with an
	 * "error" string. The network is checked again because it may have dropped since the click.
	 */
	private void login() {
		Log.d(TAG, "start to login...");
		Message msg = new Message();
		Bundle data = new Bundle();
		if (!myApp.checkNetWork()) {
			msg.what = 4;
			data.putString("error", getResources().getString(R.string.networkUnconnected));
		} else {
			try {
				LoginToken loginToken = new LoginToken();
				loginToken.OnlineState = state;
				loginToken.DeviceInfo = myApp.getDeviceInfo();

				LoginReturnInfoContract loginResponse = myApp.getClient().login(server, userId,
						password, loginToken);
				// Any result other than Succeed is a failure, and the server's ErrorMsg becomes
				// the text shown to the user.
				if (loginResponse.LoginResult == LoginResultEnum.Succeed) {
					msg.what = 3;
				} else {
					msg.what = 4;
					data.putString("error", loginResponse.ErrorMsg);
				}
			} catch (Exception err) {
				msg.what = 4;
				if (err != null) {
					// A response timeout gets its own localized message. Other exceptions pass
					// their own message, which may be null.
					if (err instanceof ResponseTimeoutException) {
						data.putString("error", getString(R.string.networkUnconnectedTimeout));
					} else {
						data.putString("error", err.getMessage());
					}
				}
			}
		}
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * Builds "<failed_login text>: <detail>". When the detail is null or empty, only the base text
	 * is shown.
	 */
	private void showLoginError(String msg) {
		StringBuilder errMsg = new StringBuilder(getResources().getString(R.string.failed_login));
		if (!Utils.isNullOrEmpty(msg))
			errMsg.append(": ").append(msg);
		toast(errMsg.toString(), true, Toast.LENGTH_SHORT);
	}

	/**
	 * Finishes this activity after starting MainActivity, so Back from the main screen does not
	 * return to login.
	 */
	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	/**
	 * Uses the untrimmed server text. Without a known server ID, or after the address changed, it
	 * first looks the ID up asynchronously. Otherwise it shows the list at once. It does nothing
	 * when the server field is empty.
	 */
	private void pullDownUserList() {
		server = edtServer.getText().toString();
		if (server.length() > 0) {
			if (serverId == 0 || serverChanged) {
				getServerID();
				return;
			}
			Log.d(TAG, "serverId:" + serverId);
			this.loadUsers();
		}
	}

	private void getServerID() {
		// Copied to a final local so the worker looks up the address as it was when the call was
		// made.
		final String lookupServer = server;
		new Thread(new Runnable() {
			@Override
			public void run() {
				long id = 0;
				boolean succeeded = false;
				try {
					id = myApp.getClient().getServerID(lookupServer);
					succeeded = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				final long resultId = id;
				final boolean resultOk = succeeded;
				// The result is applied on the main thread. On failure the ID stays 0 and
				// serverChanged stays set, so loadUsers shows nothing and the next pull-down tries
				// again.
				handler.post(new Runnable() {
					@Override
					public void run() {
						serverId = resultId;
						if (resultOk) {
							serverChanged = false;
						}
						Log.d(TAG, "serverId:" + serverId);
						loadUsers();
					}
				});
			}
		}).start();
	}

	/**
	 * Builds the popup once, on first use, then reloads the list each time. The popup appears only
	 * when the server has at least one remembered user.
	 */
	private void loadUsers() {
		if (serverId != 0) {
			if (!flag) {
				initPopuWindow();
				flag = true;
			}

			this.getCurrentUsers();
			if (this.currentUsers.size() != 0) {
				adapter = new LoginUserListViewAdapter(this, handler, this.currentUsers);

				userListView.setAdapter(adapter);

				imgvUserPull.setSelected(true);

				// Records which input field had focus, so the popup's dismiss listener can return
				// focus to it.
				View view = loginLayout.findFocus();
				if (view != null) {
					currentFocusId = view.getId();
				}
				selectPopupWindow.showAsDropDown(parentView, 0, 0);
			}
		}
	}

	private void getCurrentUsers() {
		SharedPreferencesLogin sp2 = new SharedPreferencesLogin(LoginActivity.this,
				"Login_Users_List");
		String oldServer = sp2.getString(String.valueOf(serverId), "");// 获取之前保存的服务器地址
		String[] users = sp2.getStringArray(oldServer);// 获取之前保存的用户列表

		currentUsers = new ArrayList<String>();
		List<String> tempUsers = new ArrayList<String>(Arrays.asList(users));
		for (int i = 0; i < tempUsers.size(); i++) {
			String user = tempUsers.get(i);
			if (tempUsers.get(i).toLowerCase().endsWith("@utu")) {
				user = tempUsers.get(i).toLowerCase().replace("@utu", "@uu");
			}
			this.currentUsers.add(user);
		}
	}

	/**
	 * ＊ＤＥＳＣ：初始化选择用户的popu
	 */
	private void initPopuWindow() {

		// 获取自定义布局文件login_popuwindow_option.xml的视图
		View loginwindow = getLayoutInflater().inflate(R.layout.login_popuwindow_option, null);

		userListView = (ListView) loginwindow.findViewById(R.id.lv_login_user);
		parentView = findViewById(R.id.view_user);
		// The popup is as wide as the user row and three rows tall. The sizes are measured when
		// the popup is first built, so the row must already be laid out.
		int pwidth = parentView.getWidth();
		int height = findViewById(R.id.view_user).getHeight() * 3;

		selectPopupWindow = new PopupWindow(loginwindow, pwidth, height, true);

		selectPopupWindow.setOutsideTouchable(true);// 设置点击屏幕其它地方弹出框消失

		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());

		// Closing the popup, by selection or by an outside touch, resets the arrow state and
		// restores the remembered focus.
		selectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				imgvUserPull.setSelected(false);
				setFocus();
			}
		});
	}

	/**
	 * A currentFocusId of 0 means no field was recorded, so focus is left alone.
	 */
	private void setFocus() {
		if (currentFocusId != 0) {
			switch (currentFocusId) {
			case R.id.edt_server:
				edtServer.requestFocus();
				break;
			case R.id.edt_userid:
				edtUserId.requestFocus();
				break;
			case R.id.edt_password:
				edtPassword.requestFocus();
				break;
			}
		}
	}

	public boolean handleMessage(Message message) {
		Bundle data = message.getData();
		switch (message.what) {
		// Picking a user fills the ID field. Focus then moves to the password field when the popup
		// closes.
		case 1:
			int selIndex = data.getInt("selIndex");
			edtUserId.setText(currentUsers.get(selIndex));
			currentFocusId = R.id.edt_password;
			selectPopupWindow.dismiss();
			break;
		// Deleting a user also clears the saved default or the current field when they match. It
		// then writes the shortened list back and refreshes the adapter.
		case 2:
			int delIndex = data.getInt("delIndex");

			SharedPreferencesLogin sp1 = new SharedPreferencesLogin(LoginActivity.this,
					"Login_Default");

			if (defaultUserId == null) {
				defaultUserId = sp1.getUserId();
			}

			if (UserIDInfo.UserIDIsEquals(currentUsers.get(delIndex), defaultUserId, false)) {
				sp1.setUserId("");
				defaultUserId = "";
			}

			if (UserIDInfo.UserIDIsEquals(currentUsers.get(delIndex), userId, false)) {
				edtUserId.setText("");
				edtUserId.requestFocus();
			}

			// Removal happens after both comparisons, because they read the entry at delIndex.
			currentUsers.remove(delIndex);
			this.saveUserList();
			adapter.notifyDataSetChanged();
			break;
		// Order matters: settings are saved before the main screen starts and this activity
		// finishes.
		case 3:
			Log.d(TAG, "login successfully.");
			myApp.getUserInfo(myApp.getClient().getCurrentUserID());
			myApp.setIsInited(true);
			saveSettings();
			this.comparePublicGroupVersion();
			startMainActivity();
			break;
		// Restores the form after a failure and puts the cursor at the end of the password that
		// was tried.
		case 4:
			String error = data.getString("error");
			showLoginError(error);
			setLoginingView(false);
			edtPassword.requestFocus();
			edtPassword.setSelection(password.length());
			break;
		case MSG_RESIZE:
			if (message.arg1 == BIGGER) {
				llCopyrightLayout.setVisibility(View.VISIBLE);
			} else {
				llCopyrightLayout.setVisibility(View.GONE);
				// Scrolling is posted so that it runs after the layout change has been applied.
				// Focus is requested again afterwards on the field that had it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (getCurrentFocus() != null) {
							currentFocusId = getCurrentFocus().getId();
						}
						svLogin.fullScroll(ScrollView.FOCUS_DOWN);
						setFocus();
					}
				});
			}
			break;
		}
		// Returning false also lets the Handler's own handleMessage run.
		return false;
	}

	/**
	 * Asks the server to compare department versions, starting from the fixed earliest date, only
	 * when no local create time is stored. The database helper is closed in both cases.
	 */
	private void comparePublicGroupVersion() {
		PublicGroupData groupData = new PublicGroupData(this);
		Date createTime = groupData.getCreateTime();
		if (createTime == null) {
			myApp.getClient().getUserManager().CompareDeptVersion("0001-01-01");
		}
		groupData.close();
	}

	/**
	 * Writes the last login to "Login_Default", adds the user to the front of the server's
	 * remembered list if not already there, and stores the user config both in the application and
	 * in the database.
	 */
	private void saveSettings() {
		// Takes the server ID from the logged-in client, so the list is saved under the ID of the
		// server actually used.
		serverId = myApp.getClient().getServerID();

		SharedPreferencesLogin sp1 = new SharedPreferencesLogin(LoginActivity.this,
				"Login_Default");
		sp1.setIsStart(true);
		sp1.setServerId(serverId);
		sp1.setServer(server);
		sp1.setUserId(userId);
		sp1.setRealUserId(myApp.getClient().getCurrentUserID());
		sp1.setPassword(password);

		this.getCurrentUsers();
		boolean isInCurrentUsers = false;
		// The remembered list holds "@uu" forms while userId here has the "@utu" form, so the ID
		// is converted before comparing.
		String tempUserID = userId;
		if (tempUserID.toLowerCase().endsWith("@utu")) {
			tempUserID = tempUserID.toLowerCase().replace("@utu", "@uu");
		}

		for (String user : this.currentUsers) {
			if (UserIDInfo.UserIDIsEquals(user, tempUserID, false)) {
				isInCurrentUsers = true;
				break;
			}
		}
		if (!isInCurrentUsers) {
			currentUsers.add(0, userId);
			this.saveUserList();
		}
		// 用户配置信息临时存放数据库
		UserConfigData data = new UserConfigData(LoginActivity.this);
		// 用户配置信息存放配置类
		UserConfig config = data.getUserConfig();
		// The config takes the user ID and password from the client, not from the form.
		config.serverId = serverId;
		config.server = server;
		config.userId = myApp.getClient().getCurrentUserID();
		config.password = myApp.getClient().getPassword();
		myApp.setUserConfig(config);
		data.save(config.toHashMap());
	}

	/**
	 * Writes both levels that getCurrentUsers reads: server ID to address, then address to the
	 * user array.
	 */
	private void saveUserList() {
		SharedPreferencesLogin sp2 = new SharedPreferencesLogin(LoginActivity.this,
				"Login_Users_List");
		sp2.setString(String.valueOf(serverId), server);
		sp2.setStringArray(server, currentUsers.toArray(new String[currentUsers.size()]));
	}

	/**
	 * Back finishes the activity and calls the application's exit. Other keys return false without
	 * calling the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			myApp.exit();
			ret = true;
		}
		return ret;
	}

	/**
	 * Shows text. The int overload below takes a string resource ID. Both centre the toast when
	 * center is true.
	 */
	private void toast(String message, boolean center, int duration) {
		Toast toast = Toast.makeText(getApplicationContext(), message, duration);
		if (center) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}

	private void toast(int message, boolean center, int duration) {
		Toast toast = Toast.makeText(getApplicationContext(), message, duration);
		if (center) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}

	private final String TAG = "LOGIN";

	/**
	 * 0 means the ID for the current server text is not known yet.
	 */
	private long serverId;
	/**
	 * Set when the server text changes, and cleared only after a successful ID lookup.
	 */
	private boolean serverChanged;
	private boolean userIdChanged;
	/**
	 * Online state sent in the login token. It starts as online.
	 */
	private OnlineStateEnum state;

	/**
	 * True once the user popup has been built.
	 */
	private boolean flag;
	/**
	 * ID of the field to refocus after the popup closes or the layout shrinks.
	 */
	private int currentFocusId;

	/**
	 * User row that anchors the popup and sets its size.
	 */
	private View parentView;

	private ArrayList<String> currentUsers;
	private LoginUserListViewAdapter adapter;

	private TextWatcher serverTextWatcher;
	private TextWatcher userIdTextWatcher;
	private TextWatcher passwordTextWatcher;

	private TextView tvCopyright;
}
