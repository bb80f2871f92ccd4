package com.peltenor.sdk.service.parcel;

import android.text.TextUtils;

import com.peltenor.sdk.parcel.RequestParcel;

public class LogoutParcel extends RequestParcel {
	public LogoutParcel(){};
	
	/**
	 * A null or empty id falls back to "com.peltenor.sdk". No operation is set.
	 */
	public LogoutParcel(String applicationId) {
		super((TextUtils.isEmpty(applicationId)) ? "com.peltenor.sdk" : applicationId, Type.Delete, ParamsType.Get, ResponseType.PlainText);
	}
}
