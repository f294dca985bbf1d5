/*
 * Common base of list rows: each row reports a byte size and its display text.
 */
package app.backup;

public abstract class ListItem {
  
    public abstract long getSize();
    
    @Override
    public abstract String toString();
    
}
