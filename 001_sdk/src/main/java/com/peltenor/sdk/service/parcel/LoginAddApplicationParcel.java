/*
 * Builds a high-priority POST to "oauth/mobile/app". It authorizes with an Authorization header of
 * "token " plus the token and sends the developer id and secret as client_id and client_secret.
 */
package com.peltenor.sdk.service.parcel;

import com.peltenor.sdk.parcel.RequestParcel;

public class LoginAddApplicationParcel extends RequestParcel {
	public LoginAddApplicationParcel(){};
	
	public LoginAddApplicationParcel(String application, String token, String appDeveloper, String appSecret) throws IllegalArgumentException {
		super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);
		
		setOperation("oauth/mobile/app");
		setPriority(Priority.High);
		addToHeader("Authorization", "token " + token);
		
		addParameter("client_id", appDeveloper);
		addParameter("client_secret", appSecret);
	}
}
