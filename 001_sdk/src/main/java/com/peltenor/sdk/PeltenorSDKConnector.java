package com.peltenor.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.peltenor.sdk.Constants.ACCOUNT_TYPE;
import com.peltenor.sdk.parcel.PeltenorCloudError;
import com.peltenor.sdk.parcel.RequestParcel;
import com.peltenor.sdk.parcel.api2.app.AppSearchClickedParcel;
import com.peltenor.sdk.parcel.api2.app.AppSearchParcel;
import com.peltenor.sdk.parcel.app.GetAppFullDetailsParcel;
import com.peltenor.sdk.parcel.appcurl.QuickSearchParcel;
import com.peltenor.sdk.parcel.appcurl.SearchAppsParcel;
import com.peltenor.sdk.parcel.category.GetCategoriesParcel;
import com.peltenor.sdk.service.PeltenorSDKService;
import com.peltenor.sdk.service.IPeltenorSDKServiceCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Client-side link to PeltenorSDKService: it starts and binds the service, sends request parcels
 * tagged with connectionUID, and delivers replies and errors on the thread that created this
 * object.
 */
public class PeltenorSDKConnector implements IPeltenorSDKServiceCallback {
    /**
     * A Handler built without a Looper argument uses the constructing thread's Looper, so the
     * constructor must run on a Looper thread. The bind, the watchdog and reply handling all run
     * there.
     */
    private Handler mHandler = new Handler();
    protected PeltenorSDKService peltenorService;
    protected final String connectionUID;
    protected String mClientId;
    protected String mApiKey;

    private Context context;

    public Context getContext() {
        return context;
    }

    private boolean startCalled = false;

    public PeltenorSDKConnector(
            Context context
            , String clientId
            , String apiKey) throws IllegalArgumentException {
        if (context == null)
            throw new IllegalArgumentException("context");

        if (TextUtils.isEmpty(clientId))
            throw new IllegalArgumentException("clientId empty");

        if (TextUtils.isEmpty(apiKey))
            throw new IllegalArgumentException("apiKey empty");

        this.context = context;
        // Google services and the store client decide the default market.
        Constants.detectDeviceConfiguration(context);
        // A random id per instance. It keys this connector's callback registration in the service
        // and is passed into every request parcel and login call.
        this.connectionUID = UUID.randomUUID().toString();
        this.mClientId = clientId;
        this.mApiKey = apiKey;

        // ensure that service is started
        Intent intent = new Intent(context, PeltenorSDKService.class);
        intent.setAction(PeltenorSDKService.ACTION_START);
        // Started explicitly before binding, so the service is not kept alive only by this
        // binding.
        context.startService(intent);

        // bind to service with a delay
        mHandler.postDelayed(delayedBind, 1000);
    }

    private Runnable delayedBind = new Runnable() {

        @Override
        public void run() {
            onStart();
        }
    };
  
