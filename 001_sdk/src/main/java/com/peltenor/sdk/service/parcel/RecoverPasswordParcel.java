/*
 * Builds "password/recover" POSTs that need no authorization, for two steps. The first asks for
 * recovery by email and expects plain text; the second sets a new password with a token and
 * expects JSON.
 */
package com.peltenor.sdk.service.parcel;

import com.peltenor.sdk.IServerAuthLevel;
import com.peltenor.sdk.parcel.RequestParcel;

public class RecoverPasswordParcel extends RequestParcel {

	public RecoverPasswordParcel(){};
	
	public RecoverPasswordParcel(String application, String email) throws IllegalArgumentException {
		super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.PlainText);
		
		setOperation("password/recover");
		
		addParameter("email", email);
	}
	

	public RecoverPasswordParcel(String application, String email, String token, String password) throws IllegalArgumentException {
		super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);
		
		// The email is stored through setUserTag rather than added as a parameter, so this step
		// sends only token and password.
		setUserTag(email);
		setOperation("password/recover");
		
		addParameter("token", token);
		addParameter("password", password);
	}

	/**
	 * Sent before any login exists, so it needs no authorization.
	 */
	@Override
	public IServerAuthLevel.AuthLevel getAuthLevel() {
		return IServerAuthLevel.AuthLevel.None;
	}
}
