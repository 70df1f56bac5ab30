package oracle.j2ee.jms.filter;

/**
 * What depthFirstApply hands every node to, children before parents. The result is the node to keep
 * in place of the one given.
 */
interface Apply
{
	Object apply( IExpression expr ) throws GeneralException;
}
