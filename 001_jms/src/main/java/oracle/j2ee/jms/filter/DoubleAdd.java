/*
 * Adds two double operands per message, giving null when either is null; otherwise m_val is the
 * plain double sum.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

class DoubleAdd extends DoubleExpression
{

	DoubleAdd( IDoubleExpression leftExpr, IDoubleExpression rightExpr )
	{
		super( leftExpr.toString( ) + " + " + rightExpr.toString( ), leftExpr,
				rightExpr );
	}


	public void eval( Message m ) throws QueryTypeException
	{
		m_null = false;
		// On null m_val keeps its previous value, so callers must test isNull before getDoubleVal.
		if( m_leftExpr.isNull( ) || m_rightExpr.isNull( ) )
		{
			m_null = true;
		}
		else
		{
			m_val = m_leftExpr.getDoubleVal( ) + m_rightExpr.getDoubleVal( );
		}
	}
}
