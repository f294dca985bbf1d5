/*
 * Wraps a RemoteCallback in a RemoteProxy and returns it typed as Object; the callback answers
 * value, action and list requests keyed by integer ids.
 */
package app.backup;

import android.os.Bundle;

import java.util.List;

class RemoteProxyFactory {
    interface RemoteCallback {
        Object getValue(int id);

        boolean perform(int id, int action, Bundle arguments);

        List<Object> getList(String text, int id);
    }

    public static Object create(final RemoteCallback callback) {
        return new RemoteProxy(callback);
    }

}
