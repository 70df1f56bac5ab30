package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

import oracle.j2ee.jms.util.Codec;
import oracle.j2ee.jms.util.Convert;

/**
 * StreamMessage whose body is a run of Codec typed values. Reads convert with Convert's GetTarget
 * overloads, the StreamMessage conversion table; a read that fails leaves the position where it
 * was.
 *
 * Body mode bits (mask 0x18): 0 write-only, 8 read-only.
 */
final class StreamMessageImpl extends MessageImpl implements StreamMessage {

	// read methods

	public void reset() throws JMSException {
		// Read-only from the first value; everything written stays.
		flags = (flags & ~BODY_MASK) | BODY_READ_ONLY;
		pos = 0;
		bytesLeft = -1;
	}

	public boolean readBoolean() throws JMSException {
		Codec.GetTarget t = next();
		boolean result = Convert.toBoolean(t);
		pos += t.size;
		return result;
	}

	public byte readByte() throws JMSException {
		Codec.GetTarget t = next();
		byte result = Convert.toByte(t);
		pos += t.size;
		return result;
	}

	public short readShort() throws JMSException {
		Codec.GetTarget t = next();
		short result = Convert.toShort(t);
		pos += t.size;
		return result;
	}

	public char readChar() throws JMSException {
		Codec.GetTarget t = next();
		char result = Convert.toChar(t);
		pos += t.size;
		return result;
	}

	public int readInt() throws JMSException {
		Codec.GetTarget t = next();
		int result = Convert.toInt(t);
		pos += t.size;
		return result;
	}

	public long readLong() throws JMSException {
		Codec.GetTarget t = next();
		long result = Convert.toLong(t);
		pos += t.size;
		return result;
	}

	public float readFloat() throws JMSException {
		Codec.GetTarget t = next();
		float result = Convert.toFloat(t);
		pos += t.size;
		return result;
	}

	public double readDouble() throws JMSException {
		Codec.GetTarget t = next();
		double result = Convert.toDouble(t);
		pos += t.size;
		return result;
	}

	public String readString() throws JMSException {
		Codec.GetTarget t = next();
		String result = Convert.toString(t);
		pos += t.size;
		return result;
	}

	public Object readObject() throws JMSException {
		Codec.GetTarget t = next();
		Object result = Convert.toObject(data, t);
		pos += t.size;
		return result;
	}

	/**
	 * A byte array value is read in pieces: calls go on until one returns less than value.length,
	 * and a call after the last byte returns -1. A null value gives -1 at once.
	 */
	public int readBytes(byte[] value) throws JMSException {
		if (bytesLeft < 0) {
			Codec.GetTarget t = next();
			if (t.type == Codec.NULL) {
				pos += t.size;
				return -1;
			}
			if (t.type != Codec.BYTES)
				throw new MessageFormatException(Convert.MESSAGE);
			bytesPos = t.intValue;
			bytesLeft = t.bytesValueLength;
			if (bytesLeft == 0) {
				pos += t.size;
				bytesLeft = -1;
				return 0;
			}
		}
		else if (bytesLeft == 0) {
			pos = bytesPos;
			bytesLeft = -1;
			return -1;
		}
		int chunk = Math.min(value.length, bytesLeft);
		System.arraycopy(data, bytesPos, value, 0, chunk);
		bytesPos += chunk;
		bytesLeft -= chunk;
		if (chunk < value.length) {
			// the whole value is read; the next field starts right after its bytes
			pos = bytesPos;
			bytesLeft = -1;
		}
		return chunk;
	}

	// write methods

	public void writeBoolean(boolean value) throws JMSException {
		write(Boolean.valueOf(value));
	}

	public void writeByte(byte value) throws JMSException {
		write(new Byte(value));
	}

	public void writeShort(short value) throws JMSException {
		write(new Short(value));
	}

	public void writeChar(char value) throws JMSException {
		write(new Character(value));
	}

	public void writeInt(int value) throws JMSException {
		write(new Integer(value));
	}

	public void writeLong(long value) throws JMSException {
		write(new Long(value));
	}

	public void writeFloat(float value) throws JMSException {
		write(new Float(value));
	}

	public void writeDouble(double value) throws JMSException {
		write(new Double(value));
	}

