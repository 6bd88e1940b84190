package com.velteno.liboffers.user;

import android.content.Context;

import com.velteno.liboffers.http.Cache;

/**
 * Wires a UuidManager with its context and the library's cache.
 */
public final class UuidManagerFactory {
    private UuidManagerFactory() {
    }

    public static UuidManager create(Context context) {
        UuidManager uuidManager = new UuidManager();
        uuidManager.context = context;
        uuidManager.cache = new Cache(context);
        return uuidManager;
    }
}
