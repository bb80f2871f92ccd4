package com.peltenor.sdk.service.cache;

import android.text.TextUtils;

import com.peltenor.sdk.parcel.RequestParcel;
import com.peltenor.sdk.parcel.app.AddApplicationsParcel;
import com.peltenor.sdk.parcel.app.UpdateAppStatisticsParcel;
import com.peltenor.sdk.service.parcel.LoginParcel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ParcelCache is internal storage of parcels requests and responses.
 */
public class ParcelCache extends HashMap<Integer, LinkedList<RequestParcel>> {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -5163282864991506278L;

    private static final String TAG = ParcelCache.class.getSimpleName();

    /**
     * Parcels that are never stored in the cache.
     */
    private static final Map<String, String> NONSTORABLE_PARCELS = new HashMap<String, String>();
    /**
     * Cache bounds, after that old parcels are removed.
     */
    private static final long INTERVAL_TO_KEEP_CACHE = 1000 * 3600;
    /**
     * Number of parcels that cache keep. If amount parcels in cache will be
     * more that this value, parcels that received response > INTERVAL_TO_KEEP_CACHE
     * time, will be removed.
     */
    private static final int MAX_PARCELS_IN_CACHE = 1000;
    /**
     * A static monitor, so every ParcelCache instance serialises on the same lock.
     */
    private static final Object LOCK = ParcelCache.class;
    private static final Map<String, String> NEUTRAL_POST_PARCELS = new HashMap<String, String>();
    private static final Map<String, String> STORABLE_POST_PARCELS = new HashMap<String, String>();

    // static fields initialization
    static {
        NONSTORABLE_PARCELS.put(LoginParcel.class.getSimpleName(), LoginParcel.class.getSimpleName());

        // Neutral POST parcels are neither stored nor cause the cache to be cleared. Only the keys
        // of these maps are consulted.
        NEUTRAL_POST_PARCELS.put(UpdateAppStatisticsParcel.class.getSimpleName(),
                UpdateAppStatisticsParcel.class.getName());
        NEUTRAL_POST_PARCELS.put(AddApplicationsParcel.class.getSimpleName(),
                AddApplicationsParcel.class.getName());

        // These POST parcels are cached like GET parcels.
        STORABLE_POST_PARCELS.put("GetAppListByIdParcel", "GetAppListByIdParcel");
        STORABLE_POST_PARCELS.put("GetUserProfilesParcel", "GetUserProfilesParcel");
    }

    /**
     * Remove parcel p from the list. If list is empty after
     * removing p and tryToRemoveList = true, method removes the list from the cache.
     * <p/>
     * This method is not thread safe it means that you have to be sure that
     * only one thread clear the cache.
     *
     * @param list            list that contains parcel p.
     * @param p               parcel that will be removed from the list.
     * @param tryToRemoveList if it is true, this method will try to remove list
     *                        from the cache when list will be empty after removing parcel p.
     */
    private void removeParcel(Integer hash, LinkedList<RequestParcel> list, RequestParcel p, boolean tryToRemoveList) {
        list.remove(p);
        if (list.isEmpty() && tryToRemoveList) {
            remove(hash);
        }
    }

    /**
     * Remove list of parcels from the given list.. If list is empty after
     * removing parcels affectedParcels, this method removes the list from the cache.
     * <p/>
     * This method is no thread safe it means that you have to be sure that
     * only one thread clear the cache.
     *
     * @param list          list that contains parcels that have to be removed.
     * @param affectedParcels list of parcels that have to be removed.
     */
    private void removeParcels(Integer hash, LinkedList<RequestParcel> list, LinkedList<RequestParcel> affectedParcels) {
        for (RequestParcel p : affectedParcels) {
            list.remove(p);
        }

        if (list.isEmpty()) {
            remove(hash);
        }
    }

    /**
     * Add parcel to the cache. It means that this request and it's response
     * are stored and in this case any request which have the some as parcel
     * parameter logical sense
     *
     * @param parcel RequestParcel which we will want to store in the cache.
     */

    private void addParcelToCache(RequestParcel parcel) {

        // remove old parcels, if amount countStoredParcels more than max allowed additional parcels
        if (size() > MAX_PARCELS_IN_CACHE) {
            // size() counts hash buckets, not parcels, so up to 1000 buckets may hold more than
            // 1000 parcels. This check runs outside LOCK. The sweep also drops parcels that have
            // no response yet.
            removeOldParcels(INTERVAL_TO_KEEP_CACHE);
        }
        String affectedParcels = parcel.getAffectedParcels();
        // The value is a comma-separated list of class names. split does not trim, so "A, B"
        // yields " B", which matches no class name. These parcels are removed before the new one
        // is added, so a parcel that lists its own class is not evicted by itself.
        if (!TextUtils.isEmpty(affectedParcels)) {
            removeAffectedParcels(Arrays.asList(affectedParcels.split(",")));
        }

        synchronized (LOCK) {
            Integer hash = parcel.hashCode();

            LinkedList<RequestParcel> list = null;
            if (containsKey(hash)) {

                list = get(hash);
                for (RequestParcel p : list) {
                    if (parcel.equals(p)) {

                        // The very same instance is already cached, so it is neither removed nor
                        // compressed again.
                        if (parcel == p) {
                            return;
                        }

                        // Pass false so the bucket stays in the map: the new parcel is added to
                        // this same list right after. If the list were dropped here, the add would
                        // go to a detached list.
                        removeParcel(hash, list, p, false);
                        // Leave the loop at once, because iterating on after list.remove would
                        // throw ConcurrentModificationException.
                        break;
                    }
                }
            } else {
                list = new LinkedList<RequestParcel>();
                // The key is an Integer, so this resolves to HashMap.put, not put(RequestParcel).
                put(hash, list);
            }
            // Only a parcel that is newly stored reaches this call.
            parcel.comress();
            list.add(parcel);
        }
    }