	public void writeString(String value) throws JMSException {
		write(value);
	}

	public void writeBytes(byte[] value) throws JMSException {
		writeBytes(value, 0, value.length);
	}

	public void writeBytes(byte[] value, int offset, int length) throws JMSException {
		byte[] copy = new byte[length];
		System.arraycopy(value, offset, copy, 0, length);
		write(copy);
	}

	/**
	 * Takes null and the boxed primitives, String and byte[]; anything else is a format error.
	 */
	public void writeObject(Object value) throws JMSException {
		if (value instanceof byte[]) {
			writeBytes((byte[])value);
			return;
		}
		if (value != null &&
		    !(value instanceof Boolean || value instanceof Byte || value instanceof Short ||
		      value instanceof Character || value instanceof Integer || value instanceof Long ||
		      value instanceof Float || value instanceof Double || value instanceof String))
			throw new MessageFormatException("todo: say object is of an invalid type");
		write(value);
	}

	public void clearBody() throws JMSException {
		// Back to write-only with no buffer.
		flags = (flags & ~BODY_MASK) | BODY_WRITE_ONLY;
		length = 0;
		data = null;
		pos = 0;
		bytesLeft = -1;
	}

	/**
	 * methods: body codecs
	 */

	boolean getBody(byte[] b, int i, int end) {
		// The block must be whole typed values up to end; it is copied and made read-only.
		Codec.GetTarget t = new Codec.GetTarget();
		for (int n = i; n < end; n += t.size)
			if (!Codec.getTypedValue(b, n, end, t))
				return false;
		length = end - i;
		data = null;
		if (length > 0) {
			data = new byte[length];
			System.arraycopy(b, i, data, 0, length);
		}
		pos = 0;
		bytesLeft = -1;
		flags = (flags & ~BODY_MASK) | BODY_READ_ONLY;
		return true;
	}

	int putBody(byte[] b, int i) {
		if (length > 0)
			System.arraycopy(data, 0, b, i, length);
		return length;
	}

	int sizeofBody() {
		return length;
	}

	void makeSendCloneBody(MessageImpl m) {
		// The clone shares the array and reads only its first length bytes; later writes here
		// append past them or, after clearBody, go to a new array.
		StreamMessageImpl clone = (StreamMessageImpl)m;
		clone.data = data;
		clone.length = length;
		clone.flags = (clone.flags & ~BODY_MASK) | BODY_READ_ONLY;
	}

	MessageImpl newInstance() { return new StreamMessageImpl(); }

	/**
	 * A new message starts write-only with no buffer allocated.
	 */
	StreamMessageImpl() { flags = (flags & ~BODY_MASK) | STREAM_MESSAGE_TYPE | BODY_WRITE_ONLY; }

	// private methods

	/**
	 * Decodes the value at pos without moving past it.
	 */
	private Codec.GetTarget next() throws JMSException {
		if ((flags & BODY_MASK) != BODY_READ_ONLY)
			throw new MessageNotReadableException("todo: say not readable");
		if (bytesLeft >= 0)
			throw new MessageFormatException("todo: say byte array not read to its end");
		if (pos >= length)
			throw new MessageEOFException("todo: say hit eom");
		Codec.GetTarget t = new Codec.GetTarget();
		if (!Codec.getTypedValue(data, pos, length, t))
			throw new MessageFormatException("todo: say bad stream value");
		return t;
	}

	private void write(Object value) throws JMSException {
		if ((flags & BODY_MASK) != BODY_WRITE_ONLY)
			throw new MessageNotWriteableException("todo: say not writeable");
		int count = Codec.sizeofTypedValue(value);
		if (data == null)
			data = new byte[Math.max(100, count * 2)];
		else if (length + count > data.length) {
			byte[] newData = new byte[Math.max(length + count, data.length) * 2];
			System.arraycopy(data, 0, newData, 0, length);
			data = newData;
		}
		length += Codec.putTypedValue(data, length, value);
	}

	// data

	// the read position, at the start of a value
	private int pos;

	// the end of the body in data
	private int length;

	private byte[] data;

	// bytes not yet read of the byte array value at pos, or -1 while none is being read
	private int bytesLeft = -1;

	// where the unread bytes of that value start
	private int bytesPos;
}
