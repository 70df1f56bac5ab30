package oracle.j2ee.jms;

import java.io.Serializable;

import javax.jms.JMSException;

import oracle.j2ee.jms.util.Codec;

/**
 * A permanent queue, known by its name. Encoded as type byte 0 followed by the name as a Codec
 * string, the layout DestinationBase.get reads.
 */
final class PermQueue extends QueueBase implements Serializable {

	private final String name;

	PermQueue(String name) {
		this.name = name;
	}

	public String getQueueName() throws JMSException {
		return name;
	}

	// From Object:

	public boolean equals(Object obj) {
		// Equal only to another PermQueue of the same name; a PermTopic of that name is not.
		return obj instanceof PermQueue && name.equals(((PermQueue)obj).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}

	int getType() {
		return QUEUE_TYPE;
	}

	int put(byte[] b, int i) {
		b[i] = QUEUE_TYPE;
		return 1 + Codec.putString(b, i + 1, name);
	}

	int sizeof() {
		return 1 + Codec.sizeofString(name);
	}
}
