/*
 * Expression whose current result can be read back as an int.
 */
package oracle.j2ee.jms.filter;

interface IIntegerExpression extends IExpression
{
	int getIntVal( ) throws QueryTypeException;
}
