package oracle.j2ee.jms.filter;

import java.util.Vector;

/**
 * Parses a message selector (the JMS 1.1 conditional expression) into a tree of expression nodes,
 * rejecting syntax errors and operands whose type is known to be wrong. Keywords are
 * case-insensitive; identifiers are looked up in the message format.
 */
class Query
{
	Query( String text, MessageFormat format )
	{
		m_text = text;
		m_format = format;
	}


	/**
	 * The value of c as a digit in radix, or -1. Only ASCII characters count.
	 */
	static int isAsciiDigit( char c, int radix )
	{
		return c < 128 ? Character.digit( c, radix ) : -1;
	}


	/**
	 * The type code of e's value: the current one of a dynamic expression (its static type before
	 * the first eval).
	 */
	static int typeOf( IExpression e )
	{
		int t = e.typeOf( );
		return t == FormatField.DynamicType ? ( ( IDynamicExpression ) e ).getCurrentType( ) : t;
	}


	static final int BOOL = 1, NUM = 2, STR = 4;


	/**
	 * The kind of value of a type code: BOOL, NUM or STR; all three for DynamicType.
	 */
	static int kind( int type )
	{
		switch( type )
		{
		case FormatField.BooleanType:
			return BOOL;
		case FormatField.StringType:
			return STR;
		case FormatField.DynamicType:
			return BOOL | NUM | STR;
		default:
			return NUM;
		}
	}


	/**
	 * The kind of e's value; an arithmetic result is numeric even while its type is dynamic.
	 */
	static int kind( IExpression e )
	{
		return e instanceof DynamicArith ? NUM : kind( typeOf( e ) );
	}


	IBooleanExpression parse( ) throws GeneralException
	{
		next( );
		IExpression e = orExpr( );
		if( m_tok != END )
			throw syntax( );
		return ( IBooleanExpression ) need( e, BOOL );
	}


	private IExpression orExpr( ) throws GeneralException
	{
		IExpression e = andExpr( );
		while( accept( "OR" ) )
			e = new OrExpr( need( e, BOOL ), need( andExpr( ), BOOL ) );
		return e;
	}


	private IExpression andExpr( ) throws GeneralException
	{
		IExpression e = notExpr( );
		while( accept( "AND" ) )
			e = new AndExpr( need( e, BOOL ), need( notExpr( ), BOOL ) );
		return e;
	}


	private IExpression notExpr( ) throws GeneralException
	{
		if( accept( "NOT" ) )
			return new NotExpr( need( notExpr( ), BOOL ) );
		return predicate( );
	}


	/**
	 * A value, optionally followed by a comparison, IS [NOT] NULL, or [NOT] BETWEEN / LIKE / IN.
	 * BETWEEN is built as two comparisons, NOT BETWEEN as e < low OR e > high (JMS 1.1: unlike
	 * types and NaN make both forms false); NOT LIKE/IN as NOT of the positive form.
	 */
	private IExpression predicate( ) throws GeneralException
	{
		IExpression e = sum( );
		if( m_tok == OP && " = <> < <= > >= ".indexOf( " " + m_str + " " ) >= 0 )
		{
			String op = m_str;
			next( );
			return compare( op, e, sum( ) );
		}
		if( accept( "IS" ) )
		{
			boolean not = accept( "NOT" );
			expect( "NULL" );
			return not ? new NotExpr( new IsNullExpr( e ) ) : new IsNullExpr( e );
		}
		boolean not = accept( "NOT" );
		IExpression r;
		if( accept( "BETWEEN" ) )
		{
			IExpression low = compare( not ? "<" : ">=", e, sum( ) );
			expect( "AND" );
			if( not )
				return new OrExpr( low, compare( ">", e, sum( ) ) );
			r = new AndExpr( low, compare( "<=", e, sum( ) ) );
		}
		else if( accept( "LIKE" ) )
		{
			String pattern = string( );
			String escape = accept( "ESCAPE" ) ? string( ) : null;
			if( escape != null && escape.length( ) != 1 )
				throw new QuerySyntaxException( m_start, "escape must be one character" );
			r = new LikeExpr( need( e, STR ), pattern, escape );
		}
		else if( accept( "IN" ) )
		{
			Vector values = new Vector( );
			expect( "(" );
			do
				values.addElement( string( ) );
			while( accept( "," ) );
			expect( ")" );
			r = new InExpr( need( e, STR ), values );
		}
		else if( not )
			throw syntax( );
		else
			return e;
		return not ? new NotExpr( r ) : r;
	}


