/*
 * Arithmetic node whose result type is worked out from its operands: at construction from their
 * static types, and again on each eval from their current types, so operands typed only per
 * message are handled.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

/**
 * + - * / on numbers of any type, with Java's binary numeric promotion. A null or non-numeric operand
 * gives null; an int or long division by zero throws ArithmeticException.
 */
class DynamicArith extends DynamicExpression
{

	DynamicArith( String op, IExpression leftExpr, IExpression rightExpr )
	{
		super( "(" + leftExpr.toString( ) + " " + op + " " + rightExpr.toString( ) + ")",
				promote( Query.typeOf( leftExpr ), Query.typeOf( rightExpr ) ) );
		// Only the first character is kept: '+', '-' and '*' pick their operation, and any other
		// character divides.
		m_op = op.charAt( 0 );
		m_leftExpr = leftExpr;
		m_rightExpr = rightExpr;
	}


	/**
	 * The type of a result from its operands' types; DynamicType while either is known only per
	 * message.
	 */
	static int promote( int left, int right )
	{
		// Checked in order, so the widest type wins: an int with a long gives LongType, a float
		// with a long gives FloatType, a double with anything numeric gives DoubleType.
		if( left == FormatField.DynamicType || right == FormatField.DynamicType )
			return FormatField.DynamicType;
		if( left == FormatField.DoubleType || right == FormatField.DoubleType )
			return FormatField.DoubleType;
		if( left == FormatField.FloatType || right == FormatField.FloatType )
			return FormatField.FloatType;
		if( left == FormatField.LongType || right == FormatField.LongType )
			return FormatField.LongType;
		return FormatField.IntegerType;
	}


	public void eval( Message m ) throws QueryTypeException
	{
		m_null = false;
		// The types are read again here, since a dynamic operand may differ from message to
		// message.
		int lt = Query.typeOf( m_leftExpr ), rt = Query.typeOf( m_rightExpr );
		if( m_leftExpr.isNull( ) || m_rightExpr.isNull( ) || Query.kind( lt ) != Query.NUM
				|| Query.kind( rt ) != Query.NUM )
		{
			m_null = true;
			return;
		}
		// Each operand is read through the getter of the promoted type, so an int operand must
		// also answer getLongVal, getFloatVal and getDoubleVal when paired with a wider type.
		switch( promote( lt, rt ) )
		{
		case FormatField.IntegerType:
			int i = ( ( IIntegerExpression ) m_leftExpr ).getIntVal( ), j = ( ( IIntegerExpression ) m_rightExpr ).getIntVal( );
			// int arithmetic wraps on overflow and truncates on division: 7 / 2 gives 3, while 7.0
			// / 2 goes to the double case and gives 3.5.
			setIntVal( m_op == '+' ? i + j : m_op == '-' ? i - j : m_op == '*' ? i * j : i / j );
			break;
		case FormatField.LongType:
			long l = ( ( ILongExpression ) m_leftExpr ).getLongVal( ), k = ( ( ILongExpression ) m_rightExpr ).getLongVal( );
			setLongVal( m_op == '+' ? l + k : m_op == '-' ? l - k : m_op == '*' ? l * k : l / k );
			break;
		case FormatField.FloatType:
			float f = ( ( IFloatExpression ) m_leftExpr ).getFloatVal( ), g = ( ( IFloatExpression ) m_rightExpr ).getFloatVal( );
			// Float and double division by zero gives infinity or NaN rather than an exception.
			setFloatVal( m_op == '+' ? f + g : m_op == '-' ? f - g : m_op == '*' ? f * g : f / g );
			break;
		default:
			double d = ( ( IDoubleExpression ) m_leftExpr ).getDoubleVal( ), e = ( ( IDoubleExpression ) m_rightExpr ).getDoubleVal( );
			setDoubleVal( m_op == '+' ? d + e : m_op == '-' ? d - e : m_op == '*' ? d * e : d / e );
		}
	}


	public Object depthFirstApply( Apply app ) throws GeneralException
	{
		// Both operands are always present here, so no null check precedes their traversal.
		m_leftExpr = ( IExpression ) m_leftExpr.depthFirstApply( app );
		m_rightExpr = ( IExpression ) m_rightExpr.depthFirstApply( app );
		return ( app.apply( this ) );
	}


	private char m_op;
	private IExpression m_leftExpr;
	private IExpression m_rightExpr;
}
