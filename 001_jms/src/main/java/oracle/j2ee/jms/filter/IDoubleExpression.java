/*
 * Expression whose current result can be read back as a double.
 */
package oracle.j2ee.jms.filter;

interface IDoubleExpression extends IExpression
{
	double getDoubleVal( ) throws QueryTypeException;
}
