/*
 * Temporary topic that takes its name, type, size and byte writing from a wrapped PermTopic and
 * asks the remote connection to delete it by that name.
 */
package oracle.j2ee.jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

public class TCP0TempTopicImpl extends TopicBase implements TemporaryTopic, Serializable {

    /**
     * Transient, so a serialized copy keeps only the wrapped topic and has this field null.
     */
    transient TCP0RemoteConnection tcpRemoteConnection;
    PermTopic topic;

    TCP0TempTopicImpl(TCP0RemoteConnection tcpConnection, PermTopic topic) {
        this.tcpRemoteConnection = tcpConnection;
        this.topic = topic;
    }

    public void delete() throws JMSException {
        // The name comes from the wrapped topic, so delete targets whatever PermTopic reports.
        tcpRemoteConnection.deleteTemporaryTopic(getTopicName());
    }

    public String toString() { return topic.toString(); }

    public String getTopicName() throws JMSException { 
        return topic.getTopicName();
    }

    int getType() { return topic.getType(); }

    int sizeof() { return topic.sizeof(); }

    int put(byte[] b, int off) { return topic.put(b, off); }
}
