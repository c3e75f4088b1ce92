/*
 * Keeps one shared Hashtable whose entries are nested tables keyed by id, and reads Bitmaps and
 * Strings from it after setTable supplies it.
 */
package com.soltato.lib_passcode.util;

import android.graphics.Bitmap;

import java.util.Hashtable;

public final class DataCache {
  private Hashtable table = null;
  private static DataCache instance = null;

  /**
   * Creates the instance on first call; later calls return the same one.
   */
  public static DataCache getInstance() {
    if (instance == null) {
      instance = new DataCache();
    }
    return instance;
  }

  public final void setTable(Hashtable table) {
    this.table = table;
  }

  public final boolean isInitialized() {
    return table != null;
  }

  public final Bitmap getBitmap(String id) {
    return (Bitmap) lookup(id, "data");
  }

  public final String getValue(String id, String param) {
    return (String) lookup(id, param);
  }

  /**
   * Reads the top level, not a nested table; table must be set first.
   */
  public final String getString(String param) {
    return (String) table.get(param);
  }

  // Looks up a value in the nested table stored under the given id
  private Object lookup(String id, String param) {
    if (table.containsKey(id)) {
      return ((Hashtable) table.get(id)).get(param);
    }
    return null;
  }
}
