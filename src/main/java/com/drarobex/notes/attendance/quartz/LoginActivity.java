/*
 * Login screen for the attendance module that signs in with a user id and auth token taken from
 * the launching Intent, not with typed credentials. onCreate prepares the database, log file and
 * global parameters, then either sends a user already stored in the "UserDetails" preferences on
 * to CommonSettingsActivity or calls autoLogin. autoLogin and the connect button send the same
 * Retrofit login request. loginCallback reads the JSON reply, and parseLoginResponse stores the
 * access flags and settings in the database. When attendanceaccess is "1", the user id, username
 * and token are saved to preferences before CommonSettingsActivity opens.
 */
package com.drarobex.notes.attendance.quartz;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.attendance.platform.common.GlobalParameters;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;
import com.drarobex.notes.attendance.platform.common.ModuleStateHelper;
import com.drarobex.notes.attendance.quartz.common.CommonConstants;
import com.drarobex.notes.attendance.quartz.common.Utils.UoloAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	TextView forgotPasswordTextView;
	Button connectButton;
	String logTag = "LoginActivity";
	SharedPreferences userDetails;
	SharedPreferences.Editor prefsEditor;
	ProgressDialog progressDialog;
	EditText usernameEditText;
	EditText passwordEditText;
	CheckBox showPasswordCheckbox;
	TextView appVersionTextView;
	Context context;
	KonnectMeDataBase dataBase;
	/**
	 * Public static, so other classes can read the flags from the most recent login reply; they
	 * are assigned only in parseLoginResponse.
	 */
	public static String splAttendance;
    public static String attendanceAccess;
	/**
	 * Filled by parseLoginResponse only when attendance access is "1", then written to preferences
	 * by loginCallback.
	 */
	String userId;
	String token;
	String username;
	Callback<Response> loginCallback = new Callback<Response>() {
		@Override
		public void success(Response response, Response response2) {

			handleResponse(response, response2);
		};

		// Reads the whole body into one string, then branches on three levels: the HTTP status,
		// the JSON response_code, and for code 200 the string statusCode parsed as an int. A
		// missing key or a non-numeric statusCode throws into the catch, which dismisses the
		// dialog and shows the generic alert.
		public void handleResponse(Response response, Response response2){
            StringBuilder builder;
            BufferedReader reader;
            String output;
            int status;
			int responseCode;
			int responseCode2;

			builder = new StringBuilder();
			try {
				reader = new BufferedReader(new InputStreamReader(response
						.getBody().in()));

				while ((output = reader.readLine()) != null) {
					builder.append(output);
				}
				output = builder.toString();
				status = response.getStatus();
				if (status == 200) {
					JSONObject jsonObject = new JSONObject(output);
					responseCode = jsonObject.getInt("response_code");
					switch (responseCode) {
						case 200:
							responseCode2 = Integer.parseInt(jsonObject
									.getString("statusCode"));
							switch (responseCode2) {
								case 10:
									progressDialog.dismiss();
									KonMeUtil.showAlertDialog(context, "Alert",
											"User not allowed");
                                    break;

								// statusCode 1 is the success path. Parsing must come first
								// because it sets attendanceAccess and the user fields that are
								// saved next.
								case 1:
									parseLoginResponse(jsonObject);
									progressDialog.dismiss();
									if(attendanceAccess.equals("1")){
										prefsEditor.putString("user_id", userId);
										prefsEditor.putString("username", username);
										prefsEditor.putString("token", token);
										// commit writes synchronously, so the saved values are on
										// disk before CommonSettingsActivity is started.
										prefsEditor.commit();
										GlobalParameters.setThreadStarted(true);

                                        // If system setup is not done, the fields are cleared and
                                        // CommonSettingsActivity is opened with AutoSystemSetUp
                                        // true; otherwise it opens with no extras.
                                        if( ! GlobalParameters.isSystemSetupDone() ){
                                            usernameEditText.setText("");
                                            passwordEditText.setText("");
                                            Intent intent = new Intent(context,CommonSettingsActivity.class);
                                            intent.putExtra("AutoSystemSetUp",true);
                                            startActivity(intent);
                                        }else{
                                            startActivity(new Intent(context,CommonSettingsActivity.class));
                                        }
                                        break;

									}else{
										// Access other than "1" only shows this alert; no
										// credentials are saved.
										KonMeUtil.showAlertDialog(context, "Alert",
										"Attendance module is not enabled. Please contact support@attendance-app.example");
                                            break;
									}

								default:
									progressDialog.dismiss();
									KonMeUtil.showAlertDialog(context, "Alert",
											"Something went wrong,  Please go back and try again later");
									break;
							}
							break;

						// response_code 509 gets the same alert as statusCode 10.
						case 509:
							progressDialog.dismiss();
							KonMeUtil.showAlertDialog(context, "Alert",
									"User not allowed");

							break;

						default:
							progressDialog.dismiss();
							KonMeUtil.showAlertDialog(context, "Alert",
									"Something went wrong,  Please go back and try again later");
							break;

					}
				}

			} catch (Exception e) {
				KonnectEzUtil.logMessage(logTag, "" + e);
				progressDialog.dismiss();
				KonMeUtil.showAlertDialog(context, "Alert",
						"Something went wrong,  Please go back and try again later");
			}
		};

		@Override
		public void failure(RetrofitError error) {

			try {
				progressDialog.dismiss();
				KonnectEzUtil.logMessage(logTag, "" + error);
				Response errorResponse = error.getResponse();
				int responseCode = errorResponse.getStatus();
				switch (responseCode) {
					case 401:
						KonMeUtil.showAlertDialog(context, "Alert",
								"Invalid username or password");
						break;
					case 500:
						KonMeUtil.showAlertDialog(context, "Alert",
								"Unable to connect the server   ");
						break;
				}
			} catch (Exception e) {
				KonnectEzUtil.logMessage(logTag, "" + e);
				KonMeUtil.showAlertDialog(LoginActivity.this, "Alert",
						"Please check your Internet Connection");
			}
		};
	};

    /**
     * Both are set to empty in onCreate; savedPassword prefills the password field in initViews.
     */
    private String savedUsername;
	private String savedPassword;

	/**
	 * Credentials from the launching Intent: a user id and an auth token that is sent where a
	 * password would go.
	 */
	private String intentAuthToken, intentUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The exit extra finishes the activity before any setup or network work happens.
		if (getIntent().getBooleanExtra("exit", false)) {
			finish();
			return;
		}

		intentUserId = getIntent().getStringExtra("KEYUSERID_USERID");
		intentAuthToken = getIntent().getStringExtra("KEYUSERID_KEY_AUTH_TOKEN");
		Log.d("LoginActivityAttendance","ACCESS ATTENDANCE VIA : " + intentUserId);


		setContentView(R.layout.activity_login_layout_attendance);
		context = this;
		dataBase = new KonnectMeDataBase(context);
		dataBase.openWritableDatabaseWithRetry();


		// Publishes the context and device id through GlobalParameters before any login work
		// starts.
		GlobalParameters.setAppContext(context);
		GlobalParameters.setDeviceId(KonnectEzUtil.getDeviceId(context));
		userDetails = context.getSharedPreferences("UserDetails", 0);
		savedUsername = "";
		savedPassword = "";
		Log.d("LoginActivityAttendance","AUTOLOGIN_PASS: " + savedPassword + " : " + savedUsername);


		prefsEditor = userDetails.edit();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Please wait..");



		try {
			// The session flag is set before the log file is created, so creation and old-log
			// cleanup run only while the flag is unset. Failures are only logged.
			if (!ModuleStateHelper.isSessionFlag("KEY_LOGFILE")) {
				ModuleStateHelper.setSessionFlag("KEY_LOGFILE", true);
				KonnectEzUtil.createLogFilePath(true);
				KonnectEzUtil.deleteOldLogs();
			} else {
				KonnectEzUtil.logMessage("LogFile",
						"Not created logfile as one already existed");
			}

		} catch (Exception e1) {
			KonnectEzUtil.logMessage("File create ", "Error" + e1.getMessage());
		}

		String splvalue = dataBase.getSettingValue(CommonConstants.SPL_ATTENDANCE_KEY);
		String finalversion = getResources().getString(R.string.version)+"."+ getResources().getString(R.string.buildnumber);

		GlobalParameters.setAppVersion(finalversion);
		GlobalParameters.setDatabase(dataBase);
		// The SPL flag is true only when the stored setting is exactly "1"; a missing setting
		// gives false.
		boolean spl = splvalue != null && splvalue.equals("1");
		GlobalParameters.setSplAttendance(spl);
		String token = userDetails.getString("token","");
		// A non-empty saved token marks the thread as started, before any network call is made.
		boolean isAuthenticated = !TextUtils.isEmpty(token);
		GlobalParameters.setThreadStarted(isAuthenticated);

		initViews();


		// A saved user_id skips the login request. If setup is done and updatestatus is non-zero,
		// the settings screen opens directly. Otherwise updatestatus 0 sends Reset true and
		// AutoSystemSetUp false, and a non-zero updatestatus sends the reverse.
		if(!TextUtils.isEmpty(userDetails.getString("user_id",""))){
			if(GlobalParameters.isSystemSetupDone() && userDetails.getInt("updatestatus",0) != 0 ){
				if(getIntent().getBooleanExtra("exit",false)){
					finish();
                    return;
				}else{
					startActivity(new Intent(context, CommonSettingsActivity.class));
				}
			}else{
				Intent intent = new Intent(context,CommonSettingsActivity.class);
				if(userDetails.getInt("updatestatus",0) == 0){
					intent.putExtra("Reset",true);
					intent.putExtra("AutoSystemSetUp",false);
				}else{
					intent.putExtra("Reset",false);
					intent.putExtra("AutoSystemSetUp",true);
				}
				startActivity(intent);

			}



		} else {

            // With no stored user, it tries to log in at once using the Intent credentials.
            autoLogin();
		}
	}

	/**
	 * Binds the views, hides the forgot-password link and bottom layout, prefills the username
	 * with the Intent user id, and shows the version string. Version "2.1" with build "45" shows
	 * "v2.1.45", or "dev v2.1.45" when env is "dev".
	 */
	void initViews() {
		connectButton = (Button) findViewById(com.veldeto.smartparent.R.id.connect_button);
		usernameEditText = (EditText) findViewById(com.veldeto.smartparent.R.id.username_edittext);
		usernameEditText.setText(intentUserId);
		passwordEditText = (EditText) findViewById(com.veldeto.smartparent.R.id.password_edittext);
		passwordEditText.setText(savedPassword);

		findViewById(com.veldeto.smartparent.R.id.connect_button).setOnClickListener(this);
		forgotPasswordTextView = (TextView) findViewById(com.veldeto.smartparent.R.id.forgot_password_textview);
		forgotPasswordTextView.setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.bottom_layout))
				.setVisibility(View.GONE);
		appVersionTextView = (TextView) findViewById(R.id.appversion);
		String version = context.getResources().getString(R.string.version);
		String buildnumber = context.getResources().getString(R.string.buildnumber);
		String env = context.getResources().getString(R.string.env);
		if(env.equals("dev")){
			appVersionTextView.setText("dev v" + version + "." +
					buildnumber);
		}
		else
		appVersionTextView.setText("v" + version + "." +
				buildnumber);

		showPasswordCheckbox = (CheckBox) findViewById(com.veldeto.smartparent.R.id.show_password_checkbox);
		// Switches the password between plain and masked text, then places the cursor at the end
		// of the current text.
		showPasswordCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showPasswordCheckbox.isChecked()) {

					passwordEditText
							.setTransformationMethod(null);

				} else {

					passwordEditText
							.setTransformationMethod(new PasswordTransformationMethod());
				}
				int pos = passwordEditText.getText().length();
				passwordEditText.setSelection(pos);

			}
		});
	}

	/**
	 * Requires a network. Without one it shows a non-cancelable alert whose Ok also finishes the
	 * activity. It sends the Intent user id and auth token, not the text fields, under the fixed
	 * action name, and loginCallback handles the reply. A missing id or token sets a field error
	 * and shows the generic alert.
	 */
	void autoLogin() {
		if (KonnectEzUtil.isNetworkConnected(context)) {

			String emailPhone = intentUserId;
			String password = intentAuthToken;

			Log.d("LoginActivityAttendance","onClick: " + emailPhone);

			if (!TextUtils.isEmpty(emailPhone)) {
				if (!TextUtils.isEmpty(password)) {
					if (emailPhone.isEmpty() && password.isEmpty()) {
						usernameEditText.setError("Invalid Email address/Mobile number");
						KonMeUtil.showAlertDialog(context, "Alert",
								"Something went wrong, " + " Please go back and try again later");
					} else {

						progressDialog.show();
						final RestAdapter restAdapter = new RestAdapter.Builder()
								.setEndpoint(getEndpoint()).build();

						UoloAPI uoloAPIServices = restAdapter
								.create(UoloAPI.class);

						Log.d("LoginActivityAttendance","doAutoLogin: " + intentUserId);

						uoloAPIServices.loginsmartscooluserV2(
								"attendance_login_uololiteschool", intentUserId,
								intentAuthToken, loginCallback);
						new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.FULL);
					}
				} else {
					passwordEditText.setError("Password field is empty");
					KonMeUtil.showAlertDialog(context, "Alert",
							"Something went wrong,  Please go back and try again later");
				}
			} else {
				usernameEditText.setError("Email Address field empty");
				KonMeUtil.showAlertDialog(context, "Alert",
						"Something went wrong,  Please go back and try again later");
			}
		} else {

			new AlertDialogWrapper.Builder(context).setTitle("Alert")
					.setMessage("Please check your Internet Connection")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).setCancelable(false).show();
		}
	}

	private String getEndpoint() {
		// Chooses the dev or prod login base URL resource by the env string.
		return context.getResources().getString(R.string.env).equals("dev") ? context.getResources().getString(R.string.dev_login) : context.getResources().getString(R.string.prod_login);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case com.veldeto.smartparent.R.id.connect_button:

				if (KonnectEzUtil.isNetworkConnected(context)) {

					String emailPhone = intentUserId;
					Log.d("LoginActivityAttendance","onClick: " + intentUserId);

					String password = passwordEditText.getText().toString()
							.trim();

					if (!TextUtils.isEmpty(intentUserId)) {
						if (!TextUtils.isEmpty(intentAuthToken)) {
							if (intentUserId.isEmpty() && intentAuthToken.isEmpty()) {
								usernameEditText
										.setError("Invalid Email address/Mobile number");
								KonMeUtil
										.showAlertDialog(context, "Alert",
												"Something went wrong,"
														+ " Please go back and try again later");
							} else {

								progressDialog.show();
								final RestAdapter restAdapter = new RestAdapter.Builder()
										.setEndpoint(getEndpoint()).build();

								UoloAPI uoloAPIServices = restAdapter
										.create(UoloAPI.class);

								Log.d("LoginActivityAttendance","doAutoLogin: " + intentUserId);

								uoloAPIServices
										.loginsmartscooluserV2(
												"attendance_login_uololiteschool",
												intentUserId,
												intentAuthToken,
												loginCallback);
								new RestAdapter.Builder()
										.setLogLevel(RestAdapter.LogLevel.FULL);
							}
						} else {
							passwordEditText.setError("Password field is empty");
							KonMeUtil
									.showAlertDialog(context, "Alert",
											"Something went wrong,"
													+ " Please go back and try again later");
						}
					} else {
						usernameEditText.setError("Email Address field empty");
						KonMeUtil
								.showAlertDialog(context, "Alert",
										"Something went wrong,"
												+ " Please go back and try again later");
					}
				} else {
					KonMeUtil.showAlertDialog(context, "Alert",
							"Please check your Internet Connection");
				}
			default:
				break;

		}

	}

	/**
	 * Reads data.attendanceaccess and data.splattendance, then stores the SPL flag both through
	 * saveSplAttendance and as the SPL_ATTENDANCE_KEY setting that onCreate reads on a later
	 * launch. User fields and access settings are read only when access is "1". A missing key
	 * throws JSONException, which handleResponse turns into the generic alert.
	 */
	private void parseLoginResponse(JSONObject jsonObject) throws JSONException {
		
		JSONObject dataJsonObject = jsonObject.getJSONObject("data");
        attendanceAccess = dataJsonObject.getString("attendanceaccess");
       Log.i("LoginActivityAttendance","response received");
		splAttendance = dataJsonObject.getString("splattendance");
		Log.i("LoginActivityAttendance","fromLogin:"+splAttendance);
		dataBase.saveSplAttendance(splAttendance);
		dataBase.checkAndInsertSetting(CommonConstants.SPL_ATTENDANCE_KEY, splAttendance);
		if(attendanceAccess.equals("1")){
			JSONObject userObject = dataJsonObject.getJSONObject("user");
			userId = userObject.getString("id");
			 token = userObject.getString("token");
			 username = userObject.getString("username");
			JSONArray SettingsJSONArray = dataJsonObject.getJSONArray("Access");

			// Each object in data.Access may hold several keys. For example, [{"A":"1","B":"0"}]
			// stores two settings, A=1 and B=0, through checkAndInsertSetting.
			for (int i = 0; i < SettingsJSONArray.length(); i++) {
				JSONObject settingsObject = SettingsJSONArray.getJSONObject(i);
				Iterator<String> iter = settingsObject.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = settingsObject.getString(key);
					dataBase.checkAndInsertSetting(key, value);
				}
			}

			
			// Runs after the loop, so it sees any QUARTZ-ACCESS value that the Access array just
			// inserted.
			KonMeUtil.applyQuartzAccess(new KonnectMeDataBase(context));
		}
		
	}

	@Override
	public void onResume() {

		super.onResume();
		if (getIntent().getBooleanExtra("exit", false)) {
			finish();
		}

	
	}
}
