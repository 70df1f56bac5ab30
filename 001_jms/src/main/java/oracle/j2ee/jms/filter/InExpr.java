package oracle.j2ee.jms.filter;

import java.util.Vector;

import javax.jms.Message;

/**
 * IN: true if the string is one of the listed ones. A null operand gives null, a value that is not
 * a string false.
 */
class InExpr extends BooleanExpression
{

	InExpr( IExpression op, Vector values )
	{
		super( "(" + op.toString( ) + " IN " + values + ")", op, null );
		m_values = values;
	}


	public void eval( Message m ) throws QueryTypeException
	{
		m_null = m_leftExpr.isNull( );
		m_val = !m_null && Query.typeOf( m_leftExpr ) == FormatField.StringType
				&& m_values.contains( ( ( IStringExpression ) m_leftExpr ).getStringVal( ) );
	}


	private Vector m_values;
}
