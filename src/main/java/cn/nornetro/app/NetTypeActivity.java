/*
 * Runs the app's entry screen. A launcher start shows a consent page, and any other start goes
 * straight to the network page. The network page finds the connection type and, on mobile or
 * Wi-Fi, queries the server in an AsyncTask for this device's registration and finished-item
 * count. The answer is stored in isUserRegister and totalFinished, and beginTest reads them to
 * either launch MFE or open the user-info dialog. That dialog saves the user locally, uploads it,
 * and decides whether it may close by writing the dialog's private mShowing field through
 * reflection.
 */
package cn.nornetro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.nornetro.upload.util.AndroidUtil;
import cn.nornetro.upload.util.NetworkClient;
import cn.nornetro.upload.util.StringUtil;

import com.lenovo.lps.sus.SUS;
import com.lenovo.upload.domain.UserInfo;
import com.lenovo.upload.domain.UserUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import log.LogActivity;
import log.LogcatHelper;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import set.AppConfig;
import set.SetActivity;

public class NetTypeActivity extends Activity implements View.OnClickListener {

	/**
	 * Tag for every log line written by this activity.
	 */
	private String TAG = NetTypeActivity.class.getSimpleName();
	/**
	 * Dialog id for which onCreateDialog builds the welcome view; any other id gets an empty
	 * dialog.
	 */
	public static final int DIALOG_WELCOME = 200;
	/**
	 * 网络环境
	 */
	private TextView netEnvTextView;
	/**
	 * 测试环境
	 */
	Spinner testEnvSpinner;
	/**
	 * Backs testEnvSpinner with the user_test_env array, so spinner positions index that same
	 * array in beginTest.
	 */
	ArrayAdapter<String> envAdapter;
	/**
	 * 测试条目数
	 */
	RadioGroup radioGroup;
	RadioButton taskItem30, taskItem50, taskItem100;

	/**
	 * 刷新按钮
	 */
	Button refreshButton;
	/**
	 * 开始测试按钮
	 */
	Button enterButton;
	/**
	 * 用户是否已注册
	 */
	boolean isUserRegister = false;
	/**
	 * note
	 */
	private TextView netNote;
	/**
	 * 测试欢迎页accept按钮
	 */
	Button acceptButton;
	/**
	 * 测试欢迎页accept复选框
	 */
	CheckBox acceptBox;
	/**
	 * 更多测试
	 */
	Button moreTestButton;
	/**
	 * Process-wide config that supplies the upload IP, the total test count shown in the note and
	 * the log-keep switch.
	 */
	private AppConfig mConfig;

	/**
	 * 是否已启动版本更新检查
	 */
	static boolean isStartVersionUpdateFlag = false;

	/**
	 * 返回该用户已经测试的数据条数
	 */
	int totalFinished;

