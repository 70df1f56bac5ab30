/*
 * Expression whose current result can be read back as a long.
 */
package oracle.j2ee.jms.filter;

interface ILongExpression extends IExpression
{
	long getLongVal( ) throws QueryTypeException;
}
