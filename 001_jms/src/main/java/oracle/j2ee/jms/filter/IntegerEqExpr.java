/*
 * Boolean filter node testing two int operands for equality, rendered as "(a = b)". When either
 * side is null the result is unknown: m_null is set and m_val stays false.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

class IntegerEqExpr extends BooleanExpression
{

	IntegerEqExpr( IIntegerExpression leftOp, IIntegerExpression rightOp )
	{
		super( "(" + leftOp.toString( ) + " = " + rightOp.toString( ) + ")", leftOp, rightOp );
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
			m_val = ( ( IIntegerExpression ) m_leftExpr ).getIntVal( ) == ( ( IIntegerExpression ) m_rightExpr ).getIntVal( );
		}
	}


	public boolean equals( Object expr )
	{
		if( expr instanceof IntegerEqExpr )
		{
			// Equality is structural, needing the same node type with equal left and right
			// subtrees; operand order matters, so a = b differs from b = a.
			return m_leftExpr.equals( ( ( IntegerEqExpr ) expr ).m_leftExpr ) && m_rightExpr.equals( ( ( IntegerEqExpr ) expr ).m_rightExpr );
		}
		else
		{
			return false;
		}
	}


	public Object depthFirstApply( Apply app ) throws GeneralException
	{
		m_leftExpr = ( IIntegerExpression ) m_leftExpr.depthFirstApply( app );
		m_rightExpr = ( IIntegerExpression ) m_rightExpr.depthFirstApply( app );
		return ( app.apply( this ) );
	}
}
