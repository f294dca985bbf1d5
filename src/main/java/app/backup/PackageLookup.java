package app.backup;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.io.File;

/**
 * Storage locations as saved in the settings: a filesystem path, or a serialized document chain.
 * Also finds the app that provides a document URI.
 */
public final class PackageLookup {
    public static StorageFile resolve(String saved) {
        return saved.startsWith("/") ? new RawFile(new File(saved)) : DocFile.parseChain(saved);
    }

    public static String toPath(StorageFile file) {
        return file.serialize();
    }

    /** The package of the documents provider serving the URI, or null. */
    public static PackageInfo findPackageInfo(Uri uri) {
        PackageManager pm = AppContext.appContext.getPackageManager();
        ProviderInfo provider = pm.resolveContentProvider(uri.getAuthority(), 0);
        if (provider == null) return null;
        try {
            return pm.getPackageInfo(provider.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The provider's app label, or the URI authority when the provider is unknown. */
    public static String getLabel(Uri uri, PackageInfo info) {
        return info != null
            ? info.applicationInfo.loadLabel(AppContext.appContext.getPackageManager()).toString()
            : uri.getAuthority();
    }
}
