package oracle.j2ee.jms.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing; one shared instance serves every caller.
 */
public final class EmptyIterator implements Iterator
{
  public static final Iterator instance = new EmptyIterator();

  public boolean hasNext()
  {
    return false;
  }

  public Object next()
  {
    throw new NoSuchElementException();
  }

  public void remove()
  {
    throw new IllegalStateException();
  }

  private EmptyIterator()
  {
  }
}
