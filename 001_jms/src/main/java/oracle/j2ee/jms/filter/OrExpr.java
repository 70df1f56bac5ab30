package oracle.j2ee.jms.filter;

import javax.jms.Message;

/**
 * Three-valued OR: true if either side is true, else null if either side is null.
 */
class OrExpr extends BooleanExpression
{

	OrExpr( IExpression leftOp, IExpression rightOp )
	{
		super( "(" + leftOp.toString( ) + " OR " + rightOp.toString( ) + ")", leftOp, rightOp );
	}


	public void eval( Message m ) throws QueryTypeException
	{
		IBooleanExpression l = ( IBooleanExpression ) m_leftExpr, r = ( IBooleanExpression ) m_rightExpr;
		m_val = !l.isNull( ) && l.getBooleanVal( ) || !r.isNull( ) && r.getBooleanVal( );
		m_null = !m_val && ( l.isNull( ) || r.isNull( ) );
	}
}
