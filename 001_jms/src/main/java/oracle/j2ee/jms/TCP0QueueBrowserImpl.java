/*
 * Client end of a queue browser: the selector and the enumeration of messages are fetched from the
 * remote side by browserToken, while the queue is the one handed in at creation.
 */
package oracle.j2ee.jms;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * Client end of a browser; the browsing itself is done remotely, keyed by browserToken.
 */
public class TCP0QueueBrowserImpl implements QueueBrowser {

    final String browserToken;
    final TCP0RemoteConnection tcpRemoteConnection;
    final Queue queue;

    TCP0QueueBrowserImpl(String browserToken, TCP0RemoteConnection tcpRemoteConnection, Queue queue) {
        this.browserToken = browserToken;
        this.tcpRemoteConnection = tcpRemoteConnection;
        this.queue = queue;
    }

    public void close() throws JMSException {
        tcpRemoteConnection.close(browserToken, TCP0RemoteConnection.BROWSER);
    }

    public Enumeration getEnumeration() throws JMSException {
        // The enumeration comes back from the remote connection and fetches its messages from
        // there as it is walked.
        return tcpRemoteConnection.getEnumeration(browserToken);
    }

    public String getMessageSelector() throws JMSException {
        return tcpRemoteConnection.getMessageSelector(browserToken, TCP0RemoteConnection.BROWSER);
    }

    public Queue getQueue() throws JMSException {
        // Answered locally, without a round trip, unlike getMessageSelector.
        return queue;
    }
}
