/*
 * Base of int-valued nodes with up to two int operands; the one-argument constructor leaves both
 * operands null, for nodes without any.
 */
package oracle.j2ee.jms.filter;

abstract class IntegerExpression implements IIntegerExpression
{
	IntegerExpression( String text )
	{
		this( text, null, null );
	}


	IntegerExpression( String text, IIntegerExpression leftExpr, IIntegerExpression rightExpr )
	{
		m_text = text;
		m_leftExpr = leftExpr;
		m_rightExpr = rightExpr;
	}


	public int typeOf( )
	{
		return FormatField.IntegerType;
	}


	public boolean isNull( )
	{
		return m_null;
	}


	public int getIntVal( )
	{
		return m_val;
	}


	public String toString( )
	{
		return m_text;
	}


	/**
	 * isNull and getIntVal return these as last stored; getIntVal never throws, unlike
	 * DynamicExpression's.
	 */
	boolean m_null;
	int m_val;
	IIntegerExpression m_leftExpr;
	IIntegerExpression m_rightExpr;
	private String m_text;
}
