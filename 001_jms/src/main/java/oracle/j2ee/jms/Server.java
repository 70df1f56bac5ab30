package oracle.j2ee.jms;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.j2ee.jms.api.AdminConnection;
import oracle.j2ee.jms.api.AdminConnectionFactory;
import oracle.j2ee.jms.hostServices.ByteStore;
import oracle.j2ee.jms.hostServices.JNDI;
import oracle.j2ee.jms.hostServices.Security;
import oracle.j2ee.jms.hostServices.Threading;
import oracle.j2ee.jms.hostServices.TransactionId;
import oracle.j2ee.jms.persistence.PObject;
import oracle.j2ee.jms.persistence.PTransaction;

/**
 * The JMS server: its destinations with their pending messages, the TCP0 listener and the
 * connections it accepted (each a ServerConnection), and the admin side. The host creates it with
 * create(config), then calls start, and stop and destroy at the end. All destination and message
 * state is guarded by this object's monitor; a receive waits on it.
 */
public final class Server {

    /**
     * What the host hands to the server.
     */
    public static class Config {
        public String providerName;
        public ByteStore byteStoreService;
        public JNDI jndiService;
        public Security securityService;
        public Threading threadingService;
        public TransactionId xidService;
        /**
         * The listener's port (a negative port: no listener) and address (null: every address).
         */
        public int port = 9127;
        public InetAddress address;
    }

    /**
     * A queue or topic of this server. A queue's pending messages are kept in delivery order.
     * Temporary destinations have no location and are owned by the connection that created them;
     * the others are kept in the store (obj).
     */
    static final class Dest {
        final String name;
        final boolean topic;
        final String location;
        final boolean persistent;
        final String description;
        final DestinationBase destination;
        ServerConnection owner;
        PObject obj;
        final TreeSet messages = new TreeSet(ORDER);

        Dest(String name, boolean topic, String location, boolean persistent, String description) {
            this.name = name;
            this.topic = topic;
            this.location = location;
            this.persistent = persistent;
            this.description = description;
            this.destination = topic ? new PermTopic(name) : new PermQueue(name);
        }
    }

    /**
     * A message held by the server: its destination, its decoded header and properties, its body
     * as it came off the wire, its place in the order of sending, and the messages it waits in
     * (its queue's or its subscription's), where it returns when its delivery is undone; obj when
     * the store keeps it.
     */
    static final class Msg {
        final Dest dest;
        final MessageImpl header;
        final byte[] body;
        long seq;
        TreeSet home;
        PObject obj;

        Msg(Dest dest, MessageImpl header, byte[] body) {
            this.dest = dest;
            this.header = header;
            this.body = body;
        }

        int priority() {
            return (header.flags & MessageImpl.PRIORITY_MASK) >> MessageImpl.PRIORITY_SHIFT;
        }
    }

    /**
     * A subscription to a topic: the copies of the topic's messages that match its selector and
     * wait for its subscriber. A durable one is kept by client ID and name while its subscriber is
     * closed (conn null), and kept in the store (obj) when its topic is; a non-durable one goes
     * with its subscriber.
     */
    static final class Sub {
        final Dest topic;
        final MessageSelector selector;
        final boolean noLocal;
        final String clientID;
        final String name;
        ServerConnection conn;
        PObject obj;
        final TreeSet messages = new TreeSet(ORDER);

        Sub(Dest topic, MessageSelector selector, boolean noLocal, String clientID, String name) {
            this.topic = topic;
            this.selector = selector;
            this.noLocal = noLocal;
            this.clientID = clientID;
            this.name = name;
        }

        /**
         * Whether a message from this connection is the subscriber's own: for a durable
         * subscription, one from its client ID.
         */
        boolean local(ServerConnection from) {
            return from != null && (name != null ? clientID.equals(from.clientID) : conn == from);
        }
    }

    /**
     * The work of a transacted session (or an XA branch), and the unacknowledged deliveries of a
     * session: the sends held until commit, and the messages delivered that are final only on
     * commit or acknowledge. commit makes it take effect, rollback undoes it. tx is the prepared
     * engine transaction of a prepared branch's work.
     */
    static final class Work {
        final ArrayList sends = new ArrayList();
        final ArrayList delivered = new ArrayList();
        PTransaction tx;
    }

