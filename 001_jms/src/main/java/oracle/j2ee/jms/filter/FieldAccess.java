package oracle.j2ee.jms.filter;

import javax.jms.Message;

/**
 * Reads one field of a message; null when the message does not have it.
 */
interface FieldAccess
{
	Object getValue( Message msg ) throws AssertException;
}
