package oracle.j2ee.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.transaction.xa.Xid;

import oracle.j2ee.jms.persistence.PEngine;
import oracle.j2ee.jms.persistence.PObject;
import oracle.j2ee.jms.persistence.PTransaction;
import oracle.j2ee.jms.util.Codec;

/**
 * The server's lasting state, in the persistence engine over the host's byte store. Each object
 * starts with its type id (bytes 0-7), then its fields as DataOutput writes them:
 * <ul>
 * <li>DEST, a root: name, topic, location, persistent, description (every destination the admin
 * side created);</li>
 * <li>SUB, a root referring to its topic: selector, noLocal, client ID, name (a durable
 * subscription);</li>
 * <li>MSG, a root referring to where it waits (its queue, a durable subscription, or its topic
 * while it is a held send of a prepared branch): seq, header length, header, body (a PERSISTENT
 * message on a persistent destination).</li>
 * </ul>
 * A consumed message and a removed subscription are derooted. The work of an operation of the
 * server (a send, a JMS commit) is one engine transaction, synced before the server answers; a
 * prepared XA branch is a prepared engine transaction whose transInfo is its Xid (format id,
 * global transaction id and branch qualifier with their lengths). All calls come under the
 * server's monitor; without a byte store, or once closed, it keeps nothing.
 */
final class ServerStore implements Runnable {
    static final long DEST = 1, SUB = 2, MSG = 3;

    private final Server server;
    private PEngine engine;
    private boolean ended;
    /**
     * The engine transaction the current operation writes in (null: none yet), and whether
     * something waits for a sync.
     */
    private PTransaction tx;
    private boolean dirty;

    ServerStore(Server server) {
        this.server = server;
    }

    public void run() {
        try {
            engine.run();
        }
        finally {
            synchronized (this) {
                ended = true;
                notifyAll();
            }
        }
    }

