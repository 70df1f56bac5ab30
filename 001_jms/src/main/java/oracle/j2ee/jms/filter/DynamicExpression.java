package oracle.j2ee.jms.filter;

/**
 * Base of the values whose type is known only per message. Each setter stores its value and makes
 * that type current; the numeric getters widen as Java does (int to long to float to double), any
 * other request throws QueryTypeException. Before the first eval the current type is the static
 * type given to the constructor, DynamicType when only the message can tell.
 */
abstract class DynamicExpression implements IDynamicExpression
{
	DynamicExpression( String text )
	{
		this( text, FormatField.DynamicType );
	}


	DynamicExpression( String text, int type )
	{
		m_text = text;
		m_type = type;
	}


	public int typeOf( )
	{
		return FormatField.DynamicType;
	}


	public int getCurrentType( )
	{
		return m_type;
	}


	public boolean isNull( )
	{
		return m_null;
	}


	public void setBooleanVal( boolean b )
	{
		boolean_val = b;
		m_type = FormatField.BooleanType;
	}


	public void setIntVal( int i )
	{
		int_val = i;
		m_type = FormatField.IntegerType;
	}


	public void setLongVal( long l )
	{
		long_val = l;
		m_type = FormatField.LongType;
	}


	public void setFloatVal( float f )
	{
		float_val = f;
		m_type = FormatField.FloatType;
	}


	public void setDoubleVal( double d )
	{
		double_val = d;
		m_type = FormatField.DoubleType;
	}


	public void setStringVal( String s )
	{
		string_val = s;
		m_type = FormatField.StringType;
	}


	/**
	 * Takes a field or property value; null, or a type a selector cannot read, leaves the value null.
	 */
	void setObjectVal( Object o )
	{
		m_null = false;
		if( o instanceof String )
			setStringVal( ( String ) o );
		else if( o instanceof Boolean )
			setBooleanVal( ( ( Boolean ) o ).booleanValue( ) );
		else if( o instanceof Integer || o instanceof Short || o instanceof Byte )
			setIntVal( ( ( Number ) o ).intValue( ) );
		else if( o instanceof Long )
			setLongVal( ( ( Long ) o ).longValue( ) );
		else if( o instanceof Float )
			setFloatVal( ( ( Float ) o ).floatValue( ) );
		else if( o instanceof Double )
			setDoubleVal( ( ( Double ) o ).doubleValue( ) );
		else
			m_null = true;
	}


	public boolean getBooleanVal( ) throws QueryTypeException
	{
		if( m_type != FormatField.BooleanType )
			throw wrongType( "boolean" );
		return boolean_val;
	}


	public String getStringVal( ) throws QueryTypeException
	{
		if( m_type != FormatField.StringType )
			throw wrongType( "string" );
		return string_val;
	}


	public int getIntVal( ) throws QueryTypeException
	{
		if( m_type != FormatField.IntegerType )
			throw wrongType( "int" );
		return int_val;
	}


	public long getLongVal( ) throws QueryTypeException
	{
		if( m_type == FormatField.LongType )
			return long_val;
		return getIntVal( );
	}


	public float getFloatVal( ) throws QueryTypeException
	{
		if( m_type == FormatField.FloatType )
			return float_val;
		return getLongVal( );
	}


	public double getDoubleVal( ) throws QueryTypeException
	{
		if( m_type == FormatField.DoubleType )
			return double_val;
		if( m_type == FormatField.FloatType )
			return float_val;
		return getLongVal( );
	}


	private QueryTypeException wrongType( String wanted )
	{
		return new QueryTypeException( m_text + " (type " + m_type + ") read as " + wanted );
	}


	public Object depthFirstApply( Apply app ) throws GeneralException
	{
		return ( app.apply( this ) );
	}


	public String toString( )
	{
		return m_text;
	}


	boolean m_null;
	boolean boolean_val;
	int int_val;
	long long_val;
	float float_val;
	double double_val;
	String string_val;
	private int m_type;
	private String m_text;
}
