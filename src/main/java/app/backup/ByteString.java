/*
 * Wraps a byte array with UTF-8 conversion in both directions, content-based equals and a lazily
 * cached hashCode. The of methods copy the caller's bytes, while the package constructor keeps the
 * given array as is. Buffer pairs a new array with a Segment that spans all of it.
 */
package app.backup;

import java.io.UnsupportedEncodingException;

public final class ByteString
{
  public static final ByteString EMPTY = new ByteString(new byte[0]);
  public final byte[] data;
  /**
   * Zero means the hash is not computed yet; hashCode turns a real result of 0 into 1, so a stored
   * value is never zero.
   */
  private volatile int hash = 0;

  ByteString(byte[] bytes)
  {
    this.data = bytes;
  }

  static Buffer buffer(int size)
  {
    return new Buffer(size);
  }

  public static ByteString encodeUtf8(String text)
  {
    try
    {
      ByteString result = new ByteString(text.getBytes("UTF-8"));
      return result;
    }
    catch (UnsupportedEncodingException e)
    {
      // Every Java platform is required to support UTF-8, so this is not expected to be reached.
      throw new RuntimeException("UTF-8 not supported?", e);
    }
  }

  public static ByteString of(byte[] bytes)
  {
    return of(bytes, 0, bytes.length);
  }

  public static ByteString of(byte[] bytes, int offset, int count)
  {
    // Copies count bytes starting at offset, so later writes to the caller's array do not reach
    // the result; out-of-range bounds make arraycopy throw.
    byte[] copy = new byte[count];
    System.arraycopy(bytes, offset, copy, 0, count);
    return new ByteString(copy);
  }

  @Override
  public boolean equals(Object other)
  {
    if (other == this)
      return true;
    if (!(other instanceof ByteString))
      return false;
    ByteString that = (ByteString)other;
    int length = this.data.length;
    // A length mismatch returns before the byte-by-byte comparison.
    if (length != that.data.length)
      return false;
    byte[] ours = this.data;
    byte[] theirs = that.data;
    for (int j = 0; j < length; j++)
      if (ours[j] != theirs[j])
        return false;
    return true;
  }

  @Override
  public int hashCode()
  {
    int i = this.hash;
    if (i == 0)
    {
      byte[] bytes = this.data;
      int length = bytes.length;
      // the hash is seeded with the length
      i = length;
      for (int k = 0; k < length; k++)
        i = i * 31 + bytes[k];
      if (i == 0)
        i = 1;
      this.hash = i;
    }
    return i;
  }

  public String utf8()
  {
    try
    {
      String str = new String(this.data, "UTF-8");
      return str;
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException("UTF-8 not supported?", e);
    }
  }

  static final class Buffer
  {
    final byte[] data;
    final Segment segment;

    private Buffer(int size)
    {
      this.data = new byte[size];
      this.segment = new Segment(this.data, 0, this.data.length);
    }
  }
}