	private IExpression compare( String op, IExpression l, IExpression r ) throws QueryTypeException
	{
		int both = kind( l ) & kind( r );
		if( both == 0 || ( both & NUM ) == 0 && !op.equals( "=" ) && !op.equals( "<>" ) )
			throw new QueryTypeException( "cannot compare " + l + " " + op + " " + r );
		return new DynamicCompare( op, l, r );
	}


	private IExpression sum( ) throws GeneralException
	{
		IExpression e = term( );
		while( at( "+" ) || at( "-" ) )
		{
			String op = m_str;
			next( );
			e = new DynamicArith( op, need( e, NUM ), need( term( ), NUM ) );
		}
		return e;
	}


	private IExpression term( ) throws GeneralException
	{
		IExpression e = unary( );
		while( at( "*" ) || at( "/" ) )
		{
			String op = m_str;
			next( );
			e = new DynamicArith( op, need( e, NUM ), need( unary( ), NUM ) );
		}
		return e;
	}


	/**
	 * A minus sign before a number literal belongs to the literal, so the least long is allowed.
	 */
	private IExpression unary( ) throws GeneralException
	{
		if( at( "-" ) || at( "+" ) )
		{
			boolean neg = m_str.equals( "-" );
			next( );
			if( neg && m_tok == NUMBER )
				return number( true );
			IExpression e = need( unary( ), NUM );
			return neg ? new DynamicArith( "-", new DynamicConstant( Integer.valueOf( 0 ) ), e ) : e;
		}
		return primary( );
	}


	private IExpression primary( ) throws GeneralException
	{
		IExpression e;
		if( accept( "(" ) )
		{
			e = orExpr( );
			expect( ")" );
			return e;
		}
		if( m_tok == NUMBER )
			return number( false );
		if( m_tok == STRING )
			e = new DynamicConstant( m_str );
		else if( at( "TRUE" ) || at( "FALSE" ) )
			e = new DynamicConstant( Boolean.valueOf( at( "TRUE" ) ) );
		else if( m_tok == IDENT )
			e = new FieldExpression( m_format.getField( m_str ), m_format.getAccess( m_str ) );
		else
			throw syntax( );
		next( );
		return e;
	}


	/**
	 * An exact literal is an Integer if it fits, else a Long; an approximate one a Float or Double.
	 */
	private IExpression number( boolean neg ) throws GeneralException
	{
		Object v = m_num;
		if( v == null )
		{
			try
			{
				long l = Long.parseLong( neg ? "-" + m_str : m_str );
				v = l == ( int ) l ? ( Object ) Integer.valueOf( ( int ) l ) : Long.valueOf( l );
			}
			catch( NumberFormatException nfe )
			{
				throw new QuerySyntaxException( m_start, "number out of range: " + m_str );
			}
		}
		else if( neg )
			v = v instanceof Float ? ( Object ) Float.valueOf( -( ( Float ) v ).floatValue( ) ) : Double.valueOf( -( ( Double ) v ).doubleValue( ) );
		next( );
		return new DynamicConstant( v );
	}


	private IExpression need( IExpression e, int kind ) throws QueryTypeException
	{
		if( ( kind( e ) & kind ) == 0 )
			throw new QueryTypeException( e + " is not " + ( kind == BOOL ? "boolean" : kind == NUM ? "numeric" : "a string" ) );
		return e;
	}


