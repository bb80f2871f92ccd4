/*
 * Callback contract for listeners of the SDK service: a received RequestParcel, a login state
 * change with its tokens, and third-party token renewal answered through a Handler.Callback.
 */
package com.peltenor.sdk.service;

import android.os.Handler;

import com.peltenor.sdk.Constants;
import com.peltenor.sdk.parcel.RequestParcel;

public interface IPeltenorSDKServiceCallback {
    void replyReceived(RequestParcel parcel);

    void loginStatusChanged(Constants.ACCOUNT_TYPE accountType, boolean isLoggedIn, String extToken, String loginToken);

    void renewThirdPartyLoginToken(Constants.ACCOUNT_TYPE accountType, String fbAccessToken, String fbUserId, Handler.Callback callback);
}
