/*
 * Builds the high-priority "auth" login request from a UserPrincipal and maps some server errors
 * to login-specific ones. The constructor first checks the principal, then picks a method by
 * account type, and only then adds the identity fields that are non-empty.
 */
package com.peltenor.sdk.service.parcel;

import android.text.TextUtils;

import com.peltenor.sdk.parcel.PeltenorCloudError;
import com.peltenor.sdk.IServerAuthLevel;
import com.peltenor.sdk.parcel.RequestParcel;
import com.peltenor.sdk.service.UserPrincipal;

public class LoginParcel extends RequestParcel {

	public LoginParcel() {};

	public LoginParcel(String application, UserPrincipal userPrincipal) throws IllegalArgumentException {
		super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);

		// At least one identifier is needed, and a token alone counts: an empty email and login
		// with a non-empty external token does not throw.
		if (TextUtils.isEmpty(userPrincipal.getEmail()) && TextUtils.isEmpty(userPrincipal.getLogin()) && TextUtils.isEmpty(userPrincipal.getExtLoginToken()))
			throw new IllegalArgumentException("Email and Login are empty");

		// A password is required only when there is no external token.
		if (TextUtils.isEmpty(userPrincipal.getPassword()) && TextUtils.isEmpty(userPrincipal.getExtLoginToken()))
			throw new IllegalArgumentException("Password");

		setOperation("auth");

		// PELTENOR sends "login". GOOGLE sends "google" with its token. Every other account type is
		// sent as "facebook" with the token.
		switch (userPrincipal.getAccountType()) {

		case PELTENOR:
			addParameter("method", "login");
			break;

		case GOOGLE:
			addParameter("method", "google");
			addParameter("accessToken", userPrincipal.getExtLoginToken());
			break;

		default:
			addParameter("method", "facebook");
			addParameter("accessToken", userPrincipal.getExtLoginToken());
			break;
		}

		setPriority(Priority.High);
		// Each identity field is sent only when it is non-empty, so a GOOGLE login with only a
		// token sends just method, accessToken and rememberMe.
		if (!TextUtils.isEmpty(userPrincipal.getEmail()))
			addParameter("email", userPrincipal.getEmail());
		if (!TextUtils.isEmpty(userPrincipal.getLogin()))
			addParameter("username", userPrincipal.getLogin());
		if (!TextUtils.isEmpty(userPrincipal.getPassword()))
			addParameter("password", userPrincipal.getPassword());
		addParameter("rememberMe", "1");
	}
	
	@Override
	public void setResultCode(ResultCode resultCode, PeltenorCloudError errorCode) {
		this.resultCode = resultCode;
		// FileConflict becomes LoginConflict. NotFound becomes FbEnterEmailAndPassword only when a
		// non-empty accessToken parameter was added. Every other code is stored unchanged.
		if (PeltenorCloudError.FileConflict.equals(errorCode))
			this.errorCode = PeltenorCloudError.LoginConflict;
		else if (PeltenorCloudError.NotFound.equals(errorCode) && !TextUtils.isEmpty(getParameter("accessToken")))
			this.errorCode = PeltenorCloudError.FbEnterEmailAndPassword;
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
