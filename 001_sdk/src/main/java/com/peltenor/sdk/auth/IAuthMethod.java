/*
 * Asynchronous token fetch whose result reaches the callback as a Message tagged AUTH_SUCCESFULL
 * or AUTH_ERROR.
 */
package com.peltenor.sdk.auth;

import android.content.Context;
import android.os.Handler;

public interface IAuthMethod {
	public static final int AUTH_ERROR = -1;
	public static final int AUTH_SUCCESFULL = 0;

	public void getAuthToken(Context context, String accountType, String accountName, String oldAuthToken,
			Handler.Callback onTokenAcuiredHandler) throws Exception;
}
