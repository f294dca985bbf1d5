/*
 * Wraps a platform provider object whose creation depends on SDK level. From level 16, the
 * no-argument constructor asks RemoteProxyFactory for an object built around a
 * ProviderCallbackAdapter that holds this ProviderCompat. Below 16 the factory returns null, so
 * getWrapped is null. The second constructor stores a given provider as is.
 */
package app.backup;

import android.os.Build;
import android.os.Bundle;

import java.util.List;

public class ProviderCompat {
    
    interface ProviderFactory {
        Object createProvider(ProviderCompat component);
    }

    static class ProviderFactoryBase implements ProviderFactory {
        @Override
        public Object createProvider(ProviderCompat handler) {
            // Null here is what getWrapped returns on levels below 16.
            return null;
        }
    }

    private static ProviderFactory factory;

    static {
        if (Build.VERSION.SDK_INT >= 16) {
            factory = new ProviderFactoryApi16();
        } else {
            factory = new ProviderFactoryBase();
        }
    }

    static class ProviderFactoryApi16 extends ProviderFactoryBase {
        @Override
        public Object createProvider(final ProviderCompat handler) {
            return RemoteProxyFactory.create(new ProviderCallbackAdapter(this, handler));
        }
    }

    private final Object wrapped;

    public ProviderCompat() {
        // The factory receives this before wrapped is assigned, so the adapter holds a reference
        // to the object while it is still being built.
        wrapped = factory.createProvider(this);
    }

    public ProviderCompat(Object provider) {
        wrapped = provider;
    }

    public Object getWrapped() {
        return wrapped;
    }

    public List<CompatInfoWrapper> queryChildren(
            String infoTitle, int virtualContentRoot) {
        // The query methods give null or false unless a subclass overrides them.
        return null;
    }

    public CompatInfoWrapper getItem(int virtualViewId) {
        return null;
    }

    public boolean performAction(
            int virtualViewId, int action, Bundle state) {
        return false;
    }
}
