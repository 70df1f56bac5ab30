/*
 * Tests left >= right on double operands per message; a null operand gives null rather than false.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

class DoubleGtEqExpr extends BooleanExpression
{

	DoubleGtEqExpr( IDoubleExpression leftOp, IDoubleExpression rightOp )
	{
		super( "(" + leftOp.toString( ) + " >= " + rightOp.toString( ) + ")", leftOp, rightOp );
	}


	public void eval( Message m ) throws QueryTypeException
	{
		m_null = false;
		m_val = false;

		if( m_leftExpr.isNull( ) || m_rightExpr.isNull( ) )
		{
			m_null = true;
		}
		else
		{
			// If either side is NaN the comparison is false, as Java's >= on doubles gives.
			m_val = ( ( IDoubleExpression ) m_leftExpr ).getDoubleVal( ) >= ( ( IDoubleExpression ) m_rightExpr ).getDoubleVal( );
		}
	}
}
