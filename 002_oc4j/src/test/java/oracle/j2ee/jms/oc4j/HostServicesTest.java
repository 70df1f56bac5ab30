/*
 * Exercises Services over an in-process ApplicationServer, and the SingleFile byte store in a
 * temporary folder. Services checks names and passwords against the host's users, builds Xids that
 * compare and hash by content, and runs tasks on named threads. SingleFile opens only an existing
 * file unless creation is allowed, stays locked while open, and keeps its length and bytes across
 * a close and reopen.
 */
package oracle.j2ee.jms.oc4j;

import static org.junit.Assert.*;

import com.evermind.server.ApplicationServer;

import java.io.EOFException;
import java.io.File;

import javax.transaction.xa.Xid;

import oracle.j2ee.jms.hostServices.ByteStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Services (users, threads, Xids) and SingleFile, the byte store the server keeps in jms.dat.
 */
public class HostServicesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void authenticateChecksTheHostsUsers() {
    ApplicationServer host = new ApplicationServer();
    host.addUser("jmsuser", "jmspass");
    Services services = new Services(host);
    services.authenticate("jmsuser", "jmspass");
    // wrong password, unknown user, no user while the host has no anonymous user
    String[][] refused = {{"jmsuser", "wrong"}, {"nobody", "jmspass"}, {null, null}};
    for (int i = 0; i < refused.length; i++) {
      try {
        services.authenticate(refused[i][0], refused[i][1]);
        fail("accepted " + refused[i][0]);
      } catch (SecurityException expected) {
      }
    }
    // Once the host has an anonymous user, an empty name with no password is accepted.
    host.setAnonymousUser(host.addUser("anonymous", null));
    services.authenticate("", null);
  }

  @Test public void xidHashEqualityAndCreateAgree() {
    Services services = new Services(new ApplicationServer());
    Xid created = services.create(7, new byte[] {1, 2}, new byte[] {3});
    // A different Xid class with the same three parts, so equality and hash must depend on content
    // alone.
    Xid other = new Xid() {
      public int getFormatId() { return 7; }
      public byte[] getGlobalTransactionId() { return new byte[] {1, 2}; }
      public byte[] getBranchQualifier() { return new byte[] {3}; }
    };
    assertEquals(7, created.getFormatId());
    assertArrayEquals(new byte[] {1, 2}, created.getGlobalTransactionId());
    assertArrayEquals(new byte[] {3}, created.getBranchQualifier());
    assertTrue(services.areEqual(created, other));
    assertEquals(services.hash(created), services.hash(other));
    // Swapping the global id and the branch qualifier must break equality.
    assertFalse(services.areEqual(created, services.create(7, new byte[] {3}, new byte[] {1, 2})));
  }

  @Test public void startsTasksOnNamedThreads() throws Exception {
    Services services = new Services(new ApplicationServer());
    final String[] ran = new String[1];
    // The lock is held from before start until wait releases it, so the task cannot notify before
    // this thread waits. The timeout keeps a silent task from hanging the test.
    synchronized (ran) {
      services.start(new Runnable() {
        public void run() {
          synchronized (ran) {
            ran[0] = Thread.currentThread().getName();
            ran.notify();
          }
        }
      }, "jms task");
      ran.wait(10000);
    }
    assertEquals("jms task", ran[0]);
  }

  @Test(timeout = 20000) public void singleFileKeepsWhatItWroteAndItsLock() throws Exception {
    ByteStore.Config config = new ByteStore.Config();
    config.name = new File(tmp.getRoot(), "jms.dat").getPath();
    // Without createIfDoesNotExist, a missing file gives null.
    assertNull(SingleFile.open(config));
    config.createIfDoesNotExist = true;
    ByteStore store = SingleFile.open(config);
    store.setLength(4096);
    store.write("hello".getBytes("UTF-8"), 100, 5);
    store.flush();
    // A second open of the same path must fail while the first store holds it.
    try {
      SingleFile.open(config);
      fail("opened a locked file");
    } catch (Exception expected) {
    }
    try {
      // 4092 + 8 ends 4 bytes past the length of 4096, which must raise EOFException.
      store.read(new byte[8], 4092, 8);
      fail("read past the end");
    } catch (EOFException expected) {
    }
    store.close();
    store = SingleFile.open(config);
    assertEquals(4096, store.getLength());
    byte[] data = new byte[5];
    store.read(data, 100, 5);
    assertEquals("hello", new String(data, "UTF-8"));
    store.close();
  }
}
