/*
 * Maps app stores to their display resources, web domains and store-app packages, and builds
 * Intents that open an app's store page. The lookup methods pick a market from a platform plus a
 * market id, numeric store id or URL. installApplication resolves a market by position, checks
 * with the PackageManager whether that store's own client app is installed, and builds a
 * store-specific Intent. When the store app is missing or anything inside fails, it falls back to
 * webIntent on the given web address.
 */
package com.peltenor.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.sdk.R;

public enum SoftwareMarkets {
    /**
     * Default and iTunes have no client package, so isMarketClientAppInstalled is false for them
     * and installApplication goes to the web fallback.
     */
    Default(
            SoftwareMarkets.API_DEFAULT,
            R.string.airm_market_default, //name
            R.drawable.airm_market_ios, //image,
            null,
            null),
    iTunes(
            SoftwareMarkets.API_ITUNES,
            R.string.airm_market_itunes, //name
            R.drawable.airm_market_ios, //image,
            "itunes.com",
            null),
    GooglePlay(
            SoftwareMarkets.API_GOOGLE_PLAY,
            R.string.airm_market_google_play, //name
            R.drawable.airm_market_google, //image,
            "play.google.com",
            "com.android.vending"),
    Amazon(
            SoftwareMarkets.API_AMAZON,
            R.string.airm_market_amazon, //name
            R.drawable.airm_market_amazon, //image,
            "amazon.com",
            "com.amazon.venezia"),
    Nook(
            SoftwareMarkets.API_NOOK,
            R.string.airm_market_nook, //name
            R.drawable.airm_market_nook, //image,
            "barnesandnoble.com",
            "com.bn.sdk.shop"),
    Wandoujia(
            SoftwareMarkets.API_WANDOUJIA,
            R.string.airm_market_wandoujia, //name
            R.drawable.airm_market_wandoujia, //image,
            "wandoujia.com",
            "com.wandoujia.phoenix2");

    private static final String TAG = SoftwareMarkets.class.getSimpleName();

    /**
     * These ids match the declaration order (Default is 0 through Wandoujia at 5). getMarketByStore
     * matches on apiId while installApplication indexes by ordinal, so renumbering or reordering
     * breaks one of them.
     */
    public static final int API_DEFAULT = 0;
    public static final int API_ITUNES = 1;
    public static final int API_GOOGLE_PLAY = 2;
    public static final int API_AMAZON = 3;
    public static final int API_NOOK = 4;
    public static final int API_WANDOUJIA = 5;

    private final int nameId;
    private final int imageId;
    private final int apiId;
    /**
     * A domain fragment that getMarket looks for inside a URL; only the Amazon and Nook values are
     * searched.
     */
    private final String url;
    /**
     * Package of the store's own app, checked by isMarketClientAppInstalled before a
     * store-specific Intent is built.
     */
    private final String clientAppPackage;

    private SoftwareMarkets(int apiId, int nameId, int imageId, String url, String clientAppPackage) {
        this.apiId = apiId;
        this.nameId = nameId;
        this.imageId = imageId;
        this.url = url;
        this.clientAppPackage = clientAppPackage;
    }

    public int getApiId() {
        return apiId;
    }

    public int getNameId() {
        return nameId;
    }

    public int getImageId() {
        return imageId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * On Android, marketId must not be null because contains is called on it.
     */
    public static SoftwareMarkets getMarketByMarketId(Platforms platform, String marketId) {
        switch (platform) {
            case iOS:
                return iTunes;
            case Android:
                // A dotted id such as a package name is treated as Google Play; any id without a
                // dot is taken as Amazon.
                if (marketId.contains(".")) {
                    return GooglePlay;
                }

                return Amazon;
            default:
                return Default;
        }
    }

    public static SoftwareMarkets getMarketByStore(Platforms platform, int market) {

        // An id with no match, such as 9, leaves the result as Default.
        SoftwareMarkets result = Default;
        for (SoftwareMarkets m : values()) {
            if (m.getApiId() == market) {
                result = m;
                break;
            }
        }
        return result;
    }

    /**
     * Checks Amazon before Nook and defaults to GooglePlay, so an Android URL never maps to
     * Wandoujia here; url must be non-null on Android.
     */
    public static SoftwareMarkets getMarket(Platforms platform, String url) {
        switch (platform) {
            case iOS:
                return iTunes;
            case Android:
                if (url.contains(Amazon.url)) {
                    return Amazon;
                }

                if (url.contains(Nook.url)) {
                    return Nook;
                }

                return GooglePlay;
            default:
                return Default;
        }
    }

    public boolean isMarketClientAppInstalled(Context context) {
        boolean result = false;
        if (!TextUtils.isEmpty(clientAppPackage)) {
            result = isApplicationInstalled(context, clientAppPackage);
        }
        return result;
    }

    /**
     * The flag 0 asks for no extra metadata; a NameNotFoundException means the package is absent
     * and yields false.
     */
    public static boolean isApplicationInstalled(Context context, String packageName) {
        boolean result = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (info != null) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }


    /**
     * Returns null when appId is empty, or when the store app is missing and web is empty; callers
     * must handle a null Intent.
     */
    public static Intent installApplication(Context context, String appId, int market, String web) throws Exception {
        Intent installIntent = null;
        try {
            if (!TextUtils.isEmpty(appId)) {

                try {
                    // An index outside 0 to 5 throws, and the inner catch turns that into the web
                    // fallback rather than an error.
                    SoftwareMarkets softwareMarket = SoftwareMarkets.values()[market];

                    if (softwareMarket.isMarketClientAppInstalled(context)) {
                        switch (softwareMarket) {
                            case Amazon://amzn://apps/android?p=<the package name>
                                Uri uri;
                                // A dotted id is sent as a package name (p=), anything else as an
                                // ASIN (asin=).
                                if (appId.contains(".")) {
                                    uri = Uri.parse("amzn://apps/android?p=" + appId);
                                } else {
                                    uri = Uri.parse("amzn://apps/android?asin=" + appId);
                                }
                                installIntent = new Intent(Intent.ACTION_VIEW, uri);
                                break;
                            // Uses the Nook shop's details action with the id passed as the EAN
                            // extra, not a URI.
                            case Nook: //BN uses ean to identify products
                                installIntent = new Intent();
                                installIntent.setAction("com.bn.sdk.shop.details");
                                installIntent.putExtra("product_details_ean", appId);
                                break;

                            // Only GooglePlay and Wandoujia reach this branch, because the other
                            // markets with a client package have their own cases.
                            default:
                                Uri fallbackUri = Uri.parse("market://details?id=" + appId);
                                installIntent = new Intent(Intent.ACTION_VIEW, fallbackUri);
                                break;
                        }

                        // The new-task flag lets a non-Activity context start these Intents; every
                        // store branch sets installIntent, so it is not null here.
                        installIntent.setFlags(installIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        if (!TextUtils.isEmpty(web)) {
                            installIntent = webIntent(web);
                        }
                    }
                } catch (Exception ex1) {
                    // Any failure while building the store Intent falls back to the web address
                    // when one is given.
                    if (!TextUtils.isEmpty(web)) {
                        installIntent = webIntent(web);
                    }
                }
            }
        } catch (Exception ex) {
            // Only exceptions escaping the inner fallback reach here; they are logged and passed
            // on to the caller.
            Log.d(TAG, "installApplication", ex);
            throw ex;
        }

        return installIntent;
    }

    /**
     * Views the URL in a new task, with http:// added when it has no scheme.
     */
    public static Intent webIntent(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
