/*
 * Float subtraction node in the filter tree, left minus right, shown as "a - b". eval reads the
 * children's current values, so the children are evaluated before it.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

class FloatSub extends FloatExpression
{

	FloatSub( IFloatExpression leftExpr, IFloatExpression rightExpr )
	{
		super( leftExpr.toString( ) + " - " + rightExpr.toString( ), leftExpr,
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
			m_val = m_leftExpr.getFloatVal( ) - m_rightExpr.getFloatVal( );
		}
	}


	public boolean equals( Object expr )
	{
		if( expr instanceof FloatSub )
		{
			return m_leftExpr.equals( ( ( FloatSub ) expr ).m_leftExpr )
					&& m_rightExpr.equals( ( ( FloatSub ) expr ).m_rightExpr );
		}
		else
		{
			return false;
		}
	}


	/**
	 * Post-order rewrite: each child is replaced by the visitor's result before the visitor is
	 * applied to this node.
	 */
	public Object depthFirstApply( Apply app ) throws GeneralException
	{
		m_leftExpr = ( IFloatExpression ) m_leftExpr.depthFirstApply( app );
		m_rightExpr = ( IFloatExpression ) m_rightExpr.depthFirstApply( app );
		return ( app.apply( this ) );
	}
}
