package oracle.j2ee.jms.filter;

/**
 * The fields of a kind of message, as a query sees them: each identifier's FormatField (name and
 * type) and the FieldAccess that reads it from a message.
 */
public abstract class MessageFormat
{
	MessageFormat( String name )
	{
		m_name = name;
	}


	abstract FormatField getField( String name ) throws AssertException;


	abstract FieldAccess getAccess( String name );


	public String toString( )
	{
		return m_name;
	}


	private String m_name;
}
