package oracle.j2ee.jms.filter;

/**
 * One table case: an expression and the value (Double or Boolean) it must give.
 */
class TestHolder
{
	TestHolder( IExpression expr, Object expected )
	{
		m_expr = expr;
		m_expected = expected;
	}


	final IExpression m_expr;
	final Object m_expected;
}
