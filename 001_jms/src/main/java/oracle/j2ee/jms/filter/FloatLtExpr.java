/*
 * Boolean filter node testing whether the left float operand is less than the right, with
 * SQL-style unknown results. eval does not evaluate its children itself; it reads their current
 * null state and values, so they must be evaluated first.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

class FloatLtExpr extends BooleanExpression
{

	FloatLtExpr( IFloatExpression leftOp, IFloatExpression rightOp )
	{
		super( "(" + leftOp.toString( ) + " < " + rightOp.toString( ) + ")",
				leftOp, rightOp );
	}


	public void eval( Message m ) throws QueryTypeException
	{
		// Reset both flags so a null result never keeps a stale true from an earlier message.
		m_null = false;
		m_val = false;

		if( m_leftExpr.isNull( ) || m_rightExpr.isNull( ) )
		{
			m_null = true;
		}
		else
		{
			m_val = ( ( IFloatExpression ) m_leftExpr ).getFloatVal( ) < ( ( IFloatExpression ) m_rightExpr ).getFloatVal( );
		}
	}


	public boolean equals( Object expr )
	{
		if( expr instanceof FloatLtExpr )
		{
			return m_leftExpr.equals( ( ( FloatLtExpr ) expr ).m_leftExpr )
					&& m_rightExpr.equals( ( ( FloatLtExpr ) expr ).m_rightExpr );
		}
		else
		{
			return false;
		}
	}


	public Object depthFirstApply( Apply app ) throws GeneralException
	{
		m_leftExpr = ( IFloatExpression ) m_leftExpr.depthFirstApply( app );
		m_rightExpr = ( IFloatExpression ) m_rightExpr.depthFirstApply( app );
		return ( app.apply( this ) );
	}

}
