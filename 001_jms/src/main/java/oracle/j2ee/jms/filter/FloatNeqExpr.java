/*
 * Boolean filter node testing two float operands for inequality, rendered as "(a <> b)". Either
 * operand null makes the result null rather than true or false.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

class FloatNeqExpr extends BooleanExpression
{

	FloatNeqExpr( IFloatExpression leftOp, IFloatExpression rightOp )
	{
		super( "(" + leftOp.toString( ) + " <> " + rightOp.toString( ) + ")",
				leftOp, rightOp );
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
			// Java float != is true when either side is NaN, so NaN <> NaN evaluates true.
			m_val = ( ( IFloatExpression ) m_leftExpr ).getFloatVal( ) != ( ( IFloatExpression ) m_rightExpr ).getFloatVal( );
		}
	}


	public boolean equals( Object expr )
	{
		if( expr instanceof FloatNeqExpr )
		{
			return m_leftExpr.equals( ( ( FloatNeqExpr ) expr ).m_leftExpr )
					&& m_rightExpr.equals( ( ( FloatNeqExpr ) expr ).m_rightExpr );
		}
		else
		{
			return false;
		}
	}


	/**
	 * Children are rewritten first, then the visitor sees this node; the casts need float
	 * expressions back.
	 */
	public Object depthFirstApply( Apply app ) throws GeneralException
	{
		m_leftExpr = ( IFloatExpression ) m_leftExpr.depthFirstApply( app );
		m_rightExpr = ( IFloatExpression ) m_rightExpr.depthFirstApply( app );
		return ( app.apply( this ) );
	}
}