    /**
     * An XA branch: its Xid, its work, the number of sessions in it (working or suspended),
     * whether an end with TMFAIL marked it for rollback, and the time by which it must be
     * prepared (0: none). The store keeps a prepared branch's Xid and work: the held sends (each
     * message's destination, header and body) and the messages delivered (each with the queue or
     * subscription it returns to on rollback).
     */
    static final class Branch {
        final Xid xid;
        final Work work = new Work();
        int sessions;
        boolean failed;
        final long deadline;

        Branch(Xid xid, long deadline) {
            this.xid = xid;
            this.deadline = deadline;
        }
    }

    /**
     * An Xid as a map key, hashed and compared by the host's TransactionId service.
     */
    final class Key {
        final Xid xid;

        Key(Xid xid) {
            this.xid = xid;
        }

        public int hashCode() {
            return config.xidService.hash(xid);
        }

        public boolean equals(Object o) {
            return o instanceof Key && config.xidService.areEqual(xid, ((Key)o).xid);
        }
    }

    /**
     * Delivery order: higher priority first, then order of sending.
     */
    static final Comparator ORDER = new Comparator() {
        public int compare(Object a, Object b) {
            Msg x = (Msg)a, y = (Msg)b;
            if (x.priority() != y.priority())
                return y.priority() - x.priority();
            return x.seq < y.seq ? -1 : (x.seq == y.seq ? 0 : 1);
        }
    };

    final Config config;
    final HashMap queues = new HashMap();
    final HashMap topics = new HashMap();
    final HashSet connections = new HashSet();
    /**
     * Every topic subscription, durable or not: all the subscription state of the server.
     */
    final HashSet subscriptions = new HashSet();
    /**
     * The XA branches started and not yet prepared or finished, by Key.
     */
    final HashMap branches = new HashMap();
    /**
     * The prepared XA branches, by Key: all that recover lists, waiting for the transaction
     * manager's commit or rollback; the store keeps them across restarts.
     */
    final HashMap prepared = new HashMap();
    /**
     * Ends every XA resource token of this server, so isSameRM knows its own.
     */
    final String rm = "@" + Long.toHexString(System.currentTimeMillis()) + "." + Integer.toHexString(System.identityHashCode(this));
    private ServerSocket listener;
    volatile boolean running;
    private boolean accepting;
    private long lastToken;
    long lastSeq;
    final ServerStore store = new ServerStore(this);
    /**
     * Message ids start from the clock, so they do not repeat across restarts.
     */
    private long lastMessageId = System.currentTimeMillis() << 10;

    private Server(Config config) {
        this.config = config;
    }

    public static Server create(Config config) throws Exception {
        return new Server(config);
    }

    /**
     * Opens the store and restores what it kept, then opens the listener and runs its accept loop
     * on a host thread.
     */
    public synchronized void start() throws Exception {
        store.open();
        running = true;
        if (config.port < 0)
            return;
        final ServerSocket l = new ServerSocket(config.port, 50, config.address);
        listener = l;
        accepting = true;
        try {
            config.threadingService.start(new Runnable() {
                public void run() {
                    accept(l);
                }
            }, "JMSServer listener " + l.getLocalPort());
        }
        catch (Exception e) {
            accepting = false;
            throw e;
        }
    }

    private void accept(ServerSocket l) {
        while (running) {
            Socket s = null;
            try {
                s = l.accept();
                ServerConnection c = new ServerConnection(this, s);
                synchronized (this) {
                    connections.add(c);
                }
                config.threadingService.start(c, "JMSServer connection " + s.getRemoteSocketAddress());
            }
            catch (Exception e) {
                if (s != null)
                    try { s.close(); } catch (Exception ignore) { }
                if (running)
                    e.printStackTrace();
            }
        }
        synchronized (this) {
            accepting = false;
            notifyAll();
        }
    }

