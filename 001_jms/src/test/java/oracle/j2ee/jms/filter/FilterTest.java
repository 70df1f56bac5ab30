/*
 * Evaluates filter expression trees against expected values. doubleTables gathers the TestDouble
 * cases and evaluates every node depth first through an Apply. It then reads the top node as a
 * double or a boolean, whichever type the expected value has. The second test checks that a rule
 * reaches the children wrapped in a WrapDynamicExpression.
 */
package oracle.j2ee.jms.filter;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class FilterTest
{
	@Test
	public void doubleTables( ) throws Exception
	{
		Vector cases = new Vector( );
		TestDouble.getDouble_Double( cases );
		TestDouble.getDouble_Boolean( cases );
		// Pinning the count makes a change in either builder show up here.
		assertEquals( 168, cases.size( ) );
		Apply eval = new Apply( )
		{
			public Object apply( IExpression expr ) throws GeneralException
			{
				expr.eval( null );
				return expr;
			}
		};
		for( int i = 0; i < cases.size( ); i++ )
		{
			TestHolder h = ( TestHolder ) cases.elementAt( i );
			h.m_expr.depthFirstApply( eval );
			Object got = h.m_expected instanceof Double ? ( Object ) Double.valueOf( ( ( IDoubleExpression ) h.m_expr ).getDoubleVal( ) )
					: Boolean.valueOf( ( ( IBooleanExpression ) h.m_expr ).getBooleanVal( ) );
			assertEquals( h.m_expr.toString( ), h.m_expected, got );
		}
	}


	@Test
	public void wrappedNodeChildrenAreEvaluated( ) throws Exception
	{
		IDoubleExpression sum = new DoubleAdd( new DoubleAdd( new DoubleConstant( 1 ), new DoubleConstant( 2 ) ), new DoubleConstant( 3 ) );
		EventRules rules = new EventRules( "rule", null );
		rules.addRule( "six", new DoubleEqExpr( new WrapDynamicExpression( sum ), new DoubleConstant( 6 ) ) );
		Vector matched = new Vector( );
		// Only the rule whose sum 1 + 2 + 3 equals 6 is reported, by its name.
		rules.evalEvent( null, matched );
		assertEquals( "[six]", matched.toString( ) );
	}
}
