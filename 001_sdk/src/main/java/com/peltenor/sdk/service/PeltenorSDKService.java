package com.peltenor.sdk.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.sdk.Constants;
import com.peltenor.sdk.Constants.ACCOUNT_TYPE;
import com.peltenor.sdk.IServerAuthLevel;
import com.peltenor.sdk.common.DeviceIdentity;
import com.peltenor.sdk.common.PreferencesManager;
import com.peltenor.sdk.parcel.PeltenorCloudError;
import com.peltenor.sdk.parcel.RequestParcel;
import com.peltenor.sdk.parcel.RequestParcel.NoConnectionReaction;
import com.peltenor.sdk.parcel.RequestParcel.ResultCode;
import com.peltenor.sdk.service.app.ApplicationsManager;
import com.peltenor.sdk.service.cache.ParcelCache;
import com.peltenor.sdk.service.parcel.ChangePasswordParcel;
import com.peltenor.sdk.service.parcel.LoginAddApplicationParcel;
import com.peltenor.sdk.service.parcel.LoginApplicationParcel;
import com.peltenor.sdk.service.parcel.LoginParcel;
import com.peltenor.sdk.service.parcel.LogoutParcel;
import com.peltenor.sdk.service.parcel.RecoverPasswordParcel;
import com.peltenor.sdk.service.parcel.RegisterDeviceParcel;
import com.peltenor.sdk.service.parcel.SignupParcel;


import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;

@TargetApi(Build.VERSION_CODES.FROYO)
public class PeltenorSDKService extends Service {

	/**
	 * Null means no session. Login, signup and recovery set it; logout and failed logins clear it.
	 */
	private UserPrincipal userPrincipal = null;
	private Map<String, IPeltenorSDKServiceCallback> localCallbacks = new HashMap<String, IPeltenorSDKServiceCallback>();
	private boolean batteryLow = false;
	private boolean stopServiceWhenNotNeeded = true;

	private static PowerManager.WakeLock wakeLock;
	private static final String LOG_TAG = PeltenorSDKService.class
			.getSimpleName();
	private static final Object LOCK = PeltenorSDKService.class;

	public static final String GCM_APPLICATION_ID = "com.peltenor.sdk";
	public static final String ACTION_START = PeltenorSDKService.class.getName()
			+ ".ACTION_START";
	public static final String ACTION_PUSH_COMMAND = PeltenorSDKService.class
			.getName() + ".ACTION_PUSH_COMMAND";
	public static final String TRANSACTION_ID = "TRANSACTION_ID";
	public static final String ACTION_SEND_DATA = PeltenorSDKService.class
			.getName() + ".ACTION_SEND_DATA";
	public static final String ACTION_STOP = PeltenorSDKService.class.getName()
			+ ".ACTION_STOP";

	private static final String FLAG_MONITOR_APPS = "FLAG_MONITOR_APPS";
	public static final String ACTION_SCAN_APPLICATIONS = PeltenorSDKService.class
			.getName() + ".ACTION_SCAN_APPLICATIONS";

	public static final String ALARM_TIME = "ALARM_TIME";
	private static final int MAX_SEND_THREADS = 10;

	// Response codes coming from the server
	private static final int SERVER_CODE_OK = 200;
	private static final int SERVER_CODE_OK_NO_CONTENT = 204;
	private static final int SERVER_USER_CREDENTIAL_NOT_SPECIFIED = 400;
	private static final int SERVER_INVALID_USER_CREDENTIAL = 401;
	private static final int SERVER_NOT_LOGGED_IN = 403;
	private static final int SERVER_NOT_FOUND = 404;
	private static final int SERVER_FILE_CONFLICT = 409;

	// Socket timeout in milliseconds.
	public static final int MAX_SOCKET_TIMEOUT = 60 * 1000;

	public static final int PELTENOR_REQUEST_CODE = 345;

	/**
	 * This is the local implementation of the PeltenorSDKService Interface This
	 * method is to be used by the application of the Peltenor and other
	 * applications to communicate with the PeltenorSDKService.
	 * 
	 */
	public class PeltenorSDKServiceBinder extends Binder {
		public PeltenorSDKService getService() {
			return PeltenorSDKService.this;
		}
	}

	/*
	 * This method is the local implementation for the Binder Interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final IBinder mBinder = new PeltenorSDKServiceBinder();

	// Queue of parcels waiting to be sent to the server.
	private ArrayList<RequestParcel> parcelQueue = new ArrayList<RequestParcel>();
	/**
	 * Number of live send threads. It is zero exactly when no thread should be holding the wake
	 * lock. Guarded by sendThreadCountLock, as the boxed value itself changes.
	 */
	private Integer sendThreadRunningCount = 0;
	private final Object sendThreadCountLock = new Object();
	private ClientConnectionManager httpConnectionManager;
	private HttpParams httpParams;
	private ApplicationsManager applicationsManager;
	private ParcelCache parcelCache = new ParcelCache();

	// Unique device identifier
	public String deviceUID;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(LOG_TAG, "onCreate PeltenorService");