    /**
     * Closes the listener and every connection, and wakes every waiting receive. A closed listener
     * still takes connections until its accept returns, so this waits for that. Then syncs and
     * closes the store, before the host closes its byte store.
     */
    public void stop() throws Exception {
        ArrayList open;
        synchronized (this) {
            running = false;
            if (listener != null)
                listener.close();
            listener = null;
            notifyAll();
            while (accepting)
                wait();
            open = new ArrayList(connections);
        }
        for (Iterator i = open.iterator(); i.hasNext();)
            ((ServerConnection)i.next()).shutdown();
        synchronized (this) {
            store.close();
        }
    }

    public void destroy() throws Exception {
        stop();
        synchronized (this) {
            queues.clear();
            topics.clear();
            subscriptions.clear();
            branches.clear();
            prepared.clear();
        }
    }

    public AdminConnection createAdminConnection() throws Exception {
        return new Admin();
    }

    /**
     * The port the listener took (the configured one unless that was 0).
     */
    synchronized int port() {
        return listener != null ? listener.getLocalPort() : config.port;
    }

    /**
     * Numbers tokens and connections.
     */
    synchronized long nextId() {
        return ++lastToken;
    }

    synchronized long nextMessageId() {
        return ++lastMessageId;
    }

    /**
     * The server's destination for a Destination a client sent.
     */
    synchronized Dest dest(Object d) throws InvalidDestinationException {
        Dest result = null;
        try {
            if (d instanceof Queue)
                result = (Dest)queues.get(((Queue)d).getQueueName());
            else if (d instanceof Topic)
                result = (Dest)topics.get(((Topic)d).getTopicName());
        }
        catch (JMSException e) {
        }
        if (result == null)
            throw new InvalidDestinationException("unknown destination: " + d);
        return result;
    }

    /**
     * Makes a message sent on connection from available on its destination: a queue keeps it,
     * a topic gives each of its subscriptions a copy, unless the selector refuses it or it is the
     * subscriber's own and the subscriber wants none of those (noLocal). The store keeps it.
     */
    synchronized void put(Dest d, Msg m, ServerConnection from) {
        spread(d, m, from);
        store.commit();
    }

    /**
     * put, in the store's current transaction. A message of a prepared branch has its seq and
     * may be kept already (on a topic, until it is copied).
     */
    synchronized void spread(Dest d, Msg m, ServerConnection from) {
        if (m.seq == 0)
            m.seq = ++lastSeq;
        if (!d.topic) {
            m.home = d.messages;
            d.messages.add(m);
            store.add(m, d.obj, null);
        }
        for (Iterator i = subscriptions.iterator(); i.hasNext();) {
            Sub s = (Sub)i.next();
            if (s.topic == d && !(s.noLocal && s.local(from)) && s.selector.matches(m.header)) {
                Msg copy = new Msg(d, m.header.makeSendClone(), m.body);
                copy.seq = m.seq;
                copy.home = s.messages;
                s.messages.add(copy);
                store.add(copy, s.obj, null);
            }
        }
        if (d.topic)
            store.drop(m, null);
        notifyAll();
    }

    /**
     * Makes the work take effect: the held sends go to their destinations (from the connection
     * given), the delivered messages are consumed for good; in the store as one transaction (after
     * the work's prepared one, which dropped them already).
     */
    synchronized void commit(Work w, ServerConnection from) {
        boolean wasPrepared = store.finish(w, true);
        for (Iterator i = w.sends.iterator(); i.hasNext();) {
            Msg m = (Msg)i.next();
            spread(m.dest, m, from);
        }
        for (Iterator i = w.delivered.iterator(); i.hasNext() && !wasPrepared;)
            store.drop((Msg)i.next(), null);
        store.commit();
        w.sends.clear();
        w.delivered.clear();
    }

    /**
     * Undoes the work: the held sends are dropped, the delivered messages wait again where they
     * were taken from, in their old place; their next delivery counts as a redelivery.
     */
    synchronized void rollback(Work w) {
        store.finish(w, false);
        store.commit();
        w.sends.clear();
        for (Iterator i = w.delivered.iterator(); i.hasNext();) {
            Msg m = (Msg)i.next();
            m.home.add(m);
        }
        w.delivered.clear();
        notifyAll();
    }

    static XAException xa(int code, String text) {
        XAException e = new XAException(text);
        e.errorCode = code;
        return e;
    }

