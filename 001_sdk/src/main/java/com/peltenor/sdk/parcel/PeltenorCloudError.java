package com.peltenor.sdk.parcel;

import com.peltenor.sdk.R;

/**
 * Reprsents possible errors occurred during server request.
 */
public enum PeltenorCloudError {
    /**
     * There is no error.
     */
    NoError(0),
    /**
     * A general server error occurred.
     */
    GeneralServerError(R.string.airm_error_server_general),
    /**
     * An unknown server error occurred.
     */
    UnknownServerError(R.string.airm_error_server_unknown),
    /**
     * Server timed out.
     */
    ServerTimedOut(R.string.airm_error_server_timed_out),
    /**
     * Device has no internet connection.
     */
    NoInternetConnection(R.string.airm_error_no_internet_connection),
    /**
     * Invalid resource specified.
     */
    InvalidResource(R.string.airm_error_invalid_resource),
    /**
     * Invalid login info specified.
     */
    InvalidLogin(R.string.airm_error_invalid_login),
    /**
     * Failed to signup the specified info.
     */
    SignupFailed(R.string.airm_error_signup_failed),
    /**
     * Resource could not created. Contains conflict.
     */
    FileConflict(R.string.airm_error_file_conflict),
    /**
     * Failed to download the file.
     */
    FileDownloadFailed(R.string.airm_error_file_download),
    /**
     * Resource is not found.
     */
    NotFound(R.string.airm_error_not_found),
    /**
     * Cloud entry already exists
     */
    LoginConflict(R.string.airm_error_login_conflict),
    /**
     * To process login via facebook, the user must provide an email address
     * and a password.
     */
    FbEnterEmailAndPassword(R.string.airm_error_enter_email_and_pass),
    /**
     * Item is already liked.
     */
    ItemAlreadyLiked(R.string.airm_error_item_already_liked),
    /**
     * Item is already not liked.
     */
    ItemDidNotLiked(R.string.airm_error_item_did_not_liked),
    /**
     * Item is already shared.
     */
    ItemRecentlyShared(R.string.airm_error_item_recently_shared),
    /**
     * Item is already not shared.
     */
    ItemDidNotShared(R.string.airm_error_item_did_not_shared),
    /**
     * Constants are declared in a fixed order, so reordering them changes each constant's
     * ordinal().
     */
    ;

    /**
     * Holds an R.string ID of a user-facing message for every constant except NoError, which has
     * no message.
     */
    private final int stringResource;

    /**
     * Returns 0 for NoError, which is never a valid Android resource ID, so check for NoError
     * before passing the result to getString(), which would otherwise throw
     * Resources.NotFoundException.
     */
    public int getStringResource() {
        return stringResource;
    }

    PeltenorCloudError(int stringResource) {
        this.stringResource = stringResource;
    }


}
