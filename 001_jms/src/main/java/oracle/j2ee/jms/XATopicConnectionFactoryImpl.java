/*
 * Keeps the final topic connection methods it inherits from TopicConnectionFactoryImpl and adds XA
 * topic and general XA connections. Each method passes this factory, plus any user name and
 * password, to connectionSource.
 */
package oracle.j2ee.jms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

final class XATopicConnectionFactoryImpl extends TopicConnectionFactoryImpl implements XATopicConnectionFactory {

    public XATopicConnection createXATopicConnection() throws JMSException {
		return connectionSource.createXATopicConnection(this);
    }

    public XATopicConnection createXATopicConnection(String userName, String password) throws JMSException {
		return connectionSource.createXATopicConnection(this,userName,password);
    }

	/**
	 * Returns a general XAConnection rather than an XATopicConnection, built by the same
	 * connection source.
	 */
	public XAConnection createXAConnection() throws JMSException {
		return connectionSource.createXAConnection(this);
    }

    public XAConnection createXAConnection(String userName, String password) throws JMSException {
		return connectionSource.createXAConnection(this,userName, password);
    }

    XATopicConnectionFactoryImpl(Map settings){
			super(settings);
    }
}
