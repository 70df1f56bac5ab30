/*
 * A factory for topic connections. Each create method passes this factory, plus the credentials
 * when they are given, to the inherited connectionSource, and the settings map goes to the
 * superclass constructor.
 */
package oracle.j2ee.jms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

class TopicConnectionFactoryImpl extends ConnectionFactoryImpl implements TopicConnectionFactory {

		public final TopicConnection createTopicConnection() throws JMSException{
				return connectionSource.createTopicConnection(this);
		}

		public final TopicConnection createTopicConnection(String userName, String password) throws JMSException{
				return connectionSource.createTopicConnection(this,userName,password);
		}

		TopicConnectionFactoryImpl(Map settings) {
				super(settings);
		}
}
