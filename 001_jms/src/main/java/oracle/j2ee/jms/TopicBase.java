/*
 * Narrows the DestinationBase acceptNull and acceptNoNull checks to topics. Each passes the Topic
 * to the base check, which may throw InvalidDestinationException, and casts the result to
 * TopicBase.
 */
package oracle.j2ee.jms;

import javax.jms.InvalidDestinationException;
import javax.jms.Topic;

abstract class TopicBase
extends DestinationBase
implements Topic {

	// Other methods:

	static final TopicBase acceptNull(Topic topic)
	throws InvalidDestinationException {
		return (TopicBase)DestinationBase.acceptNull(topic);
	}

	static final TopicBase acceptNoNull(Topic topic)
	throws InvalidDestinationException {
		return (TopicBase)DestinationBase.acceptNoNull(topic);
	}
}
