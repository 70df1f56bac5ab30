package oracle.j2ee.jms.filter;

/**
 * A broken precondition, such as a bad field type or a message that cannot be read. cause may be
 * null.
 */
public class AssertException extends GeneralException
{
	public AssertException( String msg, Throwable cause )
	{
		super( msg );
		if( cause != null )
			initCause( cause );
	}
}
