/*
 * Expression whose current result can be read back as a float.
 */
package oracle.j2ee.jms.filter;

interface IFloatExpression extends IExpression
{
	float getFloatVal( ) throws QueryTypeException;
}
