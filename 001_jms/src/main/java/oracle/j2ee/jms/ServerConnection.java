package oracle.j2ee.jms;

import static oracle.j2ee.jms.TCP0RemoteConnection.*;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.WriteAbortedException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.jms.DeliveryMode;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.j2ee.jms.util.Codec;

/**
 * The server end of one TCP0 connection (one TCP0RemoteConnection on the client): reads each
 * command, every field the client writes, and answers in the form the client reads. Sessions,
 * producers, consumers, browsers and enumerations are kept by the tokens handed to the client.
 * Runs on a host thread until the client closes the socket or the server stops.
 */
final class ServerConnection implements Runnable {

    /**
     * A session, with its work: what it sent and holds until commit when transacted, and what it
     * received and has not finished (committed or acknowledged). An XA session works in the work
     * of its branch while it is in one, and on its own (as an automatic session) otherwise;
     * suspended is the branch it left for a while.
     */
    static final class Sess {
        final boolean transacted;
        final int ackMode;
        final boolean xa;
        Server.Work work = new Server.Work();
        Server.Branch branch, suspended;

        Sess(boolean transacted, int ackMode, boolean xa) {
            this.transacted = transacted;
            this.ackMode = ackMode;
            this.xa = xa;
        }

        /**
         * Whether its sends and receives wait for a commit, of the session or of its branch.
         */
        boolean inTx() {
            return transacted || branch != null;
        }

        /**
         * Whether what it receives stays in its work until commit or acknowledge; otherwise a
         * delivery is final at once.
         */
        boolean keeps() {
            return inTx() || ackMode == Session.CLIENT_ACKNOWLEDGE;
        }
    }

    /**
     * What a session holds: a producer, consumer, browser or enumeration.
     */
    static class Part {
        final Sess session;
        final Server.Dest dest;
        final MessageSelector selector;

        Part(Sess session, Server.Dest dest, MessageSelector selector) {
            this.session = session;
            this.dest = dest;
            this.selector = selector;
        }
    }

    static final class Prod extends Part {
        int deliveryMode = DeliveryMode.PERSISTENT;
        int priority = Message.DEFAULT_PRIORITY;
        long timeToLive;
        boolean disableId;
        boolean disableTimestamp;

        Prod(Sess session, Server.Dest dest) {
            super(session, dest, null);
        }
    }

    /**
     * A consumer; on a topic it takes its messages from its subscription.
     */
    static final class Cons extends Part {
        final boolean noLocal;
        final String durableName;
        final Server.Sub sub;

        Cons(Sess session, Server.Dest dest, MessageSelector selector, boolean noLocal, String durableName, Server.Sub sub) {
            super(session, dest, selector);
            this.noLocal = noLocal;
            this.durableName = durableName;
            this.sub = sub;
        }
    }

    /**
     * An XA resource of a session, with its transaction timeout in seconds (0: none).
     */
    static final class Res extends Part {
        int timeout;

        Res(Sess session) {
            super(session, null, null);
        }
    }

    static final class Enum extends Part {
        final Part browser;
        final Iterator items;

        Enum(Part browser, Iterator items) {
            super(browser.session, browser.dest, browser.selector);
            this.browser = browser;
            this.items = items;
        }
    }

    final Server server;
    final long id;
    private final Socket socket;
    private ObjectInputStream in;
    private ObjectOutputStream out;
    private String token;
    String command;
    String clientID;
    private boolean started;
    private boolean exceptionListener;
    private long lastTemp;
    private final HashMap objects = new HashMap();
    /**
     * JMSExceptions raised for this connection that wait for its exception listener.
     */
    final LinkedList exceptions = new LinkedList();

    ServerConnection(Server server, Socket socket) {
        this.server = server;
        this.socket = socket;
        this.id = server.nextId();
    }

