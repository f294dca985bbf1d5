/*
 * Lookup tables that map each enum constant's ordinal to a small case number, for switch
 * statements over FilterDialog.SearchMode and BackupOps.ExternalDataMode. Each entry is set inside
 * its own try, so a constant missing at runtime leaves its slot at 0 instead of failing class
 * initialisation.
 */
package app.backup;

final class SwitchMapHolder2 {
  static final int[] $SwitchMap$app$backup$FilterDialog$SearchMode = new int[FilterDialog.SearchMode.values().length];
  /**
   * Assigned in the static block, after the first table is filled.
   */
  static final int[] $SwitchMap$app$backup$ExternalDataMode;
  static {
    try {
      $SwitchMap$app$backup$FilterDialog$SearchMode[FilterDialog.SearchMode.APP_AND_PACKAGE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$app$backup$FilterDialog$SearchMode[FilterDialog.SearchMode.APP_NAME.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$app$backup$FilterDialog$SearchMode[FilterDialog.SearchMode.PACKAGE_NAME.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    // Sized from values().length so ordinals index it directly; e.g. ENABLED_ALWAYS maps to 1 and
    // ENABLED_IF_SMALLER_THAN_MB to 5.
    $SwitchMap$app$backup$ExternalDataMode = new int[BackupOps.ExternalDataMode.values().length];
    try {
      $SwitchMap$app$backup$ExternalDataMode[BackupOps.ExternalDataMode.ENABLED_ALWAYS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$app$backup$ExternalDataMode[BackupOps.ExternalDataMode.DISABLED_ALWAYS.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$app$backup$ExternalDataMode[BackupOps.ExternalDataMode.ENABLED_IF_IN_LABEL.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$app$backup$ExternalDataMode[BackupOps.ExternalDataMode.ENABLED_IF_NOT_IN_LABEL.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$app$backup$ExternalDataMode[BackupOps.ExternalDataMode.ENABLED_IF_SMALLER_THAN_MB.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
    }
  }
}
