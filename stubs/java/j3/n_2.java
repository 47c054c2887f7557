// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): the executor that runs task listeners on the main thread.
package j3;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class n_2 implements Executor {
    @Override public void execute(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
