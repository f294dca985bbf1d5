/*
 * Keeps a name in BaseHolder and a ValueSource in a transient field, which Java serialization
 * skips.
 */
package app.backup;

public final class SerializableValueHolder extends BaseHolder
{
  private transient ValueSource value;

  public SerializableValueHolder(String name, ValueSource value)
  {
    super(name, null);
    this.value = value;
  }
}
