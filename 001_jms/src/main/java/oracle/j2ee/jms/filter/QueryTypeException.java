package oracle.j2ee.jms.filter;

/**
 * An operand of the wrong type: found while parsing, or when a value is read as a type it is not.
 */
public class QueryTypeException extends GeneralException
{
	public QueryTypeException( String msg )
	{
		super( msg );
	}
}