    /**
     * Puts session s to work in the branch of xid: a new one (TMNOFLAGS; timeout in seconds, 0
     * for none), one that exists (TMJOIN), or the one it suspended (TMRESUME).
     */
    synchronized void start(ServerConnection.Sess s, Xid xid, int flags, int timeout) throws XAException {
        Key k = new Key(xid);
        Branch b = (Branch)branches.get(k);
        boolean resume = flags == XAResource.TMRESUME;
        if (flags != XAResource.TMNOFLAGS && flags != XAResource.TMJOIN && !resume)
            throw xa(XAException.XAER_INVAL, "start flags " + flags);
        if (flags == XAResource.TMNOFLAGS ? b != null || prepared.containsKey(k) : b == null)
            throw xa(b == null ? XAException.XAER_NOTA : XAException.XAER_DUPID, "branch " + xid);
        if (resume ? s.suspended != b : s.branch != null || s.suspended != null)
            throw xa(XAException.XAER_PROTO, "session not free to start " + xid);
        if (b == null) {
            b = new Branch(xid, timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : 0);
            branches.put(k, b);
        }
        if (!resume)
            b.sessions++;
        s.suspended = null;
        s.branch = b;
        s.work = b.work;
    }

    /**
     * Session s stops working in the branch of xid: for a while (TMSUSPEND) or for good
     * (TMSUCCESS, or TMFAIL, which leaves the branch only to roll back).
     */
    synchronized void end(ServerConnection.Sess s, Xid xid, int flags) throws XAException {
        Branch b = (Branch)branches.get(new Key(xid));
        if (b == null)
            throw xa(XAException.XAER_NOTA, "unknown branch " + xid);
        if (flags != XAResource.TMSUCCESS && flags != XAResource.TMFAIL && flags != XAResource.TMSUSPEND)
            throw xa(XAException.XAER_INVAL, "end flags " + flags);
        if (s.branch != b && (s.suspended != b || flags == XAResource.TMSUSPEND))
            throw xa(XAException.XAER_PROTO, "session not in branch " + xid);
        leave(s, flags);
        b.failed |= flags == XAResource.TMFAIL;
    }

    /**
     * Session s leaves its branch (if any), and works on its own again.
     */
    synchronized void leave(ServerConnection.Sess s, int flags) {
        Branch b = s.branch != null ? s.branch : s.suspended;
        if (b == null)
            return;
        if (flags != XAResource.TMSUSPEND)
            b.sessions--;
        s.suspended = flags == XAResource.TMSUSPEND ? b : null;
        s.branch = null;
        s.work = new Work();
    }

    /**
     * Prepares the branch of xid: XA_OK, or XA_RDONLY for one that did nothing, which is then
     * done.
     */
    synchronized int prepare(Xid xid) throws XAException {
        Key k = new Key(xid);
        Branch b = live(k, branch(k, false));
        branches.remove(k);
        if (b.work.sends.isEmpty() && b.work.delivered.isEmpty())
            return XAResource.XA_RDONLY;
        for (Iterator i = b.work.sends.iterator(); i.hasNext();)
            ((Msg)i.next()).seq = ++lastSeq;
        store.prepare(b);
        prepared.put(k, b);
        return XAResource.XA_OK;
    }

    /**
     * Commits the branch of xid: a prepared one, or in one phase one that ended.
     */
    synchronized void commit(Xid xid, boolean onePhase, ServerConnection from) throws XAException {
        Key k = new Key(xid);
        Branch b = branch(k, !onePhase);
        if (onePhase)
            live(k, b);
        (onePhase ? branches : prepared).remove(k);
        commit(b.work, from);
    }

    synchronized void rollback(Xid xid) throws XAException {
        Key k = new Key(xid);
        boolean p = prepared.containsKey(k);
        Branch b = branch(k, p);
        (p ? prepared : branches).remove(k);
        rollback(b.work);
    }

    /**
     * The Xids of the prepared branches.
     */
    synchronized ArrayList recover() {
        ArrayList result = new ArrayList();
        for (Iterator i = prepared.values().iterator(); i.hasNext();)
            result.add(((Branch)i.next()).xid);
        return result;
    }

