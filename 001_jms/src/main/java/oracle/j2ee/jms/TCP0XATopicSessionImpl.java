/*
 * XA session on a topic connection whose getTopicSession asks the remote connection for a session
 * token from this session's token and wraps it as a plain topic session.
 */
package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.TopicSession;
import javax.jms.XATopicSession;

public class TCP0XATopicSessionImpl extends TCP0XASessionImpl implements XATopicSession {

    public TCP0XATopicSessionImpl(String sessionToken, TCP0RemoteConnection tcpRemoteConnection) {
        super(sessionToken, tcpRemoteConnection);
    }

    // XATopicSession
    public TopicSession getTopicSession() throws JMSException {       
        String  sessionToken2 = tcpRemoteConnection.getSession("getTopicSession()", sessionToken);
        // Each call returns a new wrapper object.
        return new TCP0TopicSessionImpl(sessionToken2, tcpRemoteConnection);
    }
}