    /**
     * Add new parcel to cache, if parcel can be stored in cache or clean the cache.
     *
     * @param parcel parcel which will be stored in cache or which will be a reason to clear the cache.
     */
    public void put(RequestParcel parcel) {

        // These parcels are ignored completely. They neither get stored nor clear the cache.
        if (parcel == null || parcel.isFileParcel() || NONSTORABLE_PARCELS.containsKey(parcel.getParcelClassName())) {
            return;
        }

        switch (parcel.getType()) {
            case Get:
                addParcelToCache(parcel);
                break;
            case Post:
                if (STORABLE_POST_PARCELS.containsKey(parcel.getParcelClassName())) {
                    addParcelToCache(parcel);
                } else if (!NEUTRAL_POST_PARCELS.containsKey(parcel.getParcelClassName())) {
                    // Any POST that is neither storable nor neutral empties the whole cache.
                    clear();
                }
                break;
            default:
                // should clear cache
                clear();
                break;
        }
    }

    /**
     * Get copy of parcel templateParcel from cache. If there is not parcel with
     * the attributes of templateParcel method returns null.
     *
     * @param templateParcel parcel with template attributes that we want to have.
     * @return RequestParcel copy of parcel that is stored in the cache or null.
     */
    public RequestParcel get(RequestParcel templateParcel) {

        if (templateParcel == null) {
            return null;
        }

        RequestParcel result = null;
        // Get parcels and the storable POST parcels are looked up; every other type returns null.
        switch (templateParcel.getType()) {
            case Post:
                if (!STORABLE_POST_PARCELS.containsKey(templateParcel.getParcelClassName())) {
                    break;
                }
            case Get:
                synchronized (LOCK) {
                    Integer hash = templateParcel.hashCode();
                    if (containsKey(hash)) {
                        LinkedList<RequestParcel> list = get(hash);
                        for (RequestParcel p : list) {
                            if (templateParcel.equals(p)) {

                                // Check the date when response was received
                                if (p.getResponseReceived() != 0) {
                                    // INTERVAL_TO_KEEP_CACHE is 1000 * 3600 ms, one hour. A
                                    // response received 3,600,001 ms ago counts as expired and the
                                    // parcel is removed.
                                    long currentTime = System.currentTimeMillis();

                                    // All are ok use this parcel and break the loop.
                                    if (currentTime - p.getResponseReceived() <= INTERVAL_TO_KEEP_CACHE) {
                                        try {
                                            // Callers get a clone. If the clone fails or has an
                                            // empty class name, the result is null but the cached
                                            // entry is kept.
                                            result = (RequestParcel) p.clone();
                                            if (TextUtils.isEmpty(result.getParcelClassName())) {
                                                result = null;
                                            }
                                            if (result != null) {
                                                // The clone takes its application from the template,
                                                // not from the cached parcel.
                                                result.setApplication(templateParcel.getApplication());
                                            }
                                            break;
                                        } catch (Exception ex) {
                                            result = null;
                                            break;
                                        }
                                    }
                                }

                                // The parcel is imposible to use, we have to disqualify it.
                                list.remove(p);
                                // Stop iterating after removal to avoid
                                // ConcurrentModificationException.
                                break;
                            }
                        }
                    }
                    break;
                }
            default:
                result = null;

        }
        return result;
    }

    /**
     * Remove all data from internal storage.
     */
    @Override
    public void clear() {
        synchronized (LOCK) {
            super.clear();
        }
    }

    /**
     * Remove old parcels from the cache. This method assumes that parcel
     * is old when delta between now and response of this parcel is beggner
     * than keepInterval.
     *
     * @param keepInterval interval to keep parcel into cache.
     */
    public void removeOldParcels(long keepInterval) {

        long currentTime = System.currentTimeMillis();

        LinkedList<RequestParcel> affectedParcels = new LinkedList<RequestParcel>();
        synchronized (LOCK) {
            // copy of the keys, because emptied lists are removed while iterating
            Set<Integer> keySet = new HashSet<Integer>(keySet());
            for (Integer key : keySet) {
                LinkedList<RequestParcel> list = get(key);
                affectedParcels.clear();
                for (RequestParcel p : list) {
                    // A zero response time means no response was received, so such parcels are
                    // always treated as old.
                    if (p.getResponseReceived() == 0 || currentTime - p.getResponseReceived() > keepInterval) {
                        affectedParcels.add(p);
                    }
                }
                if (!affectedParcels.isEmpty()) {
                    removeParcels(key, list, affectedParcels);
                }
            }
        }
    }

    /**
     * Remove parecls with class name contained in affectedParcels.
     *
     * @param affetctedParcels list of parcels that should be cleared from the cache.
     */
    public void removeAffectedParcels(List<String> affetctedParcels) {

        LinkedList<RequestParcel> affectedParcels = new LinkedList<RequestParcel>();
        synchronized (LOCK) {
            // copy of the keys, because emptied lists are removed while iterating
            Set<Integer> keySet = new HashSet<Integer>(keySet());
            for (Integer key : keySet) {
                LinkedList<RequestParcel> list = get(key);
                affectedParcels.clear();
                for (RequestParcel p : list) {
                    String className = p.getParcelClassName();
                    for (String affectedClassName : affetctedParcels) {
                        // The match is exact and case-sensitive against getParcelClassName().
                        if (className.equals(affectedClassName)) {
                            affectedParcels.add(p);
                            // Stop at the first matching name so each parcel is added only
                            // once.
                            break;
                        }
                    }
                }
                if (!affectedParcels.isEmpty()) {
                    removeParcels(key, list, affectedParcels);
                }
            }
        }

    }

}
