package com.jalverel.ceramah.dasad.latif.offline;

/**
 * One cached URI: the name of its file in the cache folder, whether that file is downloaded, its
 * status and a value the client may keep with it.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Never null; "" means no file yet, for which getPath returns "".
     */
    public String filename = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int value;

    /**
     * A fresh item, standing for a URI the cache does not hold.
     */
    public static CacheItem empty() {
        // A new object on each call, so changes to it reach no map.
        return new CacheItem();
    }
}
