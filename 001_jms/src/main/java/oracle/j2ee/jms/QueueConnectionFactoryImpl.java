/*
 * Builds queue connections through the connectionSource inherited from ConnectionFactoryImpl, with
 * this factory's settings map, given to the superclass constructor, as their source.
 * Server.factory creates one from a copied description with port and host filled in.
 */
package oracle.j2ee.jms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * Each create call passes this factory to connectionSource.
 */
class QueueConnectionFactoryImpl extends ConnectionFactoryImpl implements QueueConnectionFactory {

		public final QueueConnection createQueueConnection() throws JMSException{
				return connectionSource.createQueueConnection(this);
		}

		public final QueueConnection createQueueConnection(String userName, String password) throws JMSException{
				return connectionSource.createQueueConnection(this,userName,password);
		}

		QueueConnectionFactoryImpl(Map settings) {
				super(settings);
		}
}
