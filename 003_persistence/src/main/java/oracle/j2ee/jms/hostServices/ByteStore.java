package oracle.j2ee.jms.hostServices;

import java.io.IOException;

/**
 * A store of bytes the host hands to the JMS server: the persistence engine keeps its file in it.
 *
 */
public abstract class ByteStore {
  /**
   * What to open: the store's name, and whether a missing store is created.
   */
  public static class Config {
    public String  name;
    public boolean createIfDoesNotExist;
  }

  public abstract long getLength();

  public abstract void setLength(long length)
  throws IOException;

  public abstract void read(byte[] data, long offset, int length)
  throws IOException;

  public abstract void write(byte[] data, long offset, int length)
  throws IOException;

  /**
   * Makes all that was written durable.
   */
  public abstract void flush()
  throws IOException;

  public abstract void close()
  throws IOException;
}
