/*
 * Builds MessageSelector objects from selector strings and checks whether each one matches a
 * message. The cases cover every property type, header fields, unknown values, LIKE, IN, BETWEEN
 * and arithmetic, and a set of strings that must be refused. message supplies one property of each
 * JMS type, and check walks flat pairs of a selector and its expected Boolean. Refusals are
 * expected from the constructor itself.
 */
package oracle.j2ee.jms;

import static org.junit.Assert.*;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;

import org.junit.Test;

public class MessageSelectorTest
{
	/**
	 * A new message on each call keeps tests apart; "p" holds the characters % and _ literally,
	 * for the ESCAPE cases.
	 */
	private static MessageImpl message( ) throws Exception
	{
		MessageImpl m = new MessageImpl( );
		m.setBooleanProperty( "b", true );
		m.setByteProperty( "by", ( byte ) 3 );
		m.setShortProperty( "s", ( short ) 4 );
		m.setIntProperty( "i", 5 );
		m.setLongProperty( "l", 6000000000L );
		m.setFloatProperty( "f", 1.5f );
		m.setDoubleProperty( "d", 2.25 );
		m.setStringProperty( "str", "abc" );
		m.setStringProperty( "p", "50%_x" );
		return m;
	}


	/** Each selector is followed by whether it must match. */
	private static void check( MessageImpl m, Object[] cases ) throws Exception
	{
		// Steps by two: cases[i] is the selector, which also serves as the failure message, and
		// cases[i + 1] is the expected result, so the array length must be even.
		for( int i = 0; i < cases.length; i += 2 )
			assertEquals( ( String ) cases[ i ], cases[ i + 1 ], Boolean.valueOf( new MessageSelector( ( String ) cases[ i ] ).matches( m ) ) );
	}


	@Test
	public void propertiesOfEachType( ) throws Exception
	{
		// A null selector and one of only blanks must match any message.
		check( message( ), new Object[] { "b", Boolean.TRUE, "b = TRUE", Boolean.TRUE, "NOT b", Boolean.FALSE,
				"by = 3", Boolean.TRUE, "s > 3", Boolean.TRUE, "i = 5", Boolean.TRUE, "i <> 5", Boolean.FALSE,
				"l = 6000000000", Boolean.TRUE, "f = 1.5", Boolean.TRUE, "d >= 2.25", Boolean.TRUE, "d < 2.25", Boolean.FALSE,
				"str = 'abc'", Boolean.TRUE, "str = 'ABC'", Boolean.FALSE, "str <> 'abd' and i <= 5", Boolean.TRUE,
				// unlike types compare false, so NOT of them is true
				"i = str", Boolean.FALSE, "NOT (i = str)", Boolean.TRUE, null, Boolean.TRUE, "  ", Boolean.TRUE } );
	}


	@Test
	public void headerFields( ) throws Exception
	{
		MessageImpl m = new TextMessageImpl( );
		m.setJMSDeliveryMode( DeliveryMode.NON_PERSISTENT );
		m.setJMSPriority( 7 );
		m.setJMSMessageID( "ID:42" );
		m.setJMSTimestamp( 1000L );
		m.setJMSCorrelationID( "corr-1" );
		m.setJMSType( "order" );
		// Delivery mode is compared as the strings 'PERSISTENT' and 'NON_PERSISTENT', not as the
		// int set above.
		check( m, new Object[] { "JMSDeliveryMode = 'NON_PERSISTENT'", Boolean.TRUE, "JMSDeliveryMode = 'PERSISTENT'", Boolean.FALSE,
				"JMSPriority > 5", Boolean.TRUE, "JMSMessageID = 'ID:42'", Boolean.TRUE, "JMSTimestamp = 1000", Boolean.TRUE,
				"JMSCorrelationID LIKE 'corr-%'", Boolean.TRUE, "JMSType IN ('order', 'bill')", Boolean.TRUE, "JMSType = 'bill'", Boolean.FALSE } );
		m.setJMSType( null );
		check( m, new Object[] { "JMSType IS NULL", Boolean.TRUE, "JMSType = 'order'", Boolean.FALSE } );
	}


