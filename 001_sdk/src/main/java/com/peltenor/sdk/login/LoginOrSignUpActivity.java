/*
 * Runs the sign-in or sign-up form that LoginSplashActivity opens for a result, picking the layout
 * from EXTRA_SIGN_UP_INSTEAD. Each submit path checks its fields first, opens a progress dialog
 * and then calls the connector. The event listener registered in onCreate closes that dialog and
 * ends the activity. Google and Facebook buttons fetch a token for the device's first matching
 * account and log in with it. Forgot-password sends a recovery request and shows the server's text
 * in a dialog. The result stays RESULT_CANCELED unless loginStatusChanged reports a login.
 */
package com.peltenor.sdk.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.peltenor.sdk.PeltenorSDKConnector;
import com.peltenor.sdk.Constants;
import com.peltenor.sdk.R;
import com.peltenor.sdk.auth.AndroidBuiltInAuthMethod;
import com.peltenor.sdk.auth.FacebookAuthMethod;
import com.peltenor.sdk.auth.GoogleAuthMethod;
import com.peltenor.sdk.auth.IAuthMethod;
import com.peltenor.sdk.common.CommonUtils;
import com.peltenor.sdk.dialog.ErrorDialogFragment;
import com.peltenor.sdk.service.parcel.RecoverPasswordParcel;

public class LoginOrSignUpActivity extends PeltenorConnectedActivity {
	
	/**
	 * Used as the log tag and also passed as the first argument of RecoverPasswordParcel.
	 */
	private static final String TAG = LoginOrSignUpActivity.class.getSimpleName();
	
    /**
     * Boolean extra: true selects the sign-up layout and makes Go or Enter call onSignUpPressed;
     * false or absent gives the sign-in form.
     */
    public final static String EXTRA_SIGN_UP_INSTEAD = LoginOrSignUpActivity.class.getName()  + 
            ".EXTRA_SIGN_UP_INSTEAD";

    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set first so that every finish without a login reports cancelled, including the layout
		// failure below and a back press; LoginSplashActivity acts only on RESULT_OK.
		setResult(RESULT_CANCELED);
		// If a layout fails to load, the activity logs and finishes at once; the return keeps the
		// lookups below from running on views that do not exist.
		try {
			if (getIntent().getBooleanExtra(EXTRA_SIGN_UP_INSTEAD, false)) {
				setContentView(R.layout.airm_login_sign_up);
			} else {
				setContentView(R.layout.airm_login_sign_in);
			}
		} catch (Exception ex) {
			Log.d(TAG,"onCreate",ex);
			finish();
			return;
		}
		
		// Fills in the login field when LoginSplashActivity forwards its own extras with a user
		// name.
		if (!TextUtils.isEmpty(getIntent().getStringExtra(LoginSplashActivity.PARAM_USERNAME))) {
			EditText editLogin = (EditText) findViewById(R.id.airm_editLogin);
			editLogin.setText(getIntent().getStringExtra(LoginSplashActivity.PARAM_USERNAME));
		}
		
		// Both layouts must hold airm_editPassword, since the listener is set on the result of
		// findViewById without a null check.
		EditText editPassword = (EditText) findViewById(R.id.airm_editPassword);
		editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// IME_NULL is the action id the Enter key sends, so Enter submits the form just
				// like the Go key. A hardware Enter comes down and up; only the key-down submits.
				if ((actionId == EditorInfo.IME_ACTION_GO) || 
						(actionId == EditorInfo.IME_NULL)) {
					// Soft-keyboard actions come with a null event and submit straight away.
					if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
						return true;
					}
					