    /**
     * The branch the transaction manager finishes: prepared or not, as asked, and with no session
     * in it.
     */
    private Branch branch(Key k, boolean isPrepared) throws XAException {
        Branch b = (Branch)(isPrepared ? prepared : branches).get(k);
        if (b == null && (isPrepared ? branches : prepared).containsKey(k))
            throw xa(XAException.XAER_PROTO, (isPrepared ? "branch not prepared " : "branch prepared ") + k.xid);
        if (b == null)
            throw xa(XAException.XAER_NOTA, "unknown branch " + k.xid);
        if (b.sessions > 0)
            throw xa(XAException.XAER_PROTO, "branch not ended " + k.xid);
        return b;
    }

    /**
     * Refuses, and rolls back, a branch that failed or outlived its timeout.
     */
    private Branch live(Key k, Branch b) throws XAException {
        boolean late = b.deadline != 0 && b.deadline < System.currentTimeMillis();
        if (!b.failed && !late)
            return b;
        branches.remove(k);
        rollback(b.work);
        throw xa(late ? XAException.XA_RBTIMEOUT : XAException.XA_RBROLLBACK, "branch rolled back " + k.xid);
    }

    /**
     * Whether the message's time to live has passed.
     */
    static boolean expired(Msg m, long now) {
        return m.header.expiration != 0 && m.header.expiration <= now;
    }

    /**
     * Takes the first message in delivery order that the selector (if any) matches off the
     * messages, counted as one more delivery; null when none is there. Expired messages are
     * dropped on the way (from the store at its next commit).
     */
    synchronized Msg take(TreeSet messages, MessageSelector selector) {
        long now = System.currentTimeMillis();
        for (Iterator i = messages.iterator(); i.hasNext();) {
            Msg m = (Msg)i.next();
            if (expired(m, now)) {
                i.remove();
                store.drop(m, null);
            }
            else if (selector == null || selector.matches(m.header)) {
                i.remove();
                m.header.deliveryCount++;
                return m;
            }
        }
        return null;
    }

    /**
     * The messages a browser lists: those unexpired that the selector matches, in delivery order.
     */
    synchronized ArrayList browse(Dest d, MessageSelector selector) {
        ArrayList result = new ArrayList();
        long now = System.currentTimeMillis();
        for (Iterator i = d.messages.iterator(); i.hasNext();) {
            Msg m = (Msg)i.next();
            if (!expired(m, now) && selector.matches(m.header))
                result.add(m);
        }
        return result;
    }

    /**
     * The subscription of a new subscriber on connection c. A durable one (name given) needs the
     * connection's client ID and no active subscriber; it is taken up again, or replaced by a
     * new one when the topic, selector or noLocal changed. The store keeps it.
     */
    synchronized Sub subscribe(ServerConnection c, Dest topic, MessageSelector selector, boolean noLocal, String name)
        throws JMSException {
        Sub s = null;
        if (name != null) {
            if (c.clientID == null)
                throw new javax.jms.IllegalStateException("no client ID for durable subscription " + name);
            s = durable(c.clientID, name);
            if (s != null && s.conn != null)
                throw new javax.jms.IllegalStateException("durable subscription in use: " + name);
            if (s != null && (s.topic != topic || s.noLocal != noLocal
                              || !String.valueOf(s.selector.stringValue).equals(String.valueOf(selector.stringValue)))) {
                subscriptions.remove(s);
                store.remove(s);
                s = null;
            }
        }
        if (s == null) {
            s = new Sub(topic, selector, noLocal, name == null ? null : c.clientID, name);
            subscriptions.add(s);
            if (name != null)
                store.add(s);
            store.commit();
        }
        s.conn = c;
        return s;
    }

    private Sub durable(String clientID, String name) {
        for (Iterator i = subscriptions.iterator(); i.hasNext();) {
            Sub s = (Sub)i.next();
            if (name.equals(s.name) && clientID.equals(s.clientID))
                return s;
        }
        return null;
    }

    /**
     * The subscriber closed: a durable subscription waits for the next one, another goes.
     */
    synchronized void release(Sub s) {
        if (s.name == null)
            subscriptions.remove(s);
        s.conn = null;
    }