		// Initialize power manager
		synchronized (LOCK) {
			// The wake lock is static, so all instances share one lock, created once under the
			// class monitor.
			if (null == wakeLock) {
				PowerManager pm = (PowerManager) this
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"Peltenor Service Daemon actions");
			}
		}

		deviceUID = DeviceIdentity.getDeviceUID(this);

		// Initialize connection manager.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));

		httpParams = new BasicHttpParams();
		httpParams.setParameter("http.conn-manager.max-total", 30);
		httpParams.setParameter("http.conn-manager.max-per-route",
				new ConnPerRouteBean(30));
		httpParams.setParameter("http.protocol.expect-continue", false);
		httpParams.setParameter("http.connection.timeout", MAX_SOCKET_TIMEOUT);
		httpParams.setParameter("http.socket.timeout", MAX_SOCKET_TIMEOUT);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		httpConnectionManager = new ThreadSafeClientConnManager(httpParams,
				schemeRegistry);

		if (PreferencesManager.getBooleanValue(this, FLAG_MONITOR_APPS, false)) {
			applicationsManager = new ApplicationsManager(this);
		}
	}

	@Override
	public void onDestroy() {
		Log.v(LOG_TAG, "onDestroy PeltenorService");
		if (null != applicationsManager) {
			applicationsManager.close();
		}
		applicationsManager = null;
		if (null != httpConnectionManager) {
			httpConnectionManager.closeExpiredConnections();
			httpConnectionManager.shutdown();
		}
		httpConnectionManager = null;
		parcelCache.clear();
		synchronized (LOCK) {
			if (null != wakeLock && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.handleStart(intent, startId);
		// Sticky restarts may come with a null intent, which handleStart ignores.
		return START_STICKY;
	}

	/**
	 * Checks if the screen is turned on.
	 * 
	 * @return
	 */
	private boolean isScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (null != pm && pm.isScreenOn()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the internet connection is available.
	 * 
	 * @param context
	 * @param bulk
	 * @return
	 */
	public static boolean isNetrowkConnected(Context context, boolean bulk) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null) {
			// Without bulk, any active network that is connected or connecting counts.
			if (!bulk) {
				try {
					return cm.getActiveNetworkInfo().isConnectedOrConnecting();
				} catch (Exception ex) {
					return false;
				}
			} else {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getApplicationContext().getSystemService(
								TELEPHONY_SERVICE);

				int netType = cm.getActiveNetworkInfo().getType();
				int netSubType = cm.getActiveNetworkInfo().getSubtype();
				// Wi-Fi and WiMAX always count. Mobile counts only with background data allowed
				// and no roaming, and a missing TelephonyManager is taken as not roaming.
				if (ConnectivityManager.TYPE_WIFI == netType
						|| ConnectivityManager.TYPE_WIMAX == netType) {
					return cm.getActiveNetworkInfo().isConnectedOrConnecting();
				} else if (netType == ConnectivityManager.TYPE_MOBILE
						&& cm.getBackgroundDataSetting()
						&& (telephonyManager == null || !telephonyManager
								.isNetworkRoaming())) {
					switch (netSubType) {
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						return cm.getActiveNetworkInfo()
								.isConnectedOrConnecting();
					// Mobile subtypes not listed above count as no connection for bulk transfers.
					default:
						return false;
					}
				}
			}
		}
		// No active network, or any other network type, means not connected.
		return false;
	}

	/**
	 * Handles the action of the intent the service was started with.
	 * 
	 * @param intent
	 * @param startId
	 */
	private void handleStart(Intent intent, int startId) {
		if (intent != null && intent.getAction() != null) {
			Log.v(LOG_TAG, "handleStart " + intent.getAction());
		} else {
			Log.v(LOG_TAG, "handleStart " + PeltenorSDKService.ACTION_START);
		}

		// Check the action and decide what to do.
		// Start the service, try to login.
		if (intent != null) {
			// A missing action or ACTION_START tries a login from stored credentials. A null
			// intent from a sticky restart does nothing.
			if (intent.getAction() != null
					&& !PeltenorSDKService.ACTION_START.equals(intent.getAction())) {
				if (PeltenorSDKService.ACTION_SCAN_APPLICATIONS.equals(intent
						.getAction())
						|| "android.intent.action.USER_PRESENT".equals(intent
								.getAction())
						|| "android.intent.action.SCREEN_ON".equals(intent
								.getAction())
						|| "android.intent.action.SCREEN_OFF".equals(intent
								.getAction())) {
					if (null != applicationsManager) {
						applicationsManager.handleAlarmOrScreenIntent(intent);
					}
					checkLoginExpiration();
					// Screen-off stops the service only when no send thread holds the wake lock.
					if (stopServiceWhenNotNeeded
							&& "android.intent.action.SCREEN_OFF"
									.equals(intent.getAction())
							&& !wakeLock.isHeld()) {
						Log.d(LOG_TAG, "Stopping service");
						this.stopSelf();
					}
				}
				// Send data to server.
				else if (ACTION_SEND_DATA.equals(intent.getAction())) {
					if (isNetrowkConnected(this, false) && null != userPrincipal) {
						sendRequest(null);
					}
				} else if (ACTION_STOP.equals(intent.getAction())) {
					// If needed stop the service when no activities required.
					stopServiceWhenNotNeeded = true;
					if (stopServiceWhenNotNeeded && !wakeLock.isHeld()) {
						Log.d(LOG_TAG, "Stopping service");
						this.stopSelf();
					}
				}
			} else if (isNetrowkConnected(this, false) && !isLoggingIn()) {
				loginToCloud(GCM_APPLICATION_ID, null, null, ACCOUNT_TYPE.PELTENOR, null, null, true);
			}
		}
	}

	/***
	 * Save the callback from the application.
	 * 
	 * @param callback
	 */
	public void registerLocalCallback(String appName,
			IPeltenorSDKServiceCallback callback) {
		synchronized (localCallbacks) {
			// One callback per application name; registering again replaces the previous one.
			localCallbacks.put(appName, callback);
		}
	}

	/***
	 * Remove the callback of the application.
	 * 
	 * @param appName
	 */
	public void unregisterLocalCallback(String appName) {
		synchronized (localCallbacks) {
			if (localCallbacks.containsKey(appName)) {
				localCallbacks.remove(appName);
			}
		}
	}

	/**
	 * Check if the queue already has requests for parcel class.
	 * 
	 * @param theClass
	 * @return
	 */
	private boolean queueHasParcelClass(Class<?> theClass) {
		boolean result = false;
		String className = theClass.getSimpleName();
		synchronized (parcelQueue) {
			for (RequestParcel parcel : parcelQueue) {
				if (className.equals(parcel.getParcelClassName())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Put the parcel in the queue.
	 * 
	 * @param parcel
	 *            Parcel to be en-queued.
	 */
	private void enqueueRequestParcel(RequestParcel parcel) {
		synchronized (parcelQueue) {
			// Every enqueue counts as a send attempt. High priority parcels go to the front and
			// are sent next.
			parcel.incrementResendCount();
			if (RequestParcel.Priority.High.equals(parcel.getPriority())) {
				parcelQueue.add(0, parcel);
			} else {
				parcelQueue.add(parcel);
			}
		}
	}

	/**
	 * Remove the first parcel in the queue.
	 * 
	 * @return
	 */
	private RequestParcel dequeueRequestParcel() {
		RequestParcel result = null;
		synchronized (parcelQueue) {
			if (parcelQueue.size() > 0) {
				// Parcels are taken from the front, so High priority parcels leave first.
				result = parcelQueue.get(0);
				parcelQueue.remove(0);
			}
		}
		return result;
	}

	/**
	 * Check if theres requests for the parcel.
	 * 
	 * @param simpleClassName
	 * @return
	 */
	private boolean sendQueueHasParcel(String simpleClassName) {
		boolean result = false;
		synchronized (parcelQueue) {
			for (RequestParcel parcel : parcelQueue) {
				if (simpleClassName.equals(parcel.getParcelClassName())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Check if the queue holds a parcel that is sent without a login.
	 * 
	 * @return
	 */
	private boolean sendQueueHasParcelWithoutLogin() {
		synchronized (parcelQueue) {
			for (RequestParcel parcel : parcelQueue) {
				if (IServerAuthLevel.AuthLevel.None.equals(parcel.getAuthLevel())) {
					return true;
				}
			}
		}
		return false;
	}

	public void checkLoginExpiration() {
		if (null != userPrincipal && userPrincipal.isExpired()
				&& !queueHasParcelClass(LoginParcel.class)) {
			if (userPrincipal.isSaveLogin()) {
				// Before renewing, set the expiration to now plus 60 seconds.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.SECOND, 60);
				userPrincipal.setExpirationTime(cal.getTime());
				switch (userPrincipal.getAccountType()) {
				case PELTENOR:
					sendRequest(new LoginParcel(GCM_APPLICATION_ID,
							userPrincipal));
					break;
				// For third-party accounts, each registered application is asked to renew the
				// external token. A login is queued afterwards whether or not a new token came
				// back (what == 0), unless one is already queued.
				default:
					Set<String> keys;
					synchronized (localCallbacks) {
						keys = localCallbacks.keySet();
					}
					for (String key : keys) {
						try {
							localCallbacks.get(key).renewThirdPartyLoginToken(
									userPrincipal.getAccountType(),
									userPrincipal.getEmail(),
									userPrincipal.getExtLoginToken(),
									new Handler.Callback() {
										@Override
										public boolean handleMessage(Message msg) {
											if (msg.what == 0) {
												userPrincipal
														.setExtLoginToken((String) msg.obj);
											}
											if (!queueHasParcelClass(LoginParcel.class)) {
												sendRequest(new LoginParcel(
														GCM_APPLICATION_ID,
														userPrincipal));
											}
											return false;
										}
									});
						} catch (Exception ex) {
							Log.d(LOG_TAG, "onLoggedIn", ex);
						}
					}
					break;
				}
			} else {
				// Here isSaveLogin is false, so the saved credentials are wiped too.
				logout(userPrincipal.isSaveLogin());
			}
		}
	}

	/**
	 * Enqueue the request and notify the send-thread.
	 * 
	 * @param parcel
	 *            Parcel with request data.
	 */
	public void sendRequest(RequestParcel parcel) {
		if (null != parcel) {
			Log.v(LOG_TAG, "Send request from: " + parcel.getApplication() + " class: " + parcel.getParcelClassName());

			// A GET or storable POST answered within the hour is replied from the cache without being sent.
			RequestParcel cached = parcelCache.get(parcel);
			if (null != cached) {
				try {
					parcel.setReponse(cached.getReponse());
					parcel.setResultCode(ResultCode.Success);
					onParcelResponse(parcel, false);
					return;
				} catch (Exception ex) {
					Log.d(LOG_TAG, "sendRequest.cache", ex);
				}
			}
		}
		// A null parcel only wakes the sender and adds no work. It and file parcels use the
		// stricter bulk network check, so they wait for Wi-Fi, WiMAX or an allowed mobile link.
		boolean networkConnected = isNetrowkConnected(this, parcel == null
				|| parcel.isFileParcel());

		// If no internet connection reject the request and return the result
		// back to the application.
		if (null != parcel
				&& (!networkConnected || batteryLow)
				&& RequestParcel.NoConnectionReaction.Reject.equals(parcel
						.getNoConnectionReaction())) {
			parcel.setResultCode(RequestParcel.ResultCode.Fail,
					PeltenorCloudError.NoInternetConnection);
			onParcelResponse(parcel, false);
			return;
		}

		boolean wasEmpty = parcelQueue.isEmpty();

		// Send data to server.
		int runningThreadCount = 0;
		synchronized (sendThreadCountLock) {
			runningThreadCount = sendThreadRunningCount;
		}
		if (null != parcel) {
			enqueueRequestParcel(parcel);
		}
		
		// Start a send thread only if the queue was empty before this call or no thread is
		// running, and never when 10 or more are running. Otherwise a running thread picks the
		// parcel up when onPostExecute starts its successor.
		if (wasEmpty || runningThreadCount == 0) {
			if (runningThreadCount < MAX_SEND_THREADS) {
				new SendToServerAsync().start();
			}
		}
	}

	public void signupAndLoginToCloud(String aplicationName, String userName,
			String email, String login, ACCOUNT_TYPE accountType,
			String extLoginToken, String password, boolean saveLogin)
			throws IllegalArgumentException {
		// The principal is set before the parcel is sent. Invalid arguments clear it and are
		// passed on to the caller.
		try {
			userPrincipal = new UserPrincipal(userName, email, login,
					accountType, extLoginToken, password, saveLogin);
			sendRequest(new SignupParcel(aplicationName, userPrincipal));
		} catch (IllegalArgumentException ex) {
			userPrincipal = null;
			throw ex;
		}
	}

	/**
	 * Login to cloud with the parameters specified or with the settings stored
	 * in the preferences ( if none submitted ).
	 * 
	 * @param aplicationName
	 * @param inEmail
	 * @param inLogin
	 * @param inAccountType
	 * @param inExtLoginToken
	 * @param inPassword
	 * @param saveLogin
	 */
	public void loginToCloud(String aplicationName, String inEmail,
			String inLogin, ACCOUNT_TYPE inAccountType, String inExtLoginToken,
			String inPassword, boolean saveLogin) {
		String email = inEmail;
		String login = inLogin;
		ACCOUNT_TYPE accountType = inAccountType;
		String extLoginToken = inExtLoginToken;
		String password = inPassword;
		String userName = null;

		// Fall back to the stored credentials when no identifier is given, or when there is
		// neither a password nor an external token. All fields are then replaced, account type
		// included.
		if ((email == null && login == null && extLoginToken == null)
				|| (password == null && extLoginToken == null)) {
			// Load from preferences.
			userName = PreferencesManager.getStringValue(this,
					UserPrincipal.USER_NAME);
			email = PreferencesManager.getStringValue(this,
					UserPrincipal.USER_EMAIL);
			login = PreferencesManager.getStringValue(this,
					UserPrincipal.USER_LOGIN);
			password = PreferencesManager.getStringValue(this,
					UserPrincipal.USER_PASSWORD);
			// The account type is stored as its ordinal, so reordering ACCOUNT_TYPE changes the
			// type that saved logins load as.
			accountType = ACCOUNT_TYPE.values()[PreferencesManager
					.getIntValue(this, UserPrincipal.EXT_TOKEN_TYPE, 0)];
			extLoginToken = PreferencesManager.getStringValue(this,
					UserPrincipal.EXT_LOGIN_TOKEN);
		}

		// The same account counts as logging in when an identifier matches and the password or
		// external token matches. In that case nothing is sent. A different account ends the
		// current session but keeps its saved credentials.
		if (isLoggingIn()) {
			// If already logging in.
			if (((!TextUtils.isEmpty(email) && email.equals(userPrincipal
					.getEmail()))
					|| (!TextUtils.isEmpty(login) && login.equals(userPrincipal
							.getLogin()))
					|| (!TextUtils.isEmpty(extLoginToken) && extLoginToken
							.equals(userPrincipal.getExtLoginToken())))
					&& ((!TextUtils.isEmpty(password) && password
							.equals(userPrincipal.getPassword()))
					|| (!TextUtils.isEmpty(extLoginToken) && extLoginToken
							.equals(userPrincipal.getExtLoginToken())))) {
				// Same account is already logging in.
				return;
			} else {
				// Tried to login from different account. Logout of current
				// account.
				logout(true);
			}
		}

		// Credentials the principal rejects are also wiped from storage, so a bad saved login is
		// not retried on every start.
		try {
			userPrincipal = new UserPrincipal(userName, email, login,
					accountType, extLoginToken, password, saveLogin);
			sendRequest(new LoginParcel(aplicationName, userPrincipal));
		} catch (Exception ex) {
			UserPrincipal.wipeSavedLogin(this);
			userPrincipal = null;
		}
	}

	/***
	 * Logout of the current account and notify the registered callbacks.
	 * 
	 * @param keepLogin
	 *            This parameter indicates if the saved login credentials are
	 *            kept.
	 */
	public void logout(boolean keepLogin) {
		if (userPrincipal != null) {
			// Clean the saved login if the credentials are not to be kept.
			if (!keepLogin) {
				UserPrincipal.wipeSavedLogin(this);
			}
			Set<String> keys;
			synchronized (localCallbacks) {
				keys = localCallbacks.keySet();
			}
			for (String key : keys) {
				try {
					localCallbacks.get(key).loginStatusChanged(
							userPrincipal.getAccountType(), false, null, null);
				} catch (Exception ex) {
					Log.d(LOG_TAG, "onLoggedIn", ex);
				}
			}
		}
		// The principal and the previous user's cached replies are always cleared, but callbacks
		// hear of it only if a session existed.
		userPrincipal = null;
		parcelCache.clear();
	}

	/***
	 * Check if the user is in the process of logging in.
	 * 
	 * @return
	 */
	public boolean isLoggingIn() {
		if (null != userPrincipal && userPrincipal.isLoggingIn()) {
			return true;
		} else {
			return false;
		}
	}

	/***
	 * Check if the user is logged in.
	 * 
	 * @return
	 */
	public boolean isLoggedIn() {
		if (null != userPrincipal && userPrincipal.isLoggedIn()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the unique device identifier.
	 * 
	 * @return
	 */
	public String getDeviceUID() {
		return deviceUID;
	}

	/**
	 * Called every time the user logs in.
	 */
	protected void onLoggedIn() {
		// Clear the cache.
		parcelCache.clear();

		// Notify the server that device has logged in.
		sendRequest(new RegisterDeviceParcel(deviceUID));

		// Callbacks receive the email, or the login if the email is empty. They get the RM token,
		// or the login token if it is empty.
		Set<String> keys;
		synchronized (localCallbacks) {
			keys = localCallbacks.keySet();
		}
		// Notify all the receivers.
		for (String key : keys) {
			try {
				localCallbacks
						.get(key)
						.loginStatusChanged(
								userPrincipal == null ? ACCOUNT_TYPE.PELTENOR
										: userPrincipal.getAccountType(),
								userPrincipal != null,
								userPrincipal != null ? TextUtils
										.isEmpty(userPrincipal.getEmail()) ? userPrincipal
										.getLogin() : userPrincipal.getEmail()
										: null,
								userPrincipal != null ? TextUtils
										.isEmpty(userPrincipal.getRMToken()) ? userPrincipal
										.getLoginToken() : userPrincipal
										.getRMToken() : null);
			} catch (Exception ex) {
				Log.d(LOG_TAG, "onLoggedIn", ex);
			}
		}
	}

	/**
	 * Called every time the thread sending the reply is received.
	 * 
	 * @param parcel
	 *            Parcel with the server response.
	 * @param putToChache
	 *            Should the reply be put to the cache.
	 */
	protected void onParcelResponse(RequestParcel parcel, boolean putToChache) {

		// Check if we need to re-queue command in case of failure.
		if (ResultCode.Fail.equals(parcel.getResultCode())
				&& NoConnectionReaction.Resend.equals(parcel
						.getNoConnectionReaction())
				&& parcel.getResendCount() < RequestParcel.MAX_RESEND_COUNT) {
			// Put a failed Resend parcel back in the queue while its resend count is below 20.
			// enqueueRequestParcel raises that count on every enqueue, including the first, so the
			// parcel is tried about 20 times in all before its failure is final.
			enqueueRequestParcel(parcel);
		}

		if (ResultCode.Success.equals(parcel.getResultCode())) {
			if (putToChache) {
				parcelCache.put(parcel);
			}

			// Update the current login parameters.
			if (LogoutParcel.class.getSimpleName().equals(
					parcel.getParcelClassName())) {
				userPrincipal = null;
			} else if (LoginParcel.class.getSimpleName().equals(
					parcel.getParcelClassName())
					|| SignupParcel.class.getSimpleName().equals(
							parcel.getParcelClassName())
					|| LoginApplicationParcel.class.getSimpleName().equals(
							parcel.getParcelClassName())
					|| LoginAddApplicationParcel.class.getSimpleName().equals(
							parcel.getParcelClassName())) {
				// A success without a token, or with no principal left, is turned into an
				// InvalidLogin failure before the application is told.
				if (parcel.getReponseJSON() == null
						|| !parcel.getReponseJSON().has("token")
						|| userPrincipal == null) {
					// Response not found login failed
					if (userPrincipal != null) {
						userPrincipal.setLoginToken(this, null);
					}
					parcel.setResultCode(ResultCode.Fail,
							PeltenorCloudError.InvalidLogin);
				} else {
					try {
						// Expiration is the last login plus expiresIn seconds. Example: a login at
						// 10:00:00 with expiresIn 3600 expires at 11:00:00. A missing or
						// non-positive expiresIn leaves it null.
						userPrincipal.setLastLogin(new Date());
						userPrincipal.setExpirationTime(null);
						if (parcel.getReponseJSON().has("expiresIn")) {
							int expireSeconds = parcel.getReponseJSON()
									.getInt("expiresIn");
							if (expireSeconds > 0) {
								Calendar calendar = Calendar.getInstance();
								calendar.setTime(userPrincipal.getLastLogin());
								calendar.add(Calendar.SECOND, expireSeconds);
								userPrincipal.setExpirationTime(calendar
										.getTime());
							}
						}
						userPrincipal.setLoginToken(this, parcel
								.getReponseJSON().getString("token"));
						if (parcel.getReponseJSON().has("method")) {
							userPrincipal.setLoginMethod(this, parcel
									.getReponseJSON().getString("method"));
						} else {
							userPrincipal.setLoginMethod(this, "login");
						}
						if (parcel.getReponseJSON().has("rm_token")) {
							userPrincipal.setRMToken(parcel.getReponseJSON()
									.getString("rm_token"));
						}
					} catch (JSONException ex) {
						Log.e(PeltenorSDKService.LOG_TAG,
								"onParcelResponse.LoginParcel", ex);
					}
					// Callbacks are told of the login even if reading optional JSON fields threw
					// after the token check.
					onLoggedIn();
				}
			} else if (RecoverPasswordParcel.class.getSimpleName().equals(
					parcel.getParcelClassName())) {
				if (null == parcel.getReponseJSON()
						|| !parcel.getReponseJSON().has("token")
						|| TextUtils.isEmpty(parcel.getUserTag())
						|| TextUtils.isEmpty(parcel.getParameter("password"))) {
					// No token in the response, nothing to update.
				} else {
					try {
						// A recovered password starts a new saved Peltenor session, with the user
						// tag as email.
						userPrincipal = new UserPrincipal(null,
								parcel.getUserTag(), null, ACCOUNT_TYPE.PELTENOR,
								null, parcel.getParameter("password"), true);
						userPrincipal.setLastLogin(new Date());
						userPrincipal.setExpirationTime(null);
						if (parcel.getReponseJSON().has("expiresIn")) {
							int expireSeconds = parcel.getReponseJSON()
									.getInt("expiresIn");
							if (expireSeconds > 0) {
								Calendar calendar = Calendar.getInstance();
								calendar.setTime(userPrincipal.getLastLogin());
								calendar.add(Calendar.SECOND, expireSeconds);
								userPrincipal.setExpirationTime(calendar
										.getTime());
							}
						}
						userPrincipal.setLoginToken(this, parcel
								.getReponseJSON().getString("token"));
					} catch (JSONException ex) {
						Log.e(PeltenorSDKService.LOG_TAG,
								"onParcelResponse.RecoverPasswordParcel", ex);
					}
					onLoggedIn();
				}
			} else if (ChangePasswordParcel.class.getSimpleName().equals(
					parcel.getParcelClassName())) {
				if (null == parcel.getReponseJSON()
						|| !parcel.getReponseJSON().has("token")
						|| TextUtils.isEmpty(parcel.getParameter("newPassword"))
						|| userPrincipal == null) {
					// No token in the response, nothing to update.
				} else {
					try {
						userPrincipal.setPassword(parcel
								.getParameter("newPassword"));
						userPrincipal.setExpirationTime(null);
						if (parcel.getReponseJSON().has("expiresIn")) {
							int expireSeconds = parcel.getReponseJSON()
									.getInt("expiresIn");
							if (expireSeconds > 0) {
								Calendar calendar = Calendar.getInstance();
								calendar.setTime(userPrincipal.getLastLogin());
								calendar.add(Calendar.SECOND, expireSeconds);
								userPrincipal.setExpirationTime(calendar
										.getTime());
							}
						}
						userPrincipal.setLoginToken(this, parcel
								.getReponseJSON().getString("token"));
					} catch (JSONException ex) {
						Log.e(PeltenorSDKService.LOG_TAG,
								"onParcelResponse.ChangePasswordParcel", ex);
					}
					onLoggedIn();
				}
			}
		} else if (ResultCode.Fail.equals(parcel.getResultCode())
				&& PeltenorCloudError.NotFound.equals(parcel.getErrorCode())
				&& LoginParcel.class.getSimpleName().equals(
						parcel.getParcelClassName())) {
			// A login the server answers with NotFound ends the session.
			userPrincipal = null;
		}

		else if (SignupParcel.class.getSimpleName().equals(
				parcel.getParcelClassName())
				|| LoginParcel.class.getSimpleName().equals(
						parcel.getParcelClassName())
				|| RecoverPasswordParcel.class.getSimpleName().equals(
						parcel.getParcelClassName())) {
			userPrincipal = null;
		}

		// Notify the application of the reply.
		if (localCallbacks.containsKey(parcel.getApplication())) {
			try {
				localCallbacks.get(parcel.getApplication()).replyReceived(
						parcel);
			} catch (Exception ex) {
				Log.d(LOG_TAG, "onParcelResponse", ex);
			}
		}
	}

	/**
	 * Enable or disable application monitoring.
	 * 
	 * @param enable
	 *            Enable or disable application monitoring
	 */
	public void enableApplicationsMonitoring(boolean enable) {
		PreferencesManager.setBooleanValue(this, FLAG_MONITOR_APPS, enable);
		if (enable) {
			if (null == applicationsManager) {
				applicationsManager = new ApplicationsManager(this);
			}
		} else {
			if (null != applicationsManager) {
				applicationsManager.close();
			}
			applicationsManager = null;
		}
	}

	/**
	 * Check if application monitoring flag is enabled or not.
	 * 
	 * @return
	 */
	public boolean isApplicationsMonitoringEnabled() {
		return PreferencesManager.getBooleanValue(this, FLAG_MONITOR_APPS,
				false);
	}

	/**
	 * This thread is responsible for data transfer between the device and the
	 * server.
	 * 
	 */
	class SendToServerAsync extends Thread {
		private RequestParcel parcel = null;

		public SendToServerAsync() {
			super("PeltenorSDKService.SendToServerAsync");
		}

		@Override
		public void run() {
			onPreExecute();
			doInBackground();
			onPostExecute();
		}

		private void onPreExecute() {
			int threadCount = 0;
			synchronized (sendThreadCountLock) {
				// Post-increment returns the count before this thread, so only a thread that finds
				// no other running acquires the wake lock.
				threadCount = sendThreadRunningCount++;
			}

			// The first running thread acquires the wake lock.
			if (threadCount <= 0) {
				if (null != wakeLock && !wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			}
		}

		/**
		 * Format the request data for POST or PUT request.
		 * 
		 * @param httpBase
		 *            PUT or POST request.
		 * @param parcel
		 *            Parcel with request data.
		 * @param paramsType
		 *            Type of parameters in request.
		 * @throws UnsupportedEncodingException
		 */
		private void insertRequestData(HttpEntityEnclosingRequestBase httpBase,
				RequestParcel parcel, RequestParcel.ParamsType paramsType)
				throws UnsupportedEncodingException,JSONException {
			switch (paramsType) {
			case PostJSONBody:
				String jsonParams = parcel.getParametersAsJSON().toString();
				StringEntity stringEntity = new StringEntity(jsonParams);
				stringEntity.setContentEncoding(HTTP.UTF_8);
				stringEntity
						.setContentType("application/json");

				httpBase.setEntity(stringEntity);
				Log.v(LOG_TAG, "JSON params: " + jsonParams);
				break;
			case PostNameValuePair:
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				parcel.insertPostParameters(postParameters);
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
						postParameters);
				httpBase.setEntity(formEntity);
				break;
			default:
				break;
			}
		}

		private void insertFileData(
				HttpEntityEnclosingRequestBase httpBase, RequestParcel parcel)
				throws IOException {
			File file = new File(parcel.getLocalFilePath());
			long startPosition = parcel.getStartPosition();
			// Send a body only when the file exists and the start lies before its end. Example: a
			// 1000-byte file with start 400 sends the last 600 bytes.
			if (file.exists() && startPosition < file.length()) {
				// Init file in post data
				FileEntity entity;
				if (parcel.getStartPosition() == 0) {
					entity = new FileEntity(file, parcel.getContentType());
					httpBase.setEntity(entity);
				} else {
					InputStream inputStream = new BufferedInputStream(
							new FileInputStream(file));
					inputStream.skip(startPosition);
					InputStreamEntity inputStreamEntity = new InputStreamEntity(
							inputStream, file.length()
									- startPosition);
					httpBase.setEntity(inputStreamEntity);
				}
			}

			Log.v(LOG_TAG,
					"insertFileData:contentType " + parcel.getContentType());
			// The Content-Type header is added even when no body was attached.
			httpBase.addHeader("Content-Type", parcel.getContentType());
		}

		private void downloadFileContent(HttpResponse response,
				InputStream responseStream, boolean zipped, RequestParcel parcel) {
			if (null != parcel.getLocalFilePath()) {
				OutputStream output = null;
				try {
					long lenghtOfFile = response.getEntity().getContentLength();
					InputStream input = new BufferedInputStream(responseStream,
							16384);

					// Output stream
					output = new FileOutputStream(
							parcel.getLocalFilePath());

					byte data[] = new byte[8192];
					int count = 0;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}

					// flushing output
					output.flush();

					// closing streams
					output.close();
					input.close();

					File targetFile = new File(parcel.getLocalFilePath());
					// A gzip reply's Content-Length counts compressed bytes, so the size check
					// applies only to plain replies. An unknown length, reported as a negative
					// value, then fails the download.
					if (targetFile.exists()
							&& (zipped || targetFile.length() == lenghtOfFile)) {
						parcel.setResultCode(ResultCode.Success);
					} else {
						parcel.setResultCode(ResultCode.Fail,
								PeltenorCloudError.FileDownloadFailed);
					}
				} catch (Exception ex) {
					Log.d(LOG_TAG, "File downlowd error", ex);
					parcel.setResultCode(ResultCode.Fail,
							PeltenorCloudError.FileDownloadFailed);
				} finally {
					// The response stream itself is closed by getDataFromServer.
					try {
						if (null != output) output.close();
					} catch (IOException ex) {}
				}
			} else {
				parcel.setResultCode(ResultCode.Fail,
						PeltenorCloudError.FileDownloadFailed);
			}
		}

		/**
		 * @param parcel
		 *            Parcel with the request data.
		 */
		private boolean getDataFromServer(RequestParcel parcel) {
			boolean result = false;
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient(
						httpConnectionManager, httpParams);

				// Complete the resource URL
				String resourceName;
				switch (parcel.getDomainType()) {
				case OperationAsURL:
					resourceName = parcel.getOperation();
					break;
				default:
					// REST_URL is indexed by the domain type's ordinal, so reordering that enum
					// changes the base URL of every request. OperationAsURL takes the operation as
					// the full URL.
					resourceName = Constants.REST_URL[parcel.getDomainType()
							.ordinal()] + parcel.getOperation();
					break;
				}
				HttpResponse response;
				HttpRequestBase request = null;

				String parcelParameters = null;
				switch (parcel.getParamsType()) {
				case Get:
					parcelParameters = parcel.getParametersAsGet();
					break;
				case Rest:
					parcelParameters = parcel.getParametersAsRest();
					break;
				}
				// Only Get and Rest parameters go into the URL. Every other ParamsType appends
				// nothing and sends its data in the body.
				if (null == parcelParameters) {
					parcelParameters = "";
				}
				// Build proper request.
				switch (parcel.getType()) {
				case Get:
					request = new HttpGet(resourceName + parcelParameters);
					break;
				case Post:
					request = new HttpPost(resourceName + parcelParameters);
					break;
				case Put:
					request = new HttpPut(resourceName + parcelParameters);
					break;
				case Delete:
					request = new HttpDelete(resourceName + parcelParameters);
					break;
				}

				Log.v(LOG_TAG, parcel.getParcelClassName() + ": "
						+ request.getParams().toString() + resourceName
						+ parcelParameters);

				// The session token header is sent only when the parcel brings no headers of its
				// own. Any parcel header set replaces it fully.
				if (null != userPrincipal && userPrincipal.isLoggedIn()
						&& parcel.getHeader().isEmpty()) {
					request.addHeader("Authorization","token " + userPrincipal.getLoginToken());
				} else {
					for (String key : parcel.getHeader().keySet()) {
						request.addHeader(key, parcel.getHeader().get(key));
					}
				}

				request.addHeader("Accept-encoding", "gzip, compress");

				// Insert any additional data presented as RESTful or POST
				// request into the request.
				if (parcel.isFileParcel()) {
					switch (parcel.getType()) {
					case Post:
					case Put:
						insertFileData((HttpEntityEnclosingRequestBase) request,
								parcel);
						break;
					}
				} else {
					switch (parcel.getType()) {
					case Post:
					case Put:
						RequestParcel.ParamsType paramsType = parcel
								.getParamsType();
						// A parcel with JSON parameters always gets a JSON body, whatever its
						// ParamsType says.
						if (null != parcel.getJSONParameters()) {
							paramsType = RequestParcel.ParamsType.PostJSONBody;
						}
						insertRequestData(
								(HttpEntityEnclosingRequestBase) request,
								parcel, paramsType);
						break;
					}
				}

				// Send the request.
				response = httpClient.execute(request);

				// Check the response and get data if necessary.
				if (null != response) {
					Log.v(LOG_TAG,
							parcel.getParcelClassName() + ": "
									+ "Server response: "
									+ response.getStatusLine().toString());

					InputStream inputStream = null;
					boolean compressed = false;
					try {
						try {
							// The body is opened only for 200 and 404. If opening fails, the
							// stream stays null and the status code still decides the result.
							if (SERVER_CODE_OK == response.getStatusLine()
									.getStatusCode()
									|| SERVER_NOT_FOUND == response
											.getStatusLine().getStatusCode()) {
								// Only gzip is decoded here, even though the request also offers
								// compress.
								if (response.getEntity().getContentEncoding() != null
										&& response.getEntity()
												.getContentEncoding()
												.getValue()
												.equalsIgnoreCase("gzip")) {
									compressed = true;
									inputStream = new GZIPInputStream(response
											.getEntity().getContent());
								} else {
									inputStream = response.getEntity()
											.getContent();
								}
							}
						} catch (Exception ex) {
							inputStream = null;
						}
						switch (response.getStatusLine().getStatusCode()) {
						case SERVER_CODE_OK:
							// A 200 reply to anything but a file GET is the response itself. A
							// file GET is written to the local path, and the first metadata header
							// becomes the response.
							if (!parcel.isFileParcel()
									|| !RequestParcel.Type.Get.equals(parcel
											.getType())) {
								parcel.setResultCode(ResultCode.Success);
								parcel.setReponse(inputStream);
							} else {
								// Download file
								downloadFileContent(response, inputStream,
										compressed, parcel);

								Header[] headers = response
										.getHeaders("x-peltenor-metadata");
								if (null != headers && headers.length > 0) {
									parcel.setReponse(headers[0].getValue());
								}
							}
							break;
						case SERVER_CODE_OK_NO_CONTENT:
							parcel.setResultCode(ResultCode.Success);
							break;
						case SERVER_USER_CREDENTIAL_NOT_SPECIFIED:
						case SERVER_INVALID_USER_CREDENTIAL:
							parcel.setResultCode(ResultCode.Fail,
									PeltenorCloudError.InvalidLogin);
							break;
						case SERVER_NOT_LOGGED_IN:
							// Check if server sends any reason for the error
							if (!response.getStatusLine().getReasonPhrase()
									.contains("orbidden")) {
								// Put to queue to be resent.
								enqueueRequestParcel(parcel);
								this.parcel = null;

								// Check if need to login again
								if (null != userPrincipal
										&& !queueHasParcelClass(LoginParcel.class)) {
									enqueueRequestParcel(new LoginParcel(
											GCM_APPLICATION_ID, userPrincipal));
								}
							}
							break;
						case SERVER_NOT_FOUND:
							parcel.setResultCode(ResultCode.Fail,
									PeltenorCloudError.NotFound);
							parcel.setReponse(inputStream);
							break;
						case SERVER_FILE_CONFLICT:
							parcel.setResultCode(ResultCode.Fail,
									PeltenorCloudError.FileConflict);
							break;
						default:
							Log.e(LOG_TAG,
									"Server error: "
											+ response.getStatusLine()
													.getReasonPhrase());
							parcel.setResultCode(ResultCode.Fail,
									PeltenorCloudError.GeneralServerError);
							break;
						}
					} finally {
						if (null != inputStream) {
							inputStream.close();
						}
					}
				}
			} catch (SocketTimeoutException e) {
				Log.d(LOG_TAG, "getDataFromServer", e);
				parcel.setResultCode(ResultCode.Fail,
						PeltenorCloudError.ServerTimedOut);
			} catch (Exception e) {
				Log.d(LOG_TAG, "getDataFromServer", e);
				parcel.setResultCode(ResultCode.Fail,
						PeltenorCloudError.GeneralServerError);
			}
			return result;
		}

		private void doInBackground() {
			try {
				// File parcels and an empty queue use the bulk network check.
				parcel = dequeueRequestParcel();
				boolean networkConnected = isNetrowkConnected(
						PeltenorSDKService.this,
						parcel == null || parcel.isFileParcel());
				// If we have something to send to the server, send it.
				if (null != parcel) {
					// Send only with a network, no low battery, and either a logged-in principal
					// or a parcel needing no authentication. Otherwise Reject parcels fail at
					// once. If the network is fine, the failure is reported as InvalidLogin, since
					// the missing login is the cause.
					if (networkConnected
							&& !batteryLow
							&& ((null != userPrincipal && userPrincipal
									.isLoggedIn()) || parcel.getAuthLevel()
									.equals(IServerAuthLevel.AuthLevel.None))) {
						getDataFromServer(parcel);
					} else if (RequestParcel.NoConnectionReaction.Reject
							.equals(parcel.getNoConnectionReaction())) {
						if (networkConnected && !batteryLow) {
							parcel.setResultCode(ResultCode.Fail,
									PeltenorCloudError.InvalidLogin);
						} else {
							parcel.setResultCode(ResultCode.Fail,
									PeltenorCloudError.NoInternetConnection);
						}
					} else {
						// The parcel waits for a later pass. Clearing the field keeps
						// onPostExecute from delivering a reply now. Each requeue also raises the
						// resend count.
						enqueueRequestParcel(parcel);
						parcel = null;
					}
				}
			} catch (Exception e) {
				Log.d(LOG_TAG, "SendToServerAsync", e);
				if (null != parcel) {
					parcel.setResultCode(ResultCode.Fail,
							PeltenorCloudError.GeneralServerError);
				}
			}
		}

		private void onPostExecute() {
			// Deliver the response of the processed parcel.
			if (null != parcel) {
				onParcelResponse(parcel, true);
			}
			int threadCount = 0;
			boolean hasLoginParcel = false;

			// Run another thread or release lock.
			synchronized (sendThreadCountLock) {
				// The count never goes below zero, so a stray extra decrement cannot hold back the
				// wake lock release.
				if (sendThreadRunningCount > 0) {
					threadCount = --sendThreadRunningCount;
				} else {
					sendThreadRunningCount = 0;
					threadCount = 0;
				}
			}

			hasLoginParcel = sendQueueHasParcel(LoginParcel.class
					.getSimpleName()) || sendQueueHasParcelWithoutLogin();

			// Each thread sends one parcel and then hands off to a single successor. It does so
			// only while parcels remain, a session exists or a login or another parcel needing no
			// login is queued, the non-bulk
			// network is up, the battery is not low and fewer than 10 threads run. If not, the
			// last thread to finish releases the wake lock and may stop the service.
			if ((!parcelQueue.isEmpty()
					&& ((null != userPrincipal && userPrincipal.isLoggedIn()) || hasLoginParcel)
					&& isNetrowkConnected(PeltenorSDKService.this, false)
					&& !batteryLow && threadCount < MAX_SEND_THREADS)) {
				// Execute one more thread. We may have not completed all parcels
				new SendToServerAsync().start();
			} else {
				// All parcels completed ore we can't process them anymore.
				if (threadCount <= 0) {
					// If nothing else left.
					if (null != wakeLock && wakeLock.isHeld()) {
						wakeLock.release();
					}
					// Check if we need to stop self
					if (stopServiceWhenNotNeeded && !isScreenOn()) {
						Log.d(LOG_TAG, "Stopping service");
						PeltenorSDKService.this.stopSelf();
					}

				}
			}
		}
	}

}
