/*
 * Checked exception carrying only a message, declared by depthFirstApply rewrites.
 */
package oracle.j2ee.jms.filter;

public class GeneralException extends Exception
{
	public GeneralException( String msg )
	{
		super( msg );
	}
}
