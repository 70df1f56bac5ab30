/*
 * Maps selector identifiers onto JMS messages: index finds a name among the six header names,
 * getField takes that header's type from TYPES, and getAccess returns a reader that switches on
 * the same index.
 */
package oracle.j2ee.jms.filter;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The format of JMS messages: the header fields a selector may name, with their types, and every
 * other identifier a property whose type only the message tells. JMSDeliveryMode reads as
 * 'PERSISTENT' or 'NON_PERSISTENT'.
 */
public class MercuryMessage extends MessageFormat
{
	public MercuryMessage( String name )
	{
		super( name );
	}


	FormatField getField( String name ) throws AssertException
	{
		int i = index( name );
		// A name outside HEADERS, such as "color", gets index -1 and DynamicType, since only each
		// message tells a property's type; matching is case-sensitive.
		return new FormatField( name, i < 0 ? FormatField.DynamicType : TYPES[ i ] );
	}


	FieldAccess getAccess( final String name )
	{
		// The index is found once here, so each read only switches on it; HEADERS, TYPES and the
		// cases below must keep the same order.
		final int i = index( name );
		return new FieldAccess( )
		{
			public Object getValue( Message msg ) throws AssertException
			{
				try
				{
					switch( i )
					{
					case 0:
						return msg.getJMSDeliveryMode( ) == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
					case 1:
						return Integer.valueOf( msg.getJMSPriority( ) );
					case 2:
						return msg.getJMSMessageID( );
					case 3:
						return Long.valueOf( msg.getJMSTimestamp( ) );
					case 4:
						return msg.getJMSCorrelationID( );
					case 5:
						return msg.getJMSType( );
					default:
						return msg.getObjectProperty( name );
					}
				}
				catch( JMSException e )
				{
					// A failing JMS read becomes an AssertException, which FieldExpression.eval
					// passes on.
					throw new AssertException( "cannot read " + name, e );
				}
			}
		};
	}


	private static int index( String name )
	{
		for( int i = 0; i < HEADERS.length; i++ )
			if( HEADERS[ i ].equals( name ) )
				return i;
		return -1;
	}


	private static final String[] HEADERS = { "JMSDeliveryMode", "JMSPriority", "JMSMessageID", "JMSTimestamp",
			"JMSCorrelationID", "JMSType" };
	private static final int[] TYPES = { FormatField.StringType, FormatField.IntegerType, FormatField.StringType,
			FormatField.LongType, FormatField.StringType, FormatField.StringType };
}
