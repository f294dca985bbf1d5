/*
 * Supplies the Dropbox auth activity with its SecureRandom by handing over the shared instance
 * from SecureRandomSource.
 */
package app.backup;

import com.dropbox.core.android.AuthActivity;

import java.security.SecureRandom;

public final class SecureRandomProvider implements AuthActivity.SecurityProvider {
    @Override
    public final SecureRandom getSecureRandom() {
        return SecureRandomSource.get();
    }
}
