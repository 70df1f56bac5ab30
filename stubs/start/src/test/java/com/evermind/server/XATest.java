package com.evermind.server;

import static org.junit.Assert.*;
import static javax.transaction.xa.XAResource.*;

import java.io.Serializable;

import javax.jms.*;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.j2ee.jms.oc4j.JMSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * XA connections, sessions and resources, end to end on the server JMSStartTest starts.
 */
public class XATest {
  private final JMSStartTest host = new JMSStartTest();
  private Connection c;
  private Session s;
  private MessageConsumer plain;
  private XAConnection xc;
  private XASession xs;
  private XAResource r;
  private Queue q;

  /** An Xid of the test's own class, with no equals: the server compares content. */
  static class X implements Xid, Serializable {
    final byte[] g;
    X(String g) { this.g = g.getBytes(); }
    public int getFormatId() { return 7; }
    public byte[] getGlobalTransactionId() { return g; }
    public byte[] getBranchQualifier() { return new byte[] {1}; }
  }

  interface Call { void run() throws Exception; }

  @Before public void start() throws Exception {
    host.start();
    q = (Queue)JMSServer.lookup("jms/q");
    c = ((ConnectionFactory)JMSServer.lookup("jms/ConnectionFactory")).createConnection();
    s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    plain = s.createConsumer(q);
    xc = ((XAQueueConnectionFactory)JMSServer.lookup("jms/XAQueueConnectionFactory")).createXAQueueConnection();
    xs = ((XAQueueConnection)xc).createXAQueueSession();
    r = xs.getXAResource();
    c.start();
    xc.start();
  }

  @After public void stop() {
    host.stop();
  }

  private static String got(MessageConsumer r) throws JMSException {
    String all = "";
    for (Message m; (m = r.receiveNoWait()) != null;)
      all += " " + ((TextMessage)m).getText() + (m.getJMSRedelivered() ? "*" : "");
    return all.trim();
  }

  private static void send(Session s, String text) throws JMSException {
    s.createProducer(s.createQueue("Q")).send(s.createTextMessage(text));
  }

  private static void refused(Call call) throws Exception {
    try {
      call.run();
      fail("not refused");
    } catch (XAException expected) {
    }
  }

  @Test public void twoPhaseCommitMakesTheBranchWorkTakeEffectAndRollbackUndoesIt() throws Exception {
    MessageConsumer xr = xs.createConsumer(q);
    Xid one = new X("one"), two = new X("two");
    send(s, "old");
    r.start(one, TMNOFLAGS);
    assertEquals("old", got(xr));
    send(xs, "new");
    r.end(one, TMSUCCESS);
    assertEquals("", got(plain));
    assertEquals(XA_OK, r.prepare(one));
    Xid[] listed = r.recover(TMSTARTRSCAN | TMENDRSCAN);
    assertEquals(1, listed.length);
    assertTrue(listed[0].equals(one));
    assertEquals(0, r.recover(TMNOFLAGS).length);
    // another connection's resource of the same server finishes it
    XAResource r2 = ((XAConnectionFactory)JMSServer.lookup("jms/XAConnectionFactory")).createXAConnection()
      .createXASession().getXAResource();
    assertTrue(r.isSameRM(r2));
    assertFalse(r.isSameRM((XAResource)JMSStartTest.foreign(r2, XAResource.class))); // another provider's
    r2.commit(new X("one"), false);
    assertEquals("new", got(plain));
    assertEquals(0, r.recover(TMSTARTRSCAN).length);

    send(s, "kept");
    r.start(two, TMNOFLAGS);
    assertEquals("kept", got(xr));
    send(xs, "dropped");
    r.end(two, TMSUCCESS);
    assertEquals(XA_OK, r.prepare(two));
    r.rollback(two);
    assertEquals("kept*", got(plain));
    assertEquals(0, r.recover(TMSTARTRSCAN).length);
  }

  @Test public void onePhaseCommitAfterSuspendResumeAndJoinAndReadOnlyBranch() throws Exception {
    Xid x = new X("x"), empty = new X("empty");
    XATopicConnection tc = ((XATopicConnectionFactory)JMSServer.lookup("jms/XATopicConnectionFactory")).createXATopicConnection();
    assertTrue(r.isSameRM(tc.createXATopicSession().getXAResource()));
    assertTrue(r.setTransactionTimeout(60));
    assertEquals(60, r.getTransactionTimeout());
    r.start(x, TMNOFLAGS);
    send(xs, "a");
    r.end(x, TMSUSPEND);
    send(xs, "outside");
    assertEquals("outside", got(plain));
    r.start(x, TMRESUME);
    send(xs, "b");
    r.end(x, TMSUCCESS);
    Session js = xc.createXASession();
    XAResource joined = ((XASession)js).getXAResource();
    joined.start(new X("x"), TMJOIN);
    send(js, "c");
    refused(() -> r.commit(x, true));
    joined.end(x, TMSUCCESS);
    assertEquals("", got(plain));
    r.commit(x, true);
    assertEquals("a b c", got(plain));

    r.start(empty, TMNOFLAGS);
    r.end(empty, TMSUCCESS);
    assertEquals(XA_RDONLY, r.prepare(empty));
    refused(() -> r.commit(empty, false));
  }

  @Test public void unknownXidsAndWronglyStatedBranchesAreRefused() throws Exception {
    final Xid u = new X("unknown"), x = new X("x");
    refused(() -> r.prepare(u));
    refused(() -> r.commit(u, true));
    refused(() -> r.rollback(u));
    refused(() -> r.end(u, TMSUCCESS));
    refused(() -> r.start(u, TMJOIN));
    refused(() -> r.forget(u));
    r.start(x, TMNOFLAGS);
    refused(() -> r.start(x, TMNOFLAGS));
    refused(() -> r.prepare(x));
    refused(() -> r.end(x, TMJOIN));
    r.end(x, TMFAIL);
    refused(() -> r.commit(x, false));
    send(xs, "y");
    refused(() -> r.prepare(x));
    refused(() -> r.rollback(x));
    assertEquals("y", got(plain));
  }
}
