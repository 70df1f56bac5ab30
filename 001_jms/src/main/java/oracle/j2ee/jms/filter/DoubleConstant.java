package oracle.j2ee.jms.filter;

import javax.jms.Message;

class DoubleConstant extends DoubleExpression
{

	DoubleConstant( double c )
	{
		super( Double.toString( c ) );
		m_val = c;
	}


	public void eval( Message m )
	{
		/* Noop since the value is fixed at construction */
	}
}
