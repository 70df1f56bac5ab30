/*
 * Expression read as a boolean that also serves as a Filter.
 */
package oracle.j2ee.jms.filter;

interface IBooleanExpression extends IExpression, Filter
{
	boolean getBooleanVal( ) throws QueryTypeException;
}
