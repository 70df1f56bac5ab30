/*
 * Serves both plain and XA connections from one connectionSource, passing itself as the factory
 * argument each time. It extends ConnectionFactoryBase rather than ConnectionFactoryImpl.
 */
package oracle.j2ee.jms;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

final class XAConnectionFactoryImpl extends ConnectionFactoryBase implements XAConnectionFactory {

		/**
		 * The two plain-connection overloads are final, while the XA overloads below are not, so a
		 * subclass can override only the XA ones.
		 */
		public final Connection createConnection() throws JMSException{
				return connectionSource.createConnection(this);
		}

		public final Connection createConnection(String userName, String password) throws JMSException{
				return connectionSource.createConnection(this,userName,password);
		}

		public XAConnection createXAConnection() throws JMSException{
				return connectionSource.createXAConnection(this);
		}

		public XAConnection createXAConnection(String userName, String password) throws JMSException{
				return connectionSource.createXAConnection(this,userName, password);
		}

		XAConnectionFactoryImpl(Map settings) {
				super(settings);
		}
}