    public void run() {
        try {
            // A reply leaves in one piece at each flush. The client creates its input stream
            // first, which waits for this stream's header.
            socket.setTcpNoDelay(true);
            out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream(), BUFSIZE));
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
            while (server.running)
                serve(in.readInt());
        }
        catch (Exception e) {
            // the client has gone, or the server stops
        }
        finally {
            shutdown();
            closed();
        }
    }

    /**
     * Answers one command; an error goes back as ERROR and the exception.
     */
    private void serve(int cmd) throws IOException {
        try {
            dispatch(cmd);
        }
        catch (WriteAbortedException e) {
            // The client failed while writing this request and reads no reply for it.
            return;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            out.writeUTF(ERROR);
            out.writeObject(e);
        }
        out.flush();
    }

    /**
     * The bool with which the client tells whether its listener threw, after the requests the
     * listener made on this connection before it returned: a request comes in a block of more
     * than its first byte (a command's high byte, 0), the bool alone in its block.
     */
    private boolean answer() throws IOException {
        int first;
        while ((first = in.read()) == 0 && in.available() > 0)
            serve(in.readUnsignedByte() << 16 | in.readUnsignedShort());
        if (first < 0)
            throw new EOFException();
        return first != 0;
    }

    void shutdown() {
        try {
            socket.close();
        }
        catch (IOException ignore) {
        }
    }

    /**
     * Frees what the connection holds on the server: its subscriptions and temporary
     * destinations.
     */
    private void closed() {
        synchronized (server) {
            server.connections.remove(this);
            for (Iterator i = objects.values().iterator(); i.hasNext();)
                release(i.next());
            ArrayList all = new ArrayList(server.queues.values());
            all.addAll(server.topics.values());
            for (Iterator i = all.iterator(); i.hasNext();) {
                Server.Dest d = (Server.Dest)i.next();
                if (d.owner == this)
                    server.remove(d);
            }
        }
        objects.clear();
    }

    private Object readObj() throws IOException {
        try {
            return in.readObject();
        }
        catch (ClassNotFoundException e) {
            // the object was read past; the caller refuses it as a wrong kind
            return e;
        }
    }

    private Object get(String t) throws JMSException {
        Object o = objects.get(t);
        if (o == null)
            throw new javax.jms.IllegalStateException("closed or unknown: " + t);
        return o;
    }

    private Sess session(String t) throws JMSException {
        return (Sess)get(t);
    }

    private String put(String kind, Object o) {
        String t = kind + server.nextId();
        objects.put(t, o);
        return t;
    }

    private void reply(String t) throws IOException {
        out.writeUTF(t);
    }

    private static void check(int deliveryMode, int priority) throws JMSException {
        if (deliveryMode != DeliveryMode.PERSISTENT && deliveryMode != DeliveryMode.NON_PERSISTENT)
            throw new JMSException("invalid delivery mode: " + deliveryMode);
        if (priority < MessageImpl.MIN_PRIORITY || priority > MessageImpl.MAX_PRIORITY)
            throw new JMSException("invalid priority: " + priority);
    }

    /**
     * Reads the rest of the request, acts, and writes the reply. A case reads every field before
     * anything may throw, so an ERROR reply keeps the stream in step.
     */
    private void dispatch(int cmd) throws Exception {
        String t = cmd == STOP_MESSAGE_LISTENER ? null : in.readUTF();
        Object d;
        String label, selector;
        Sess s;
        Cons c;
        boolean b;
        switch (cmd) {
        case REGISTER_CONNECTION:
            d = readObj();
            String user = in.readUTF(), password = in.readUTF();
            register(t, (ConnectionFactoryBase)d, user, password);
            reply(token);
            return;
        case GET_CLIENT_ID:
            get(t);
            reply(OK);
            out.writeUTF(fold(clientID));
            return;
        case SET_CLIENT_ID:
            String id = unfold(in.readUTF());
            get(t);
            setClientID(id);
            reply(OK);
            return;
        case START_CONNECTION:
        case STOP_CONNECTION:
            get(t);
            started = cmd == START_CONNECTION;
            reply(OK);
            return;
        case SET_EXCEPTION_LISTENER:
            b = !in.readBoolean();
            get(t);
            synchronized (server) {
                exceptionListener = b;
                if (!b)
                    exceptions.clear();
            }
            reply(token);
            return;
        case CHECK_EXCEPTION_LISTENER:
            get(t);
            JMSException e;
            synchronized (server) {
                e = (JMSException)(exceptions.isEmpty() ? null : exceptions.removeFirst());
            }
            if (e == null) {
                reply(NULL);
                return;
            }
            reply(OK);
            out.writeObject(e);
            out.flush();
            answer();
            reply(OK);
            return;
        case GET_META_DATA:
            get(t);
            ArrayList names = new ArrayList();
            names.add("JMSXDeliveryCount");
            names.add("JMSXGroupID");
            names.add("JMSXGroupSeq");
            reply(OK);
            out.writeInt(1);
            out.writeInt(1);
            out.writeUTF(fold(server.config.providerName));
            out.writeUTF("1.1");
            out.writeInt(1);
            out.writeInt(0);
            out.writeUTF("1.0");
            out.writeObject(names);
            return;
        case CLOSE:
            in.readInt();
            close(t);
            reply(OK);
            return;
        case CREATE_SESSION:
            in.readInt();
            label = in.readUTF();
            boolean transacted = in.readBoolean();
            int ackMode = in.readInt();
            get(t);
            reply(put("S", new Sess(transacted, ackMode, label.startsWith("createXA"))));
            return;
        case GET_SESSION:
            in.readUTF();
            reply(put("S", session(t)));
            return;
        case COMMIT:
        case ROLLBACK:
            if (cmd == COMMIT)
                in.readInt();
            s = session(t);
            if (s.xa)
                throw new TransactionInProgressException("XA session");
            if (!s.transacted)
                throw new javax.jms.IllegalStateException("session not transacted");
            if (cmd == COMMIT)
                server.commit(s.work, this);
            else
                server.rollback(s.work);
            reply(OK);
            return;
        case GET_ACKNOWLEDGE_MODE:
            s = session(t);
            reply(OK);
            out.writeInt(s.transacted ? Session.SESSION_TRANSACTED : s.ackMode);
            return;
        case GET_TRANSACTED:
            s = session(t);
            reply(OK);
            out.writeBoolean(s.transacted || s.xa);
            return;
        case ACKNOWLEDGE:
            // acknowledges all the session received; in a transacted one, commit does
            s = session(t);
            if (!s.inTx())
                server.commit(s.work, this);
            reply(OK);
            return;
        case RECOVER:
            s = session(t);
            if (s.inTx())
                throw new javax.jms.IllegalStateException("session transacted");
            server.rollback(s.work);
            reply(OK);
            return;
        case SET_MESSAGE_LISTENER:
            in.readBoolean();
            get(t);
            reply(t);
            return;
        case UNSUBSCRIBE:
            String name = in.readUTF();
            session(t);
            server.unsubscribe(this, name);
            reply(OK);
            return;
        case GET_XA_RESOURCE:
            Res rs = new Res(session(t));
            String rt = "X" + server.nextId() + server.rm;
            objects.put(rt, rs);
            reply(rt);
            return;
        case CREATE_PRODUCER:
        case CREATE_SENDER:
        case CREATE_PUBLISHER:
            d = readObj();
            s = session(t);
            reply(put("P", new Prod(s, d == null ? null : server.dest(d))));
            return;
        case CREATE_CONSUMER:
        case CREATE_RECEIVER:
        case CREATE_SUBSCRIBER:
            in.readUTF();
            d = readObj();
            name = cmd == CREATE_SUBSCRIBER ? unfold(in.readUTF()) : null;
            selector = unfold(in.readUTF());
            boolean noLocal = cmd != CREATE_RECEIVER && in.readBoolean();
            s = session(t);
            Server.Dest x = server.dest(d);
            if (x.owner != null && x.owner != this)
                throw new InvalidDestinationException("temporary destination of another connection: " + x.name);
            MessageSelector ms = new MessageSelector(selector);
            reply(put("R", new Cons(s, x, ms, noLocal, name, x.topic ? server.subscribe(this, x, ms, noLocal, name) : null)));
            return;
        case CREATE_BROWSER:
            in.readInt();
            in.readUTF();
            d = readObj();
            selector = unfold(in.readUTF());
            s = session(t);
            reply(put("B", new Part(s, server.dest(d), new MessageSelector(selector))));
            return;
        case CREATE_QUEUE:
        case CREATE_TOPIC:
            name = in.readUTF();
            session(t);
            x = server.dest(cmd == CREATE_QUEUE ? new PermQueue(name) : new PermTopic(name));
            reply(OK);
            out.writeObject(x.destination);
            return;
        case CREATE_TEMPORARY_QUEUE:
        case CREATE_TEMPORARY_TOPIC:
            session(t);
            x = temporary(cmd == CREATE_TEMPORARY_TOPIC);
            reply(OK);
            out.writeUTF(x.name);
            return;
        case DELETE_TEMPORARY_QUEUE:
        case DELETE_TEMPORARY_TOPIC:
            synchronized (server) {
                java.util.Map all = cmd == DELETE_TEMPORARY_QUEUE ? server.queues : server.topics;
                x = (Server.Dest)all.get(t);
                if (x != null && x.owner == this) {
                    for (Iterator i = objects.values().iterator(); i.hasNext();) {
                        Object v = i.next();
                        if (v instanceof Cons && ((Cons)v).dest == x)
                            throw new JMSException("temporary destination in use: " + t);
                    }
                    server.remove(x);
                }
            }
            reply(OK);
            return;
        case GET_QUEUE:
        case GET_TOPIC:
            in.readInt();
            Part p = (Part)get(t);
            reply(OK);
            out.writeUTF(p.dest == null ? "" : p.dest.name);
            return;
        case GET_NO_LOCAL:
            c = (Cons)get(t);
            reply(OK);
            out.writeBoolean(c.noLocal);
            return;
        case GET_MESSAGE_SELECTOR:
            in.readInt();
            p = (Part)get(t);
            reply(OK);
            out.writeUTF(fold(p.selector == null ? null : p.selector.stringValue));
            return;
        case GET_DELIVERY_MODE:
        case GET_PRIORITY:
            Prod pr = (Prod)get(t);
            reply(OK);
            out.writeInt(cmd == GET_PRIORITY ? pr.priority : pr.deliveryMode);
            return;
        case GET_DESTINATION:
            pr = (Prod)get(t);
            reply(OK);
            out.writeObject(pr.dest == null ? null : pr.dest.destination);
            return;
        case GET_DISABLE_MESSAGE_ID:
        case GET_DISABLE_MESSAGE_TIMESTAMP:
            pr = (Prod)get(t);
            reply(OK);
            out.writeBoolean(cmd == GET_DISABLE_MESSAGE_ID ? pr.disableId : pr.disableTimestamp);
            return;
        case GET_TIME_TO_LIVE:
            pr = (Prod)get(t);
            reply(OK);
            out.writeLong(pr.timeToLive);
            return;
        case SET_DELIVERY_MODE:
        case SET_PRIORITY:
            int v = in.readInt();
            pr = (Prod)get(t);
            if (cmd == SET_PRIORITY) {
                check(pr.deliveryMode, v);
                pr.priority = v;
            }
            else {
                check(v, pr.priority);
                pr.deliveryMode = v;
            }
            reply(OK);
            return;
        case SET_DISABLE_MESSAGE_ID:
        case SET_DISABLE_MESSAGE_TIMESTAMP:
            b = in.readBoolean();
            pr = (Prod)get(t);
            if (cmd == SET_DISABLE_MESSAGE_ID)
                pr.disableId = b;
            else
                pr.disableTimestamp = b;
            reply(OK);
            return;
        case SET_TIME_TO_LIVE:
            long ttl = in.readLong();
            ((Prod)get(t)).timeToLive = ttl;
            reply(OK);
            return;
        case GET_ENUMERATION:
            p = (Part)get(t);
            reply(put("N", new Enum(p, server.browse(p.dest, p.selector).iterator())));
            return;
        case HAS_MORE_ELEMENTS:
            Enum n = (Enum)get(t);
            reply(OK);
            out.writeBoolean(n.items.hasNext());
            return;
        case NEXT_ELEMENT:
            n = (Enum)get(t);
            if (n.items.hasNext())
                writeMessage((Server.Msg)n.items.next());
            else
                reply(NULL);
            return;
        case SEND:
            label = in.readUTF();
            byte[] m = new byte[in.readInt()];
            int misc = in.readInt();
            in.readFully(m);
            int deliveryMode = in.readInt(), priority = in.readInt();
            ttl = in.readLong();
            byte[] header = send((Prod)get(t), label, m, misc, deliveryMode, priority, ttl);
            reply(OK);
            out.writeInt(header.length);
            out.write(header);
            return;
        case RECEIVE:
            label = in.readUTF();
            long timeout = in.readLong();
            c = (Cons)get(t);
            Server.Msg r = receive(c, label.indexOf("NoWait") >= 0 ? -1 : timeout);
            if (r == null)
                reply(NULL);
            else {
                writeMessage(r);
                if (!c.session.keeps())
                    server.commit(c.session.work, this);
            }
            return;
        case CHECK_MESSAGE_LISTENER:
            c = (Cons)get(t);
            r = receive(c, -1);
            if (r == null) {
                reply(NULL);
                return;
            }
            writeMessage(r);
            out.flush();
            // A message whose listener threw comes again at once; in a session that keeps its
            // deliveries, on rollback or recover. The exception listener learns of it.
            b = answer();
            if (b)
                raise(new JMSException("message listener threw on " + r.header.getJMSMessageID()));
            if (!c.session.keeps()) {
                if (b)
                    server.rollback(c.session.work);
                else
                    server.commit(c.session.work, this);
            }
            reply(OK);
            return;
        case STOP_MESSAGE_LISTENER:
            reply(OK);
            return;
        case IS_SAME_RM:
            String t2 = in.readUTF();
            get(t);
            reply(OK);
            // the resources of one server end their tokens alike
            out.writeBoolean(t2.endsWith(server.rm));
            return;
        case SET_TRANSACTION_TIMEOUT:
            v = in.readInt();
            rs = (Res)get(t);
            if (v < 0)
                throw Server.xa(XAException.XAER_INVAL, "timeout " + v);
            rs.timeout = v;
            reply(OK);
            out.writeBoolean(true);
            return;
        case GET_TRANSACTION_TIMEOUT:
            rs = (Res)get(t);
            reply(OK);
            out.writeInt(rs.timeout);
            return;
        case RM_RECOVER:
            v = in.readInt();
            get(t);
            if ((v & ~(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)) != 0)
                throw Server.xa(XAException.XAER_INVAL, "recover flags " + v);
            // the whole list at the start of a scan, none after
            ArrayList xids = (v & XAResource.TMSTARTRSCAN) != 0 ? server.recover() : new ArrayList();
            reply(OK);
            out.writeInt(xids.size());
            for (Iterator i = xids.iterator(); i.hasNext();) {
                Xid xid = (Xid)i.next();
                out.writeObject(new TCP0XidImpl(xid.getGlobalTransactionId(), xid.getBranchQualifier(), xid.getFormatId()));
            }
            return;
        case RM_START:
        case END:
        case RM_ROLLBACK:
        case FORGET:
        case RM_PREPARE:
        case RM_COMMIT:
            d = readObj();
            v = cmd == RM_START || cmd == END ? in.readInt() : 0;
            b = cmd == RM_COMMIT && in.readBoolean();
            rs = (Res)get(t);
            if (!(d instanceof Xid))
                throw Server.xa(XAException.XAER_INVAL, "not an Xid: " + d);
            Xid xid = (Xid)d;
            if (cmd == RM_START)
                server.start(rs.session, xid, v, rs.timeout);
            else if (cmd == END)
                server.end(rs.session, xid, v);
            else if (cmd == RM_COMMIT)
                server.commit(xid, b, this);
            else if (cmd == RM_ROLLBACK)
                server.rollback(xid);
            else if (cmd == RM_PREPARE)
                v = server.prepare(xid);
            else
                // no branch is completed heuristically, so none is there to forget
                throw Server.xa(XAException.XAER_NOTA, "no heuristic branch " + xid);
            reply(OK);
            if (cmd == RM_PREPARE)
                out.writeInt(v);
            return;
        default:
            throw new IOException("unknown command " + cmd);
        }
    }

    /**
     * Authenticates the user (without one, the factory's), and takes the factory's client ID.
     */
    private void register(String command, ConnectionFactoryBase cf, String user, String password)
        throws JMSException {
        if (isNull(user)) {
            user = cf.userName;
            password = cf.password;
        }
        try {
            server.config.securityService.authenticate(user, password);
        }
        catch (SecurityException e) {
            throw new JMSSecurityException("user " + user + ": " + e.getMessage());
        }
        this.command = command;
        if (cf.clientId != null)
            setClientID(cf.clientId);
        token = put("C", this);
    }

    private void setClientID(String id) throws JMSException {
        synchronized (server) {
            if (clientID != null)
                throw new javax.jms.IllegalStateException("client ID already set");
            if (id == null)
                throw new InvalidClientIDException("no client ID");
            for (Iterator i = server.connections.iterator(); i.hasNext();)
                if (id.equals(((ServerConnection)i.next()).clientID))
                    throw new InvalidClientIDException("client ID in use: " + id);
            clientID = id;
        }
    }

    /**
     * Closing the connection token frees the connection; closing a session frees what it holds,
     * closing a browser its enumerations.
     */
    private void close(String t) {
        Object o = objects.remove(t);
        if (o == this) {
            closed();
            return;
        }
        release(o);
        if (o instanceof Sess || o instanceof Part)
            for (Iterator i = objects.values().iterator(); i.hasNext();) {
                Object v = i.next();
                if (v instanceof Part && (((Part)v).session == o || v instanceof Enum && ((Enum)v).browser == o)) {
                    i.remove();
                    release(v);
                }
            }
    }

    /**
     * A closed subscriber gives up its subscription; a closed session's work is rolled back, so
     * what it received and did not finish waits again. A closed session's branch stays for the
     * transaction manager to finish.
     */
    private void release(Object o) {
        if (o instanceof Cons && ((Cons)o).sub != null)
            server.release(((Cons)o).sub);
        if (o instanceof Sess) {
            server.leave((Sess)o, XAResource.TMSUCCESS);
            server.rollback(((Sess)o).work);
        }
    }

    /**
     * Hands an exception raised for this connection to its exception listener, if it has one.
     */
    private void raise(JMSException e) {
        synchronized (server) {
            if (exceptionListener)
                exceptions.add(e);
        }
    }

    private Server.Dest temporary(boolean topic) {
        String name = DestinationBase.makeTempName(topic ? DestinationBase.TEMP_NAME_TOPIC : DestinationBase.TEMP_NAME_QUEUE,
                                                   id, ++lastTemp);
        Server.Dest x = new Server.Dest(name, topic, null, false, "");
        x.owner = this;
        synchronized (server) {
            (topic ? server.topics : server.queues).put(name, x);
        }
        return x;
    }

    /**
     * Stamps the message as the server sends it: message ID, timestamp, expiration, delivery mode
     * and priority (the producer's when the label names no delivery mode), and puts it on its
     * destination. Returns the header the sender's message takes over.
     */
    private byte[] send(Prod p, String label, byte[] m, int misc, int deliveryMode, int priority, long timeToLive)
        throws JMSException {
        MessageImpl h = MessageImpl.getMisc(m, 0, misc, false, true, new Codec.GetTarget());
        if (h == null)
            throw new MessageFormatException("bad message header");
        if (label.indexOf("deliveryMode") < 0) {
            deliveryMode = p.deliveryMode;
            priority = p.priority;
            timeToLive = p.timeToLive;
        }
        check(deliveryMode, priority);
        Server.Dest d = server.dest(h.destination);
        long now = System.currentTimeMillis();
        h.flags &= ~(MessageImpl.MESSAGE_ID_MASK | MessageImpl.USER_REDELIVERED_SET);
        h.userMessageID = null;
        if (p.disableId)
            h.flags |= MessageImpl.NO_MESSAGE_ID;
        else {
            h.flags |= MessageImpl.NATIVE_MESSAGE_ID;
            h.nativeMessageID = server.nextMessageId();
        }
        h.setJMSTimestamp(p.disableTimestamp ? 0 : now);
        h.setJMSExpiration(timeToLive > 0 ? now + timeToLive : 0);
        h.applyDeliveryMode(deliveryMode);
        h.applyJMSPriority(priority);
        h.deliveryCount = 0;
        byte[] header = new byte[h.sizeofMisc(false, true)];
        h.putMisc(header, 0, false, true);
        // a received message is read-only
        h.flags = (h.flags & ~(MessageImpl.PROPS_MASK | MessageImpl.BODY_MASK))
            | MessageImpl.PROPS_READ_ONLY | MessageImpl.BODY_READ_ONLY;
        byte[] body = new byte[m.length - misc];
        System.arraycopy(m, misc, body, 0, body.length);
        Server.Msg x = new Server.Msg(d, h, body);
        if (p.session.inTx())
            synchronized (server) {
                p.session.work.sends.add(x);
            }
        else
            server.put(d, x, this);
        return header;
    }

    /**
     * The next message for the consumer: at once (timeout < 0), within the timeout, or whenever
     * one comes (0). A stopped connection gets none. The message joins the session's work.
     */
    private Server.Msg receive(Cons c, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (server) {
            while (server.running) {
                Server.Msg m = !started ? null
                    : c.sub != null ? server.take(c.sub.messages, null) : server.take(c.dest.messages, c.selector);
                if (m != null) {
                    c.session.work.delivered.add(m);
                    return m;
                }
                long wait = end - System.currentTimeMillis();
                if (timeout < 0 || (timeout > 0 && wait <= 0))
                    return null;
                server.wait(timeout == 0 ? 0 : wait);
            }
        }
        return null;
    }

    /**
     * Writes a message as the client's deserializeMessage reads it.
     */
    private void writeMessage(Server.Msg m) throws IOException {
        byte[] b;
        int misc;
        synchronized (server) {
            misc = m.header.sizeofMisc(false, true);
            b = new byte[misc + m.body.length];
            m.header.putMisc(b, 0, false, true);
        }
        System.arraycopy(m.body, 0, b, misc, m.body.length);
        reply(OK);
        out.writeInt(b.length);
        out.writeInt(misc);
        out.write(b, 0, b.length);
    }
}
