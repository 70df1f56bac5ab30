/*
 * Keeps the queue connection methods it inherits from QueueConnectionFactoryImpl and adds XA queue
 * and general XA connections. Every method hands this factory, and any user name and password, to
 * connectionSource.
 */
package oracle.j2ee.jms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

final class XAQueueConnectionFactoryImpl extends QueueConnectionFactoryImpl implements XAQueueConnectionFactory {

		public XAQueueConnection createXAQueueConnection() throws JMSException {
				return connectionSource.createXAQueueConnection(this);
		}

		public XAQueueConnection createXAQueueConnection(String userName, String password) throws JMSException {
				return connectionSource.createXAQueueConnection(this,userName,password);
		}

		/**
		 * Returns a general XAConnection rather than an XAQueueConnection, built by the same
		 * connection source.
		 */
		public XAConnection createXAConnection() throws JMSException {
				return connectionSource.createXAConnection(this);
		}

		public XAConnection createXAConnection(String userName, String password) throws JMSException {
				return connectionSource.createXAConnection(this, userName, password);
		}

		XAQueueConnectionFactoryImpl(Map settings){
				super(settings);
		}
}
