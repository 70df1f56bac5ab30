package oracle.j2ee.jms;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;

import oracle.j2ee.jms.util.Codec;

/**
 * The implicit base for <code>Destination</code>s. Destinations and
 * their names have a particular conversion algorithm. Internally, all
 * operations use Destinations (never strings) so if sychronized hash
 * tables are used to maintain Destinations, we have the desired
 * synchronization semantics as well.
 *
 * Instances shared the aspects of any JMS Destination while provide
 * additional accessors to discriminate Queue, Topic, permanent and
 * temporary.
 *
 */
abstract class
    DestinationBase

    implements

        Destination

{

//--------------------------------------------------------------------
// Pointer to current broker instance (could be null)

transient volatile Object broker;

//--------------------------------------------------------------------
// Destination types used by

	static final int QUEUE_TYPE = 0x00;
	/**
	 * Bit 0 of the type byte selects topic (1) or queue (0).
	 */
	static final int TOPIC_TYPE = 0x01;

	/**
	 * Bit 1 marks a temporary destination. Bits 2 to 7 are covered by RESERVED_BITS and must be
	 * clear.
	 */
	static final int TEMPORARY_TYPE = 0x02;
	static final int RESERVED_BITS = 0xfc;							// reserved for evolution

	// as defined by 'varray' encoding format

	static final int TEMPORARY_QUEUE_TYPE = (QUEUE_TYPE | TEMPORARY_TYPE);
	static final int TEMPORARY_TOPIC_TYPE = (TOPIC_TYPE | TEMPORARY_TYPE);

	// as defined by FS/FO broker formats

	static final int FS_TYPE = TOPIC_TYPE;
	static final int FO_TYPE = QUEUE_TYPE;

//--------------------------------------------------------------------
// Permanent destination names include prefix identifing type

	static final int PERM_FO_NAME = TOPIC_TYPE;

//--------------------------------------------------------------------
// Temporary destination names start with the sigil used to avoid
// conflicts with other name spaces, to identify the type (queue or
// topic) and with an encoding suitable when the names are used by the
// broker

	static final char TEMP_NAME_PREFIX	= '$';
	static final char TEMP_NAME_QUEUE	= 'Q';
	static final char TEMP_NAME_TOPIC	= 'T';
	static final char TEMP_NAME_SEPERATOR = '.';

	// sized defined by broker formats

	static final int TEMP_FS_CONNECTION_ID	= 8;
	static final int TEMP_FS_DESTINATION_ID	= 8;
	/**
	 * 1 type byte + 8 connection id bytes + 8 destination id bytes = 17 bytes for every temporary
	 * destination.
	 */
	static final int TEMP_FS_TOTAL			= 1 /* TEMP_TYPE */ + TEMP_FS_CONNECTION_ID + TEMP_FS_DESTINATION_ID;
	static final int TEMP_FO_CONNECTION_ID	= 1;
	static final int TEMP_FO_DESTINATION_ID	= 9;

    abstract int getType();
	abstract int sizeof();
	abstract int put(byte [] buf, int idx);

//--------------------------------------------------------------------
// Get a Destination from a byte array. The Destination is either (one)
// <code>PermQueue</code>, (one) <code>PermTopic</code> or a
// <code>TempDestination</code> marked by the TEMPORARY_TYPE bit in the
// first byte.

	// GetTarget.size represents the number of bytes read from buf;
	// null is returned when an error is detected (or if the array is
	// exhausted); an IndexOutOfBounds will never be thrown unless
	// n<0 or n>lim.

	static final DestinationBase

    get(byte [] buf, int n, int lim, Codec.GetTarget x) {
		// No type byte left to read, so nothing is decoded.
		if (n >= lim)
			return null;

		// reserved bits must be clear; note that x must not be null

		int type = buf[n];
		// buf[n] is a signed byte. A negative value sign-extends into the reserved bits, so any
		// type byte of 0x80 or above is rejected here.
		if ((type & RESERVED_BITS) != 0)
			return null;
		// Bit 0 alone then chooses the class; FO_TYPE is the queue value 0.
		if ((type & TEMPORARY_TYPE) == 0) {
			// The name starts after the type byte. The increment below adds that byte to x.size,
			// so x.size covers the whole encoding.
			if (!Codec.getString(buf, n + 1, lim, x))
				return null;
			++x.size;

			// all extra bits stored in front of the destination

			if ((type & TOPIC_TYPE) == FO_TYPE)
				return new PermQueue(x.stringValue);
			else
				return new PermTopic(x.stringValue);
		}
		else {
			// All 17 bytes must fit before lim, otherwise the id reads would overrun the array.
			if (n + TEMP_FS_TOTAL > lim)
				return null;
			x.size = TEMP_FS_TOTAL;
			long cid = Codec.getLong(buf, n + 1);
			long did = Codec.getLong(buf, n + 1 + TEMP_FS_CONNECTION_ID);
			// A zero connection or destination id is never accepted, so a decoded temporary
			// destination always has both ids non-zero.
			if (cid == 0 || did == 0)
				return null;
			if ((type & TOPIC_TYPE) == FO_TYPE)
				return new TempQueue(cid, did);
			else
				return new TempTopic(cid, did);
		}
	}

//--------------------------------------------------------------------
// Accepts only Destinations (or null)

	static final DestinationBase

    acceptNull(Destination x) throws InvalidDestinationException {
		try {
			// A null argument casts without error and is returned as null.
			return (DestinationBase)x;
		}
		catch (ClassCastException cce) {
			throw new InvalidDestinationException("todo: say invalid destination");
		}
	}

//--------------------------------------------------------------------
// Accepts only Destinations (not null)

	static final DestinationBase

    acceptNoNull(Destination x) throws InvalidDestinationException {
		// acceptNull lets null through, so it is refused here.
		DestinationBase base = acceptNull(x);
		if (base == null)
			throw new InvalidDestinationException("todo: say invalid destination");
		return base;
	}

//--------------------------------------------------------------------
// Format a temporary name

	static String

    makeTempName(char kind, long cid, long did) {
		// The 4 extra chars are the prefix, the kind and two separators, giving "$" kind "." cid
		// "." did.
		char [] cs = new char [4 + Codec.sizeofIdLong(cid) + Codec.sizeofIdLong(did)];
		int pos = 0;
		cs[pos++] = TEMP_NAME_PREFIX;
		cs[pos++] = kind;
		cs[pos++] = TEMP_NAME_SEPERATOR;
		pos += Codec.putIdLong(cs, pos, cid);
		cs[pos++] = TEMP_NAME_SEPERATOR;
		pos += Codec.putIdLong(cs, pos, did);
		return new String(cs);
	}

//--------------------------------------------------------------------
// Creates a temporary destination

	// todo: is 'kind' supplied as a char the right thing?

	// kind must be either TEMP_NAME_TOPIC or TEMP_NAME_QUEUE; and name
	// must be formatted by makeTempName() above; note that the name
	// string is never reused by TemporaryQueue/TemporaryTopic and
	// need not be validated by the caller

	static final Object

    createTemp(String name, char kind) {

		// 0123456 7890
		//		$K.C.D...
		//
		// K is the type (topic or queue)
		// CID is 1
		// did is 9

		if (name.length() < 12)
			return null;
		if (name.charAt(1) != kind)
			return null;
		if (name.charAt(2) != TEMP_NAME_SEPERATOR)
			return null;
		// The destination id follows the last separator. If that separator is the one at index 2,
		// there is no connection id part and no destination id separator.
		int dot = name.lastIndexOf(TEMP_NAME_SEPERATOR);
		if (dot == 2) // .D empty
			return null;
		// The connection id lies between index 3 and the last separator.
		long cid = Codec.getIdLong(name, 3, dot);
		long did = Codec.getIdLong(name, dot + 1, name.length());
		if (cid == 0 || did == 0)
			return null;
		if (kind == TEMP_NAME_QUEUE) {
			TempQueue tq = new TempQueue(cid, did);
			// The given string becomes the name of the new object.
			tq.name = name; // @hack we don't use default - we need the object first to get the id/did
			return tq;
		}
		else {
			TempTopic tt = new TempTopic(cid, did);
			tt.name = name;
			return tt;
		}
	}

}