					if (getIntent().getBooleanExtra(EXTRA_SIGN_UP_INSTEAD, false)) {
						onSignUpPressed(v);
					} else {
						onSignInPressed(v);
					}
					return true;
				}
				// False leaves every other action to the default editor handling.
				return false;
			}
		});
		
		
		// This listener is the only path that returns a result to the caller; both callbacks close
		// the progress dialog first.
		getPeltenorSDKConnector().setEventListener(new PeltenorSDKConnector.EventListener() {
			

			
            @Override
            public void onServerError(String errorMessage) {
            	endProgress();
                ErrorDialogFragment.newInstance(errorMessage)
                        .show(getSupportFragmentManager(), "DIALOG_ERROR");
            }
            
            @Override
            public void loginStatusChanged(Constants.ACCOUNT_TYPE accountType, boolean loggedIn,
            		String peltenorUserName, String peltenorUserAccessToken) {
            	endProgress();
            	// A logged-out status skips the result, so the finish below reports the
            	// RESULT_CANCELED set in onCreate.
            	if (loggedIn) {
            		Intent data = new Intent(Intent.ACTION_ANSWER);
            		// The account type is sent as its enum ordinal, so reordering ACCOUNT_TYPE
            		// changes what a stored value means.
            		data.putExtra(LoginSplashActivity.EXTRA_ACCOUNT_TYPE, accountType.ordinal());
            		data.putExtra(LoginSplashActivity.EXTRA_USER_NAME, peltenorUserName);
            		data.putExtra(LoginSplashActivity.EXTRA_ACCESS_TOKEN, peltenorUserAccessToken);
            		setResult(RESULT_OK,data);
            	}
        		finish();
            	
            }
		});
	}
	
	
	/**
	 * Checks the login and then the password; a failed check throws IllegalArgumentException,
	 * which is shown as a dialog before any progress starts.
	 */
	public void onSignInPressed(View v)	{
		EditText editLogin = (EditText) findViewById(R.id.airm_editLogin);
		EditText editPassword = (EditText) findViewById(R.id.airm_editPassword);
		try {
			String login = editLogin.getText().toString();
			String email = null;
			String password = editPassword.getText().toString();
			// The length check also applies when the user types an email, so an email shorter than
			// MIN_LOGIN_LENGTH is rejected.
			if (TextUtils.isEmpty(login) || (login.length() < Constants.MIN_LOGIN_LENGTH)) {
				editLogin.requestFocus();
				throw new IllegalArgumentException(getString(R.string.airm_error_enter_valid_login));
			}
			
			// The field takes either form: a match is sent as the email with login null, otherwise
			// email stays null and the text goes as the login.
			if (CommonUtils.EMAIL_ADDRESS_PATTERN.matcher(login).matches()) {
				email = login;
				login = null;
			}
			
			if (TextUtils.isEmpty(password) || (password.length() < Constants.MIN_PASSWORD_LENGTH)) {
				editPassword.requestFocus();
				throw new IllegalArgumentException(getString(R.string.airm_error_enter_valid_password));
			}
			
			// The dialog cannot be cancelled; it closes through endProgress in the event listener.
			startProgress(getString(R.string.airm_signing_in), false);
			
			getPeltenorSDKConnector().loginToPeltenorServer(Constants.ACCOUNT_TYPE.PELTENOR, email, login, password, null );
		} catch (IllegalArgumentException ex) {
            ErrorDialogFragment.newInstance(ex.getLocalizedMessage())
                    .show(getSupportFragmentManager(), "DIALOG_ERROR");
		} catch (Exception ex) {
            ErrorDialogFragment.newInstance(ex.getMessage())
                    .show(getSupportFragmentManager(), "DIALOG_ERROR");
			
		}
	}
	
	/**
	 * Checks are made in order: full name, then name together with login, login, email and
	 * password; the first failure focuses its field and shows its message.
	 */
	public void onSignUpPressed(View v)	{
		EditText editFullName = (EditText) findViewById(R.id.airm_editFullName);
		EditText editLogin = (EditText) findViewById(R.id.airm_editLogin);
		EditText editEmail = (EditText) findViewById(R.id.airm_editEmail);
		EditText editPassword = (EditText) findViewById(R.id.airm_editPassword);
		try {
			String fullname = editFullName.getText().toString();
			String login = editLogin.getText().toString();
			String email = editEmail.getText().toString();
			String password = editPassword.getText().toString();
			
			if (TextUtils.isEmpty(fullname)) {
				editFullName.requestFocus();
				throw new IllegalArgumentException(getString(R.string.airm_error_enter_valid_fullname));
			}
			
			// Splits on each single whitespace character, so one word gives one part and two words
			// give two.
			String[] parts = fullname.split("\\s"); // Split by whitespace
			// This fails only for a one-word name with a short login. Because the next check
			// rejects any short login, it only changes the message: a one-word name gets the
			// full-name error, a two-word name gets the login error.
			if (
					(parts.length < 2) &&
					(TextUtils.isEmpty(login) || (login.length() < Constants.MIN_LOGIN_LENGTH))) {
				editLogin.requestFocus();
				throw new IllegalArgumentException(getString(R.string.airm_error_enter_valid_fullname));
			}
			
			if (TextUtils.isEmpty(login) || (login.length() < Constants.MIN_LOGIN_LENGTH)) {
				editLogin.requestFocus();
				throw new IllegalArgumentException(getString(R.string.airm_error_enter_valid_login));
			}
			
			
			// Unlike sign-in, the email here is its own field and must match the email pattern.
			if (TextUtils.isEmpty(email) || !CommonUtils.EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
				editEmail.requestFocus();
				throw new IllegalArgumentException(getString(R.string.airm_error_enter_valid_email));
			}
			
			if (TextUtils.isEmpty(password) || (password.length() < Constants.MIN_PASSWORD_LENGTH)) {
				editPassword.requestFocus();
				throw new IllegalArgumentException(getString(R.string.airm_error_enter_valid_password));
			}
			
			
			
			startProgress(getString(R.string.airm_signing_up), false);

			// The arguments go in the order full name, email, login, password.
			getPeltenorSDKConnector().signupAndLoginToPeltenorServer(Constants.ACCOUNT_TYPE.PELTENOR, fullname, email, login, password, null );
		} catch (IllegalArgumentException ex) {
            ErrorDialogFragment.newInstance(ex.getLocalizedMessage())
                    .show(getSupportFragmentManager(), "DIALOG_ERROR");
		} catch (Exception ex) {
            ErrorDialogFragment.newInstance(ex.getMessage())
                    .show(getSupportFragmentManager(), "DIALOG_ERROR");
			
		}
	}	

	
	/**
	 * Google and Facebook differ only in the auth method and in the account type reported to the
	 * server.
	 */
	public void onGooglePressed(View v)	{
		loginWithDeviceAccount(new GoogleAuthMethod(), Constants.ACCOUNT_TYPE.GOOGLE);
	}
	
	public void onFacebookPressed(View v)	{
		loginWithDeviceAccount(new FacebookAuthMethod(), Constants.ACCOUNT_TYPE.FACEBOOK);
	}
	
	/**
	 * Takes the device's first account of the method's type, gets its token and logs in with it.
	 */
	private void loginWithDeviceAccount(AndroidBuiltInAuthMethod method, final Constants.ACCOUNT_TYPE accountType) {
		try {
			// The first account of the type is used without asking the user; with no account, the
			// error is shown before any progress starts.
			Account[] accounts = AccountManager.get(this).getAccountsByType(method.getAccountType());
			if (accounts.length == 0) {
				throw new IllegalArgumentException(getString(R.string.airm_error_no_device_account));
			}
			final String email = accounts[0].name;
			startProgress(getString(R.string.airm_signing_in), false);
			// On success msg.obj holds the token, which is sent with the account name as email and
			// with login and password null. Any other msg.what passes msg.obj as text to the
			// connector's onServerError.
			method.getAuthToken(this, method.getAccountType(), email, null, new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (msg.what == IAuthMethod.AUTH_SUCCESFULL) {
						getPeltenorSDKConnector().loginToPeltenorServer(accountType, email, null, null, (String) msg.obj);
					} else {
						getPeltenorSDKConnector().onServerError(String.valueOf(msg.obj));
					}
					return true;
				}
			});
		} catch (Exception ex) {
			// Closes the dialog in case the exception came after startProgress, for example from
			// getAuthToken.
			endProgress();
            ErrorDialogFragment.newInstance(ex.getLocalizedMessage())
                    .show(getSupportFragmentManager(), "DIALOG_ERROR");
		}
	}
	
	/**
	 * Sends the first recovery step for the email in the login field and shows the answer.
	 */
	public void onForgotPasswordPressed(View v)	{
		// The login field is read as an email here, so a plain user name fails the check below.
		EditText editLogin = (EditText) findViewById(R.id.airm_editLogin);
		try {
			String email = editLogin.getText().toString();
			if (TextUtils.isEmpty(email) || !CommonUtils.EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
				editLogin.requestFocus();
				throw new IllegalArgumentException(getString(R.string.airm_error_enter_valid_email));
			}
			// No progress dialog is shown for this request; the response text is shown as-is under
			// the tag DIALOG_MESSAGE.
			getPeltenorSDKConnector().sendRequestToServer(new RecoverPasswordParcel(TAG, email),
					new PeltenorSDKConnector.IServerResponseCallback() {
				@Override
				public void onResponse(String response) {
		            ErrorDialogFragment.newInstance(response)
		                    .show(getSupportFragmentManager(), "DIALOG_MESSAGE");
				}
			});
		} catch (Exception ex) {
            ErrorDialogFragment.newInstance(ex.getLocalizedMessage())
                    .show(getSupportFragmentManager(), "DIALOG_ERROR");
		}
	}
	
	
}
