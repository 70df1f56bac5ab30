package oracle.j2ee.jms.filter;

import javax.jms.Message;

/**
 * Three-valued AND: false if either side is false, else null if either side is null.
 */
class AndExpr extends BooleanExpression
{

	AndExpr( IExpression leftOp, IExpression rightOp )
	{
		super( "(" + leftOp.toString( ) + " AND " + rightOp.toString( ) + ")", leftOp, rightOp );
	}


	public void eval( Message m ) throws QueryTypeException
	{
		IBooleanExpression l = ( IBooleanExpression ) m_leftExpr, r = ( IBooleanExpression ) m_rightExpr;
		boolean lFalse = !l.isNull( ) && !l.getBooleanVal( ), rFalse = !r.isNull( ) && !r.getBooleanVal( );
		m_null = !lFalse && !rFalse && ( l.isNull( ) || r.isNull( ) );
		m_val = !lFalse && !rFalse && !m_null;
	}
}