	private String string( ) throws QuerySyntaxException
	{
		if( m_tok != STRING )
			throw syntax( );
		String s = m_str;
		next( );
		return s;
	}


	private boolean at( String s )
	{
		return ( m_tok == KEYWORD || m_tok == OP ) && m_str.equals( s );
	}


	private boolean accept( String s ) throws QuerySyntaxException
	{
		if( !at( s ) )
			return false;
		next( );
		return true;
	}


	private void expect( String s ) throws QuerySyntaxException
	{
		if( !accept( s ) )
			throw syntax( );
	}


	private QuerySyntaxException syntax( )
	{
		return new QuerySyntaxException( m_start, m_tok == END ? "unexpected end" : "unexpected '" + m_str + "'" );
	}


	/**
	 * Reads the next token into m_tok, m_str (identifier, upper-cased keyword, string value,
	 * operator, or the digits of an exact literal) and m_num (an approximate literal, else null).
	 */
	private void next( ) throws QuerySyntaxException
	{
		String t = m_text;
		int n = t.length( );
		while( m_pos < n && Character.isWhitespace( t.charAt( m_pos ) ) )
			m_pos++;
		m_start = m_pos;
		m_num = null;
		if( m_pos >= n )
		{
			m_tok = END;
			return;
		}
		char c = t.charAt( m_pos );
		if( Character.isJavaIdentifierStart( c ) )
		{
			while( m_pos < n && Character.isJavaIdentifierPart( t.charAt( m_pos ) ) )
				m_pos++;
			m_str = t.substring( m_start, m_pos );
			m_tok = KEYWORDS.indexOf( " " + m_str.toUpperCase( ) + " " ) >= 0 ? KEYWORD : IDENT;
			if( m_tok == KEYWORD )
				m_str = m_str.toUpperCase( );
		}
		else if( c == '\'' )
		{
			StringBuffer sb = new StringBuffer( );
			for( m_pos++;; m_pos++ )
			{
				if( m_pos >= n )
					throw new QuerySyntaxException( m_start, "unterminated string" );
				c = t.charAt( m_pos );
				if( c == '\'' && ( ++m_pos >= n || t.charAt( m_pos ) != '\'' ) )
					break;
				sb.append( c );
			}
			m_tok = STRING;
			m_str = sb.toString( );
		}
		else if( isAsciiDigit( c, 10 ) != -1 || c == '.' )
		{
			InexactParser p = new InexactParser( );
			m_num = p.parse( t, m_pos, n );
			if( m_num != null )
				m_pos = p.getIndex( );
			else
				while( m_pos < n && isAsciiDigit( t.charAt( m_pos ), 10 ) != -1 )
					m_pos++;
			if( m_pos == m_start )
				throw new QuerySyntaxException( m_start, "unexpected '.'" );
			m_tok = NUMBER;
			m_str = t.substring( m_start, m_pos );
		}
		else
		{
			m_tok = OP;
			m_str = t.substring( m_pos, Math.min( n, m_pos + 2 ) );
			if( !m_str.equals( "<>" ) && !m_str.equals( "<=" ) && !m_str.equals( ">=" ) )
				m_str = String.valueOf( c );
			if( "=<>+-*/(),".indexOf( m_str.charAt( 0 ) ) < 0 )
				throw new QuerySyntaxException( m_start, "unexpected '" + c + "'" );
			m_pos += m_str.length( );
		}
	}


	private static final String KEYWORDS = " AND OR NOT BETWEEN LIKE ESCAPE IN IS NULL TRUE FALSE ";
	private static final int END = 0, IDENT = 1, KEYWORD = 2, STRING = 3, NUMBER = 4, OP = 5;
	private String m_text;
	private MessageFormat m_format;
	private int m_pos;
	private int m_start;
	private int m_tok;
	private String m_str;
	private Object m_num;
}
