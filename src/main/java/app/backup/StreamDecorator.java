/*
 * Serializable base for decorators that take a DecoratorContext and return a replacement
 * InputStream or Reader for the one given.
 */
package app.backup;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;

public abstract class StreamDecorator implements Serializable {
  public abstract InputStream decorateInput(DecoratorContext context, InputStream input);

  public abstract Reader decorateReader(DecoratorContext context, Reader reader);
}
