package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * Client end of a consumer. Received messages are acknowledged through the session that created
 * the consumer. A message listener is served by a daemon thread that polls the remote side.
 */
public class TCP0MessageConsumerImpl implements MessageConsumer {

    final String consumerToken;
    final TCP0RemoteConnection tcpRemoteConnection;
    final Acknowledger session;
    MessageListener messageListener;
    /**
     * The thread polling for the current listener; a thread that is no longer this one stops.
     */
    volatile Thread listenerPoller;

    TCP0MessageConsumerImpl(String consumerToken, TCP0RemoteConnection tcpRemoteConnection, Acknowledger session) {
        this.consumerToken = consumerToken;
        this.tcpRemoteConnection = tcpRemoteConnection;
        this.session = session;
    }

    public void close() throws JMSException {
        stopListener();
        tcpRemoteConnection.close(consumerToken, TCP0RemoteConnection.CONSUMER);
    }

    public MessageListener getMessageListener() throws JMSException {
        return messageListener;
    }

    public String getMessageSelector() throws JMSException {
        return tcpRemoteConnection.getMessageSelector(consumerToken, TCP0RemoteConnection.CONSUMER);
    }

    /**
     * The timeout sent tells the forms apart as the label does: 0 waits until a message comes,
     * a positive value waits that many milliseconds and -1 does not wait.
     */
    public Message receive() throws JMSException {
        return receive("receive()", 0);
    }

    public Message receive(long timeout) throws JMSException {
        return receive("receive(timeout)", timeout);
    }

    /**
     * Waits in requests of at most WAIT_SLICE, so that the connection's other calls get their
     * turn between them, and a close of the consumer or connection ends the wait with null.
     */
    private Message receive(String label, long timeout) throws JMSException {
        long end = System.currentTimeMillis() + timeout;
        for (boolean first = true;; first = false) {
            long left = timeout == 0 ? WAIT_SLICE : end - System.currentTimeMillis();
            if (!first && left <= 0)
                return null;
            Message m;
            try {
                m = tcpRemoteConnection.receive(label, consumerToken, timeout < 0 ? -1 : Math.max(1, Math.min(WAIT_SLICE, left)));
            }
            catch (javax.jms.IllegalStateException ex) {
                if (first)
                    throw ex;
                return null;
            }
            if (m != null)
                return received(m);
            try {
                Thread.sleep(1);
            }
            catch (InterruptedException ex) {
                return null;
            }
        }
    }

    /**
     * Milliseconds one receive request waits at most.
     */
    static final long WAIT_SLICE = 200;

    public Message receiveNoWait() throws JMSException {
        return received(tcpRemoteConnection.receive("receiveNoWait()", consumerToken, -1));
    }

    private Message received(Message m) {
        if (m != null)
            ((MessageImpl)m).acknowledger = session;
        return m;
    }

    /**
     * Registers the listener remotely, then polls for its messages on a daemon thread: the
     * listener runs on that thread, and an empty answer makes it wait briefly before the next
     * poll. The loop ends when the listener is replaced or removed, or the consumer or its
     * connection closes.
     */
    public synchronized void setMessageListener(MessageListener listener) throws JMSException {
        stopListener();
        if (listener == null)
            return;
        final String listenerToken = tcpRemoteConnection.setMessageListener(consumerToken, false);
        final MessageListener target = listener;
        // a listener's message acknowledges through the session, as a received one does
        final MessageListener l = new MessageListener() {
            public void onMessage(Message m) {
                target.onMessage(received(m));
            }
        };
        messageListener = listener;
        Thread t = new Thread("TCP0 message listener") {
            public void run() {
                try {
                    while (listenerPoller == this) {
                        if (!tcpRemoteConnection.checkMessageListener(listenerToken, l))
                            Thread.sleep(TCP0ConnectionImpl.POLL_WAIT);
                    }
                }
                catch (JMSException ex) {
                    // closed consumer, session or connection
                }
                catch (InterruptedException ex) {
                }
            }
        };
        t.setDaemon(true);
        listenerPoller = t;
        t.start();
    }

    /**
     * Ends the polling thread after its current poll, then deregisters the listener remotely:
     * SET_MESSAGE_LISTENER to null for this consumer, followed at once by STOP_MESSAGE_LISTENER.
     */
    synchronized void stopListener() throws JMSException {
        Thread t = listenerPoller;
        if (t == null)
            return;
        listenerPoller = null;
        messageListener = null;
        if (t != Thread.currentThread()) {
            try {
                t.join();
            }
            catch (InterruptedException ex) {
            }
        }
        if (tcpRemoteConnection.isOpen()) {
            synchronized (tcpRemoteConnection) {
                tcpRemoteConnection.setMessageListener(consumerToken, true);
                tcpRemoteConnection.stopMessageListener();
            }
        }
    }
}
