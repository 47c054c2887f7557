/*
 * Registers TrackPlugin before super.onCreate builds the bridge, so the page can reach it as
 * RwbTrack from its first load.
 */
package in.bravonor.twa;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: the web app's host, with the app's own plugin registered. */
public class MainActivity extends BridgeActivity {
  @Override public void onCreate(Bundle savedInstanceState) {
    registerPlugin(TrackPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
