package oracle.j2ee.jms.filter;

/**
 * Query text that does not parse; position is the offset in the text where the fault starts.
 */
public class QuerySyntaxException extends GeneralException
{
	public QuerySyntaxException( int position, String msg )
	{
		super( "at " + position + ": " + msg );
	}
}
