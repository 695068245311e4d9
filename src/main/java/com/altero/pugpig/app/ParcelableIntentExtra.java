/*
 * Carries an arbitrary object, such as a Method, inside an Intent by parcelling only a lookup key.
 * The object is kept in a static map, so it resolves only within the same process. Keys have the
 * form "depth:seed", where depth is the intentStack size at write time. pushIntent and popIntent
 * keep that stack, and each successful pop removes map entries written at deeper levels.
 */
package com.altero.pugpig.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ParcelableIntentExtra implements Parcelable
{
  private Object object;
  final static ArrayList<String> intentStack = new ArrayList<>(8);
  final static HashMap<String, Object> hashMap = new HashMap<>(8);
  private static long hashSeed = 0;

  static void pushIntent(String intentString)
  {
    intentStack.add(intentString);
  }

  static void popIntent(String intentString)
  {
    // Pops only when the top entry equals intentString; an empty stack or a different top leaves
    // everything unchanged.
    if (intentStack.size() > 0 && intentStack.get(intentStack.size() - 1).equals(intentString)) {
      intentStack.remove(intentStack.size() - 1);
      clearUnusedParcels();
    }
  }

  public ParcelableIntentExtra(Object object)
  {
    this.object = object;
  }

  private ParcelableIntentExtra(Parcel in)
  {
    readFromParcel(in);
  }

  public Object object() 
  {
    return object;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    put(out);
  }

  private void readFromParcel(Parcel in)
  {
    get(in);
  }

  public static final Parcelable.Creator<ParcelableIntentExtra> CREATOR = new Parcelable.Creator<ParcelableIntentExtra>() {

    @Override
    public ParcelableIntentExtra createFromParcel(Parcel parcel)
    {
      return new ParcelableIntentExtra(parcel);
    }

    @Override
    public ParcelableIntentExtra[] newArray(int size)
    {
      return new ParcelableIntentExtra[size];
    }
  };

  // Only a lookup key is written to the parcel; the object itself stays in hashMap
  private synchronized void put(Parcel out)
  {
    // Example: with two intents on the stack and hashSeed 5 the key is "2:5". The seed then
    // becomes 6, so every write gets a fresh key.
    String hash = String.valueOf(intentStack.size()) + ':' + String.valueOf(hashSeed);
    out.writeString(hash);
    hashMap.put(hash, object);
    hashSeed++;
  }

  private synchronized void get(Parcel in)
  {
    String hash = in.readString();
    // An unknown key, such as one from before a reset, leaves object null.
    object = hashMap.get(hash);
  }

  // Drops entries stored at an intent stack depth deeper than the current one
  private static void clearUnusedParcels()
  {
    Set<String> keySet = hashMap.keySet();
    // Keys are copied to an array first so entries can be removed while looping.
    String[] keys = keySet.toArray(new String[hashMap.size()]);
    for (String key : keys) {
      int index = key.indexOf(':');
      int intentStackSize = Integer.parseInt(key.substring(0, index));
      // Example: after a pop to size 1, "2:5" is removed and "1:3" is kept.
      if (intentStackSize > intentStack.size()) {
          hashMap.remove(key);
      }
    }
  }
}
