/*
 * Base contract for filter nodes: evaluation against a message, null state, visitor-driven
 * rewriting.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

interface IExpression extends Cloneable
{
	int typeOf( );


	void eval( Message m ) throws AssertException, QueryTypeException;


	Object depthFirstApply( Apply app ) throws GeneralException;


	boolean isNull( );
}
