/*
 * Acts as the account authenticator's login screen: it shows a splash with sign-in and sign-up
 * buttons, and each button opens LoginOrSignUpActivity for a result. An OK result adds a device
 * account holding the access token. It then sends a LoginApplicationParcel with the app developer
 * and secret taken from this activity's own intent. When the JSON reply has a "token", that token
 * becomes the account password and the authenticator result, and the activity finishes. Any other
 * outcome leaves the splash on screen.
 */
package com.peltenor.sdk.login;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.peltenor.sdk.Constants;
import com.peltenor.sdk.PeltenorSDKConnector;
import com.peltenor.sdk.R;
import com.peltenor.sdk.service.parcel.LoginApplicationParcel;

import org.json.JSONObject;

/**
 * The Authenticator activity.
 *
 * Called by the Authenticator and in charge of identifing the user.
 *
 * It sends back to the Authenticator the result.
 */
public class LoginSplashActivity extends AccountAuthenticatorActivity {
	
	private static final String TAG = LoginSplashActivity.class.getSimpleName();

    /**
     * Doubles as the trigger for skipping the splash and as the value LoginOrSignUpActivity puts
     * in its login field.
     */
    public final static String PARAM_USERNAME = LoginSplashActivity.class.getName()  + 
            ".PARAM_USERNAME";
    public final static String PARAM_AUTHTOKEN_TYPE = LoginSplashActivity.class.getName()  + 
            ".PARAM_AUTHTOKEN_TYPE";
    
    /**
     * The EXTRA_ keys name the values LoginOrSignUpActivity puts in its result intent.
     */
    public final static String EXTRA_ACCOUNT_TYPE = LoginSplashActivity.class.getName()  + 
            ".EXTRA_ACCOUNT_TYPE";

    public final static String EXTRA_USER_NAME = LoginSplashActivity.class.getName()  + 
            ".EXTRA_USER_NAME";
    public final static String EXTRA_USER_EMAIL = LoginSplashActivity.class.getName()  + 
            ".EXTRA_USER_EMAIL";
    public final static String EXTRA_ACCESS_TOKEN = LoginSplashActivity.class.getName()  + 
            ".EXTRA_ACCESS_TOKEN";
    
    
    /**
     * All three launches use this one code, so sign-in and sign-up results are handled the same
     * way.
     */
    private final static int SIGN_IN_ACTIVITY = 1;
	
	
	protected PeltenorSDKConnector peltenorSDKConnector;
	
