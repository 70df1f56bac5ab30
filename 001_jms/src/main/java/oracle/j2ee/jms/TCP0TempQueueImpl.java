/*
 * Temporary queue that takes its name, type, size and byte writing from a wrapped PermQueue and
 * asks the remote connection to delete it by that name.
 */
package oracle.j2ee.jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

public class TCP0TempQueueImpl extends QueueBase implements TemporaryQueue, Serializable {

    /**
     * Transient, so a serialized copy keeps only the wrapped queue and has this field null.
     */
    transient TCP0RemoteConnection tcpRemoteConnection;
    PermQueue queue;

    TCP0TempQueueImpl(TCP0RemoteConnection tcpConnection, PermQueue queue) {
        this.tcpRemoteConnection = tcpConnection;
        this.queue = queue;
    }

    public void delete() throws JMSException {        
        // The name comes from the wrapped queue, so delete targets whatever PermQueue reports.
        tcpRemoteConnection.deleteTemporaryQueue(getQueueName());
    }

    public String toString() { return queue.toString(); }

    public String getQueueName() throws JMSException { 
        return queue.getQueueName();
    }

    int getType() { return queue.getType(); }

    int sizeof() { return queue.sizeof(); }

    int put(byte[] b, int off) { return queue.put(b, off); }
}