    /**
     * Binds once until onStop, which clears startCalled, so a later onStart binds again.
     */
    public void onStart() {
        if (!startCalled) {
            startCalled = true;

            // bind to service
            Intent intent = new Intent(context, PeltenorSDKService.class);
            getContext().bindService(intent, mConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Cancels the delayed bind, drops the callback registration and unbinds a requested binding,
     * connected or not. Requests sent after it fail as not bound until onStart binds again.
     */
    public void onStop() {
        mHandler.removeCallbacks(delayedBind);
        if (peltenorService != null) {
            peltenorService.unregisterLocalCallback(this.connectionUID);
        }
        if (startCalled) {
            startCalled = false;
            context.unbindService(mConnection);
        }
        peltenorService = null;
    }

    public boolean isServiceBound() {
        if (peltenorService != null)
            return true;
        else
            return false;
    }


    /**
     * Override it to get notified when a connectivity to the service
     * is established and commands can be sent.
     */
    protected void onBoundToService() {
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The cast requires the local binder class, so the service must run in this process.
            PeltenorSDKService.PeltenorSDKServiceBinder binder = (PeltenorSDKService.PeltenorSDKServiceBinder) serviceBinder;
            peltenorService = binder.getService();
            if (peltenorService != null) {
                // Registers for replies before notifying the subclass, so requests sent from
                // onBoundToService can be answered.
                peltenorService.registerLocalCallback(connectionUID, PeltenorSDKConnector.this);
                for (RequestParcel parcel : parcelsAwaitingBind)
                    peltenorService.sendRequest(parcel);
                parcelsAwaitingBind.clear();
                onBoundToService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            peltenorService = null;
        }
    };

    /**
     * One shared timeout task for all requests. Each send posts another copy, and any reply
     * removes every copy. A timeout is reported only when 65 s pass with no reply at all.
     */
    private Runnable watchdogRunnable = new Runnable() {

        @Override
        public void run() {
            // Clears the other posted copies so one timeout is reported once.
            mHandler.removeCallbacks(watchdogRunnable);
            onServerError(getContext().getString(R.string.airm_error_server_timed_out));
        }
    };

    public void enableApplicationsMonitoring(boolean enableApplicationsMonitoring) {
        if (peltenorService != null)
            peltenorService.enableApplicationsMonitoring(enableApplicationsMonitoring);
    }

    public boolean isApplicationsMonitoringEnabled() {
        if (peltenorService != null)
            return peltenorService.isApplicationsMonitoringEnabled();

        return false;
    }

    public interface IServerResponseCallback {
        void onResponse(String responseString);
    }

    /**
     * Maps a parcel uid to its response callback. An entry is removed once that parcel's reply is
     * handled, whether it succeeded or failed.
     */
    private Map<String, IServerResponseCallback> parcelCallbacks = new HashMap<String, IServerResponseCallback>();

    /**
     * Parcels sent while the bind that onStart asked for is under way, sent once it connects.
     */
    private ArrayList<RequestParcel> parcelsAwaitingBind = new ArrayList<RequestParcel>();

    /**
     * A null parcel is ignored without error. Throws when not bound and no bind is under way;
     * nothing is queued in that case.
     */
    public void sendRequestToServer(RequestParcel theParcel, IServerResponseCallback callback) throws Exception {
        if (theParcel == null)
            return;

        try {
            if (peltenorService == null && !startCalled)
                throw new Exception("Not bound to service");

            // Replies are routed by application, so the parcel is stamped with this connector's
            // id whoever built it.
            theParcel.setApplication(this.connectionUID);

            // With no callback, the reply goes to onServerReponse instead.
            if (callback != null)
                parcelCallbacks.put(theParcel.getUid(), callback);

            // An activity restarting gets its results before the connection, e.g. a sign-in
            // result in onActivityResult.
            if (peltenorService == null)
                parcelsAwaitingBind.add(theParcel);
            else
                peltenorService.sendRequest(theParcel);

            // signal a server timeout if no reply arrives in time
            mHandler.postDelayed(watchdogRunnable, 65000L);
        } catch (Exception e) {
            throw e;
        }
    }

    public interface EventListener {
        void onServerError(String error);
        void loginStatusChanged(Constants.ACCOUNT_TYPE accountType, boolean isLoggedIn, String loginName, String peltenorAccessToken);
    }

    private EventListener eventListener = null;

    /**
     * Set service callback.
     * User of the client library must implement {@link PeltenorSDKConnector.EventListener} interface
     * to intercept lifecycle events and responses from the service.
     * @param eventListener - link to the callback
     */
    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void onServerError(String error) {
        try {
            if (eventListener != null)
                eventListener.onServerError(error);
        } catch (Exception e) {
        }
    }

    /**
     * Receives replies that have no registered callback; empty unless overridden.
     */
    public void onServerReponse(RequestParcel theParcel) {
        // application-specific implementation
    }

    /**
     * Returns true when the parcel reports Fail. The error goes to onServerError, and no response
     * callback is run for it.
     */
    private boolean checkParcelError(RequestParcel theParcel) {
        if (theParcel != null
                && RequestParcel.ResultCode.Fail.equals(theParcel.getResultCode())) {
            // check for network connectivity
            if (PeltenorCloudError.NoInternetConnection.equals(theParcel.getErrorCode())) {
                onServerError(getContext().getString(R.string.airm_error_no_internet_connection));
            } else {
                // TODO - assign a user-friendly error message
                onServerError(theParcel.getErrorCodeMessage(getContext()));
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on the handler thread. A failed parcel never reaches its callback, and an exception
     * thrown by a callback is reported as a server error rather than propagated.
     */
    protected void __onServerReponse(RequestParcel theParcel) {
        boolean isParcelError = checkParcelError(theParcel);

        if (!isParcelError) {
            if (parcelCallbacks.containsKey(theParcel.getUid())) {
                try {
                    IServerResponseCallback callback = parcelCallbacks.get(theParcel.getUid());
                    String responseString = theParcel.getReponse();
                    if (callback != null)
                        callback.onResponse(responseString);
                } catch (Exception e) {
                    onServerError(e.toString());
                }
            } else {
                onServerReponse(theParcel);
            }
        }

        // Runs on success and failure alike, so a failed request leaves no stale callback.
        parcelCallbacks.remove(theParcel.getUid()); // remove pending callback
    }

    /**
     * Guarded by its own monitor: replies are added by replyReceived and drained by
     * onResponseReceivedTask on the handler thread.
     */
    private ArrayList<RequestParcel> parcelQueue = new ArrayList<RequestParcel>();

    private Runnable onResponseReceivedTask = new Runnable() {

        @Override
        public void run() {
            mHandler.removeCallbacks(onResponseReceivedTask);
            // Any reply cancels the pending timeout, even one posted for a different request.
            mHandler.removeCallbacks(watchdogRunnable); // remove task signaling server timeout

            // Removes one parcel per pass, holding the lock only for the removal, so callbacks run
            // unlocked. Replies added meanwhile are picked up by the next pass. The loop ends
            // after a pass finds the queue empty.
            int count = 0;
            do {
                RequestParcel parcel = null;
                synchronized (parcelQueue) {
                    count = parcelQueue.size();
                    if (count > 0) {
                        parcel = parcelQueue.get(0);
                        parcelQueue.remove(0);
                    }
                }

                if (parcel != null) {
                    __onServerReponse(parcel);
                }
            } while (count > 0);
        }
    };

    @Override
    public void replyReceived(RequestParcel parcelRef) {
        if (parcelRef == null)
            return;

        RequestParcel theParcel = RequestParcel.CreateParcelAs(parcelRef);

        // A task is posted only when the queue was empty. A non-empty queue means a drain task is
        // already pending or running and will take the new entry.
        boolean isQueueEmpty = false;
        synchronized (parcelQueue) {
            isQueueEmpty = parcelQueue.isEmpty();
            parcelQueue.add(theParcel);
        }

        // process queued replies on the handler's thread
        if (isQueueEmpty)
            mHandler.post(onResponseReceivedTask);
    }

    /**
     * Records the account type and token passed to the last login or signup call made while bound,
     * not a confirmed server state.
     */
    private ACCOUNT_TYPE _lastAccountType = ACCOUNT_TYPE.PELTENOR;
    private String _lastAccessToken;

    /**
     * Retrieve a type of the account to which current user is logged in.
     * @return
     */
    public ACCOUNT_TYPE getAccountType() {
            return _lastAccountType;
    }

    /**
     * When not bound, reports an error and returns false.
     */
    public boolean isLoggedIn() {
        if (peltenorService != null)
            return peltenorService.isLoggedIn();
        else
            onServerError(context.getString(R.string.airm_error_not_bound_to_service));

        return false;
    }

    public void loginToPeltenorServer(ACCOUNT_TYPE accountType, String email, String login, String password, String accessToken) {
        if (peltenorService != null) {
            peltenorService.loginToCloud(this.connectionUID, email, login, accountType, accessToken, password, true);

            _lastAccountType = accountType;
            _lastAccessToken = accessToken;
        }
        else
            onServerError(context.getString(R.string.airm_error_not_bound_to_service));
    }

    public void signupAndLoginToPeltenorServer(ACCOUNT_TYPE accountType, String userName, String email, String login, String password, String accessToken) {
        if (peltenorService != null) {
            peltenorService.signupAndLoginToCloud(this.connectionUID, userName, email, login, accountType, accessToken, password, true);

            _lastAccountType = accountType;
            _lastAccessToken = accessToken;
        }
        else
            onServerError(context.getString(R.string.airm_error_not_bound_to_service));
    }

    public void logoutPeltenorServer(boolean wipeData) {
        if (peltenorService != null)
            peltenorService.logout(!wipeData);
        else
            onServerError(context.getString(R.string.airm_error_not_bound_to_service));
    }

    /**
     * Answers synchronously, only when the requested type matches the last login and a token was
     * stored. Otherwise the callback is never invoked. msg.obj carries the stored token.
     */
    @Override
    public void renewThirdPartyLoginToken(ACCOUNT_TYPE accountType, String accountName, String accessToken
            , Handler.Callback tokenAquiredCallback) {
        if (accountType.equals(_lastAccountType) && !TextUtils.isEmpty(_lastAccessToken)) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = _lastAccessToken;

            tokenAquiredCallback.handleMessage(msg);
        }
    }

    @Override
    public void loginStatusChanged(final ACCOUNT_TYPE accountType, final boolean isLoggedIn, final String login, final String peltenorUserAccessToken) {
        // the service raises login events on its send thread; the listener hears them on the handler's thread
        if (Looper.myLooper() != mHandler.getLooper()) {
            mHandler.post(new Runnable() {
                public void run() {
                    loginStatusChanged(accountType, isLoggedIn, login, peltenorUserAccessToken);
                }
            });
            return;
        }
        try {
            if (eventListener != null)
                eventListener.loginStatusChanged(accountType, isLoggedIn, login, peltenorUserAccessToken);
        } catch (Exception e) {
        }
    }

    // Server API section

    /**
     * Collection of functions for Private Application Search API.
     */
    public static final String FILTER_QUERY = "query";
    public static final String FILTER_URL = "url";
    public static final String FILTER_META_KEYWORDS = "metaKeywords";
    public static final String FILTER_PLATFORM = "platform";
    public static final String FILTER_STORE = "store";
    public static final String FILTER_PRICE = "price";
    /**
     * Values for FILTER_PRICE.
     */
    public static final String FILTER_PRICE_FREE = "free";
    public static final String FILTER_PRICE_PAID = "paid";
    public static final String FILTER_CATEGORIES = "categories";
    public static final String FILTER_TAGS = "tags";

    /**
     * Search applications according to filter, order by `orderField`
     * and fetch slice of `sliceLength` length of the search results, starting from `pageNumber`.
     *
     * `filter` holds search parameters; possible keys are the FILTER_* constants:
     * > * query: Search the application, using `query` as key.
     * > * url: Search the application, using `url` as key.
     * > * metaKeywords: Search the application, using `metaKeywords` as key.
     * > * platform: Search the application, based on software platform
     * > * store: Search the application, based on issuing software store
     * > * price: Search the application, based on current price
     * > * categories: Search the application, based on application category
     * > * tags: Search the application, based on application tags
     *
     * The response string is passed to the callback.
     *
     * @param filter {Bundle} set of (name, value) pairs for search parameters
     * @param orderField
     * @param pageNumber
     * @param sliceLength
     * @param callback
     * @throws Exception
     */
    public void searchApplications(
            Bundle filter,
            String orderField,
            int pageNumber,
            int sliceLength,
            IServerResponseCallback callback) throws Exception {
    	
        SearchAppsParcel theParcel
                = new SearchAppsParcel(this.connectionUID
                , filter
                , orderField
                , pageNumber
                , sliceLength);
        
        sendRequestToServer(theParcel, callback);
    }

    /**
     * Search applications according to query
     *
     * @param query
     * @param sliceLength
     * @param platform
     * @param callback
     * @throws Exception
     */
    public void quickSearchApplications(
            String query,
            int sliceLength,
            String platform,
            IServerResponseCallback callback) throws Exception {
        QuickSearchParcel theParcel =
                new QuickSearchParcel(this.connectionUID
                        , query
                        , sliceLength
                        , platform);

        sendRequestToServer(theParcel, callback);
    }

    /**
     * Get the fully detailed application information object
     *
     * @param appDbId - ID of the application
     */
    public void getApplicationDetails(
            String appDbId,
            IServerResponseCallback callback) throws Exception {
        GetAppFullDetailsParcel theParcel =
                new GetAppFullDetailsParcel(this.connectionUID
                        , appDbId);

        sendRequestToServer(theParcel, callback);
    }

    /**
     * Get the list of categories
     * @param callback
     * @throws Exception
     */
    public void getCategories(IServerResponseCallback callback) throws Exception {
        GetCategoriesParcel theParcel =
                new GetCategoriesParcel(this.connectionUID);

        sendRequestToServer(theParcel, callback);
    }


    // API-v2 public interface
    public void searchApplications(
            int partnerId,
            int channelId,
            Bundle optionalProperties,
            Bundle filter,
            int offset,
            int size,
            IServerResponseCallback callback) throws Exception {
        searchApplications(partnerId, channelId, optionalProperties, filter, offset, size, 0, 0, false, callback);
    }

    /**
     * The form the app grid calls: also pages the sponsored results by adOffset and adSize, and
     * with sponsoredOnly asks for sponsored results alone.
     */
    public void searchApplications(
            int partnerId,
            int channelId,
            Bundle optionalProperties,
            Bundle filter,
            int offset,
            int size,
            int adOffset,
            int adSize,
            boolean sponsoredOnly,
            IServerResponseCallback callback) throws Exception {
        // API-v2 parcels also carry the client id and API key checked in the constructor.
        AppSearchParcel theParcel
                = new AppSearchParcel(this.connectionUID
                , this.mClientId
                , this.mApiKey
                , partnerId
                , channelId
                , optionalProperties
                , filter
                , offset
                , size
                , adOffset
                , adSize
                , sponsoredOnly);

        sendRequestToServer(theParcel, callback);
    }

    public void searchApplicationClick(
            int partnerId,
            int channelId,
            Bundle optionalProperties,
            String appId,
            String searchToken,
            IServerResponseCallback callback) throws Exception {
        // Reports a click on a result; searchToken and appId come from a prior API-v2 search
        // response.
        AppSearchClickedParcel theParcel
                = new AppSearchClickedParcel(this.connectionUID
                , this.mClientId
                , this.mApiKey
                , partnerId
                , channelId
                , optionalProperties
                , appId
                , searchToken);

        sendRequestToServer(theParcel, callback);
    }
}
