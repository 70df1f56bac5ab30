package oracle.j2ee.jms.filter;

import java.util.Vector;

import javax.jms.Message;

/**
 * A set of rules over messages of one format. Each rule is a query kept with its nodes in
 * evaluation order (children before parents, from depthFirstApply); evalEvent evaluates them all
 * for a message and reports the rules that are true.
 */
public class EventRules
{
	public EventRules( String name, MessageFormat format )
	{
		m_name = name;
	}


	/**
	 * Parses query against format and adds it; a syntax or type error throws and adds nothing.
	 */
	public void addQuery( String query, MessageFormat format ) throws GeneralException
	{
		addRule( query, new Query( query, format ).parse( ) );
	}


	void addRule( Object rule, IBooleanExpression root ) throws GeneralException
	{
		final Vector order = new Vector( );
		root = ( IBooleanExpression ) root.depthFirstApply( new Apply( )
		{
			public Object apply( IExpression expr )
			{
				order.addElement( expr );
				return expr;
			}
		} );
		m_rules.addElement( rule );
		m_roots.addElement( root );
		m_orders.addElement( order );
	}


	/**
	 * Appends to matched each rule that is true for m (not false, not null). The nodes hold the
	 * values of the message in hand, so one message is evaluated at a time.
	 */
	public synchronized void evalEvent( Message m, Vector matched ) throws GeneralException
	{
		for( int i = 0; i < m_rules.size( ); i++ )
		{
			Vector order = ( Vector ) m_orders.elementAt( i );
			for( int j = 0; j < order.size( ); j++ )
				( ( IExpression ) order.elementAt( j ) ).eval( m );
			IBooleanExpression root = ( IBooleanExpression ) m_roots.elementAt( i );
			if( !root.isNull( ) && root.getBooleanVal( ) )
				matched.addElement( m_rules.elementAt( i ) );
		}
	}


	public String toString( )
	{
		return m_name + m_rules;
	}


	private String m_name;
	private Vector m_rules = new Vector( );
	private Vector m_roots = new Vector( );
	private Vector m_orders = new Vector( );
}