	@Test
	public void nullIsUnknown( ) throws Exception
	{
		// Three-valued logic: a missing property is unknown, and NOT of unknown stays unknown, so
		// it does not match. OR with a true side is true, and AND with a false side is false, so
		// NOT (missing = 1 AND i = 6) matches.
		check( message( ), new Object[] { "missing = 1", Boolean.FALSE, "NOT (missing = 1)", Boolean.FALSE,
				"missing IS NULL", Boolean.TRUE, "i IS NOT NULL", Boolean.TRUE, "missing IS NOT NULL", Boolean.FALSE,
				"missing = 1 OR i = 5", Boolean.TRUE, "NOT (missing = 1 OR i = 6)", Boolean.FALSE,
				"NOT (missing = 1 AND i = 5)", Boolean.FALSE, "NOT (missing = 1 AND i = 6)", Boolean.TRUE,
				"missing + 1 > 0", Boolean.FALSE, "NOT (missing BETWEEN 1 AND 2)", Boolean.FALSE,
				"NOT (missing LIKE 'a%')", Boolean.FALSE, "NOT (missing IN ('a'))", Boolean.FALSE } );
	}


	@Test
	public void likeInBetween( ) throws Exception
	{
		// _ stands for exactly one character, so '_b' fails on the three letters of 'abc'. With
		// ESCAPE '!', '50!%!_%' needs a literal % and _ after 50.
		check( message( ), new Object[] { "str LIKE 'a%'", Boolean.TRUE, "str LIKE '_b_'", Boolean.TRUE, "str LIKE '_b'", Boolean.FALSE,
				"str LIKE 'a.c'", Boolean.FALSE, "str NOT LIKE 'x%'", Boolean.TRUE,
				"p LIKE '50!%!_%' ESCAPE '!'", Boolean.TRUE, "str LIKE 'a!%' ESCAPE '!'", Boolean.FALSE,
				"str IN ('x', 'abc')", Boolean.TRUE, "str NOT IN ('x', 'abc')", Boolean.FALSE, "str IN ('ab')", Boolean.FALSE,
				"i BETWEEN 5 AND 6", Boolean.TRUE, "i BETWEEN 6 AND 9", Boolean.FALSE, "i NOT BETWEEN 6 AND 9", Boolean.TRUE,
				"str NOT BETWEEN 6 AND 9", Boolean.FALSE,
				"d BETWEEN 2 AND 2.5", Boolean.TRUE, "l between 5999999999 and 6000000001", Boolean.TRUE } );
	}


	@Test
	public void arithmeticPromotes( ) throws Exception
	{
		// Integer operands stay integral: 5 / 2 gives 2, while 5 / 2.0 gives 2.5. 5 * 1000000000
		// wraps to 705032704, 5000000000 minus 2^32. Division by zero compares false rather than
		// throwing.
		check( message( ), new Object[] { "i / 2 = 2", Boolean.TRUE, "i / 2.0 = 2.5", Boolean.TRUE, "-i * 2 = -10", Boolean.TRUE,
				"i + l = 6000000005", Boolean.TRUE, "l / i = 1200000000", Boolean.TRUE, "d * i - 1 = 10.25", Boolean.TRUE,
				"f + by = 4.5", Boolean.TRUE, "i * 1000000000 = 705032704", Boolean.TRUE, "- -i = 5", Boolean.TRUE,
				"-9223372036854775808 < l", Boolean.TRUE, "1e3 = 1000 AND .5 = 0.5", Boolean.TRUE, "i / 0 = 1", Boolean.FALSE } );
	}


	@Test
	public void syntaxAndTypeErrorsRejected( ) throws Exception
	{
		String[] bad = { "i =", "i = = 1", "(i = 1", "i = 1 2", "i # 1", "'abc", "i NOT 5", "str LIKE 5",
				"str LIKE 'a' ESCAPE 'ab'", "str IN (1, 2)", "i BETWEEN 1", "9223372036854775808 > i", "i IS 5",
				"i + 1", "'abc'", "NOT 'abc'", "'a' + 1", "TRUE < 1", "JMSType > 'a'", "JMSPriority LIKE 'a'",
				"JMSPriority = 'x'", "i + 1 = 'x'", "1 AND b" };
		for( int i = 0; i < bad.length; i++ )
		{
			try
			{
				new MessageSelector( bad[ i ] );
				fail( bad[ i ] );
			}
			catch( InvalidSelectorException e )
			{
				// Each refusal must also carry a linked cause.
				assertNotNull( bad[ i ], e.getLinkedException( ) );
			}
		}
	}
}
