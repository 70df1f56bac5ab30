package oracle.j2ee.jms;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import oracle.j2ee.jms.util.Codec;
import oracle.j2ee.jms.util.Convert;

/**
 * MapMessage whose body is kept in a <code>HashMap</code>; the map is
 * shared with send clones and copied before the next write.
 *
 * Body mode bits (mask 0x18): 0x10 writable, 0x08 read-only,
 * 0x18 shared with a send clone (copy on write).
 *
 */

final class
	MapMessageImpl

	extends

		MessageImpl

	implements

		MapMessage

{

//--------------------------------------------------------------------
// Standard JMS methods (MapMessage)
//--------------------------------------------------------------------

	public void

	clearBody()
		throws JMSException
	{
		// A new map is assigned rather than clearing the old one, because the old map may still be
		// shared with a send clone.
		flags = (flags & ~BODY_MASK) | BODY_READ_WRITE;
		map = new HashMap();
	}

	public Enumeration

	getMapNames() throws JMSException {
		// The enumeration is a snapshot of the keys. Later writes do not change it.
		Vector v = new Vector(map.size());

		// perhaps we can do better here; avoiding the use of an
		// iterator, at least

		Iterator i = map.keySet().iterator();
		while (i.hasNext())
			v.addElement(i.next());
		return v.elements();
	}

	public boolean itemExists(String s)
		throws JMSException

	{ return map.containsKey(s); }

	/**
	 * A missing name passes null to the conversion.
	 */
	public boolean getBoolean(String s)
		throws JMSException

	{ return Convert.toBoolean(map.get(s)); }

	public byte getByte(String s)
		throws JMSException

	{ return Convert.toByte(map.get(s)); }

	public char getChar(String s)
		throws JMSException

	{ return Convert.toChar(map.get(s)); }

	public double getDouble(String s)
		throws JMSException

	{ return Convert.toDouble(map.get(s)); }

	public float getFloat(String s)
		throws JMSException

	{ return Convert.toFloat(map.get(s)); }

	public int getInt(String s)
		throws JMSException

	{ return Convert.toInt(map.get(s)); }

	public long getLong(String s)
		throws JMSException

	{ return Convert.toLong(map.get(s)); }

	public short getShort(String s)
		throws JMSException

	{ return Convert.toShort(map.get(s)); }

	public String getString(String s)
		throws JMSException

	{ return Convert.toString(map.get(s)); }

	public byte [] getBytes(String s)
		throws JMSException

	{ return Convert.toBytes(map.get(s)); }

	public Object

	getObject(String s)
		throws JMSException
		
	{
		Object val = map.get(s);
		// Non-array values are returned as stored. Byte arrays are copied so a caller cannot
		// change the stored array, which send clones may share.
		if (!(val instanceof byte [])) // optimize in most common case
			return val;

		// @hack @fixme we ensure the MapMessage correctness by
		// internally copying the byte [] buffer each time it
		// is inserted/fetched from message to safely manage
		// access to buffer 

 		byte [] a = (byte [])val;
 		byte [] b = new byte [a.length];
		System.arraycopy(a, 0, b, 0, a.length);
 		return b;
	}

	public void

	setBoolean(String s, boolean x)
		throws JMSException

	{ write(s, x); }

	public void

	setByte(String s, byte x)
		throws JMSException

	{ write(s, new Byte(x)); }

	public void

	setShort(String s, short x)
		throws JMSException

	{ write(s, new Short(x)); }

	public void

	setChar(String s, char x)
		throws JMSException

	{ write(s, new Character(x)); }

	public void

	setInt(String s, int x)
		throws JMSException

	{ write(s, new Integer(x)); }

	public void

	setLong(String s, long x)
		throws JMSException
	{ write(s, new Long(x)); }

	public void

	setFloat(String s, float x)
		throws JMSException

	{ write(s, new Float(x)); }

	public void

	setDouble(String s, double x)
		throws JMSException

	{ write(s, new Double(x)); }

	public void

	setString(String s, String x)
		throws JMSException

	{ write(s, x); }
	
	public void

	setBytes(String s, byte [] x)
		throws JMSException
		
	{
		// we ensure the MapMessage correctness by internally copying
		// the byte [] buffer each time it is inserted/fetched from
		// message to safely manage access to buffer

		if (x != null) {
			// null is stored as null. Otherwise a copy is stored, so later changes to the caller's
			// array do not reach the message.
			int sx = x.length;
			byte [] y = new byte [sx];
			System.arraycopy(x, 0, y, 0, sx);
			x = y;
		}
		write(s, x);
	}

	public void

	setBytes(String s, byte [] x, int offset, int length)
		throws JMSException

	{
		// An offset equal to the array length is refused even when length is 0, so an empty array is
		// always rejected.
		if (x == null || offset < 0 || offset >= x.length || length < 0 || length > x.length - offset)
			throw new JMSException("todo: say invalid parameters");
		byte [] y = new byte [length];
		System.arraycopy(x, offset, y, 0, length); // see setBytes()
		write(s, y);
	}

	public void

	setObject(String s, Object x)
		throws JMSException
	{
		boolean ok = false;
		if (x == null)
			ok = true;
		else {
			String name = x.getClass().getName();
			// "java.lang." is 10 chars, so index 10 is the first letter of the simple class name.
			// The letter only narrows the check; instanceof decides. Any other letter leaves ok
			// false.
			final int POS = 10; // defined in java.lang.*

			if (name.length() > POS) {
				// Names of 10 chars or fewer, such as the "[B" of byte[], skip this switch.
				switch (name.charAt(POS)) {
				case 'B':
					ok = x instanceof Boolean || x instanceof Byte;
					break;
				case 'C':
					ok = x instanceof Character;
					break;
				case 'D':
					ok = x instanceof Double;
					break;
				case 'F':
					ok = x instanceof Float;
					break;
				case 'I':
					ok = x instanceof Integer;
					break;
				case 'L':
					ok = x instanceof Long;
					break;
				case 'S':
					ok = x instanceof Short || x instanceof String;
					break;
				}
			}
			else // byte []
				ok = x instanceof byte [];
		}
		// On failure nothing is written and the map is unchanged. A byte array is stored as a
		// copy, as setBytes() does.
		if (ok)
			write(s, x instanceof byte [] ? ((byte [])x).clone() : x);
		else
			throw new MessageFormatException("todo: say invalid conversion");
	}

//--------------------------------------------------------------------
// Methods used in PacketEncoding interface (MessageImpl)
//--------------------------------------------------------------------

	// while boolean can be true/false, this does not scale when some
	// exceptional condition must be also be signaled, while
	// exceptions can be thrown here, they are used for fatal
	// errors (eg, protcol problem) while 'false' just says that the
	// packet was deformed (eg, caused by bad network or improper
	// encoding)

	boolean

	getBody(byte [] buf, int n, int lim) {
		Codec.GetTarget x = new Codec.GetTarget();

		// Name/value pairs repeat until lim. A duplicate name keeps its last value. On a false
		// return, entries read so far stay in the map.
		while (n < lim) {

			// name of property

			if (!Codec.getString(buf, n, lim, x))
				return false;
			String name = x.stringValue;
			// Empty names are rejected, as write() does for set calls.
			if (name.length() == 0)
				return false; // @fixme signal format error
			n += x.size;

			// value of property

			if (!Codec.getTypedValue(buf, n, lim, x))
				return false;
			Object value = Convert.toObject(buf, x);
			map.put(name, value);
			n += x.size;
		}
		// A decoded body is read-only.
		flags = (flags & ~BODY_MASK) | BODY_READ_ONLY;
		return true;
	}

	int

	putBody(byte [] buf, int n) {
		// Returns the number of bytes written. This must equal sizeofBody(), which walks the same
		// map.
		int start = n;

		// in case we have 2 values with the same key, we only keep
		// the last one (hash map property ensures this)

		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			String name = (String)entry.getKey();
			Object value = entry.getValue();
			n += Codec.putString(buf, n, name);
			n += Codec.putTypedValue(buf, n, value);
		}
		return n - start;
	}

	int

	sizeofBody() {
		int n = 0;

		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			String name = (String)entry.getKey();
			Object value = entry.getValue();
			n += Codec.sizeofString(name);
			n += Codec.sizeofTypedValue(value);
		}
		return n;
	}

	void

	makeSendCloneBody(MessageImpl m) {
		MapMessageImpl clone = (MapMessageImpl)m;

		// The clone shares this map and is always read-only.
		clone.map = map;
		clone.flags = (clone.flags & ~BODY_MASK) | BODY_READ_ONLY;

		// A writable original becomes shared, so its next write copies the map first and the clone
		// keeps the sent contents. A read-only original stays read-only.
		if ((flags & BODY_MASK) == BODY_READ_WRITE)
			flags = (flags & ~BODY_MASK) | BODY_COPY_ON_WRITE;
	}

	MessageImpl

	newInstance()
		{ return new MapMessageImpl(); }

//--------------------------------------------------------------------
// Constructor and private methods
//--------------------------------------------------------------------

	MapMessageImpl()
		{ flags |= MAP_MESSAGE_TYPE; }

	private void

	write(String s, Object x)
		throws JMSException
	{
		// The name is checked before the body mode, so a bad name fails even on a read-only body.
		if (s == null || s.length() == 0)
			throw new IllegalArgumentException("todo: say name is null/empty");
		switch (flags & BODY_MASK) {
		case BODY_COPY_ON_WRITE:
			// A shared map is copied before the first write, then the mode falls through to
			// writable.
			map = (HashMap)map.clone();
			flags = (flags & ~BODY_MASK) | BODY_READ_WRITE;
			// NOBREAK
		case BODY_READ_WRITE:
			break;
		// Any other mode, including read-only, refuses the write.
		default:
			throw new MessageNotWriteableException("todo: say not writeable");
		}
		map.put(s, x);
	}

//--------------------------------------------------------------------
// Members
	
	private HashMap map = new HashMap();

}
