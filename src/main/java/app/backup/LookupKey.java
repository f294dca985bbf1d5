/*
 * Declares a final type with a string form and an integer code accessor.
 */
package app.backup;

public final class LookupKey {
   @Override
   public final String toString() {
      throw new RuntimeException("Stub!");
   }

   public final int getCode() {
      throw new RuntimeException("Stub!");
   }
}
