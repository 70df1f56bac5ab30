/*
 * Field accessor that ignores the message and always returns Integer 1.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

class IntFieldAccess implements FieldAccess
{
	public Object getValue( Message msg )
	{

		return new Integer( 1 );
	}
}
