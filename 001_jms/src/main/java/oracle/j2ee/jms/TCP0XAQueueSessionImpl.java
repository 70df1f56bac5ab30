/*
 * XA session on a queue connection whose getQueueSession asks the remote connection for a session
 * token from this session's token and wraps it as a plain queue session.
 */
package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.XAQueueSession;

public class TCP0XAQueueSessionImpl extends TCP0XASessionImpl implements XAQueueSession {

    public TCP0XAQueueSessionImpl(String sessionToken, TCP0RemoteConnection tcpRemoteConnection) {
        super(sessionToken, tcpRemoteConnection);
    }

    // XAQueueSession
    public QueueSession getQueueSession() throws JMSException {       
        // Each call returns a new wrapper object.
        String _sessionToken = tcpRemoteConnection.getSession("getQueueSession()", sessionToken);
        return new TCP0QueueSessionImpl(_sessionToken, tcpRemoteConnection);
    }
}
