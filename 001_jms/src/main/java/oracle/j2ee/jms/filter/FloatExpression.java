/*
 * Base of float-valued nodes with up to two float operands; typeOf reports FloatType whatever the
 * operands are.
 */
package oracle.j2ee.jms.filter;

abstract class FloatExpression implements IFloatExpression
{
	FloatExpression( String text, IFloatExpression leftExpr, IFloatExpression rightExpr )
	{
		m_text = text;
		m_leftExpr = leftExpr;
		m_rightExpr = rightExpr;
	}


	public int typeOf( )
	{
		return FormatField.FloatType;
	}


	public boolean isNull( )
	{
		return m_null;
	}


	public float getFloatVal( )
	{
		return m_val;
	}


	public String toString( )
	{
		return m_text;
	}


	/**
	 * isNull and getFloatVal return these as last stored, with no type check or widening.
	 */
	boolean m_null;
	float m_val;
	IFloatExpression m_leftExpr;
	IFloatExpression m_rightExpr;
	private String m_text;
}
