/*
 * Builds the high-priority "auth" request with method "signup" from a UserPrincipal. It first
 * checks every field it will send, and afterwards maps a FileConflict error to LoginConflict.
 */
package com.peltenor.sdk.service.parcel;

import android.text.TextUtils;

import com.peltenor.sdk.parcel.PeltenorCloudError;
import com.peltenor.sdk.IServerAuthLevel;
import com.peltenor.sdk.parcel.RequestParcel;
import com.peltenor.sdk.service.UserPrincipal;

public class SignupParcel extends RequestParcel {

	public SignupParcel(){};

	public SignupParcel(String application, UserPrincipal userPrincipal) throws IllegalArgumentException  {
		super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);

		// Checks run in this order and the first empty field names the exception: an empty email
		// together with an empty password throws "Email".
		if (TextUtils.isEmpty(userPrincipal.getUserName()))
			throw new IllegalArgumentException("userName");
		if (TextUtils.isEmpty(userPrincipal.getEmail()))
			throw new IllegalArgumentException("Email");
		if (TextUtils.isEmpty(userPrincipal.getLogin()))
			throw new IllegalArgumentException("Login");
		if (TextUtils.isEmpty(userPrincipal.getPassword()))
			throw new IllegalArgumentException("Password");
		// Email and login must differ. The comparison is case-sensitive, so "Bob" and "bob" pass.
		if (userPrincipal.getEmail().equals(userPrincipal.getLogin()))
			throw new IllegalArgumentException("Email equals to Login");

		setOperation("auth");
		setPriority(Priority.High);

		addParameter("method", "signup");
		addParameter("name", userPrincipal.getUserName());
		addParameter("email", userPrincipal.getEmail());
		addParameter("username", userPrincipal.getLogin());
		addParameter("password", userPrincipal.getPassword());
		addParameter("rememberMe", "1");
	}
	
	@Override
	public void setResultCode(ResultCode resultCode, PeltenorCloudError errorCode) {
		this.resultCode = resultCode;
		// Only FileConflict is remapped; every other code, null included, is stored unchanged.
		if (PeltenorCloudError.FileConflict.equals(errorCode))
			this.errorCode = PeltenorCloudError.LoginConflict;
		else
			this.errorCode = errorCode;
	};

	/**
	 * Sent before any login exists, so it needs no authorization.
	 */
	@Override
	public IServerAuthLevel.AuthLevel getAuthLevel() {
		return IServerAuthLevel.AuthLevel.None;
	}
}
