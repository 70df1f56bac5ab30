/*
 * Holds a bytes message body as a growable byte array with two cursors: writes append at length,
 * reads consume from pos, and the body state bits in flags decide which side is allowed. A new or
 * cleared body is write-only, while reset or getBody makes it read-only from offset 0, and every
 * read checks bounds before decoding with Codec. putBody and sizeofBody copy out the written bytes
 * for sending, and makeSendCloneBody lets a clone share the array while freezing this side.
 */
package oracle.j2ee.jms;

import java.io.UTFDataFormatException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import oracle.j2ee.jms.util.Codec;

/**
 * @see javax.jms.BytesMessage
 */
final class BytesMessageImpl extends MessageImpl implements BytesMessage {
	public long getBodyLength()
		throws JMSException
	{
		// Only valid once the body is read-only; the result is the write cursor, not the array
		// size, since the array is usually larger.
		assertReadOnly();
		return length;
	}
	
	/**
	 * codecs
	 */
	
	// body state lives in (flags & 0x18): 0 = write-only, 8 = read-only,
	// 0x18 = neither readable nor writeable
	
	// cursor #1 is *only* moved by reads
	
	private int pos;
	
	// cursor #2 is *only* moved by writes
	
	private int length;
	
	/**
	 * Backing store, null until the first write or for an empty received body; only indexes below
	 * length hold body bytes, and after makeSendCloneBody it may be the same array a clone reads.
	 */
	private byte[] data;
	
	// read methods
	
	public void reset()
		throws JMSException
	{
		// Any state, including the frozen one after cloning, becomes read-only; length is kept, so
		// everything written so far becomes readable from offset 0.
		flags = (flags & ~BODY_MASK) | BODY_READ_ONLY;
		pos = 0;
	}
	public boolean readBoolean() throws JMSException {
		checkRead(1);
		return data[pos++] != 0;
	}
    public byte readByte() throws JMSException {
		checkRead(1);
		return data[pos++];
	}
    public int readBytes(byte[] value) throws JMSException {
		assertReadOnly();
		// Returns -1 only when nothing is left; otherwise copies min(remaining, value.length)
		// bytes, e.g. length 10, pos 7 and a 5-byte array give 3, and the next call gives -1.
		if (pos >= length) return -1;
		
		int chunk = length - pos;
		if (chunk > value.length) chunk = value.length;
		
		System.arraycopy(data, pos, value, 0, chunk);
		pos += chunk;
		
		return chunk;
	}
    public int readBytes(byte[] value, int length) throws JMSException {
		assertReadOnly();
		
		// The requested count may not exceed the destination array; the parameter shadows the
		// field, so the body end is this.length below.
		if (length < 0 || length > value.length)
			throw new IndexOutOfBoundsException("todo: say bad length");
		
		if (pos >= this.length) return -1;
		
		int chunk = this.length - pos;
		if (chunk > length) chunk = length;
		
		System.arraycopy(data, pos, value, 0, chunk);
		pos += chunk;
		
		return chunk;
	}
    public int readUnsignedByte() throws JMSException {
		checkRead(1);
		return data[pos++] & 0xff;
	}
    public short readShort() throws JMSException {
		checkRead(2);
		short result = Codec.getShort(data, pos);
		pos += 2;
		return result;
	}
    public int readUnsignedShort() throws JMSException {
		checkRead(2);
		int result = Codec.getUnsignedShort(data, pos);
		pos += 2;
		return result;
	}
    public char readChar() throws JMSException {
		checkRead(2);
		char result = Codec.getChar(data, pos);
		pos += 2;
		return result;
	}
    public int readInt() throws JMSException {
    	checkRead(4);
		int result = Codec.getInt(data, pos);
		pos += 4;
		return result;
	}
    public long readLong() throws JMSException {
		checkRead(8);
		long result = Codec.getLong(data, pos);
		pos += 8;
		return result;
	}
    public float readFloat() throws JMSException {
		checkRead(4);
		float result = Codec.getFloat(data, pos);
		pos += 4;
		return result;
	}
    public double readDouble() throws JMSException {
		checkRead(8);
		double result = Codec.getDouble(data, pos);
		pos += 8;
		return result;
	}
    public String readUTF() throws JMSException {
	    try {
			checkRead(2);
	    	// The two bytes checked above let sizeofUTF read the header; the size it returns is
	    	// what pos advances by, so the whole encoded string is bounds-checked before decoding.
	    	int size = Codec.sizeofUTF(data, pos);
	    	checkRead(size);
	    	String result = Codec.getUTF(data, pos);
	    	pos += size;
	    	return result;
	    } catch (UTFDataFormatException fe) {
	    	// Malformed encoded text surfaces as a JMSException with the decoding error linked to
	    	// it.
	    	JMSException je = new JMSException("todo: say bad UTF string");
	    	je.setLinkedException(fe);
	    	throw je;
	    }
	}
	