    /**
     * Runs the engine on a host thread and restores what it kept: the destinations (bound at
     * their locations), the durable subscriptions, the messages where they wait, and the prepared
     * branches. A topic's message whose branch was committed just before the stop is given to
     * the subscriptions now.
     */
    void open() throws Exception {
        if (server.config.byteStoreService == null)
            return;
        engine = new PEngine(server.config.byteStoreService, 512);
        server.config.threadingService.start(this, "JMSServer store");
        PEngine.StartupState st = engine.getStartupState();
        ArrayList spread = new ArrayList();
        for (long type = DEST; type <= MSG; type++)
            for (int i = 0; i < st.objects.length; i++) {
                if (st.typeIds[i] != type || !st.root[i])
                    continue;
                Server.Msg m = (Server.Msg)load(st, i);
                if (type != MSG)
                    continue;
                if (m == null)
                    st.objects[i].deroot(t());
                else if (m.dest.topic && m.home == m.dest.messages)
                    spread.add(m);
                else
                    m.home.add(m);
            }
        for (int j = 0; j < st.transacted.length; j++) {
            PEngine.TransactedState ts = st.transacted[j];
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ts.transInfo));
            int format = in.readInt();
            byte[] g = new byte[in.readInt()];
            in.readFully(g);
            byte[] q = new byte[in.readInt()];
            in.readFully(q);
            Server.Branch b = new Server.Branch(new TCP0XidImpl(g, q, format), 0);
            b.work.tx = ts.trans;
            for (int i = 0; i < ts.objects.length; i++) {
                Server.Msg m = (Server.Msg)load(ts, i);
                if (m != null && !ts.root[i])
                    m.header.deliveryCount++;
                if (m != null)
                    (ts.root[i] ? b.work.sends : b.work.delivered).add(m);
            }
            server.prepared.put(server.new Key(b.xid), b);
        }
        for (Iterator i = spread.iterator(); i.hasNext();) {
            Server.Msg m = (Server.Msg)i.next();
            server.spread(m.dest, m, null);
        }
        commit();
    }

    /**
     * Makes object i of the startup state again: a destination or subscription joins the
     * server (returning null), a message comes back (null when where it waits is gone).
     */
    private Object load(PEngine.StartupCommon s, int i) throws Exception {
        PObject o = s.objects[i];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(o.readBytes(0, (int)s.bytesEnd[i])));
        long type = in.readLong();
        Object home = s.refsEnd[i] > 0 ? o.readReferences(0, 1)[0].userData : null;
        if (type == DEST) {
            Server.Dest d = new Server.Dest(in.readUTF(), in.readBoolean(), in.readUTF(), in.readBoolean(), in.readUTF());
            (d.topic ? server.topics : server.queues).put(d.name, d);
            server.config.jndiService.bindLocalJVM(d.location, d.destination);
            o.userData = d;
            d.obj = o;
            return null;
        }
        if (type == SUB) {
            Server.Sub b = new Server.Sub((Server.Dest)home, new MessageSelector(TCP0RemoteConnection.unfold(in.readUTF())),
                                          in.readBoolean(), in.readUTF(), in.readUTF());
            server.subscriptions.add(b);
            o.userData = b;
            b.obj = o;
            return null;
        }
        if (home == null)
            return null;
        Server.Sub b = home instanceof Server.Sub ? (Server.Sub)home : null;
        long seq = in.readLong();
        byte[] h = new byte[in.readInt()];
        in.readFully(h);
        byte[] body = new byte[in.available()];
        in.readFully(body);
        Server.Msg m = new Server.Msg(b != null ? b.topic : (Server.Dest)home,
                                      MessageImpl.getMisc(h, 0, h.length, false, true, new Codec.GetTarget()), body);
        m.seq = seq;
        m.home = b != null ? b.messages : m.dest.messages;
        m.obj = o;
        server.lastSeq = Math.max(server.lastSeq, seq);
        return m;
    }

    /**
     * The bytes of fields (Long, Integer, Boolean, String, byte[]) as DataOutput writes them.
     */
    private static byte[] bytes(Object... fields) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        try {
            for (int i = 0; i < fields.length; i++) {
                Object f = fields[i];
                if (f instanceof Long)
                    out.writeLong(((Long)f).longValue());
                else if (f instanceof Integer)
                    out.writeInt(((Integer)f).intValue());
                else if (f instanceof Boolean)
                    out.writeBoolean(((Boolean)f).booleanValue());
                else if (f instanceof String)
                    out.writeUTF((String)f);
                else
                    out.write((byte[])f);
            }
        }
        catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        return b.toByteArray();
    }

    private PTransaction t() {
        if (tx == null)
            tx = new PTransaction(engine);
        return tx;
    }

    /**
     * Keeps a destination the admin side created.
     */
    void add(Server.Dest d) {
        if (engine == null)
            return;
        d.obj = PObject.createPObject(null, bytes(DEST, d.name, d.topic, d.location, d.persistent, d.description),
                                      t(), true, false, engine);
    }

    /**
     * Keeps a durable subscription to a kept topic.
     */
    void add(Server.Sub s) {
        if (engine == null || s.topic.obj == null)
            return;
        s.obj = PObject.createPObject(new PObject[] {s.topic.obj},
                                      bytes(SUB, TCP0RemoteConnection.fold(s.selector.stringValue), s.noLocal, s.clientID, s.name),
                                      t(), true, false, engine);
    }

    /**
     * Drops a durable subscription with the messages that wait for it.
     */
    void remove(Server.Sub s) {
        if (engine == null || s.obj == null)
            return;
        s.obj.deroot(t());
        for (Iterator i = s.messages.iterator(); i.hasNext();)
            drop((Server.Msg)i.next(), null);
    }

    /**
     * Keeps a PERSISTENT message of a persistent destination where it waits (home), unless it is
     * kept already, in transaction p (null: the current one). Returns whether it wrote.
     */
    boolean add(Server.Msg m, PObject home, PTransaction p) {
        if (engine == null || home == null || m.obj != null || !m.dest.persistent
            || (m.header.flags & MessageImpl.NONPERSISTENT) != 0)
            return false;
        byte[] h = new byte[m.header.sizeofMisc(false, true)];
        m.header.putMisc(h, 0, false, true);
        m.obj = PObject.createPObject(new PObject[] {home}, bytes(MSG, m.seq, h.length, h, m.body),
                                      p == null ? t() : p, true, false, engine);
        return true;
    }

    /**
     * Drops a kept message, in transaction p (null: the current one). Returns whether it wrote.
     */
    boolean drop(Server.Msg m, PTransaction p) {
        if (engine == null || m.obj == null)
            return false;
        m.obj.deroot(p == null ? t() : p);
        return true;
    }

    /**
     * Prepares what branch b keeps (its held sends where they go, the messages it received
     * dropped) as a prepared engine transaction carrying its Xid, and syncs it.
     */
    void prepare(Server.Branch b) {
        if (engine == null)
            return;
        PTransaction p = new PTransaction(engine);
        boolean any = false;
        for (Iterator i = b.work.sends.iterator(); i.hasNext();) {
            Server.Msg m = (Server.Msg)i.next();
            any |= add(m, m.dest.obj, p);
        }
        for (Iterator i = b.work.delivered.iterator(); i.hasNext();)
            any |= drop((Server.Msg)i.next(), p);
        if (!any)
            return;
        Xid x = b.xid;
        p.prepare(engine, bytes(x.getFormatId(), x.getGlobalTransactionId().length, x.getGlobalTransactionId(),
                                x.getBranchQualifier().length, x.getBranchQualifier()));
        engine.sync();
        b.work.tx = p;
    }

    /**
     * Commits or rolls back the prepared engine transaction of the work, if it has one; returns
     * whether it had.
     */
    boolean finish(Server.Work w, boolean commit) {
        PTransaction p = w.tx;
        w.tx = null;
        if (p == null || engine == null)
            return false;
        if (commit)
            p.commit(engine);
        else
            p.rollback(engine);
        dirty = true;
        return true;
    }

    /**
     * Commits the current transaction, and syncs what was written.
     */
    void commit() {
        if (tx != null) {
            tx.commit(engine);
            tx = null;
            dirty = true;
        }
        if (dirty)
            engine.sync();
        dirty = false;
    }

    /**
     * Syncs and shuts the engine down, and waits until its thread has ended.
     */
    void close() throws InterruptedException {
        if (engine == null)
            return;
        commit();
        engine.shutdown();
        engine = null;
        synchronized (this) {
            while (!ended)
                wait();
        }
    }
}