	/**
	 * Menu ids counted up from Menu.FIRST; onCreateOptionsMenu adds SET, USERINFO, UPDATE and
	 * QUIT.
	 */
	public final int ITEM_SET = Menu.FIRST;
	public final int ITEM_LOCATION = Menu.FIRST + 1;
	public final int ITEM_CLEARLOG = Menu.FIRST + 2;
	public final int ITEM_PROCESSTRACE = Menu.FIRST + 3;
	public final int ITEM_USERINFO = Menu.FIRST + 4;
	public final int ITEM_QUIT = Menu.FIRST + 5;
	public final int ITEM_UPDATE = Menu.FIRST + 6;
	/**
	 * Built while the activity is created on the main thread, so handleMessage runs on the UI
	 * thread. It is handed to UploadTask and to SetActivity.msgHandle.
	 */
	Handler mHandler = new Handler(){

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// obj must be a String to be shown as a toast.
			case 11:
				Toast.makeText(NetTypeActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 12:
				// Marks the user as registered, so the next Enter press launches the test instead
				// of the user-info dialog.
				NetTypeActivity.this.isUserRegister = true;
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, which both page methods below call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Logcat capture starts here and is stopped in onDestroy.
		LogcatHelper.getInstance(this).start();
		Log.i(TAG, "start log");
		String action = getIntent().getAction();
		mConfig = AppConfig.getInstance(this);
		// The flag is static, so the automatic update check runs once per process even when the
		// activity is re-created. isVersionUpdateStarted also skips it while a run is already
		// going.
		if (!isStartVersionUpdateFlag) {
			isStartVersionUpdateFlag = true;
			if (!SUS.isVersionUpdateStarted()) {
				SUS.AsyncStartVersionUpdate(this);
			}
		}

		// A null or any non-MAIN action is not equal to ACTION_MAIN, so it opens the network page
		// directly.
		if (Intent.ACTION_MAIN.equals(action)) {
			Log.i(TAG, "open welcome page!");
			showWelcomePage();
		} else {
			Log.i(TAG, "open nettype page! may be has finished a task!");
			showNetTypePage();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogcatHelper.getInstance(this).stop();
	}

	/**
	 * 显示测试欢迎页面
	 */
	private void showWelcomePage() {
		// The consent page; acceptBox is kept in a field because onClick reads it when Accept is
		// pressed.
		setContentView(R.layout.info_disp);
		TextView infoTitle = (TextView) findViewById(R.id.info_title);
		infoTitle.setText(Html
				.fromHtml(getString(R.string.info_test_info_title)));
		TextView infoMain = (TextView) findViewById(R.id.info_main);
		infoMain.setText(Html
				.fromHtml(getString(R.string.info_test_info_welcome)));
		acceptBox = (CheckBox) findViewById(R.id.acceptbox);
		acceptButton = (Button) findViewById(R.id.info_welcome_accept);
		acceptButton.setVisibility(View.VISIBLE);
		acceptButton.setOnClickListener(this);
	}

	/**
	 * 显示网络环境检测页面
	 */
	private void showNetTypePage() {
		Log.i(TAG, "open nettype page!");
		setContentView(R.layout.info_nettype);
		initNetTypeView();
	}

	private void initNetTypeView() {
		radioGroup = (RadioGroup) findViewById(R.id.info_nettype_itemcount);
		taskItem30 = (RadioButton) findViewById(R.id.info_nettype_30);
		taskItem50 = (RadioButton) findViewById(R.id.info_nettype_50);
		taskItem100 = (RadioButton) findViewById(R.id.info_nettype_100);
		// setNetType can start the async checkUser, whose onPostExecute writes netNote. That works
		// because onPostExecute runs on a later main-thread turn, after netNote is assigned below.
		setNetType();
		netNote = (TextView) findViewById(R.id.info_nettype_note);
		// The first note uses a fixed total of 500 and the current totalFinished (0 on a fresh
		// start). checkUser later rewrites it with mConfig.getTotalTimes().
		netNote.setText(Html.fromHtml(String.format(
				getString(R.string.info_nettype_note), 500,
				totalFinished)));

		refreshButton = (Button) findViewById(R.id.info_nettype_refresh);
		refreshButton.setOnClickListener(this);
		enterButton = (Button) findViewById(R.id.info_nettype_enter);
		enterButton.setOnClickListener(this);

		testEnvSpinner = (Spinner) findViewById(R.id.testenv);
		String testEnvArray[] = getResources().getStringArray(
				R.array.user_test_env);
		envAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, testEnvArray);
		testEnvSpinner.setAdapter(envAdapter);
	}

	/**
	 * 设置网络环境
	 */
	private void setNetType() {
		netEnvTextView = (TextView) findViewById(R.id.info_nettype_env);
		// -1 shows the no-network text. Mobile and Wi-Fi set their label and then query the
		// server. Any other value leaves the label as it was and skips the query.
		int netType = AndroidUtil.getNetType(this);
		Log.i(TAG, "begin to set nettype,type is:" + netType);
		switch (netType) {
		case -1:
			netEnvTextView.setText(R.string.info_nettype_no);
			break;
		case ConnectivityManager.TYPE_MOBILE:
			netEnvTextView.setText(R.string.info_nettype_gprs);
			// checkUser appends a reachability suffix to this label later, so setText must come
			// first.
			checkUser();
			break;
		case ConnectivityManager.TYPE_WIFI:
			netEnvTextView.setText(R.string.info_nettype_wifi);
			checkUser();
			break;
		}
	}

	private void beginTest() {
		// Set either by a 200 reply in checkUser or by handler message 12.
		if (isUserRegister) {
			Intent intent = new Intent(this, MFE.class);
			String envArray[] = getResources().getStringArray(
					R.array.user_test_env);
			int envPos = testEnvSpinner.getSelectedItemPosition();
			// Keeps the user on this page with a warning until a real environment is picked.
			if (envPos == 0) {
				Log.e(TAG, "have no select testEnv yet!");
				Toast.makeText(this, getString(R.string.info_nettype_warn_environment), Toast.LENGTH_LONG).show();
			} else {
				// envPos is the spinner's position in user_test_env, whose entry 0 asks for a choice.
				String testEnv = envArray[envPos];
				intent.putExtra("testEnv", testEnv);
				// The item count passed to MFE is fixed at 10.
				int count = 10;
				intent.putExtra("itemcount", count);
				intent.putExtra("totalFinished", totalFinished);// 记录前几轮中已经完成的数据总量

				// 标记任务类型:app表明做app任务类型
				intent.putExtra("tasktype", "app");

				Log.i(TAG, "ready enter test,intent:" + intent.getExtras());
				startActivity(intent);
				// Finishes this page so Back from the test does not return to it.
				finish();
			}
		} else {
			Log.i(TAG, "current user is unRegister or network is error!");
			// Also reached when the server check failed, so the user can enter and upload details.
			displayDialog(getLayoutInflater());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_welcome_accept:
			// An unchecked box leaves the consent page showing and only logs.
			if (acceptBox.isChecked()) {
				Log.i(TAG, "user accept protocol,enter nettype interface!");
				showNetTypePage();
			} else {
				Log.e(TAG, "user don't accept protocol!");
			}
			break;
		case R.id.info_nettype_refresh:
			Log.i(TAG, "refresh is clicked!");
			// Resets the network label and repeats the server query.
			setNetType();
			break;

		case R.id.info_nettype_enter:
			Log.i(TAG, "enter button is clicked!");
			beginTest();
			break;
		}
	}

	public boolean isUserRegister() {
		return isUserRegister;
	}

	public void setUserRegister(boolean isUserRegister) {
		this.isUserRegister = isUserRegister;
	}

	public int getTotalFinished() {
		return totalFinished;
	}

	public void setTotalFinished(int totalFinished) {
		this.totalFinished = totalFinished;
	}

	/**
	 * 向服务器查询当前设备的用户是否已注册及已完成的测试数据条数
	 */
	private void checkUser() {
		// Without a device id no request is sent, and isUserRegister keeps its current value.
		String deviceId = AndroidUtil.getInstance(this).getDeviceId();
		if (deviceId == null || "".equals(deviceId)) {
			Log.e(TAG, "deviceId is null,stop check user!");
			return;
		}
		Map<String, String> headers = new HashMap<String, String>();
		// The query travels as request headers, id and method=query, on a GET.
		headers.put("id", deviceId);
		headers.put("method", "query");
		Log.i(TAG, "begin read userinfo from server,userId:" + deviceId
				+ ",methodName:query");
		new AsyncTask<Object, Void, Integer>() {
			// Created in onPreExecute on the UI thread and dismissed in onPostExecute.
			ProgressDialog dialog = null;
			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(NetTypeActivity.this, "同步测试信息",
						"正在加载用户测试信息");
				Log.i(TAG, "display progress while check user");
			}

			@Override
			protected Integer doInBackground(Object... params) {
				// Parameter order matches the execute call below: URL first, headers second.
				String url = (String) params[0];
				Map headers = (Map) params[1];
				Log.i(TAG, "begin send request,url:" + url + ",headers:"
						+ headers + ",requesttype:10");
				HttpResponse response;
				boolean networkFlag = false;
				try {
					response = NetworkClient.sendRequest(url, headers, null,
							NetworkClient.HTTP_REQUEST_METHOD_GET);
					// A null response leaves networkFlag false, so the label reads disabled, and
					// the registration flag is left as it was.
					if (response == null) {
						Log.e(TAG, "checkuser:response is null!");
					} else {
						int statuscode = response.getStatusLine()
								.getStatusCode();
						// A 200 body is the finished count. For example, body "37" sets
						// totalFinished to 37 and marks the user registered. A non-numeric body
						// throws, and the catch clears isUserRegister.
						if (statuscode == 200) {
							totalFinished = Integer.parseInt(EntityUtils
									.toString(response.getEntity(), "utf-8"));
							isUserRegister = true;
							networkFlag = true;
							Log.i(TAG, "该用户已经测试" + totalFinished + "条数据");
						} else if (statuscode == 400) {
							networkFlag = true;
						} else {
							Log.e(TAG, statuscode + "");
						}

					}
				} catch (Exception e) {
					isUserRegister = false;
					e.printStackTrace();
				}
				// The flag is copied to a final local so the Runnable can read it.
				final boolean isNetworkOk = networkFlag;
				// The view may only be changed on the UI thread, so the status suffix is posted
				// there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						netEnvTextView
								.append(isNetworkOk ? getString(R.string.info_nettype_net_status_endble)
										: getString(R.string.info_nettype_net_status_disable));
					}
				});

