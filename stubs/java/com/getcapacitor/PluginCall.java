// Stand-in for Capacitor's Android runtime: one call from the page, its data and its outcome,
// which the host (BridgeActivity) hands back to the caller.
package com.getcapacitor;

/**
 * Resolve and reject here only record the outcome for getResult and the error getters, where
 * Capacitor's PluginCall sends it back to the page's promise.
 */
public class PluginCall {
  private final JSObject data;
  private boolean done;
  private JSObject result;
  private String errorMessage, errorCode;

  public PluginCall(JSObject data) { this.data = data; }

  public JSObject getData() { return data; }

  public String getString(String name) {
    Object v = data.opt(name);
    return v instanceof String ? (String) v : null;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object v = data.opt(name);
    return v instanceof Boolean ? (Boolean) v : defaultValue;
  }

  public void resolve() { resolve(new JSObject()); }

  public void resolve(JSObject data) { done = true; result = data; }

  public void reject(String msg) { reject(msg, null); }

  public void reject(String msg, String code) { done = true; errorMessage = msg; errorCode = code; }

  /** True once the plugin resolved or rejected the call. */
  public boolean isDone() { return done; }

  /** The resolved data; null while pending or when rejected. */
  public JSObject getResult() { return result; }

  public String getErrorMessage() { return errorMessage; }

  public String getErrorCode() { return errorCode; }
}
