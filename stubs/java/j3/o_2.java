// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): a task. It completes once, with a result or an
// exception, and calls each listener on its executor, whether it was added before or after.
package j3;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class o_2 {
    private boolean done;
    private Object result;
    private Exception error;
    private final List<Runnable> waiting = new ArrayList<>();

    /** A task already done with the result. */
    public static o_2 done(Object result) {
        o_2 task = new o_2();
        task.setResult(result);
        return task;
    }

    public void setResult(Object value) { complete(value, null); }

    public void setException(Exception e) { complete(null, e); }

    private void complete(Object value, Exception e) {
        List<Runnable> run;
        synchronized (this) {
            if (done) return;
            done = true;
            result = value;
            error = e;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : run) r.run();
    }

    private void whenDone(Runnable r) {
        synchronized (this) {
            if (!done) { waiting.add(r); return; }
        }
        r.run();
    }

    /** Adds a listener for success. */
    public o_2 c(Executor executor, OnSuccessListener<Object> listener) {
        whenDone(() -> { if (error == null) executor.execute(() -> listener.onSuccess(result)); });
        return this;
    }

    /** Adds a listener for failure. */
    public o_2 b(Executor executor, OnFailureListener listener) {
        whenDone(() -> { if (error != null) executor.execute(() -> listener.onFailure(error)); });
        return this;
    }

    /** Chains a continuation, which has nothing to do once the task is done. */
    public o_2 i(Executor executor, Object continuation) { return this; }
}
