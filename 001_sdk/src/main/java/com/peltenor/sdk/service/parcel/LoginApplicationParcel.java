/*
 * Builds a high-priority GET to "oauth/mobile/app". It authorizes with an Authorization header of
 * "token " plus the token and passes client_id and client_secret as GET parameters.
 */
package com.peltenor.sdk.service.parcel;

import com.peltenor.sdk.parcel.RequestParcel;

public class LoginApplicationParcel extends RequestParcel {
	public LoginApplicationParcel(){};
	
	public LoginApplicationParcel(String app, String token, String appDeveloper, String appSecret) throws IllegalArgumentException {
		super(app, Type.Get, ParamsType.Get, ResponseType.JSON);
		
		setOperation("oauth/mobile/app");
		setPriority(Priority.High);
		addToHeader("Authorization", "token " + token);
		
		addParameter("client_id", appDeveloper);
		addParameter("client_secret", appSecret);
	}
}