	public PeltenorSDKConnector getPeltenorSDKConnector() {
		return peltenorSDKConnector;
	}
	
	
	protected Bundle icicle;
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle icicle) {
    	
        super.onCreate(icicle);
		// This class does not extend PeltenorConnectedActivity, so it creates its own connector and
		// forwards onStart and onStop to it.
		peltenorSDKConnector = new PeltenorSDKConnector(this, "peltenor", "peltenor");

		this.icicle = icicle;
		
		try {
			setContentView(R.layout.airm_login_splash);
		} catch (Exception ex) {
			Log.d(TAG,"onCreate",ex);
			finish();
			return;
		}
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		peltenorSDKConnector.onStart();
		
		// When a user name is supplied, the splash is skipped and the sign-in form opens. The
		// extra is then removed, so a restart after the form returns shows the splash instead.
		if (!TextUtils.isEmpty(getIntent().getStringExtra(PARAM_USERNAME))) {
	    	Intent intent = new Intent(this,LoginOrSignUpActivity.class);
	    	intent.putExtra(LoginOrSignUpActivity.EXTRA_SIGN_UP_INSTEAD, false);
	    	// The caller's extras, PARAM_USERNAME among them, are copied before the removal below;
	    	// reversing the two lines would drop the user name from the form.
	    	intent.putExtras(getIntent().getExtras());
	    	getIntent().removeExtra(PARAM_USERNAME);
	    	startActivityForResult(intent,SIGN_IN_ACTIVITY);
		}
	}
	
	@Override
	protected void onStop() {
		peltenorSDKConnector.onStop();
		super.onStop();
	}    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Other request codes are ignored. A non-OK result or null data keeps the splash open so
		// the user can try again.
		switch (requestCode) {
		case SIGN_IN_ACTIVITY:
			if ((resultCode == RESULT_OK) && (data != null)) {
		        final AccountManager mAccountManager = AccountManager.get(this);		
		        
		        final Account account = new Account(data.getStringExtra(EXTRA_USER_NAME), Constants.PELTENOR_ACCOUNT_TYPE);
		        // The access token is stored as the password and every result extra as user data;
		        // if the account already exists this call returns false and changes nothing.
		        mAccountManager.addAccountExplicitly(account, data.getStringExtra(EXTRA_ACCESS_TOKEN), data.getExtras());

		        
		        // Developer and secret come from the intent that started this activity, not from
		        // the form's result.
		        String appDeveloper = getIntent().getStringExtra(Constants.PELTENOR_ACCOUNT_APP_DEVELOPER);
		        String appSecret = getIntent().getStringExtra(Constants.PELTENOR_ACCOUNT_APP_SECRET);
		        
		        // Copies the result extras so the callback below can read the user name after this
		        // method returns.
		        final Bundle bundle = new Bundle();
		        bundle.putAll(data.getExtras());
		        
		        try {
		        	getPeltenorSDKConnector().sendRequestToServer(
    					new LoginApplicationParcel(LoginSplashActivity.class.getSimpleName(),
    							data.getStringExtra(LoginSplashActivity.EXTRA_ACCESS_TOKEN),appDeveloper,appSecret), 
    					new PeltenorSDKConnector.IServerResponseCallback() {
		            @Override
		            public void onResponse(String response) {
		            	try {
							JSONObject obj = new JSONObject(response);
							// A reply without "token" does nothing, and a reply that is not JSON
							// is only logged below; either way the activity stays open.
							if (obj.has("token") ) {
						        final Intent intent = new Intent();
						        
						        // The token is handed on with the result and stored as the account's
						        // password, also for an account that existed already.
						        intent.putExtra(AccountManager.KEY_AUTHTOKEN, obj.getString("token"));
						        mAccountManager.setPassword(account, obj.getString("token"));
						        
						        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, bundle.getString(LoginSplashActivity.EXTRA_USER_NAME));
						        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, Constants.PELTENOR_ACCOUNT_TYPE);
						        // AccountAuthenticatorActivity passes this bundle to the waiting
						        // authenticator response when the activity finishes.
						        LoginSplashActivity.this.setAccountAuthenticatorResult(intent.getExtras());
						        LoginSplashActivity.this.setResult(RESULT_OK, intent);
						        LoginSplashActivity.this.finish();
							}
		            	} catch (Exception ex) {
		        			Log.d(TAG,"LoginApplicationParcel result",ex);
		            	}
		            	
			        }
		        });
		        } catch (Exception ex) {
		        	// An exception while sending is reported as text through the connector's
		        	// onServerError.
		        	getPeltenorSDKConnector().onServerError(ex.toString());
		        }
		    	
			}
			break;
		}
	}    
    
    /**
     * The two buttons differ only in the EXTRA_SIGN_UP_INSTEAD value.
     */
    public void onSignUpPressed(View v) {
    	Intent intent = new Intent(this,LoginOrSignUpActivity.class);
    	intent.putExtra(LoginOrSignUpActivity.EXTRA_SIGN_UP_INSTEAD, true);
    	startActivityForResult(intent,SIGN_IN_ACTIVITY);
    }
    
    public void onSignInPressed(View v) {
    	Intent intent = new Intent(this,LoginOrSignUpActivity.class);
    	intent.putExtra(LoginOrSignUpActivity.EXTRA_SIGN_UP_INSTEAD, false);
    	startActivityForResult(intent,SIGN_IN_ACTIVITY);
    }
    
    
    
}
