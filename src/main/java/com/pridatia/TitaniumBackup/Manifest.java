/*
 * Holds a permission name as a string constant for code that checks or requests it.
 */
package com.pridatia.TitaniumBackup;

public final class Manifest {
    public static final class permission {
        public static final String TITANIUM_BACKUP_LICENSE_MANAGER                   = "com.pridatia.permission.TITANIUM_BACKUP_LICENSE_MANAGER";
    }
}
