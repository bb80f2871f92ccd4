/*
 * The two overrides fix the values this AndroidBuiltInAuthMethod reports: the device account type
 * to look up and the plain "email" auth scope.
 */
package com.peltenor.sdk.auth;

/**
 * Token of the device's Facebook account, for a login with ACCOUNT_TYPE.FACEBOOK.
 */
public class FacebookAuthMethod extends AndroidBuiltInAuthMethod {
	public static final String ACCOUNT_TYPE = "com.facebook.auth.login";

	@Override
	public String getAccountType() {
		return ACCOUNT_TYPE;
	}

	@Override
	protected String getAccountAuthScope() {
		return "email";
	}
}
