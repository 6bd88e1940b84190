package com.velteno.liboffers.user;

import android.content.Context;
import android.util.Log;

import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.utils.OffersLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Gives out one UUID per install, made once and kept in the cache for about two years, plus the
 * advertising id when ad tracking is not limited.
 */
public class UuidManager {
    private static final String LOG_TAG = "Offers";

    private static final String CACHE_KEY_USERID = "UserId";
    /**
     * Two years of 365 days, with no allowance for leap days.
     */
    private static final Long DEFAULT_UUID_CACHE_EXPIRATION_TIME_MILLIS = TimeUnit.DAYS.toMillis(2 * 365); // approx 2 years

    private String uuid;
    private String idfa;

    Context context;
    Cache cache;

    /**
     * The advertising identifier for the device. This is obtained from Google Play Services.
     * An advertising identifier may not be avaliable if Google Play Services is unavaliable.
     * Additionally, a device may disabled this identifier, in which case this method will return null.
     *
     */
    public String advertisingIdentifier() {
        // Play Services is asked again on every call, so the result follows the current
        // limit-ad-tracking setting.
        cacheAdvertisingIdentifier();
        return idfa;
    }

    /**
     * Looks in memory, then the cache, then makes a new UUID. Once the field is set, it is
     * returned without checking the cache again.
     */
    public String getUuid() {

        if (uuid != null) {
            return uuid;
        }

        uuid = retrieveUuidFromCache();
        if (uuid != null) {
            OffersLog.d(LOG_TAG, "Using UUID from cache: " + uuid);
        } else {

            // none in cache, create a new one:
            uuid = generateUuid();

            // runtime exception if we failed to find one
            if (null == uuid) {
                throw new IllegalStateException("Failed to obtain UUID");
            }

            // A failed store is only logged, so this instance keeps the UUID but a later instance
            // would make a different one.
            storeUuidInCache(uuid);

            OffersLog.d(LOG_TAG, "Using new UUID: " + uuid);
        }
        return uuid;
    }

    private String retrieveUuidFromCache() {
        String existingUuid = null;
        try {
            Object potentialUuid = cache.getCacheItemForId(CACHE_KEY_USERID);
            if (null == potentialUuid) {
                // throw exception, so process flows through the same as when an exception is thrown
                throw new IllegalArgumentException("No user id item in cache");
            }
            // A cached value that is not a String throws here and ends in the catch, so a new UUID
            // replaces it.
            existingUuid = (String)potentialUuid;
        } catch (Throwable throwable) {
            OffersLog.e(LOG_TAG, "Exception thrown when trying to retrieve the UUID from the cache: " + throwable);
        }
        return existingUuid;
    }

    private void storeUuidInCache(String uuid) {
        try {
            cache.replaceCacheItemForId(CACHE_KEY_USERID, uuid, defaultUUIDExpiryDate());
        } catch (Throwable throwable) {
            OffersLog.e(LOG_TAG, "Failed to store the UUID in the cache: " + throwable);
        }
    }

    private String generateUuid() {
        return UUID.randomUUID().toString();
    }

    private Date defaultUUIDExpiryDate() {
        final Date expiryDate = new Date();
        expiryDate.setTime(expiryDate.getTime() + DEFAULT_UUID_CACHE_EXPIRATION_TIME_MILLIS);
        return expiryDate;
    }

    private void cacheAdvertisingIdentifier() {
        // Cleared first so a failed lookup or limited tracking never leaves an earlier id in
        // place.
        idfa = null;

        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Failed to obtain advertiser id from Google Play Services: " + t);
        }

        if (idInfo != null) {
            if (!idInfo.isLimitAdTrackingEnabled()) {
                this.idfa = idInfo.getId();
                Log.d(LOG_TAG, "Advertising id: "  + this.idfa);
            } else {
                Log.d(LOG_TAG, "Advertising id disabled");
            }
        }
    }

}
