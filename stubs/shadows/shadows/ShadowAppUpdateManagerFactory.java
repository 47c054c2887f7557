// Stand-in for the Play Store's in-app updates, which Robolectric lacks: the factory hands out the
// app-update library's own fake manager, which answers "no update available" unless a test's own
// call sets an update on store(). Registered in robolectric.properties.
package shadows;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * create returns one shared FakeAppUpdateManager with no Play Store behind it, until Robolectric's
 * reset between tests clears it.
 */
@Implements(value = AppUpdateManagerFactory.class, isInAndroidSdk = false)
public class ShadowAppUpdateManagerFactory {
  private static FakeAppUpdateManager store;

  @Implementation
  protected static AppUpdateManager create(Context context) { return store(context); }

  /** The store's update state, for a test to set. */
  public static synchronized FakeAppUpdateManager store(Context context) {
    if (store == null) store = new FakeAppUpdateManager(context.getApplicationContext());
    return store;
  }

  @Resetter
  public static synchronized void reset() { store = null; }
}
