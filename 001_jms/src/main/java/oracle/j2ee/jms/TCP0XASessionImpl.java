/*
 * XA session that sends XASESSION on commit and obtains its XAResource and companion plain session
 * from the remote connection by session token. getTransacted and rollback repeat the base
 * session's calls.
 */
package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

public class TCP0XASessionImpl extends TCP0SessionImpl implements XASession {

    public TCP0XASessionImpl(String sessionToken, TCP0RemoteConnection tcpRemoteConnection) {
        super(sessionToken, tcpRemoteConnection);
    }

    public void commit() throws JMSException {      
        // Differs from the base session only in sending XASESSION instead of SESSION.
        tcpRemoteConnection.commit(sessionToken, TCP0RemoteConnection.XASESSION);
    }

    // XASession

    public Session getSession() throws JMSException {        
        // Each call asks for a token again and returns a new plain session wrapper.
        String session2Token = tcpRemoteConnection.getSession("getSession()", sessionToken);
        return new TCP0SessionImpl(session2Token, tcpRemoteConnection);
    }
    
    public boolean getTransacted() throws JMSException {                        
        return tcpRemoteConnection.getTransacted(sessionToken);
    }    

    // XASession
    public XAResource getXAResource() {       
         // Each call requests a resource token and returns a new TCP0XAResourceImpl around it.
         String rmToken = null;
        try {
            rmToken = tcpRemoteConnection.getXAResource(sessionToken);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return new TCP0XAResourceImpl(rmToken, tcpRemoteConnection);        
    }

    public void rollback() throws JMSException {         
        // Sends only the token, without the XASESSION constant that commit adds.
        tcpRemoteConnection.rollback(sessionToken);
    }
}
