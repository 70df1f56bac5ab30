/*
 * Leaf node for a fixed int literal whose text is its decimal form; two constants are equal
 * exactly when their values match.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

class IntegerConstant extends IntegerExpression
{

	IntegerConstant( int c )
	{
		super( Integer.toString( c ) );
		m_val = c;
	}


	public void eval( Message m )
	{
		/* Noop since the value is fixed at construction */
	}


	public boolean equals( Object op )
	{
		if( op instanceof IntegerConstant )
		{
			return ( m_val == ( ( IntegerConstant ) op ).m_val );
		}
		else
		{
			return false;
		}
	}


	public Object depthFirstApply( Apply app ) throws GeneralException
	{
		// A leaf has no children, so only this node is visited.
		return ( app.apply( this ) );
	}
}
