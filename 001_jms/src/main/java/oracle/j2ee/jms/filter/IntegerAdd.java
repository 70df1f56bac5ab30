/*
 * Integer addition node of the filter tree, shown as "a + b"; a null operand makes the sum null,
 * otherwise eval adds the children's current int values.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

class IntegerAdd extends IntegerExpression
{

	IntegerAdd( IIntegerExpression leftExpr, IIntegerExpression rightExpr )
	{
		super( leftExpr.toString( ) + " + " + rightExpr.toString( ), leftExpr,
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
			// int addition wraps on overflow: Integer.MAX_VALUE + 1 yields Integer.MIN_VALUE, with
			// no error.
			m_val = m_leftExpr.getIntVal( ) + m_rightExpr.getIntVal( );
		}
	}


	public boolean equals( Object expr )
	{
		if( expr instanceof IntegerAdd )
		{
			return m_leftExpr.equals( ( ( IntegerAdd ) expr ).m_leftExpr )
					&& m_rightExpr.equals( ( ( IntegerAdd ) expr ).m_rightExpr );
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
