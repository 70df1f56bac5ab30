package oracle.j2ee.jms.filter;

import java.util.regex.Pattern;

import javax.jms.Message;

/**
 * LIKE: % stands for any sequence of characters, _ for any one; the escape character, when given,
 * makes the character after it stand for itself. A null operand gives null, a value that is not a
 * string false.
 */
class LikeExpr extends BooleanExpression
{

	LikeExpr( IExpression op, String pattern, String escape )
	{
		super( "(" + op.toString( ) + " LIKE '" + pattern + ( escape == null ? "'" : "' ESCAPE '" + escape + "'" ) + ")",
				op, null );
		StringBuffer re = new StringBuffer( );
		for( int i = 0; i < pattern.length( ); i++ )
		{
			char c = pattern.charAt( i );
			if( escape != null && c == escape.charAt( 0 ) && i + 1 < pattern.length( ) )
				re.append( Pattern.quote( String.valueOf( pattern.charAt( ++i ) ) ) );
			else if( c == '%' )
				re.append( ".*" );
			else if( c == '_' )
				re.append( '.' );
			else
				re.append( Pattern.quote( String.valueOf( c ) ) );
		}
		m_pattern = Pattern.compile( re.toString( ), Pattern.DOTALL );
	}


	public void eval( Message m ) throws QueryTypeException
	{
		m_null = m_leftExpr.isNull( );
		m_val = !m_null && Query.typeOf( m_leftExpr ) == FormatField.StringType
				&& m_pattern.matcher( ( ( IStringExpression ) m_leftExpr ).getStringVal( ) ).matches( );
	}


	private Pattern m_pattern;
}
