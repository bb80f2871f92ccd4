/*
 * Fetches an auth token for one named device account through AccountManager and reports it to a
 * Handler.Callback. getAuthToken looks up the account, invalidates any stale token, then asks
 * AccountManager for a token of the subclass's scope. The AccountManagerCallback reads the result
 * and sends AUTH_SUCCESFULL with the token. A failure to read the result is posted to
 * errorHandler, which passes AUTH_ERROR on to the caller.
 */
package com.peltenor.sdk.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

public abstract class AndroidBuiltInAuthMethod implements IAuthMethod {
	private static final String TAG = AndroidBuiltInAuthMethod.class.getSimpleName();
	
	public abstract String getAccountType();
	/**
	 * Passed to AccountManager.getAuthToken as the auth token type.
	 */
	protected abstract String getAccountAuthScope();

    @SuppressWarnings("deprecation")
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void getAuthToken(Context context, String accountType, String accountName, String oldAuthToken, 
        final Handler.Callback onTokenAcuiredHandler) throws Exception {
    	try
    	{
	    	final AccountManager am = AccountManager.get(context);

	    	// Matching uses the accountType argument and an exact name. If no account matches, the
	    	// method returns without ever calling the callback.
	    	Account[] accounts = am.getAccountsByType(accountType);
	    	Account actAccount = null;
			if (accounts != null) {
				for (Account deviceAccount : accounts) {
					if (deviceAccount.name.equals(accountName)) {
						actAccount = deviceAccount;
						break;
					}
				}
			}
			
			if (actAccount != null)
			{
				// errorHandler is bound to the calling thread's Looper, so getAuthToken must run
				// on a thread that has one. AccountManager also runs tokenCallback on that
				// handler.
				final Account account = actAccount;
				// Invalidating first keeps AccountManager from handing back the cached token that
				// has just failed.
				if (!TextUtils.isEmpty(oldAuthToken)) {
					am.invalidateAuthToken(account.type, oldAuthToken);
				}			

				// Runs the token callback below; a failure to read the token is sent to it as a
				// message.
				final Handler errorHandler = new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
					            if (onTokenAcuiredHandler != null) {
				            		Message message = new Message();
				            		message.what = IAuthMethod.AUTH_ERROR;
				            		message.obj = String.valueOf(msg.obj);
				            		onTokenAcuiredHandler.handleMessage(message);     
				            	}
								// Returning false also lets the Handler's own handleMessage run,
								// which does nothing here.
								return false;
							}							
						});

				// One callback serves both overloads below.
				final AccountManagerCallback<Bundle> tokenCallback = new AccountManagerCallback<Bundle>() {
							public void run(AccountManagerFuture<Bundle> result) {
					            try {
					            	// getResult throws if the request failed or was cancelled;
					            	// that exception lands in the catch below.
					            	Bundle bundle = result.getResult();
					            	String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
 					            	// An empty or missing token sends no message to the caller at
 					            	// all.
 					            	if (!TextUtils.isEmpty(authToken)) {
 					            		if (onTokenAcuiredHandler != null) {
 						            		Message msg = new Message();
 						            		msg.what = IAuthMethod.AUTH_SUCCESFULL;
 						            		msg.obj = authToken;
 					            			onTokenAcuiredHandler.handleMessage(msg);
 					            		}
 					            	}
					            } catch (Exception ex) {
									Log.d(TAG, "AccountManagerCallback", ex);
									// Posting through errorHandler delivers AUTH_ERROR, with the
									// exception text, on that handler's thread.
									errorHandler.sendMessage(errorHandler.obtainMessage(IAuthMethod.AUTH_ERROR, ex.toString()));
								}
							}
						};

		    	// API 14 and later use the overload that takes an options Bundle, null here; older
		    	// releases use the deprecated one. Both pass notifyAuthFailure as true.
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					am.getAuthToken(account, getAccountAuthScope(), null, true, tokenCallback, errorHandler);
		    	} else {
		    		am.getAuthToken(account, getAccountAuthScope(), true, tokenCallback, errorHandler);
		    	}		
			}
    	}
    	catch (Exception ex)
    	{
    		// Logged, then rethrown unchanged to the caller.
    		Log.d(TAG, "getAuthToken", ex);
    		throw ex;
    	}
	}    
}
