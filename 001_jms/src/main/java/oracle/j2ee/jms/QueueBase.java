package oracle.j2ee.jms;

import javax.jms.Queue;

/**
 * The base of every Queue of this provider, permanent or temporary.
 */
abstract class QueueBase
extends DestinationBase
implements Queue {
}
