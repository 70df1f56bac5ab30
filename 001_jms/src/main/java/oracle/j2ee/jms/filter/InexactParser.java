/*
 * Recognises a signed decimal floating-point literal at a position in a query string and converts
 * it to a Float or Double. parse runs four hand-written state machines in turn, each for one
 * literal shape, and returns the first non-null result. Every scanner moves the shared index
 * field, so after a successful parse getIndex tells the caller where the literal ended. A trailing
 * f or F yields a Float, d, D or no suffix yields a Double, and text that matches no shape gives
 * null.
 */
package oracle.j2ee.jms.filter;

/**
 * This class parses inexact numeric literals.
 */
class InexactParser
{

	/**
	 * Position just past the consumed literal, including any suffix; for example "1.5f)" parsed
	 * from 0 gives 4. Only meaningful after parse returned non-null, since failed scans also move
	 * it.
	 */
	int getIndex( )
	{
		return index;
	}


	/**
	 * length is used as the exclusive end position in the buffer, not a count from start. The
	 * shapes tried are digits with a point, a leading point, digits with an exponent, and an
	 * integer with a type suffix; "7" alone matches none and yields null. A matched shape that
	 * Java cannot convert raises QuerySyntaxException.
	 */
	Object parse( String buffer, int start, int length ) throws QuerySyntaxException
	{
		Object obj = inexact1( buffer, start, length );
		if( obj != null )
		{
			return obj;
		}

		obj = inexact2( buffer, start, length );

		if( obj != null )
		{
			return obj;
		}

		obj = inexact3( buffer, start, length );

		if( obj != null )
		{
			return obj;
		}

		obj = inexact4( buffer, start, length );

		return obj;
	}


	/**
	 * Accepts [sign] digits '.' [digits] [e|E [sign] digits] [f|F|d|D], for example "-3.25E-2d" or
	 * "2."; the literal may end at any other character after the point or after exponent digits,
	 * and that character is left unconsumed.
	 */
	private Object inexact1( String buffer, int start, int length ) throws QuerySyntaxException
	{
		// An empty or inverted range matches nothing.
		if( start >= length )
		{
			return null;
		}

		int state = 0;
		char curChar;

		// Assigning the field directly keeps the final cursor visible through getIndex.
		for( index = start; index < length; ++index )
		{
			curChar = buffer.charAt( index );
			switch( state )
			{
				case 0:
					// begin parse
					if( curChar == '-' || curChar == '+' )
					{
						state = 1;
					}
					else if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 2;
					}
					else
					{
						return null;
					}
					break;

				case 1:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 2;
					}
					else
					{
						return null;
					}
					break;

				case 2:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 2;
					}
					else if( curChar == '.' )
					{
						state = 3;
					}
					else
					{
						return null;
					}
					break;

