package com.peltenor.sdk.parcel.api2;

import com.peltenor.sdk.parcel.RequestParcel;

public class Api2BaseRequestParcel extends RequestParcel {
	public static final String HEADER_DEVICE_UID = "X-Device-UID";

	public Api2BaseRequestParcel() {
	}

	public Api2BaseRequestParcel(
			final String application,
			final Type type,
			final ParamsType paramsType,
			final ResponseType responseType) {
		super(application, type, paramsType, responseType);
		// Every API2 request is tagged with the API2 domain after the base setup.
		setDomainType(DomainType.API2);
	}

	/**
	 * The device id travels as a request header, so the JSON body stays the subclass's own.
	 */
	public Api2BaseRequestParcel(
			final String application,
			final String deviceUid,
			final Type type,
			final ParamsType paramsType,
			final ResponseType responseType) {
		this(application, type, paramsType, responseType);
		addToHeader(HEADER_DEVICE_UID, deviceUid);
	}
}
