/*
 * Backs the JMS byte store with one read-write file, held under an exclusive lock taken at open.
 * Reads and writes are positional channel calls. The cached length is read at open and changed
 * only by setLength, under the object's monitor.
 */
package oracle.j2ee.jms.oc4j;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import oracle.j2ee.jms.hostServices.ByteStore;

/**
 * Single File implementation of ByteStore service.
 *
 */
final class SingleFile extends ByteStore {
  private final RandomAccessFile ra_file;
  private final FileChannel      fc;
  private  long                  length;

  static ByteStore open(Config config) throws IOException {
    // When creation is allowed, no check is made and the rw open creates a missing file. Otherwise
    // a missing path or a non-regular file yields null, not an exception.
    if (config.createIfDoesNotExist) {
      // No-Op...
    } else {
      final File f = new File(config.name);
      if (! f.isFile()) {
        return null;
      }
    }
    return new SingleFile(config);
  }

  private SingleFile(Config config) throws IOException {
    this.ra_file = new RandomAccessFile(config.name, "rw");
    boolean success = false;
    try {
      this.fc = this.ra_file.getChannel();
      // tryLock does not block. Null means another process holds a lock, and an overlapping lock
      // in this JVM throws OverlappingFileLockException.
      final FileLock lock = this.fc.tryLock();
      if (lock == null) {
        throw new IOException("todo: say couldn't lock file");
      }
      synchronized (this) {
        this.length = this.ra_file.length();
      }
      success = true;
    } finally {
      // Closes the file on any failure, lock refusal included, so no open handle is left behind.
      if (! success) {
        try {
          this.close();
        } catch (Throwable ignore) { }
      }
    }
  }

  public synchronized long getLength() {
    return this.length;
  }

  public synchronized void setLength(long length)
  throws IOException {
    this.ra_file.setLength(length);
    // Forces both data and metadata before the cached length changes.
    this.fc.force(true);
    this.length = length;
  }

  public void read(byte[] data, long offset, int length)
  throws IOException {
    final ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
    final long endOffset = offset + length;
    // A channel read may return fewer bytes than asked, and the buffer position carries each read
    // on. For example, offset 100 with length 10 may read 6 bytes, then 4. A negative count means
    // the file ended first.
    while (offset < endOffset) {
      final int count = this.fc.read(buffer, offset);
      if (count < 0)
        throw new EOFException("read past end of file at " + offset);
      offset += count;
    }
  }

  public void write(byte[] data, long offset, int length)
  throws IOException {
    final ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
    final long endOffset = offset + length;
    while (offset < endOffset) {
      offset += this.fc.write(buffer, offset);
    }
  }

  public void flush() throws IOException {
    this.fc.force(false);
  }

  public void close() throws IOException {
    this.ra_file.close();
  }
}
