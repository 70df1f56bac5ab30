package oracle.j2ee.jms;

import javax.jms.JMSException;

/**
 * Entry point into a mechanism responsible for the
 * acknowledgement of messages.
 */
abstract class Acknowledger {
    /**
     * Acknowledges the message or messages this acknowledger stands for.
     *
     * @throws javax.jms.JMSException
     *          The acknowledgement failed.
     */
    abstract void acknowledge () throws JMSException;

    /**
     * Package-private constructor, so only classes in this package can subclass it.
     */
    Acknowledger() {
    }

}
