/*
 * Expression whose current result can be read back as a String.
 */
package oracle.j2ee.jms.filter;

interface IStringExpression extends IExpression
{
	String getStringVal( ) throws QueryTypeException;
}
