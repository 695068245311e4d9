/*
 * Passes an object through a Parcel by reference instead of by value. Writing stores the object in
 * a static map under a running key and writes only the key. Reading takes the object back out by
 * key and removes the entry. This works only within one process, and each written parcel yields
 * the object once; a second read gets null.
 */
package com.altero.pugpig.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ParcelableObject implements Parcelable {
    private Object object;

    private static final HashMap<Long, Object> hashMap = new HashMap<>(3);

    private static long hashKey = 0;

    public ParcelableObject(Object object) {
        this.object = object;
    }

    private ParcelableObject(Parcel in) {
        readFromParcel(in);
    }

    public Object object() {
        return object;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        put(out);
    }

    public static final Parcelable.Creator<ParcelableObject> CREATOR
            = new Parcelable.Creator<ParcelableObject>() {
        public ParcelableObject createFromParcel(Parcel in) {
            return new ParcelableObject(in);
        }

        public ParcelableObject[] newArray(int size) {
            return new ParcelableObject[size];
        }
    };

    private void readFromParcel(Parcel in) {
        get(in);
    }

    synchronized private void put(Parcel out) {
        out.writeLong(hashKey);
        hashMap.put(hashKey, object);
        // The key grows by one per write, so each stored object gets a fresh key.
        hashKey++;
    }

    /**
     * Removal frees the entry on read, so an object written but never read stays in the map.
     */
    synchronized private void get(Parcel in) {
        long key = in.readLong();
        object = hashMap.remove(key);
    }
}
