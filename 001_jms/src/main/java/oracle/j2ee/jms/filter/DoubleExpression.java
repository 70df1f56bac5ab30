/*
 * Base of the double-valued nodes: holds the text, the null flag and value that eval sets, and up
 * to two double operands that depthFirstApply walks before the node itself.
 */
package oracle.j2ee.jms.filter;

abstract class DoubleExpression implements IDoubleExpression
{
	DoubleExpression( String text )
	{
		this( text, null, null );
	}


	DoubleExpression( String text, IDoubleExpression leftExpr, IDoubleExpression rightExpr )
	{
		m_text = text;
		m_leftExpr = leftExpr;
		m_rightExpr = rightExpr;
	}


	public int typeOf( )
	{
		return FormatField.DoubleType;
	}


	public boolean isNull( )
	{
		return m_null;
	}


	public double getDoubleVal( )
	{
		return m_val;
	}


	public Object depthFirstApply( Apply app ) throws GeneralException
	{
		// Only the left operand is tested; a node with a left operand is taken to have a right one
		// too, as the binary constructor gives.
		if( m_leftExpr != null )
		{
			m_leftExpr = ( IDoubleExpression ) m_leftExpr.depthFirstApply( app );
			m_rightExpr = ( IDoubleExpression ) m_rightExpr.depthFirstApply( app );
		}
		return ( app.apply( this ) );
	}


	public String toString( )
	{
		return m_text;
	}


	boolean m_null;
	double m_val;
	IDoubleExpression m_leftExpr;
	IDoubleExpression m_rightExpr;
	private String m_text;
}
