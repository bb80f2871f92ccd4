/*
 * It follows the same shape as the Facebook method, but the scope carries the "oauth2:" prefix
 * that Google accounts on Android use for OAuth2 scopes.
 */
package com.peltenor.sdk.auth;

/**
 * Token of the device's Google account, for a login with ACCOUNT_TYPE.GOOGLE.
 */
public class GoogleAuthMethod extends AndroidBuiltInAuthMethod {
	public static final String ACCOUNT_TYPE = "com.google";

	@Override
	public String getAccountType() {
		return ACCOUNT_TYPE;
	}

	@Override
	protected String getAccountAuthScope() {
		return "oauth2:email";
	}
}