    synchronized void unsubscribe(ServerConnection c, String name) throws JMSException {
        Sub s = c.clientID == null ? null : durable(c.clientID, name);
        if (s == null)
            throw new InvalidDestinationException("no durable subscription: " + name);
        if (s.conn != null)
            throw new javax.jms.IllegalStateException("durable subscription in use: " + name);
        subscriptions.remove(s);
        store.remove(s);
        store.commit();
    }

    /**
     * Removes a temporary destination, with the subscriptions to it.
     */
    synchronized void remove(Dest d) {
        (d.topic ? topics : queues).remove(d.name);
        for (Iterator i = subscriptions.iterator(); i.hasNext();)
            if (((Sub)i.next()).topic == d)
                i.remove();
    }

    /**
     * Creates a destination from its description, unless one of that kind and name exists. The
     * store keeps it.
     */
    synchronized Dest addDest(Map d) throws JMSException {
        boolean topic = "javax.jms.Topic".equals(d.get("type"));
        String name = (String)d.get("name");
        HashMap all = topic ? topics : queues;
        if (name == null || all.containsKey(name))
            throw new JMSException("destination exists: " + name);
        Dest x = new Dest(name, topic, (String)d.get("location"), "true".equals(d.get("persistent")),
                          d.get("description") == null ? "" : (String)d.get("description"));
        all.put(name, x);
        store.add(x);
        store.commit();
        return x;
    }

    /**
     * Builds a connection factory of the given type. Without a port or host of its own it points
     * at this server's listener (its address, when it listens on one).
     */
    Object factory(String type, Map d) {
        HashMap s = new HashMap(d);
        if (s.get("port") == null)
            s.put("port", String.valueOf(port()));
        if (s.get("host") == null && config.address != null && !config.address.isAnyLocalAddress())
            s.put("host", config.address.getHostAddress());
        if ("javax.jms.ConnectionFactory".equals(type))
            return new ConnectionFactoryImpl(s);
        if ("javax.jms.QueueConnectionFactory".equals(type))
            return new QueueConnectionFactoryImpl(s);
        if ("javax.jms.TopicConnectionFactory".equals(type))
            return new TopicConnectionFactoryImpl(s);
        if ("javax.jms.XAConnectionFactory".equals(type))
            return new XAConnectionFactoryImpl(s);
        if ("javax.jms.XAQueueConnectionFactory".equals(type))
            return new XAQueueConnectionFactoryImpl(s);
        if ("javax.jms.XATopicConnectionFactory".equals(type))
            return new XATopicConnectionFactoryImpl(s);
        if ("oracle.j2ee.jms.api.AdminConnectionFactory".equals(type))
            return new AdminConnectionFactory() {
                public AdminConnection createAdminConnection() throws Exception {
                    return Server.this.createAdminConnection();
                }
            };
        throw new IllegalArgumentException("unknown type: " + type);
    }

    /**
     * Creates factories and destinations and binds each at its location; lists the destinations.
     */
    final class Admin implements AdminConnection {
        public Object create(Map d) throws Exception {
            String type = (String)d.get("type");
            Object result;
            if ("javax.jms.Queue".equals(type) || "javax.jms.Topic".equals(type))
                result = addDest(d).destination;
            else
                result = factory(type, d);
            config.jndiService.bindLocalJVM((String)d.get("location"), result);
            return result;
        }

        public List getDestinations() throws Exception {
            ArrayList result = new ArrayList();
            synchronized (Server.this) {
                ArrayList all = new ArrayList(queues.values());
                all.addAll(topics.values());
                for (Iterator i = all.iterator(); i.hasNext();) {
                    Dest x = (Dest)i.next();
                    if (x.location == null)
                        continue;
                    HashMap m = new HashMap();
                    m.put("name", x.name);
                    m.put("type", x.topic ? "javax.jms.Topic" : "javax.jms.Queue");
                    m.put("location", x.location);
                    m.put("persistent", String.valueOf(x.persistent));
                    m.put("description", x.description);
                    result.add(m);
                }
            }
            return result;
        }
    }
}
