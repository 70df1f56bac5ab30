/*
 * Comparison node whose operand types are resolved per message: the operator is stored as its
 * offset in a fixed operator string, numbers are compared after promotion, and like-typed strings
 * or booleans only by equality.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

/**
 * = <> < <= > >= on operands whose types are known only per message. Numbers compare after Java's
 * binary numeric promotion; strings and booleans only by = and <>. Values of unlike types compare
 * false; a null operand gives null.
 */
class DynamicCompare extends BooleanExpression
{

	DynamicCompare( String op, IExpression leftOp, IExpression rightOp )
	{
		super( "(" + leftOp.toString( ) + " " + op + " " + rightOp.toString( ) + ")", leftOp, rightOp );
		// For example " <= " is found at offset 7, which test maps to less or equal.
		m_op = " = <> < <= > >= ".indexOf( " " + op + " " );
	}


	public void eval( Message m ) throws QueryTypeException
	{
		m_null = false;
		m_val = false;

		// A null operand makes the whole comparison null whatever the operator.
		if( m_leftExpr.isNull( ) || m_rightExpr.isNull( ) )
		{
			m_null = true;
			return;
		}
		int lt = Query.typeOf( m_leftExpr ), rt = Query.typeOf( m_rightExpr );
		if( Query.kind( lt ) == Query.NUM && Query.kind( rt ) == Query.NUM )
		{
			switch( DynamicArith.promote( lt, rt ) )
			{
			case FormatField.IntegerType:
			// int and long both compare as longs, so int 3 = long 3 is true.
			case FormatField.LongType:
				long l = ( ( ILongExpression ) m_leftExpr ).getLongVal( ), k = ( ( ILongExpression ) m_rightExpr ).getLongVal( );
				m_val = test( l < k, l == k, l > k );
				break;
			case FormatField.FloatType:
				float f = ( ( IFloatExpression ) m_leftExpr ).getFloatVal( ), g = ( ( IFloatExpression ) m_rightExpr ).getFloatVal( );
				m_val = test( f < g, f == g, f > g );
				break;
			default:
				double d = ( ( IDoubleExpression ) m_leftExpr ).getDoubleVal( ), e = ( ( IDoubleExpression ) m_rightExpr ).getDoubleVal( );
				// With a NaN operand, <, =, > all test false, so only <> yields true.
				m_val = test( d < e, d == e, d > e );
			}
		}
		else if( lt == rt && m_op <= 2 )
		{
			boolean eq;
			// Two operands of the same type other than string are read as booleans here.
			if( lt == FormatField.StringType )
				eq = ( ( IStringExpression ) m_leftExpr ).getStringVal( ).equals( ( ( IStringExpression ) m_rightExpr ).getStringVal( ) );
			else
				eq = ( ( IBooleanExpression ) m_leftExpr ).getBooleanVal( ) == ( ( IBooleanExpression ) m_rightExpr ).getBooleanVal( );
			// Offsets 0 and 2 are the only values allowed into this branch; ordering on strings or
			// booleans, and any pair of unlike types, leave m_val false.
			m_val = m_op == 0 ? eq : !eq;
		}
	}


	private boolean test( boolean less, boolean eq, boolean more )
	{
		switch( m_op )
		{
		case 0:
			return eq;
		case 2:
			return !eq;
		case 5:
			return less;
		case 7:
			return less || eq;
		case 10:
			return more;
		default:
			return more || eq;
		}
	}


	/** Offset of the operator in " = <> < <= > >= ": 0 =, 2 <>, 5 <, 7 <=, 10 >, 12 >=. */
	private int m_op;
}
