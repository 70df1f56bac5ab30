/*
 * Queue connection on top of the shared connection base: a queue session is made by asking the
 * remote side for a session token and wrapping that token with the same remote connection.
 */
package oracle.j2ee.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

public class TCP0QueueConnectionImpl extends TCP0ConnectionImpl implements QueueConnection {

    TCP0QueueConnectionImpl(TCP0RemoteConnection tcpRemoteConnection) {
        super(tcpRemoteConnection);
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new JMSException("todo implement (optional)");
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        // The label and QUEUE_CONNECTION tell the remote side which form and connection kind made
        // the request; transacted and acknowledgeMode go through unchecked here.
        String sessionToken = tcpRemoteConnection.createSession("createQueueSession(transacted,acknowledgeMode)", TCP0RemoteConnection.QUEUE_CONNECTION, transacted, acknowledgeMode);
        return new TCP0QueueSessionImpl(sessionToken, tcpRemoteConnection);
    }
}