				// onPostExecute reads the totalFinished field rather than this returned value.
				return totalFinished;
			}

			protected void onPostExecute(Integer finished) {
				Log.i(TAG, "get check user response!");
				dialog.dismiss();
				Log.i(TAG, "该用户已经测试" + totalFinished + "条数据");
				// Replaces the initial note with the configured total and the fetched count.
				netNote.setText(Html.fromHtml(String.format(
						getString(R.string.info_nettype_note),
						mConfig.getTotalTimes(), totalFinished)));
			}
		}.execute(
				NetworkClient.ServerInterfaceURL.ASR_SERVER_URL_USER.replace(
						"$", mConfig.getUploadIP()), headers);

	}

	/**
	 * 显示提交用户信息的对话框
	 * 
	 * @param inflater
	 */

	private void displayDialog(final LayoutInflater inflater) {
		Log.i(TAG, "display the dialog of userinfo!");
		// Inflated with no parent because the view becomes the dialog's content.
		View view = inflater.inflate(R.layout.userinfo, null);
		final EditText userNameEditText = (EditText) view
				.findViewById(R.id.username);
		final EditText ageEditText = (EditText) view.findViewById(R.id.age);
		final EditText addEditText = (EditText) view.findViewById(R.id.address);
		final RadioGroup genderGroup = (RadioGroup) view
				.findViewById(R.id.gender);
		final Spinner langSpinner = (Spinner) view.findViewById(R.id.language);
		final String langsStyleArray[] = getResources().getStringArray(
				R.array.user_language_area);
		String testEnvArray[] = getResources().getStringArray(
				R.array.user_test_env);
		ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, langsStyleArray);
		@SuppressWarnings("unused")
		ArrayAdapter<String> testEnvAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, testEnvArray);
		langSpinner.setAdapter(langAdapter);
		// Prefills the form from saved data. Gender is stored as the checked radio button's view
		// id and language as a spinner position.
		UserInfo info = UserUtil.getInstance(this).loadUserInfo();
		if (info != null) {
			Log.i(TAG, "user info has saved in phone!");
			userNameEditText.setText(info.getUserName());
			ageEditText.setText(info.getAge() + "");
			((RadioButton) genderGroup.findViewById(info.getGenderType()))
					.setChecked(true);
			addEditText.setText(info.getTestAdd());
			// The saved language index selects the spinner entry directly, so it must stay within
			// user_language_area.
			langSpinner.setSelection(info.getLanuageStyleType(), true);

		}
		// The button listeners control closing by setting Dialog's private mShowing field. When it
		// is false, the dismiss that follows a button click does nothing and the dialog stays
		// open; when it is true, the dialog closes.
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("用户信息")
				.setView(view)
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.i(TAG, "saveUser buttom was clicked!");
						String userName = userNameEditText.getText()
								.toString().trim();
						String age = ageEditText.getText().toString().trim();
						String testAdd = addEditText.getText().toString()
								.trim();
						boolean isNameEmpty = StringUtil.isEmpty(userName);
						boolean isAgeEmpty = StringUtil.isEmpty(age);
						boolean isAddEmpty = StringUtil.isEmpty(testAdd);
						// Only the name is required. An empty age is stored as "0" and an empty
						// address as the default text.
						if (!isNameEmpty) {
							UserInfo newInfo = new UserInfo();
							newInfo.setUserName(userName);
							newInfo.setAge(isAgeEmpty ? "0" : age);
							newInfo.setGenderType(genderGroup
									.getCheckedRadioButtonId());
							RadioButton gen = (RadioButton) genderGroup
									.findViewById(genderGroup
											.getCheckedRadioButtonId());
							newInfo.setGender(gen.getText().toString());
							newInfo.setLanuageStyleType(langSpinner
									.getSelectedItemPosition());
							// The language label is looked up by spinner position in the same
							// array that fills the spinner.
							newInfo.setLanguageStyle(langsStyleArray[newInfo
									.getLanuageStyleType()]);
							newInfo.setTestAdd(isAddEmpty ? "默认" : testAdd);
							// An empty carrier result is stored as the no-SIM label.
							String isp = getIsp();
							if ("".equals(isp)) {
								isp = "没有sim卡";
							}
							newInfo.setIsp(isp);
							newInfo.setPhoneModel(Build.MODEL);
							String deviceId = AndroidUtil.getInstance(
									NetTypeActivity.this).getDeviceId();
							newInfo.setId(deviceId);
							// The user is saved on the phone first, then uploaded with mHandler
							// passed along.
							boolean isSaveSuc = UserUtil.getInstance(
									NetTypeActivity.this).saveUser(newInfo);
							Log.i(TAG, "save User to phone " + isSaveSuc
									+ ",userinfo:" + newInfo);

							try {								
								// If the upload or the reflection throws, mShowing is not reset to
								// true. The dialog then keeps whatever state an earlier empty-name
								// press left.
								UploadTask.upLoadUser(NetTypeActivity.this, mHandler, newInfo, mConfig);
								Field savefield = dialog.getClass()
										.getSuperclass()
										.getDeclaredField("mShowing");
								savefield.setAccessible(true);
								// an earlier empty name left it false; the dismiss after this click closes the dialog
								savefield.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							// An empty name keeps the dialog open so the user can fill it in.
							try {
								Field field = dialog.getClass()
										.getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, false); // 设置mShowing值，欺骗android系统
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (isNameEmpty) {
								Toast.makeText(NetTypeActivity.this, "用户名不能为空",
										Toast.LENGTH_LONG).show();
							}
						}
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancel closes the dialog only when user info is already saved.
								// On a first run with nothing saved, it ends the whole process.
								try {
									UserInfo info = UserUtil.getInstance(
											NetTypeActivity.this)
											.loadUserInfo();
									// 只有已保存用户信息时才允许对话框关闭
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, info != null); // 设置mShowing值，欺骗android系统
									// 当首次登陆，没有信息保存返回时，直接退出程序。
									if (info == null) {
										System.exit(0);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).show();
		// Consuming Back means the dialog can only be left through its two buttons.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
	}

	private String getIsp() {
		// getSubscriberId returns null when no subscriber id is available, such as with no SIM.
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telManager.getSubscriberId();
		String isp = "";
		if (imsi != null) {
			// Known IMSI prefixes map to carrier labels. A null IMSI or any other prefix returns
			// "", which the caller turns into the no-SIM label.
			if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
				isp = "中国移动";
			} else if (imsi.startsWith("46001")) {
				isp = "中国联通";
			} else if (imsi.startsWith("46003")) {
				isp = "中国电信";
			}
		}
		return isp;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the consent view as a dialog for DIALOG_WELCOME; for any other id the builder has
		// no content.
		LayoutInflater factory = getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(NetTypeActivity.this);
		switch (id) {
		case DIALOG_WELCOME:
			final View infoView = factory.inflate(R.layout.info_disp, null);
			builder.setView(infoView);
			TextView infoTitle = (TextView) infoView
					.findViewById(R.id.info_title);
			infoTitle.setText(Html
					.fromHtml(getString(R.string.info_test_info_title)));
			TextView infoMain = (TextView) infoView
					.findViewById(R.id.info_main);
			infoMain.setText(Html
					.fromHtml(getString(R.string.info_test_info_welcome)));
			CheckBox acceptBox = (CheckBox) infoView
					.findViewById(R.id.acceptbox);
			acceptBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
				}
			});

			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
		}
		return builder.create();
	}

	/**
	 * Disabling also hides the button with GONE. Enabling restores clickability but not
	 * visibility.
	 */
	public void enableButton(Button button, boolean enable) {
		if (enable) {
			button.setClickable(true);
		} else {
			button.setClickable(false);
			button.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Items are added through addSubMenu, so their icons are set afterwards through findItem.
		menu.addSubMenu(0, ITEM_SET, 0, getText(R.string.menu_set));
		menu.addSubMenu(0, ITEM_USERINFO, 2, getText(R.string.menu_userinfo));
		menu.addSubMenu(0, ITEM_UPDATE, 2, getText(R.string.menu_update));
		menu.addSubMenu(0, ITEM_QUIT, 2, getText(R.string.menu_quit));
		menu.findItem(ITEM_SET).setIcon(R.drawable.ic_menu_manage);
		menu.findItem(ITEM_USERINFO).setIcon(R.drawable.ic_menu_user);
		menu.findItem(ITEM_UPDATE).setIcon(R.drawable.ic_menu_update);
		menu.findItem(ITEM_QUIT).setIcon(R.drawable.ic_menu_quit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ITEM_SET:
			start_SetActivity();
			break;
		case ITEM_USERINFO:
			displayDialog(getLayoutInflater());
			break;
		case ITEM_QUIT:
			finish();
			break;

		// A manual update check ignores the user's update settings, but it is skipped while one is
		// already running.
		case ITEM_UPDATE:
			if (!SUS.isVersionUpdateStarted()) {
				SUS.AsyncStartVersionUpdate_IgnoreUserSettings(this);
			}
		}
		// Do further processing in its parent class or do nothing
		return super.onOptionsItemSelected(item);
	}

	void start_SetActivity() {
		// SetActivity gets this activity's handler through a static field before it starts.
		SetActivity.msgHandle = mHandler;
		Intent intent = new Intent();
		intent.setClass(this, SetActivity.class);
		startActivityForResult(intent, 0);
	}

	void start_LogActivity() {
		// The log viewer opens only when log keeping is on in the settings; otherwise a toast says
		// to turn it on.
		if (mConfig.isLogKeep()) {
			Intent intent = new Intent();
			intent.setClass(this, LogActivity.class);
			startActivityForResult(intent, 0);
		} else {
			Toast.makeText(this, "请先在设置里开启 Log。", Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * Time of the last Back press that showed the exit toast; 0 until the first press.
     */
    private long exitTime = 0;  
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        boolean result;  
        int keyaction = event.getAction();     
        // Double-Back exit. With exitTime 0, a press at t=10000 is more than 2000 ms later, so it
        // shows the toast and stores 10000. A press at 11500 (1500 ms later) exits. A press at
        // 12500 (2500 ms later) only shows the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyaction == KeyEvent.ACTION_DOWN) {  
            // 注意重写处理后必须将result设置为true而不是调用重写前的call back方法  
              result = true;  
              if ((System.currentTimeMillis() - exitTime) > 2000) {  
                  Toast.makeText(getApplicationContext(), "再按一次退出程序",  
                              Toast.LENGTH_SHORT).show();  
                  exitTime = System.currentTimeMillis();  
              } else {  
                  finish();  
                  // Ends the process after finish, which also stops anything still running in it.
                  System.exit(0);  
              }  
        } else {   
           // Every other key, and Back key-up, goes to the default handling.
           result = super.onKeyDown(keyCode, event);  
        }  
        return result;  
    }
}
