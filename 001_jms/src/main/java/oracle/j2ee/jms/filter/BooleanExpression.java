package oracle.j2ee.jms.filter;

/**
 * Base of the conditions. The operands may be of any type, so they are held as IExpression; a
 * missing operand (unary nodes) is null.
 */
abstract class BooleanExpression implements IBooleanExpression
{
	BooleanExpression( String text, IExpression leftExpr, IExpression rightExpr )
	{
		m_text = text;
		m_leftExpr = leftExpr;
		m_rightExpr = rightExpr;
	}


	public int typeOf( )
	{
		return FormatField.BooleanType;
	}


	public boolean isNull( )
	{
		return m_null;
	}


	public boolean getBooleanVal( )
	{
		return m_val;
	}


	public Object depthFirstApply( Apply app ) throws GeneralException
	{
		if( m_leftExpr != null )
			m_leftExpr = ( IExpression ) m_leftExpr.depthFirstApply( app );
		if( m_rightExpr != null )
			m_rightExpr = ( IExpression ) m_rightExpr.depthFirstApply( app );
		return ( app.apply( this ) );
	}


	public String toString( )
	{
		return m_text;
	}


	boolean m_null;
	boolean m_val;
	IExpression m_leftExpr;
	IExpression m_rightExpr;
	private String m_text;
}
