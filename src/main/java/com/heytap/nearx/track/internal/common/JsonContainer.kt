/*
 * Wraps a parsed JSONObject and reads fields with fallback defaults instead of exceptions. A key
 * that is absent or mapped to JSON null gives null, false or zero, and a value of the wrong type
 * is caught and turned into the same default. Instances come only from create.
 */
package com.heytap.nearx.track.internal.common

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonContainer private constructor(private val jsonObject: JSONObject) {

  /**
   * JSONObject.isNull is true both for an absent key and for one mapped to JSONObject.NULL.
   */
  fun isEmpty(name: String): Boolean {
    return jsonObject.isNull(name)
        || jsonObject.opt(name) == null
  }


  fun getJSONObject(name: String): JSONObject? {
    return if (isEmpty(name)) {
      null
    } else {
      jsonObject.optJSONObject(name)
    }
  }

  fun getString(name: String): String? {
    return if (isEmpty(name)) {
      null
    } else {
      // optString turns a non-string value into its text, so a stored 5 comes back as "5".
      jsonObject.optString(name)
    }
  }

  fun getBoolean(name: String): Boolean {
    return try {
      if (isEmpty(name)) {
        false
      } else {
        // Also accepts the strings "true" and "false" in any case; any other value throws and is
        // caught, giving false.
        jsonObject.getBoolean(name)
      }
    } catch (e: JSONException) {
      false
    }

  }

  fun getInt(name: String): Int {
    return try {
      if (isEmpty(name)) {
        0
      } else {
        // Numbers and numeric strings are converted, and fractions are truncated, so 3.9 gives 3.
        jsonObject.getInt(name)
      }
    } catch (e: JSONException) {
      0
    }

  }


  fun getLong(name: String): Long {
    return try {
      if (isEmpty(name)) {
        0L
      } else {
        jsonObject.getLong(name)
      }
    } catch (e: JSONException) {
      0
    }

  }

  fun getDouble(name: String): Double {
    return try {
      if (isEmpty(name)) {
        0.0
      } else {
        jsonObject.getDouble(name)
      }
    } catch (e: JSONException) {
      0.0
    }

  }

  fun getFloat(name: String): Float {
    return try {
      if (isEmpty(name)) {
        0.0f
      } else {
        // The value is read as a double and then narrowed, so any precision beyond Float is lost.
        jsonObject.getDouble(name).toFloat()
      }
    } catch (e: JSONException) {
      0.0f
    }

  }

  fun getJSONArray(name: String): JSONArray? {
    return try {
      if (isEmpty(name)) {
        null
      } else {
        // Throws when the value is not an array; the catch below turns that into null.
        jsonObject.getJSONArray(name)
      }
    } catch (e: JSONException) {
      null
    }

  }

  override fun toString(): String {
    return jsonObject.toString()
  }

  companion object {

    /**
     * The JSONObject constructor throws JSONException on malformed text, and it is not caught
     * here.
     */
    fun create(jsonString: String): JsonContainer {
      return JsonContainer(JSONObject(jsonString))
    }
  }
}
