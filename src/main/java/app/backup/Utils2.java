/*
 * Static helpers for the backup code: reading longs from JSON, copying objects through Java
 * serialization, making random ids, building a thread pool, copying streams, deleting directory
 * trees and testing strings for emptiness.
 */
package app.backup;

import com.eclipsesource.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Utils2 {
   private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

   /**
    * Accepts both numeric and quoted JSON values, e.g. the string "42" makes asLong throw, and its
    * text form with the quotes removed parses to 42; non-numeric text throws
    * NumberFormatException.
    */
   public static long readLong(JsonValue value) {
      try {
         return value.asLong();
      } catch (UnsupportedOperationException e) {
         // Fall back to parsing the textual form with quotes stripped
         return Long.parseLong(value.toString().replace("\"", ""));
      }
   }

   // Copies an object by serializing and deserializing it; returns null on failure
   public static <T> T deepCopy(T original) {
      // The streams are declared outside the try so the finally block can close whichever of them
      // were opened before a failure.
      ByteArrayOutputStream bytesOut = null;
      ObjectOutputStream objectOut = null;
      ByteArrayInputStream bytesIn = null;
      ObjectInputStream objectIn = null;
      try {
         bytesOut = new ByteArrayOutputStream();
         (objectOut = new ObjectOutputStream(bytesOut)).writeObject(original);
         bytesIn = new ByteArrayInputStream(bytesOut.toByteArray());
         return (T) (objectIn = new ObjectInputStream(bytesIn)).readObject();
      } catch (IOException e) {
         return null;
      } catch (ClassNotFoundException e) {
         return null;
      } finally {
         closeAll(bytesOut, objectOut, bytesIn, objectIn);
      }
   }

   /**
    * Gives the 36-character text form of a random UUID.
    */
   public static String randomId() {
      return UUID.randomUUID().toString();
   }

   // The arguments are ignored; the pool always uses fixed settings
   public static ThreadPoolExecutor newThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
      // Uses one core thread and up to 20 threads, with idle extra threads kept for an hour;
      // queued tasks wait in an unbounded queue.
      return new ThreadPoolExecutor(1, 20, 3600L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory());
   }

   /**
    * Copies in 8 KB chunks and checks for interruption between chunks, so a cancelled thread stops
    * with InterruptedException. The finally block flushes the output and closes the input even on
    * failure; the output stays open for the caller to close.
    */
   public static void copyStream(InputStream input, OutputStream output) throws IOException, InterruptedException {
      byte[] buffer = new byte[8192];

      int read;
      try {
         while((read = input.read(buffer)) > 0) {
            if(Thread.currentThread().isInterrupted()) {
               throw new InterruptedException();
            }

            output.write(buffer, 0, read);
         }
      } finally {
         output.flush();
         input.close();
      }

   }

   // Closes each stream, ignoring any failure (including null entries)
   private static void closeAll(Closeable... closeables) {
      for(int i = 0; i < closeables.length; ++i) {
         try {
            Closeable closeable = closeables[i];
            closeable.close();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Children are deleted first because a directory must be empty before it can be removed. Their
    * results are ignored, so a leftover child makes the final delete return false. A directory
    * that cannot be listed returns false and is left untouched.
    */
   public static boolean deleteRecursively(File file) {
      if(file.isDirectory()) {
         File[] children = file.listFiles();
         if(children == null) {
            return false;
         }

         for(File child : children) {
            deleteRecursively(child);
         }
      }

      return file.delete();
   }

   public static boolean isEmpty(String s) {
      return s == null || s.length() == 0;
   }

   /**
    * Unlike isEmpty, this treats whitespace-only text as blank, e.g. "  " is blank but not empty.
    */
   public static boolean isBlank(String s) {
      return s == null || s.trim().length() == 0;
   }
}
