// Stand-in for Capacitor's Android runtime: the JSON object passed between page and plugin.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Capacitor's JSObject, getString isn't overridden here, so a missing key throws
 * JSONException instead of giving null.
 */
public class JSObject extends JSONObject {
  public JSObject() { }

  public JSObject(String json) throws JSONException { super(json); }
}
