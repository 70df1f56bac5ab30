/*
 * Implements the JMS ConnectionFactory interface by handing itself, with its stored settings, to
 * the shared connection source.
 */
package oracle.j2ee.jms;

import java.io.Serializable;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

class ConnectionFactoryImpl extends ConnectionFactoryBase
	implements ConnectionFactory, Serializable
{
	public final Connection createConnection()
		throws JMSException
	{
		return connectionSource.createConnection(this);
	}
	
	public final Connection createConnection(String userName, String password)
		throws JMSException
	{
		// The given credentials are passed alongside the factory and its stored settings.
		return connectionSource.createConnection(this, userName, password);
	}
	
	ConnectionFactoryImpl(Map settings) {
		super(settings);
	}
}
