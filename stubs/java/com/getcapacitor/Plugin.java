// Stand-in for Capacitor's Android runtime: the base of a native plugin. The host hands it the
// activity before calling load().
package com.getcapacitor;

import android.content.Context;

import androidx.activity.ComponentActivity;

/**
 * getActivity gives a ComponentActivity here, where Capacitor's gives an AppCompatActivity.
 */
public class Plugin {
  private ComponentActivity activity;

  void attach(ComponentActivity activity) { this.activity = activity; }

  public ComponentActivity getActivity() { return activity; }

  public Context getContext() { return activity; }

  /** Runs once when the host loads the plugin. */
  public void load() { }
}