	// write methods
	
	public void writeBoolean(boolean value)
		throws JMSException
	{
		checkWrite(1);
		data[length++] = value ? (byte) 1 : (byte) 0;
	}
	public void writeByte(byte value)
		throws JMSException
	{
		checkWrite(1);
		data[length++] = value;
	}
	public void writeShort(short value)
		throws JMSException
	{
		checkWrite(2);
		Codec.putShort(data, length, value);
		length += 2;
	}
	public void writeChar(char value)
		throws JMSException
	{
		checkWrite(2);
		Codec.putChar(data, length, value);
		length += 2;
	}
	public void writeInt(int value)
		throws JMSException
	{
		checkWrite(4);
		Codec.putInt(data, length, value);
		length += 4;
	}
	public void writeLong(long value)
		throws JMSException
	{
		checkWrite(8);
		Codec.putLong(data, length, value);
		length += 8;
	}
	public void writeFloat(float value)
		throws JMSException
	{
		checkWrite(4);
		Codec.putFloat(data, length, value);
		length += 4;
	}
	public void writeDouble(double value)
		throws JMSException
	{
		checkWrite(8);
		Codec.putDouble(data, length, value);
		length += 8;
	}
	public void writeUTF(String value)
		throws JMSException
	{
		int size = Codec.sizeofUTF(value);
		// Checked before checkWrite, so an oversized string neither grows the buffer nor writes
		// anything.
		if ( size > 65535 )
		{
			throw new JMSException("todo: " +
			    "say per the spec, ByteMessage can't handle strings with " +
			    "encoded lengths > 65535 bytes");
		}
		checkWrite(size);
		// putUTF reports how many bytes it wrote, and that count advances the write cursor.
		length += Codec.putUTF(data, length, value);
	}
	public void writeBytes(byte[] value)
		throws JMSException
	{
		checkWrite(value.length);
		System.arraycopy(value, 0, data, length, value.length);
		length += value.length;
	}
	public void writeBytes(byte[] value, int offset, int length)
        throws JMSException
	{  
		// offset must index an existing element, so an empty array is rejected even when length is
		// 0.
		if ( value == null ||
		     offset < 0 || offset >= value.length ||
		     length < 0 || length > (value.length - offset) )
		{
			throw new JMSException("todo: say invalid parameters");
		}
		
        checkWrite(length);
        System.arraycopy(value, offset, data, this.length, length);
        this.length += length;
    }
	public void writeObject(Object value)
		throws JMSException
	{
		String name = value.getClass().getName();
		// index of the first character after "java.lang."
		final int POS = 10;
		if (name.length() > POS) {
			// Picks a branch by the character after the "java.lang." prefix, then confirms the
			// exact wrapper type with instanceof; for java.lang.Integer that character is 'I'.
			switch(name.charAt(POS)) {
				case 'B': 
					if (value instanceof Boolean)
						{ writeBoolean( (Boolean) value); return; }
					if (value instanceof Byte)
					     { writeByte((Byte) value); return; }
					break;
				case 'C': if (value instanceof Character)
					     { writeChar((Character) value); return; }
					break;
				case 'D': if (value instanceof Double)
					     { writeDouble((Double) value); return; }
					break;
				case 'F': if (value instanceof Float)
					     { writeFloat((Float) value); return; }
					break;
				case 'I': if (value instanceof Integer)
					     { writeInt((Integer) value); return; }
					break;
				case 'L': if (value instanceof Long)
					     { writeLong((Long) value); return; }
					break;
				case 'S': if (value instanceof Short)
					     { writeShort((Short) value); return; }
					if (value instanceof String)
					     { writeUTF((String) value); return; }
					break;
				default:
					break;
			}
		}
		else {
			// Short class names, such as the two-character name of byte[], land here; a byte[] is
			// written as raw bytes.
			if(value instanceof byte[]) {
				writeBytes((byte[])value);
				return;
			}
		}		
		// Any other type ends here, including a class outside java.lang whose letter at POS
		// happens to match a case but fails the instanceof test.
		throw new MessageFormatException("todo: " +
		    "say object is of an invalid type");
	}
	
