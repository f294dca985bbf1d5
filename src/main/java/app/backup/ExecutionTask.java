package app.backup;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/** Runs a request as a future task and hands its result or error to the callbacks when done. */
public class ExecutionTask<E extends BoxObject> extends FutureTask<E> {
    public interface Callback<E extends BoxObject> {
        void onResult(UploadResult<E> result);
    }

    private final ApiRequest request;
    private final ArrayList<Callback<E>> callbacks = new ArrayList<Callback<E>>();

    public ExecutionTask(Class<E> type, ApiRequest request) {
        super(() -> (E) request.execute());
        this.request = request;
    }

    public final ExecutionTask<E> addCallback(Callback<E> callback) {
        callbacks.add(callback);
        return this;
    }

    @Override
    protected final void done() {
        E result = null;
        Exception error = null;
        try {
            result = get();
        } catch (ExecutionException e) {
            error = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } catch (Exception e) {
            error = e;
        }
        for (Callback<E> c : callbacks) c.onResult(new UploadResult<E>(result, error, request));
    }
}
