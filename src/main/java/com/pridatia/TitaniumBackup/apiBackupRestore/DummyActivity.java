/*
 * An empty Activity subclass that adds nothing to the platform's default behavior.
 */
package com.pridatia.TitaniumBackup.apiBackupRestore;

public final class DummyActivity extends android.app.Activity {
}
