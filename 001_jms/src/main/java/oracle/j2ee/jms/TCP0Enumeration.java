package oracle.j2ee.jms;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;

/**
 * The messages of a browser, fetched one at a time from the remote side. Enumeration methods
 * cannot throw JMSException, so a failure comes out as a RuntimeException holding it.
 */
public class TCP0Enumeration implements Enumeration {

    final String enumToken;
    final TCP0RemoteConnection tcpRemoteConnection;

    TCP0Enumeration(String enumToken, TCP0RemoteConnection tcpRemoteConnection) {
        this.enumToken = enumToken;
        this.tcpRemoteConnection = tcpRemoteConnection;
    }

    public boolean hasMoreElements() {
        try {
            return tcpRemoteConnection.hasMoreElements(enumToken);
        }
        catch (JMSException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    public Object nextElement() {
        Object result;
        try {
            result = tcpRemoteConnection.nextElement(enumToken);
        }
        catch (JMSException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        // The remote side answers NULL when the messages are exhausted.
        if (result == null)
            throw new NoSuchElementException();
        return result;
    }
}
