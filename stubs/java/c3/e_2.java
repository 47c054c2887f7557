// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): an executor that runs each command at once.
package c3;

import java.util.concurrent.Executor;

public final class e_2 implements Executor {
    public static final e_2 d = new e_2();

    @Override public void execute(Runnable r) { r.run(); }
}