				case 3:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 4;
					}
					else if( curChar == 'e' || curChar == 'E' )
					{
						state = 5;
					}
					else if( curChar == 'f' || curChar == 'F' )
					{
						// Suffix right after the point, as in "1.f", parses "1." as a Float.
						++index;
						return extractFloat( start, index - 1, buffer );
					}
					else if( curChar == 'd' || curChar == 'D' )
					{
						++index;
						return extractDouble( start, index - 1, buffer );
					}
					else
					{
						// Any other character ends the literal without consuming it; "2.)" gives
						// Double 2.0 with index left on ')'.
						return extractDouble( start, index, buffer );
					}
					break;

				case 4:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 4;
					}
					else if( curChar == 'e' || curChar == 'E' )
					{
						state = 5;
					}
					else if( curChar == 'f' || curChar == 'F' )
					{
						// Move past the suffix so getIndex counts it, but cut the text before it:
						// "1.5f" from 0 sets index to 4 and parses "1.5" as a Float.
						++index;
						return extractFloat( start, index - 1, buffer );
					}
					else if( curChar == 'd' || curChar == 'D' )
					{
						++index;
						return extractDouble( start, index - 1, buffer );
					}
					else
					{
						return extractDouble( start, index, buffer );
					}
					break;

				case 5:
					if( curChar == '+' || curChar == '-' )
					{
						state = 6;
					}
					else if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 7;
					}
					else
					{
						// An exponent marker needs a sign or digit next; "1.5e)" fails this shape.
						return null;
					}
					break;

				case 6:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 7;
					}
					else
					{
						return null;
					}
					break;

				case 7:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 7;
					}
					else if( curChar == 'f' || curChar == 'F' )
					{
						++index;
						return extractFloat( start, index - 1, buffer );
					}
					else if( curChar == 'd' || curChar == 'D' )
					{
						++index;
						return extractDouble( start, index - 1, buffer );
					}
					else
					{
						return extractDouble( start, index, buffer );
					}
					break;
			}
		}
		// End of buffer
		switch( state )
		{
			// Input ran out in an accepting state, after the point, in fraction digits or in
			// exponent digits, so the whole range is the literal.
			case 3:
			case 4:
			case 7:
				return extractDouble( start, index, buffer );
		}
		return null;
	}


	/**
	 * Accepts [sign] '.' digits [e|E [sign] digits] [suffix], for example "-.5" or ".25e3f"; at
	 * least one digit must follow the point.
	 */
	private Object inexact2( String buffer, int start, int length ) throws QuerySyntaxException
	{
		if( start >= length )
		{
			return null;
		}

		int state = 0;
		char curChar;

		for( index = start; index < length; ++index )
		{
			curChar = buffer.charAt( index );

			switch( state )
			{
				case 0:
					if( curChar == '+' || curChar == '-' )
					{
						state = 1;
					}
					else if( curChar == '.' )
					{
						state = 2;
					}
					else
					{
						return null;
					}
					break;

				case 1:
					if( curChar == '.' )
					{
						state = 2;
					}
					else
					{
						return null;
					}
					break;

				case 2:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 3;
					}
					else
					{
						return null;
					}
					break;

				case 3:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 3;
					}
					else if( curChar == 'e' || curChar == 'E' )
					{
						state = 4;
					}
					else if( curChar == 'f' || curChar == 'F' )
					{
						++index;
						return extractFloat( start, index - 1, buffer );
					}
					else if( curChar == 'd' || curChar == 'D' )
					{
						++index;
						return extractDouble( start, index - 1, buffer );
					}
					else
					{
						return extractDouble( start, index, buffer );
					}
					break;

				case 4:
					if( curChar == '+' || curChar == '-' )
					{
						state = 5;
					}
					else if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 6;
					}
					else
					{
						return null;
					}
					break;

				case 5:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 6;
					}
					else
					{
						return null;
					}
					break;

				case 6:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 6;
					}
					else if( curChar == 'f' || curChar == 'F' )
					{
						++index;
						return extractFloat( start, index - 1, buffer );
					}
					else if( curChar == 'd' || curChar == 'D' )
					{
						++index;
						return extractDouble( start, index - 1, buffer );
					}
					else
					{
						return extractDouble( start, index, buffer );
					}
					break;
			}

		}

		switch( state )
		{
			// Only fraction or exponent digits may end the input; ".", "-." or ".5e" give null.
			case 3:
			case 6:
				return extractDouble( start, index, buffer );
		}
		return null;
	}


	/**
	 * Accepts [sign] digits e|E [sign] digits [suffix], an integer part with a mandatory exponent
	 * and no point, for example "6e-3".
	 */
	private Object inexact3( String buffer, int start, int length ) throws QuerySyntaxException
	{
		if( start >= length )
		{
			return null;
		}

		int state = 0;
		char curChar;

		for( index = start; index < length; ++index )
		{
			curChar = buffer.charAt( index );

			switch( state )
			{
				case 0:
					if( curChar == '+' || curChar == '-' )
					{
						state = 1;
					}
					else if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 2;
					}
					else
					{
						return null;
					}
					break;

				case 1:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 2;
					}
					else
					{
						return null;
					}
					break;

				case 2:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 2;
					}
					else if( curChar == 'e' || curChar == 'E' )
					{
						state = 3;
					}
					else
					{
						// Anything other than a digit or exponent marker, such as a point, rejects
						// the text for this shape.
						return null;
					}
					break;

				case 3:
					if( curChar == '+' || curChar == '-' )
					{
						state = 4;
					}
					else if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 5;
					}
					else
					{
						return null;
					}
					break;

				case 4:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 5;
					}
					else
					{
						return null;
					}
					break;

				case 5:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 5;
					}
					else if( curChar == 'f' || curChar == 'F' )
					{
						++index;
						return extractFloat( start, index - 1, buffer );
					}
					else if( curChar == 'd' || curChar == 'D' )
					{
						++index;
						return extractDouble( start, index - 1, buffer );
					}
					else
					{
						return extractDouble( start, index, buffer );
					}
					break;
			}

		}

		switch( state )
		{
			case 5:
				return extractDouble( start, index, buffer );
		}
		return null;
	}


	/**
	 * Accepts [sign] digits followed directly by f, F, d or D, for example "42f" as Float 42.0,
	 * plus the exponent form as in inexact3.
	 */
	private Object inexact4( String buffer, int start, int length ) throws QuerySyntaxException
	{
		if( start >= length )
		{
			return null;
		}

		int state = 0;
		char curChar;

		for( index = start; index < length; ++index )
		{
			curChar = buffer.charAt( index );

			switch( state )
			{
				case 0:
					if( curChar == '+' || curChar == '-' )
					{
						state = 1;
					}
					else if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 2;
					}
					else
					{
						return null;
					}
					break;

				case 1:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 2;
					}
					else
					{
						return null;
					}
					break;

				case 2:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 2;
					}
					else if( curChar == 'e' || curChar == 'E' )
					{
						state = 3;
					}
					else if( curChar == 'f' || curChar == 'F' )
					{
						++index;
						return extractFloat( start, index - 1, buffer );
					}
					else if( curChar == 'd' || curChar == 'D' )
					{
						++index;
						return extractDouble( start, index - 1, buffer );
					}
					else
					{
						// A bare integer such as "42 " is not inexact, so this shape fails.
						return null;
					}
					break;

				case 3:
					if( curChar == '+' || curChar == '-' )
					{
						state = 4;
					}
					else if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 5;
					}
					else
					{
						return null;
					}
					break;

				case 4:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 5;
					}
					else
					{
						return null;
					}
					break;

				case 5:
					if( Query.isAsciiDigit( curChar, 10 ) != -1 )
					{
						state = 5;
					}
					else if( curChar == 'f' || curChar == 'F' )
					{
						++index;
						return extractFloat( start, index - 1, buffer );
					}
					else if( curChar == 'd' || curChar == 'D' )
					{
						++index;
						return extractDouble( start, index - 1, buffer );
					}
					else
					{
						return extractDouble( start, index, buffer );
					}
					break;
			}

		}

		// Unlike the other shapes, reaching the end of the range accepts nothing, so "42" or "4e2"
		// at the very end yield null here.
		return null;
	}


	/**
	 * Parses the characters from start up to but excluding end as a Float; bounds outside the
	 * buffer give null instead of an exception. A value beyond float range such as "1e50" becomes
	 * infinity, since Java's parser does not reject it.
	 */
	private Object extractFloat( int start, int end, String buffer ) throws QuerySyntaxException
	{
		// Substring( begin index, end index ) exclusive of end index
		if( buffer == null || start < 0 || end < start || end > buffer.length( ) )
		{
			return null;
		}
		String subStr = buffer.substring( start, end );
		try
		{
			return new Float( subStr );
		}
		catch( NumberFormatException nfe )
		{
			// Conversion failure is reported as a syntax error at the literal's start position.
			throw new QuerySyntaxException( start, "could not parse as float ->" + subStr + "<-" );
		}
	}


	/**
	 * Same as extractFloat but yields a Double, used for d/D suffixes and unsuffixed literals.
	 */
	private Object extractDouble( int start, int end, String buffer ) throws QuerySyntaxException
	{
		// Substring( begin index, end index ) exclusive of end index
		if( buffer == null || start < 0 || end < start || end > buffer.length( ) )
		{
			return null;
		}
		String subStr = buffer.substring( start, end );
		try
		{
			return new Double( subStr );
		}
		catch( NumberFormatException nfe )
		{
			throw new QuerySyntaxException( start, "could not parse as double ->" + subStr + "<-" );
		}
	}


	/**
	 * Scan cursor shared by all scanners and read through getIndex.
	 */
	private int index;
}
