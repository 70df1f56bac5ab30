/*
 * Tests whether its operand is null by reading the operand's flag, so the operand must be
 * evaluated first.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

/**
 * IS NULL: never null itself.
 */
class IsNullExpr extends BooleanExpression
{

	IsNullExpr( IExpression op )
	{
		super( "(" + op.toString( ) + " IS NULL)", op, null );
	}


	public void eval( Message m )
	{
		m_val = m_leftExpr.isNull( );
	}
}
