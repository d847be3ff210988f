/*
 * Four plain enum constants with no fields or methods; NONE is an ordinary value, distinct from a
 * null reference.
 */
package com.belribex.scancode.decoding;

public enum IntentSource {
  NATIVE_APP_INTENT,
  PRODUCT_SEARCH_LINK,
  ZXING_LINK,
  NONE
  
}
