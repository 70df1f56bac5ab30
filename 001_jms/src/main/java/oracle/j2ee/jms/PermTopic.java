package oracle.j2ee.jms;

import java.io.Serializable;

import javax.jms.JMSException;

import oracle.j2ee.jms.util.Codec;

/**
 * A permanent topic, known by its name. Encoded as type byte 1 followed by the name as a Codec
 * string, the layout DestinationBase.get reads.
 */
final class PermTopic extends TopicBase implements Serializable {

	private final String name;

	PermTopic(String name) {
		this.name = name;
	}

	public String getTopicName() throws JMSException {
		return name;
	}

	// From Object:

	public boolean equals(Object obj) {
		// Equal only to another PermTopic of the same name; a PermQueue of that name is not.
		return obj instanceof PermTopic && name.equals(((PermTopic)obj).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}

	int getType() {
		return TOPIC_TYPE;
	}

	int put(byte[] b, int i) {
		b[i] = TOPIC_TYPE;
		return 1 + Codec.putString(b, i + 1, name);
	}

	int sizeof() {
		return 1 + Codec.sizeofString(name);
	}
}
