/*
 * Implements the Android account-authenticator contract for this account type. addAccount always
 * answers with an Intent to LoginSplashActivity. getAuthToken answers with a stored token when
 * AccountManager has one, and otherwise falls back to the same Intent. Both Intents carry the
 * caller's AccountAuthenticatorResponse and the requested token type. The remaining callbacks are
 * minimal: editing properties throws, confirming or updating credentials and the token label
 * return null, and no feature is ever reported present.
 */
package com.peltenor.sdk.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.peltenor.sdk.login.LoginSplashActivity;

/**
 * Authenticator of "com.peltenor" accounts. Adding an account, or asking for the token of an
 * account that has none stored, opens LoginSplashActivity.
 */
public class PeltenorAuthenticator extends AbstractAccountAuthenticator {

	/**
	 * Used to reach AccountManager and as the package context of the login Intents.
	 */
	private final Context mContext;

	public PeltenorAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * The caller's options (PELTENOR_ACCOUNT_APP_DEVELOPER, PELTENOR_ACCOUNT_APP_SECRET) travel
	 * to LoginSplashActivity as extras.
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		// A result holding KEY_INTENT instead of an account tells AccountManager that user
		// interaction is needed. The Intent is handed to the caller, or started when the caller
		// passed an Activity.
		Intent intent = new Intent(mContext, LoginSplashActivity.class);
		if (options != null) {
			intent.putExtras(options);
		}
		// These extras are put after the options, so a same-named key in options cannot replace
		// the token type or the response.
		intent.putExtra(LoginSplashActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	/**
	 * Answers the stored token: the cached auth token, else the token LoginSplashActivity kept as
	 * the account password. With none, asks the user to sign in, with the caller's options as in
	 * addAccount.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		AccountManager am = AccountManager.get(mContext);
		// peekAuthToken only reads the cache and never prompts. A null or "" value falls through
		// to the password, because TextUtils.isEmpty covers both.
		String token = am.peekAuthToken(account, authTokenType);
		if (TextUtils.isEmpty(token)) {
			token = am.getPassword(account);
		}
		Bundle result = new Bundle();
		// A token from either source is returned with the account's name and type, the three keys
		// AccountManager expects in a successful getAuthToken result.
		if (!TextUtils.isEmpty(token)) {
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, token);
		} else {
			Intent intent = new Intent(mContext, LoginSplashActivity.class);
			if (options != null) {
				intent.putExtras(options);
			}
			// Unlike addAccount, the name of the existing account travels too, as PARAM_USERNAME.
			intent.putExtra(LoginSplashActivity.PARAM_USERNAME, account.name);
			intent.putExtra(LoginSplashActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			result.putParcelable(AccountManager.KEY_INTENT, intent);
		}
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		Bundle result = new Bundle();
		// The answer is false for every feature list, even an empty one.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
