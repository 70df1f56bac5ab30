package oracle.j2ee.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;

/**
 * ObjectMessage whose body is the serialized form of the object, taken when it is set. The body
 * block is those bytes; an empty block is a null object.
 *
 * Body mode bits (mask 0x18): 0x10 writable, 0x08 read-only.
 */
final class ObjectMessageImpl extends MessageImpl implements ObjectMessage {

	public void setObject(Serializable object) throws JMSException {
		if ((flags & BODY_MASK) != BODY_READ_WRITE)
			throw messageNotWriteable();
		if (object == null) {
			data = null;
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			data = bytes.toByteArray();
		} catch (IOException e) {
			throw formatException("todo: say object not serializable", e);
		}
	}

	/**
	 * Each call gives a new copy of the object. Classes are looked up in the thread's context
	 * class loader first.
	 */
	public Serializable getObject() throws JMSException {
		if (data == null)
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
				protected Class resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
					ClassLoader loader = Thread.currentThread().getContextClassLoader();
					if (loader != null) {
						try {
							return Class.forName(desc.getName(), false, loader);
						} catch (ClassNotFoundException e) {
							// fall back to the default lookup
						}
					}
					return super.resolveClass(desc);
				}
			};
			return (Serializable)in.readObject();
		} catch (Exception e) {
			throw formatException("todo: say object can't be deserialized", e);
		}
	}

	public void clearBody() throws JMSException {
		flags = (flags & ~BODY_MASK) | BODY_READ_WRITE;
		data = null;
	}

	boolean getBody(byte[] b, int i, int end) {
		// Copies b[i, end) as the serialized object and makes it read-only.
		if (end > i) {
			data = new byte[end - i];
			System.arraycopy(b, i, data, 0, end - i);
		}
		else
			data = null;
		flags = (flags & ~BODY_MASK) | BODY_READ_ONLY;
		return true;
	}

	int putBody(byte[] b, int i) {
		if (data == null)
			return 0;
		System.arraycopy(data, 0, b, i, data.length);
		return data.length;
	}

	int sizeofBody() {
		return data == null ? 0 : data.length;
	}

	void makeSendCloneBody(MessageImpl m) {
		// setObject replaces the array and never changes it, so the clone may share it.
		ObjectMessageImpl clone = (ObjectMessageImpl)m;
		clone.data = data;
		clone.flags = (clone.flags & ~BODY_MASK) | BODY_READ_ONLY;
	}

	MessageImpl newInstance() {
		return new ObjectMessageImpl();
	}

	ObjectMessageImpl() {
		flags |= OBJECT_MESSAGE_TYPE;
	}

	private static MessageFormatException formatException(String msg, Exception e) {
		MessageFormatException ex = new MessageFormatException(msg);
		ex.setLinkedException(e);
		return ex;
	}

	private byte[] data;
}
