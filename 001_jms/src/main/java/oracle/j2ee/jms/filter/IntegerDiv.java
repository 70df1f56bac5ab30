/*
 * Integer division node, shown as "a / b", evaluated from the children's current values with null
 * propagation like the other arithmetic nodes.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

class IntegerDiv extends IntegerExpression
{

	IntegerDiv( IIntegerExpression leftExpr, IIntegerExpression rightExpr )
	{
		super( leftExpr.toString( ) + " / " + rightExpr.toString( ), leftExpr,
				rightExpr );
	}


	public void eval( Message m ) throws QueryTypeException
	{
		m_null = false;
		if( m_leftExpr.isNull( ) || m_rightExpr.isNull( ) )
		{
			m_null = true;
		}
		else
		{
			// Java int division truncates toward zero, for example -7 / 2 gives -3, and a zero
			// divisor throws ArithmeticException.
			m_val = m_leftExpr.getIntVal( ) / m_rightExpr.getIntVal( );
		}
	}


	public boolean equals( Object expr )
	{
		if( expr instanceof IntegerDiv )
		{
			return m_leftExpr.equals( ( ( IntegerDiv ) expr ).m_leftExpr )
					&& m_rightExpr.equals( ( ( IntegerDiv ) expr ).m_rightExpr );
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
