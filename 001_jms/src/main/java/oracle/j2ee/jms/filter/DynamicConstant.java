package oracle.j2ee.jms.filter;

import javax.jms.Message;

/**
 * A literal: String, Boolean, Integer, Long, Float or Double.
 */
class DynamicConstant extends DynamicExpression
{

	DynamicConstant( Object c )
	{
		super( c instanceof String ? "'" + ( ( String ) c ).replaceAll( "'", "''" ) + "'" : c.toString( ) );
		setObjectVal( c );
	}


	public void eval( Message m )
	{
		/* Noop since the value is fixed at construction */
	}
}
