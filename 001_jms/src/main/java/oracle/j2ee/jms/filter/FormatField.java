/*
 * Pairs a field name with one of the type codes below and rejects any code outside their range at
 * construction.
 */
package oracle.j2ee.jms.filter;

/*
 * A formatfield describes the name and expected type of a field
 */
public class FormatField
{
	public static final int BooleanType = 1;
	public static final int IntegerType = 2;
	public static final int StringType = 3;
	public static final int LongType = 4;
	public static final int FloatType = 5;
	public static final int DoubleType = 6;
	public static final int DynamicType = 7;


	public FormatField( String name, int formatType ) throws AssertException
	{
		this.name = name;
		this.formatType = formatType;
		// Valid codes run from BooleanType (1) to DynamicType (7); for example 0 or 8 raises
		// AssertException naming the field.
		if( ( formatType < BooleanType ) || ( formatType > DynamicType ) )
			throw new AssertException( "Bad format = " + formatType + " for "
					+ name, null );
	}


	String getName( )
	{
		return name;
	}


	int getType( )
	{
		return formatType;
	}


	private String name;
	private int formatType;
}
