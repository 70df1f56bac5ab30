package oracle.j2ee.jms.filter;

import javax.jms.Message;

/**
 * An identifier: reads its field of each message through the format's FieldAccess. A field the
 * message does not have is null.
 */
class FieldExpression extends DynamicExpression
{

	FieldExpression( FormatField field, FieldAccess access )
	{
		super( field.getName( ), field.getType( ) );
		m_access = access;
	}


	public void eval( Message m ) throws AssertException
	{
		setObjectVal( m_access.getValue( m ) );
	}


	private FieldAccess m_access;
}
