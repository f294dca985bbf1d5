/*
 * Checked exception with no fields, declared by FileStore.openOutput.
 */
package app.backup;

public final class LicenseException extends Exception {
}
