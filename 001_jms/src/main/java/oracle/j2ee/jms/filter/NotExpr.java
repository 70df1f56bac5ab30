/*
 * Negates a boolean operand, reading the value the operand already computed.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

/**
 * NOT null stays null.
 */
class NotExpr extends BooleanExpression
{

	NotExpr( IExpression op )
	{
		super( "(NOT " + op.toString( ) + ")", op, null );
	}


	public void eval( Message m ) throws QueryTypeException
	{
		// The && skips getBooleanVal when the operand is null, leaving m_val false.
		m_null = m_leftExpr.isNull( );
		m_val = !m_null && !( ( IBooleanExpression ) m_leftExpr ).getBooleanVal( );
	}
}