	public void clearBody()
		throws JMSException
	{
		// Dropping the array rather than zeroing it also detaches this message from any array
		// shared with a send clone.
		flags = (flags & ~BODY_MASK) | BODY_WRITE_ONLY;
		length = 0;
		data = null;
	}
	
	/**
	 * methods: body codecs
	 */

	boolean getBody(byte[] b, int i, int end)
	{
		// Copies b[i, end) into a fresh array and leaves the body read-only at offset 0; an empty
		// range leaves data null.
		this.length = end - i;
		if(this.length <= 0) {
			data = null;	/* no body */
		}
		else
		{
			data = new byte[this.length];
			System.arraycopy(b, i, data, 0, this.length);
		}
		
		pos = 0;
		flags = (flags & ~BODY_MASK) | BODY_READ_ONLY;
		
		return true;
	}
	
	int putBody(byte[] b, int i)
	{
		// Copies the written bytes into b at i and returns their count; b must have room for
		// sizeofBody() bytes from i.
		if(length > 0) {
			System.arraycopy(data, 0, b, i, length);
		}
		
		return length;
	}
	
	int sizeofBody()
	{
		return length;
	}
	
	void makeSendCloneBody(MessageImpl m)
	{
		BytesMessageImpl clone = (BytesMessageImpl)m;
		// The clone receives the same array, not a copy, and is made read-only so it cannot change
		// the shared bytes.
		clone.length = this.length;
		clone.data = this.data;
		clone.flags = (clone.flags & ~BODY_MASK) | BODY_READ_ONLY;
		
		// a write-only body shared with the clone becomes neither
		// readable nor writeable here
		if((flags & BODY_MASK) == BODY_WRITE_ONLY) {
			// Any state other than write-only makes checkWrite throw, so later writes here cannot
			// alter bytes the clone still reads; clearBody allocates afresh and restores writing.
			flags = (flags & ~BODY_MASK) | BODY_COPY_ON_WRITE;
		}
	}
	
	MessageImpl		newInstance() { return new BytesMessageImpl(); }

	/**
	 * Sets the message-type bits and starts with an empty write-only body.
	 */
	BytesMessageImpl() { flags = (flags & ~BODY_MASK) | BYTES_MESSAGE_TYPE | BODY_WRITE_ONLY; }
	
	// private methods
	
	private void assertReadOnly()
		throws MessageNotReadableException
	{
		if ((flags & BODY_MASK) != BODY_READ_ONLY)
			throw new MessageNotReadableException("todo: say not readable");
	}
	private void checkRead(int count)
		throws JMSException
	{
		assertReadOnly();
		// Reads must stay within the written length, not the array length; e.g. with pos 6 and
		// length 8, readInt throws MessageEOFException.
		if (pos + count > length)
			throw new MessageEOFException("todo: say hit eom");
	}
	private void checkWrite(int count)
		throws JMSException
	{
		if ((flags & BODY_MASK) != BODY_WRITE_ONLY)
			throw new MessageNotWriteableException("todo: say not writeable");
		
		// The first write allocates max(100, 2*count); a later overflow allocates twice
		// max(needed, capacity), e.g. length 98, count 4 and capacity 100 give 204.
		if (data == null)
			data = new byte[Math.max(100, count * 2)];
		else if (length + count > data.length) {
			byte[] newData = new byte[Math.max(length + count, data.length) * 2];
			System.arraycopy(data, 0, newData, 0, length);
			data = newData;
		}
	}
}
