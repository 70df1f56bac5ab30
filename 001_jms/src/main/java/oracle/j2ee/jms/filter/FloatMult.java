/*
 * Float multiplication node of the filter tree; its text is the two operand texts joined by " * "
 * with no parentheses. eval reads the children's already-computed state rather than evaluating
 * them.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

class FloatMult extends FloatExpression
{

	FloatMult( IFloatExpression leftExpr, IFloatExpression rightExpr )
	{
		super( leftExpr.toString( ) + " * " + rightExpr.toString( ), leftExpr,
				rightExpr );
	}


	public void eval( Message m ) throws QueryTypeException
	{
		m_null = false;
		if( m_leftExpr.isNull( ) || m_rightExpr.isNull( ) )
		{
			// A null operand makes the product null, and m_val is left as it was.
			m_null = true;
		}
		else
		{
			m_val = m_leftExpr.getFloatVal( ) * m_rightExpr.getFloatVal( );
		}
	}


	public boolean equals( Object expr )
	{
		if( expr instanceof FloatMult )
		{
			return m_leftExpr.equals( ( ( FloatMult ) expr ).m_leftExpr )
					&& m_rightExpr.equals( ( ( FloatMult ) expr ).m_rightExpr );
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
