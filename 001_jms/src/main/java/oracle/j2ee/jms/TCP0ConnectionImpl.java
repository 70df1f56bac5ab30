package oracle.j2ee.jms;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Client end of one JMS connection. Everything goes to the remote connection, which holds the
 * socket and the connection token; only the exception listener is kept here.
 */
public class TCP0ConnectionImpl implements Connection {

    final TCP0RemoteConnection tcpRemoteConnection;
    ExceptionListener exceptionListener;
    /**
     * The thread polling for the current exception listener; a thread that is no longer this one
     * stops.
     */
    volatile Thread exceptionPoller;

    TCP0ConnectionImpl(TCP0RemoteConnection tcpRemoteConnection) {
        this.tcpRemoteConnection = tcpRemoteConnection;
    }

    public void close() throws JMSException {
        exceptionPoller = null;
        // Closing a closed connection does nothing. The constant is always CONNECTION, the one that
        // also shuts the socket.
        if (tcpRemoteConnection.isOpen())
            tcpRemoteConnection.close(tcpRemoteConnection.getConnectionToken(), TCP0RemoteConnection.CONNECTION);
    }

    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new JMSException("todo implement (optional)");
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new JMSException("todo implement (optional)");
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        String sessionToken = tcpRemoteConnection.createSession("createSession(transacted,acknowledgeMode)", TCP0RemoteConnection.CONNECTION, transacted, acknowledgeMode);
        return new TCP0SessionImpl(sessionToken, tcpRemoteConnection);
    }

    public String getClientID() throws JMSException {
        return tcpRemoteConnection.getClientID();
    }

    public void setClientID(String clientID) throws JMSException {
        tcpRemoteConnection.setClientID(clientID);
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        return tcpRemoteConnection.getMetaData();
    }

    public ExceptionListener getExceptionListener() throws JMSException {
        return exceptionListener;
    }

    /**
     * Registers the listener remotely and polls for the exceptions raised for this connection on
     * a daemon thread, until the listener is replaced or the connection closes; a lost connection
     * is handed to the listener.
     */
    public synchronized void setExceptionListener(ExceptionListener listener) throws JMSException {
        exceptionPoller = null;
        final String listenerToken = tcpRemoteConnection.setExceptionListener(listener == null);
        exceptionListener = listener;
        if (listener == null)
            return;
        final ExceptionListener l = listener;
        Thread t = new Thread("TCP0 exception listener") {
            public void run() {
                try {
                    while (exceptionPoller == this) {
                        if (!tcpRemoteConnection.checkExceptionListener(listenerToken, l))
                            Thread.sleep(POLL_WAIT);
                    }
                }
                catch (JMSException ex) {
                    // still the current poller: neither closed by its user nor replaced, so the
                    // connection to the server is lost
                    if (exceptionPoller == this)
                        l.onException(ex);
                }
                catch (InterruptedException ex) {
                }
            }
        };
        t.setDaemon(true);
        exceptionPoller = t;
        t.start();
    }

    public void start() throws JMSException {
        tcpRemoteConnection.startConnection();
    }

    public void stop() throws JMSException {
        tcpRemoteConnection.stopConnection();
    }

    /**
     * Milliseconds a listener thread waits after the server had nothing for it.
     */
    static final int POLL_WAIT = 50;
}
