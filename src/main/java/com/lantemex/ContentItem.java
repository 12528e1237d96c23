/*
 * Builds items from JSON objects with id, type and value fields, and filters a JSON array down to
 * the valid ones. Missing fields become empty strings through optString.
 */
package com.lantemex;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class ContentItem {
  enum ItemType {
    INVALID,
    TEXT,
    IMAGE
  }

  private String itemId = "";
  private ItemType type = ItemType.INVALID;
  private String value = "";

  ContentItem(JSONObject json) {
    if (json != null) {
      itemId = json.optString("id");
      try {
        // valueOf throws on an unknown or empty name; the exception is ignored so the type stays
        // INVALID. Locale.US keeps uppercasing the same on every device locale.
        type = ItemType.valueOf(json.optString("type").toUpperCase(Locale.US));
      } catch (Exception _e) {}
      value = json.optString("value");
    }
  }

  public static List parseItems(JSONArray array) {
    List items = new ArrayList();
    if (array != null) {
      int l = array.length();
      for (int i = 0; i < l; i++) {
        // A non-object entry gives null, which leaves the item invalid, so it is skipped.
        ContentItem item = new ContentItem(array.optJSONObject(i));
        if (item.isValid()) {
          items.add(item);
        }
      }
    }
    return items;
  }

  public String getItemId() {
    return itemId;
  }

  public ItemType getType() {
    return type;
  }

  public String getValue() {
    return value;
  }

  public boolean isValid() {
    // The value may be empty; only the type and id decide validity.
    return type != ItemType.INVALID && !TextUtils.isEmpty(itemId);
  }
}
