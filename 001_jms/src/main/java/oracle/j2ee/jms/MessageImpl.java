/*
 * Implements the base JMS message. Header fields and properties live in plain fields, plus one
 * packed int of bit flags. The flags record per-section access state (header, properties, body),
 * delivery mode, priority, concrete message type, which message-id form is present, and which
 * optional header fields are zero or null. putMisc and sizeofMisc produce a binary encoding that
 * getMisc reads back: the writer omits zero or null fields, and the reader learns from the leading
 * flag word which ones were omitted. makeSendClone shares the properties map between two messages
 * and uses copy-on-write states, so the first property write on either side copies the map.
 * Subclasses supply newInstance, body encoding and body cloning; the base versions model an empty
 * body.
 */
package oracle.j2ee.jms;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import oracle.j2ee.jms.util.Codec;
import oracle.j2ee.jms.util.Convert;
import oracle.j2ee.jms.util.EmptyIterator;

class MessageImpl implements Message
{
  // Message properties

  public final synchronized void clearProperties()
    throws JMSException
  {
    // Drops the reference instead of clearing the map, because after makeSendClone or
    // getPropertyNames the map may be shared with a clone or an open enumeration; the next write
    // creates a fresh map.
    props = null;
    
    // Resetting to read-write also lifts a read-only state, so properties become writable again
    // after this call.
    flags = (flags & ~PROPS_MASK) | PROPS_READ_WRITE;
  }

  /**
   * Ends the header's copy-on-write state before a setter changes a header field; each message
   * holds its own header fields, so only the state bit changes and nothing is copied.
   */
  private final void prepareToWriteHeader()
    throws JMSException
  {
    if ((flags & HEADER_MASK) == HEADER_COPY_ON_WRITE)
    {
      // No records during copy_on_write; simply clear the flag.
      flags = (flags & ~HEADER_MASK) | HEADER_READ_WRITE;
    }
  }

  /**
   * Returns a copy of this message with the same header fields, flags and properties; the delivery
   * count is left at its default of zero.
   */
  final synchronized MessageImpl makeSendClone()
  {
    // newInstance is overridden by subclasses, so a text message yields a text message clone and
    // the type bits copied below match the object.
    MessageImpl clone = newInstance();

    clone.destination = this.destination;
    clone.expiration = this.expiration;
    clone.nativeMessageID = this.nativeMessageID;
    clone.userMessageID = this.userMessageID;
    clone.timestamp = this.timestamp;
    clone.jmsType = this.jmsType;
    clone.correlationID = this.correlationID;
    clone.replyTo = this.replyTo;
    clone.props = this.props;

    // The properties map is now shared, so mark this message's
    // properties as copy_on_write.
    if ((this.flags & PROPS_MASK) != PROPS_READ_ONLY)
      this.flags = (this.flags & ~PROPS_MASK) | PROPS_COPY_ON_WRITE;

    // Don't propagate JMSRedelivered into receipt message. Copied after the line above, so the
    // clone is copy_on_write too and does not write into the shared map.
    clone.flags = this.flags & ~USER_REDELIVERED_SET;

    // Let subclasses copy their body into the clone.
    makeSendCloneBody(clone);

    return clone;
  }

  /**
   * Same as makeSendClone but keeps the delivery count, so the copy reports the same
   * JMSXDeliveryCount and, because the user redelivered bit was stripped, derives the same
   * redelivered value from it.
   */
  final MessageImpl makeReceiveClone()
  {
    // The clone comes back with deliveryCount still zero, so the count can only be set once it
    // exists.
    MessageImpl m = makeSendClone();
    
    // Must be applied after makeSendClone.
    m.deliveryCount = this.deliveryCount;

    return m;
  }

  /**
   * Unchecked form behind setJMSDeliveryMode; any value other than NON_PERSISTENT clears the bit
   * and so reads back as PERSISTENT.
   */
  final void applyDeliveryMode(int deliveryMode)
  {
    if (deliveryMode == DeliveryMode.NON_PERSISTENT)
    {
      this.flags |= NONPERSISTENT;
    }
    else
    {
      this.flags &= ~NONPERSISTENT;
    }
  }

  /**
   * Stores the priority in bits 6 to 9 without a range check, so callers must pass 0 to 15 or
   * higher bits are overwritten. Example: priority 7 becomes 7 << 6 = 448, and getJMSPriority
   * masks with 960 and shifts back to 7.
   */
  final void applyJMSPriority(int priority)
  {
    this.flags = (this.flags & ~PRIORITY_MASK) | (priority << PRIORITY_SHIFT);
  }

  /**
   * Shared path for every typed property setter. It validates the name, then makes the map
   * writable according to the properties state before storing the value. Name errors raise
   * IllegalArgumentException rather than a JMSException.
   */
  private final void writeProperty(String name, Object value)
    throws JMSException
  {
    // The name must be non-null and non-empty, must not be one of the
    // standard JMS headers or a selector keyword, and must be a valid
    // Java identifier.

    String errorMsg = null;

    // The empty check also guards the chars[0] read below.
    if (name == null || name.length() == 0)
    {
      errorMsg = "todo: say null/empty property name";
    }
    else if (headerNames.contains(name))
    {
      // Header names are matched case-sensitively, so a name such as "jmsType" passes this test.
      errorMsg = "todo: say property can't have standard JMS header name";
    }
    else if (selectorKeywords.contains(name.toUpperCase()))
    {
      // Keywords are compared after upper-casing, so "and", "And" and "AND" are all rejected.
      errorMsg = "todo: say property can't be reserved work";
    }
    else
    {
      // Description of a Identifier:
      // {JavaLetter}{JavaLetterOrDigit}*
      //
      // JavaLetter ::
      // any Unicode character that is a Java letter (see below)
      //
      // JavaLetterOrDigit ::
      // any Unicode character that is a Java letter-or-digit (see below)
      //
      // A "Java letter" is a character for which the method
      // Character.isJavaIdentifierStart(int) returns true.
      //
      // A "Java letter-or-digit" is a character for which the method
      // Character.isJavaIdentifierPart(int) returns true.

      char[] chars = name.toCharArray();
      
      // The loop does not stop early; one bad character anywhere leaves valid false. Example: "2x"
      // fails on its first character, "a-b" on the hyphen.
      boolean valid = Character.isJavaIdentifierStart(chars[0]);

      for (int i = 1; i < chars.length; ++i)
      {
        if (!Character.isJavaIdentifierPart(chars[i]))
        {
          valid = false;
        }
      }

      if (!valid)
      {
        errorMsg = "todo: say property not valid java identifier";
      }
    }

    if (errorMsg != null)
    {
      throw new IllegalArgumentException(errorMsg);
    }

    int props_state = flags & PROPS_MASK;

    // In read-write state the map belongs to this message alone, so it is created lazily and
    // written in place.
    if (props_state == PROPS_READ_WRITE)
    {
      if (this.props == null)
      {
        this.props = new HashMap();
      }
    }
    else if (props_state == PROPS_READ_ONLY)
    {
      // Read-only state rejects every write with MessageNotWriteableException until
      // clearProperties resets it.
      throw messageNotWriteable();
    }
    else
    {
      // Copy-on-write
      if (this.props == null)
      {
        props = new HashMap();
      }
      else
      {
        // The map may be shared with a clone or walked by an enumeration from getPropertyNames, so
        // it is copied before the write. The state then returns to read-write, and later writes go
        // straight to the private copy.
        props = (HashMap)(props.clone());
      }
      this.flags = (this.flags & ~PROPS_MASK) | PROPS_READ_WRITE;
    }
    this.props.put(name, value);
  }

  /**
   * The typed getters all read through getObjectProperty, so they also see JMSXDeliveryCount, and
   * they leave conversion and missing-value handling to Convert.
   */
  public final synchronized boolean getBooleanProperty(String name)
    throws JMSException
  {
    return Convert.toBoolean(this.getObjectProperty(name));
  }

  public final synchronized byte getByteProperty(String name)
    throws JMSException
  {
    return Convert.toByte(this.getObjectProperty(name));
  }

  public final synchronized double getDoubleProperty(String name)
    throws JMSException
  {
    return Convert.toDouble(this.getObjectProperty(name));
  }

  public final synchronized float getFloatProperty(String name)
    throws JMSException
  {
    return Convert.toFloat(this.getObjectProperty(name));
  }

  /**
   * The only JMSX property computed from a field instead of the map.
   */
  private static final String JMSX_DELIVERY_COUNT = "JMSXDeliveryCount";

  public final synchronized int getIntProperty(String name)
    throws JMSException
  {
    // Identity check is a fast path; getObjectProperty handles the
    // general case.
    if (name == JMSX_DELIVERY_COUNT)
    {
      // Reached when the caller passes the interned string, for example the literal
      // "JMSXDeliveryCount"; Java interns string literals, so the reference comparison succeeds.
      return this.deliveryCount;
    }
    else
    {
      return Convert.toInt(this.getObjectProperty(name));
    }
  }

  // Header access

  public final synchronized String getJMSCorrelationID()
    throws JMSException
  {
    return this.correlationID;
  }

  /**
   * Throws an unchecked exception, not a JMSException.
   */
  public final synchronized byte[] getJMSCorrelationIDAsBytes()
    throws JMSException
  {
    // JMS 1.1, section 3.4.5:
    // JMS providers without native correlation ID values are not
    // required to support byte[] values*.
    throw new UnsupportedOperationException("JMS 1.1, section 3.4.5:  JMS providers without native correlation ID values are not required to support byte[] values*.");
  }

  /**
   * A single flag bit holds the mode; clear, which is the default, means PERSISTENT.
   */
  public final synchronized int getJMSDeliveryMode()
    throws JMSException
  {
    return ((this.flags & NONPERSISTENT) != 0) ?
      DeliveryMode.NON_PERSISTENT : DeliveryMode.PERSISTENT;
  }

  public final synchronized Destination getJMSDestination()
    throws JMSException
  {
    return this.destination;
  }

  public final synchronized long getJMSExpiration()
    throws JMSException
  {
    return this.expiration;
  }

  /**
   * Unsynchronized; getJMSMessageID wraps it in the lock. The two message-id bits select the form:
   * NO_MESSAGE_ID gives null, and NATIVE_MESSAGE_ID prefixes the numeric id, so 42 becomes
   * "ID:42". Otherwise userMessageID is returned as stored.
   */
  final String getJMSMessageIDNoSync()
  {
    switch(this.flags & MESSAGE_ID_MASK)
    {
    case NO_MESSAGE_ID:
      return null;
    case NATIVE_MESSAGE_ID:
      return "ID:" + this.nativeMessageID;
    case 0:
    default:
      return this.userMessageID;
    }
  }

  public final synchronized String getJMSMessageID()
    throws JMSException
  {
    return this.getJMSMessageIDNoSync();
  }

  /**
   * Example: flags holding 4 << 6 = 256 in bits 6 to 9 give (256 & 960) >> 6 = 4.
   */
  public final synchronized int getJMSPriority()
    throws JMSException
  {
    return (this.flags & PRIORITY_MASK) >> PRIORITY_SHIFT;
  }

  /**
   * makeSendClone strips the user bit, so clones fall back to the delivery-count rule;
   * deliveryCount 1 gives false and 2 gives true.
   */
  public final synchronized boolean getJMSRedelivered()
    throws JMSException
  {
    // If set by the user, that value is returned.
    // If not set, redelivered is true iff (deliveryCount > 1).

    return (this.flags & USER_REDELIVERED_SET) == 0 ?
      (this.deliveryCount > 1) :
      ((this.flags & USER_REDELIVERED_VAL) != 0);
  }

  public final synchronized Destination getJMSReplyTo()
    throws JMSException
  {
    return this.replyTo;
  }

  public final synchronized long getJMSTimestamp()
    throws JMSException
  {
    return this.timestamp;
  }

  public final synchronized String getJMSType()
    throws JMSException
  {
    return this.jmsType;
  }

  public final synchronized long getLongProperty(String name)
    throws JMSException
  {
    return Convert.toLong(this.getObjectProperty(name));
  }
    
  /**
   * Returns null for a null name or a missing property. JMSX names longer than five characters are
   * dispatched on their fifth character, so only names starting "JMSXD" pay for the full compare.
   * JMSXDeliveryCount comes from the field and shadows any map entry of that name.
   */
  public final synchronized Object getObjectProperty(String name)
    throws JMSException
  {
    if (name == null)
    {
      return null;
    }
    else if (name.startsWith("JMSX") && name.length() > 5)
    {
      switch(name.charAt(4))
      {
      case 'D':
        if (name.equals(JMSX_DELIVERY_COUNT))
        {
          // Boxed anew on each call; the value is never stored in the map, so getPropertyNames
          // does not list it.
          return new Integer(this.deliveryCount);
        }
        break;
      default:
        break;
      }
    }

    return this.props == null ?
      null :
      this.props.get(name);
  }

  /**
   * Adapts an Iterator to the Enumeration type the JMS API returns; it holds only the iterator,
   * not a lock on the message.
   */
  private static final class PropertiesEnumeration
    implements Enumeration
  {
    private final java.util.Iterator iter;

    public synchronized boolean hasMoreElements()
    {
      return this.iter.hasNext();
    }

    public synchronized Object nextElement()
    {
      return this.iter.next();
    }

    PropertiesEnumeration(java.util.Iterator iter)
    {
      this.iter = iter;
    }
  }

  /**
   * Marks the map copy-on-write before handing out its key iterator, so a later property write
   * copies the map rather than changing the one being walked, which would make the HashMap
   * iterator throw ConcurrentModificationException. A null map yields an empty enumeration.
   */
  public final synchronized Enumeration getPropertyNames()
    throws JMSException
  {
    int props_state = flags & PROPS_MASK;
    if (props_state != PROPS_READ_ONLY)
    {
      flags = (flags & ~PROPS_MASK) | PROPS_COPY_ON_WRITE;
    }
    return new PropertiesEnumeration(this.props == null ?
                                     EmptyIterator.instance :
                                     this.props.keySet().iterator());
  }

  public final synchronized short getShortProperty(String name)
    throws JMSException
  {
    return Convert.toShort(this.getObjectProperty(name));
  }

  public final synchronized String getStringProperty(String name)
    throws JMSException
  {
    return Convert.toString(this.getObjectProperty(name));
  }

  /**
   * A null map means no property has been written since creation or since clearProperties.
   */
  public final synchronized boolean propertyExists(String name)
    throws JMSException
  {
    if (this.props == null)
    {
      return false;
    }
    else
    {
      return this.props.containsKey(name);
    }
  }

  /**
   * The boolean autoboxes to Boolean, while the other primitive setters box explicitly; every
   * setter ends in writeProperty, which does the name checks.
   */
  public final synchronized void setBooleanProperty(String name, boolean value)
    throws JMSException
  {
    this.writeProperty(name, value);
  }

  public final synchronized void setByteProperty(String name, byte value)
    throws JMSException
  {
    this.writeProperty(name, new Byte(value));
  }

  public final synchronized void setDoubleProperty(String name, double value)
    throws JMSException
  {
    this.writeProperty(name, new Double(value));
  }

  public final synchronized void setFloatProperty(String name, float value)
    throws JMSException
  {
    this.writeProperty(name, new Float(value));
  }

  public final synchronized void setIntProperty(String name, int value)
    throws JMSException
  {
    this.writeProperty(name, new Integer(value));
  }

  // Header access

  public final synchronized void setJMSCorrelationID(String correlationID)
    throws JMSException
  {
    // Keeps CORRELATION_ID_IS_NULL in step with the field. putMisc writes the string whenever the
    // field is non-null, but getMisc reads it only when the flag is clear, so a mismatch would
    // misalign every later field on decode. The expiration, timestamp, type and reply-to setters
    // follow the same rule.
    this.prepareToWriteHeader();

    this.correlationID = correlationID;

    if (correlationID == null)
    {
      this.flags |= CORRELATION_ID_IS_NULL;
    }
    else
    {
      this.flags &= ~CORRELATION_ID_IS_NULL;
    }
  }

  public final synchronized void setJMSCorrelationIDAsBytes(byte[] correlationID)
    throws JMSException
  {
    // JMS 1.1, section 3.4.5:
    // JMS providers without native correlation ID values are not
    // required to support byte[] values*.
    throw new UnsupportedOperationException("JMS 1.1, section 3.4.5:  JMS providers without native correlation ID values are not required to support byte[] values*.");
  }

  /**
   * Only the two JMS constants are accepted here, because applyDeliveryMode maps any other value
   * to PERSISTENT.
   */
  public final synchronized void setJMSDeliveryMode(int deliveryMode)
    throws JMSException
  {
    if (deliveryMode == DeliveryMode.PERSISTENT ||
	deliveryMode == DeliveryMode.NON_PERSISTENT)
    {
      this.applyDeliveryMode(deliveryMode);
    }
    else
    {
      throw new JMSException("todo: say that delivery mode parameter is invalid");
    }
  }

  /**
   * Only DestinationBase instances can be stored, because encoding calls their put and sizeof.
   * Other Destination implementations fail the cast and surface as InvalidDestinationException
   * with the ClassCastException as cause. A null passes the cast.
   */
  public final synchronized void setJMSDestination(Destination destination)
    throws JMSException
  {
    try
    {
      this.destination = (DestinationBase)destination;
    }
    catch (final ClassCastException cce)
    {
      InvalidDestinationException ex = new InvalidDestinationException("");
      ex.initCause(cce);
      throw ex;
    }
  }

  /**
   * Set the message's expiration time.
   */
  public final synchronized void setJMSExpiration(long expiration)
    throws JMSException
  {
    this.prepareToWriteHeader();

    this.expiration = expiration;

    // Zero, meaning no expiry, sets EXPIRATION_IS_ZERO so the eight bytes are left out of the
    // encoding.
    if (expiration == 0L)
    {
      this.flags |= EXPIRATION_IS_ZERO;
    }
    else
    {
      this.flags &= ~EXPIRATION_IS_ZERO;
    }
  }

  public final synchronized void setJMSMessageID(String id)
    throws JMSException
  {
    // Clearing both message id bits selects the user-supplied id.
    this.flags &= ~MESSAGE_ID_MASK;

    // A null id is stored as is; getJMSMessageID then returns null, and putMisc marks the encoding
    // as having no id.
    this.userMessageID = id;
  }

  /**
   * MIN_PRIORITY to MAX_PRIORITY is 0 to 9, which fits the four priority bits used by
   * applyJMSPriority.
   */
  public final synchronized void setJMSPriority(int priority)
    throws JMSException
  {
    if (priority >= MIN_PRIORITY && priority <= MAX_PRIORITY)
    {
      this.applyJMSPriority(priority);
    }
    else
    {
      throw new JMSException("todo: say invalid priority");
    }
  }

  /**
   * The SET bit makes the value below override the delivery-count rule until a clone drops it.
   */
  public final synchronized void setJMSRedelivered(boolean redelivered)
    throws JMSException
  {
    this.flags |= USER_REDELIVERED_SET;

    if (redelivered)
    {
      this.flags |= USER_REDELIVERED_VAL;
    }
    else
    {
      this.flags &= ~USER_REDELIVERED_VAL;
    }
  }

  /**
   * The flag is updated only after the cast succeeds, so a rejected destination leaves both the
   * field and the flag unchanged.
   */
  public final synchronized void setJMSReplyTo(Destination replyTo)
    throws JMSException
  {
    try
    {
      this.replyTo = (DestinationBase)replyTo;
    }
    catch (final ClassCastException cce)
    {
      InvalidDestinationException ex = new InvalidDestinationException("");
      ex.initCause(cce);
      throw ex;
    }

    if (replyTo == null)
    {
      this.flags |= REPLY_TO_IS_NULL;
    }
    else
    {
      this.flags &= ~REPLY_TO_IS_NULL;
    }
  }

  public final synchronized void setJMSTimestamp(long timestamp)
    throws JMSException
  {
    // Sets the value and keeps the zero flag in step.
    this.prepareToWriteHeader();

    this.timestamp = timestamp;

    // Zero sets TIMESTAMP_IS_ZERO, and the encoding then omits the eight bytes.
    if (timestamp == 0L)
    {
      this.flags |= TIMESTAMP_IS_ZERO;
    }
    else
    {
      this.flags &= ~TIMESTAMP_IS_ZERO;
    }
  }

  public final synchronized void setJMSType(String type)
    throws JMSException
  {
    // Sets the value and keeps the null flag in step.
    this.prepareToWriteHeader();

    this.jmsType = type;

    if (type == null)
    {
      this.flags |= JMS_TYPE_IS_NULL;
    }
    else
    {
      this.flags &= ~JMS_TYPE_IS_NULL;
    }
  }

  public final synchronized void setLongProperty(String name, long value)
    throws JMSException
  {
    this.writeProperty(name, new Long(value));
  }

  /**
   * Accepts null and the eight listed value types; anything else, including Character or byte
   * arrays, is rejected with MessageFormatException before the name is checked.
   */
  public final synchronized void setObjectProperty(String name, Object value)
    throws JMSException
  {
    if (value != null &&
        !((value instanceof Boolean) ||
          (value instanceof Byte) ||
          (value instanceof Double) ||
          (value instanceof Float) ||
          (value instanceof Integer) ||
          (value instanceof Long) ||
          (value instanceof Short) ||
          (value instanceof String)))
    {
      throw new MessageFormatException("todo: say invalid property type");
    }

    this.writeProperty(name, value);
  }

  public final synchronized void setShortProperty(String name, short value)
    throws JMSException
  {
    this.writeProperty(name, new Short(value));    
  }

  public final synchronized void setStringProperty(String name, String value)
    throws JMSException
  {
    this.writeProperty(name, value);    
  }

  /**
   * Not final, so subclasses with a body can override it.
   */
  public void clearBody()
    throws JMSException
  {
    // A plain message has no body.
  }

  /**
   * Copies the acknowledger under the lock and calls it afterwards; a null acknowledger makes the
   * call do nothing.
   */
  public final synchronized void acknowledge()
    throws JMSException
  {
    Acknowledger acknowledger_safe;

    synchronized (this)
    {
      acknowledger_safe = this.acknowledger;
    }

    if (acknowledger_safe != null)
    {
      acknowledger_safe.acknowledge();
    }
  }

  /**
   * Names a property may not take; writeProperty checks them before the identifier test.
   */
  private static final HashSet headerNames = new HashSet();
  static
  {
    headerNames.add("JMSCorrelationID");
    headerNames.add("JMSDeliveryMode");
    headerNames.add("JMSDestination");
    headerNames.add("JMSExpiration");
    headerNames.add("JMSMessageID");
    headerNames.add("JMSPriority");
    headerNames.add("JMSRedelivered");
    headerNames.add("JMSReplyTo");
    headerNames.add("JMSTimestamp");
    headerNames.add("JMSType");
  }

  // Reserved words of the message selector syntax.
  private static final HashSet selectorKeywords = new HashSet();
  static
  {
    selectorKeywords.add("AND");
    selectorKeywords.add("BETWEEN");
    selectorKeywords.add("ESCAPE");
    selectorKeywords.add("FALSE");
    selectorKeywords.add("IN");
    selectorKeywords.add("IS");
    selectorKeywords.add("LIKE");
    selectorKeywords.add("NOT");
    selectorKeywords.add("NULL");
    selectorKeywords.add("OR");
    selectorKeywords.add("TRUE");
  }

  // FLAGS
  static final int MIN_PRIORITY = 0;
  static final int MAX_PRIORITY = 9;
  //
  static final int HEADER_MASK = 1 << 0;
  /**
   * Header state lives in bit 0.
   */
  static final int HEADER_READ_WRITE = 0 << 0;
  static final int HEADER_COPY_ON_WRITE = 1 << 0;
  //
  static final int PROPS_MASK = 6 << 0;
  /**
   * Properties state lives in bits 1 and 2: 0 is read-write, 2 is copy-on-write and 4 is
   * read-only.
   */
  static final int PROPS_READ_WRITE = 0 << 1;
  static final int PROPS_COPY_ON_WRITE = 1 << 1;
  static final int PROPS_READ_ONLY = 2 << 1;
  //
  static final int BODY_MASK = 6 << 2;
  /**
   * Body state lives in bits 3 and 4 (mask 24); the default flags start at BODY_READ_WRITE, which
   * is 16.
   */
  static final int BODY_WRITE_ONLY = 0 << 3;
  static final int BODY_READ_ONLY = 1 << 3;
  static final int BODY_READ_WRITE = 2 << 3;
  static final int BODY_COPY_ON_WRITE = 3 << 3;
  //
  static final int NONPERSISTENT = 1 << 5;
  //
  static final int PRIORITY_MASK = 15 << 6;
  /**
   * Priority lives in bits 6 to 9 (mask 960).
   */
  static final int PRIORITY_SHIFT = 6;
  // Set while the timestamp is zero; the field is then not encoded.
  static final int TIMESTAMP_IS_ZERO = 1 << 10;
  // Set while the expiration is zero; the field is then not encoded.
  static final int EXPIRATION_IS_ZERO = 1 << 11;
  /**
   * Bits 12 to 14 name the concrete class, and getMisc picks the class to construct from them, so
   * flags must carry the subclass's own value for a round trip to keep the type.
   */
  static final int MESSAGE_TYPE_MASK = 7 << 12;
  static final int MESSAGE_TYPE = 0 << 12;
  static final int BYTES_MESSAGE_TYPE = 1 << 12;
  static final int MAP_MESSAGE_TYPE = 2 << 12;
  static final int OBJECT_MESSAGE_TYPE = 3 << 12;
  static final int STREAM_MESSAGE_TYPE = 4 << 12;
  static final int TEXT_MESSAGE_TYPE =  5 << 12;
  //
  static final int NO_MESSAGE_ID = 1 << 15;
  /**
   * NO_MESSAGE_ID and NATIVE_MESSAGE_ID together select the id form; both clear means a
   * user-supplied id.
   */
  static final int NATIVE_MESSAGE_ID = 1 << 16;
  static final int MESSAGE_ID_MASK = NO_MESSAGE_ID | NATIVE_MESSAGE_ID;
  //
  static final int CORRELATION_ID_IS_NULL = 1 << 17;
  // Set if .setJMSRedelivered is called.  If set, then
  // USER_REDELIVERED_VAL is returned by .getJMSRedelivered().
  static final int USER_REDELIVERED_SET = 1 << 18;
  static final int USER_REDELIVERED_VAL = 1 << 19;
  //
  static final int JMS_TYPE_IS_NULL = 1 << 20;
  /**
   * Bits 17, 20 and 21 mark optional header fields that are null and therefore absent from the
   * encoding.
   */
  static final int REPLY_TO_IS_NULL = 1 << 21;

  // Default priority 4, readable and writable body, persistent delivery.
  int flags = (PRIORITY_MASK & (DEFAULT_PRIORITY << PRIORITY_SHIFT)) |
    BODY_READ_WRITE |
    TIMESTAMP_IS_ZERO |
    // infinity
    EXPIRATION_IS_ZERO |
    // No message id by default.
    NO_MESSAGE_ID |
    // based on initial values of above:  nulls
    CORRELATION_ID_IS_NULL |
    JMS_TYPE_IS_NULL |
    REPLY_TO_IS_NULL;

  private static final String JMSX_GROUP_SEQ = "JMSXGroupSeq";

  /**
   * Decoded from the tail of an encoding made with sendOnly false; getJMSRedelivered and
   * JMSXDeliveryCount are derived from it.
   */
  int deliveryCount;

  DestinationBase destination;
  long expiration;
  /**
   * Read only while NATIVE_MESSAGE_ID is set, and shown as "ID:" followed by its decimal value.
   */
  long nativeMessageID;
  String userMessageID;

  long timestamp;

  String jmsType;
  String correlationID;
  DestinationBase replyTo;

  /**
   * May be null when there are no properties, and may be shared with clones; the properties bits
   * in flags say whether it can be written in place.
   */
  HashMap props;

// Encoding

  static final MessageImpl getMisc(byte[] b,
                                   int i,
                                   int end,
                                   boolean sendOnly,
                                   boolean includeDestinations,
                                   Codec.GetTarget target)
  {
    // Decodes one encoding written by putMisc, starting at i and bounded by end. The layout is: a
    // four-byte flag word; only the fields the flags mark present (id, expiration, timestamp,
    // correlation id, type); destinations when includeDestinations is set; name/value property
    // pairs ended by an empty name; and a four-byte delivery count unless sendOnly. Returns null
    // on truncation, an unknown type or a bad value. On success target.size holds the bytes
    // consumed. The caller must pass the sendOnly and includeDestinations values used when
    // writing.
    int pos = i;

    // Each fixed-width read checks against end first, so a short buffer yields null instead of
    // reading past the bound.
    if (pos + 4 > end)
    {
      return null;
    }
    
    int wireFlags = Codec.getInt(b, pos);
    pos += 4;

    MessageImpl impl;

    // The type bits choose the class, so the returned object's overrides match the sender's
    // message type.
    switch(wireFlags & MESSAGE_TYPE_MASK)
    {
    case MESSAGE_TYPE:
      impl = new MessageImpl();
      break;
    case BYTES_MESSAGE_TYPE:
      impl = new BytesMessageImpl();
      break;
    case MAP_MESSAGE_TYPE:
      impl = new MapMessageImpl();
      break;
    case OBJECT_MESSAGE_TYPE:
      impl = new ObjectMessageImpl();
      break;
    case STREAM_MESSAGE_TYPE:
      impl = new StreamMessageImpl();
      break;
    case TEXT_MESSAGE_TYPE:
      impl = new TextMessageImpl();
      break;
    default:
      return null;
    }
    
    // The whole word is adopted, including priority, delivery mode and the access-state bits as
    // the sender had them.
    impl.flags = wireFlags;

    if ((wireFlags & NO_MESSAGE_ID) == 0)
    {
      if ((wireFlags & NATIVE_MESSAGE_ID) != 0)
      {
        if (pos + 8 > end)
        {
          return null;
        }

        impl.nativeMessageID = Codec.getLong(b, pos);
        pos += 8;
      }
      else // user message id
      {
        // Codec.getString reports the decoded string and its encoded length through target, which
        // is reused for every field.
        if (!Codec.getString(b, pos, end, target))
        {
          return null;
        }
        else
        {
          impl.userMessageID = target.stringValue;
          pos += target.size;
        }
      }
    }

    if ((wireFlags & EXPIRATION_IS_ZERO) == 0)
    {
      if (pos + 8 > end)
      {
        return null;
      }

      impl.expiration = Codec.getLong(b, pos);
      pos += 8;
    }

    if ((wireFlags & TIMESTAMP_IS_ZERO) == 0)
    {
      if (pos + 8 > end)
      {
        return null;
      }

      impl.timestamp = Codec.getLong(b, pos);
      pos += 8;
    }

    if ((wireFlags & CORRELATION_ID_IS_NULL) == 0)
    {
      if (!Codec.getString(b, pos, end, target))
      {
        return null;
      }
      else
      {
        impl.correlationID = target.stringValue;
        pos += target.size;
      }
    }

    if ((wireFlags & JMS_TYPE_IS_NULL) == 0)
    {
      if (!Codec.getString(b, pos, end, target))
      {
        return null;
      }
      else
      {
        impl.jmsType = target.stringValue;
        pos += target.size;
      }
    }

    // A destination is required in this mode; the reply-to is read only when REPLY_TO_IS_NULL is
    // clear.
    if (includeDestinations)
    {
      impl.destination = DestinationBase.get(b, pos, end, target);
      if (impl.destination == null)
      {
        return null;
      }
      else
      {
        pos += target.size;
      }

      if ((wireFlags & REPLY_TO_IS_NULL) == 0)
      {
        impl.replyTo = DestinationBase.get(b, pos, end, target);
        if (impl.replyTo == null)
        {
          return null;
        }
        else
        {
          pos += target.size;
        }
      }
    }

    // Now for the properties.
    HashMap props = null;
    String name;
    Object value;

    // A failed string read ends the loop and the method returns null, since only the empty-name
    // end mark completes an encoding.
    while (Codec.getString(b, pos, end, target))
    {
      name = target.stringValue;
      pos += target.size;

      if (name.length() == 0)
      {
        // End mark.

        if (!sendOnly)
        {
          if (pos + 4 > end) return null;
          impl.deliveryCount = Codec.getInt(b, pos);
          pos += 4;
        }

        // Report the total number of bytes consumed.
        target.size = pos - i;

        return impl;
      }
      else if (Codec.getTypedValue(b, pos, end, target))
      {
        // Char and byte array values are not valid property values.
        if (target.type == Codec.CHAR || target.type == Codec.BYTES)
        {
          return null;
        }

        // The value bytes are converted using the type code that getTypedValue left in target.
        value = Convert.toObject(b, target /* contains type */);
        pos += target.size;
      }
      else
      {
        return null;
      }

      // The map is created on the first property, so a message without properties keeps props
      // null, as on the writing side.
      if (props == null)
      {
        props = new HashMap();
        impl.props = props;
      }
      props.put(name, value);
    }

    // The end mark was not found.
    return null;
  }

  /**
   * putMisc and sizeofMisc both apply this test, so the computed size matches the bytes written
   * for send-only encodings.
   */
  private final boolean isReceiveOnlyProperty(String name)
  {
    // Properties that only the receiving side provides.
    return ("JMSXConsumerTXID".equals(name) ||
            "JMSXRcvTimestamp".equals(name));
  }

  /**
   * Writes the encoding that getMisc reads, starting at i, and returns the number of bytes
   * written. The buffer needs at least sizeofMisc(sendOnly, includeDestinations) bytes from i, and
   * both methods must keep the same field order and conditions. Optional fields are written when
   * their values are non-zero or non-null, so the matching flag bits must agree with the fields.
   */
  final int putMisc(byte[] b,
                    int i,
                    boolean sendOnly,
                    boolean includeDestinations)
  {
    int pos = i;

    // The flags may change while the message id is written, so their
    // spot is skipped over and written afterwards.
    int wireFlags;

    pos += 4; // skip over writing the flags

    // This is a local copy, so the flags field itself never changes here; only the encoded word
    // may gain NO_MESSAGE_ID.
    wireFlags = flags;
    
    // Write the message id bytes.
    if ((flags & NO_MESSAGE_ID) == 0)
    {
      if ((flags & NATIVE_MESSAGE_ID) != 0)
      {
        Codec.putLong(b, pos, nativeMessageID);
        pos += 8;
      }
      else // user set message ID
      {
        if (userMessageID == null)
        {
          // A user-id state with no id is encoded as having none, so the reader does not look for
          // a string.
          wireFlags |= NO_MESSAGE_ID;
        }
        else
        {
          pos += Codec.putString(b, pos, userMessageID);
        }
      }
    }

    // Write-back the flags:
    Codec.putInt(b, i, wireFlags);

    // Write the non-zero time fields:
    if (expiration != 0L)
    {
      Codec.putLong(b, pos, expiration);
      pos += 8;
    }

    if (timestamp != 0L)
    {
      Codec.putLong(b, pos, timestamp);
      pos += 8;
    }

    // Write optional fields:
    if (correlationID != null)
    {
      pos += Codec.putString(b, pos, correlationID);
    }
    if (jmsType != null)
    {
      pos += Codec.putString(b, pos, jmsType);
    }

    // Destinations are written only when requested.
    if (includeDestinations)
    {
      // A destination must be set whenever includeDestinations is true; getMisc rejects an
      // encoding without one.
      pos += destination.put(b, pos);
      if (replyTo != null)
      {
        pos += replyTo.put(b, pos);
      }
    }

    // Write properties.
    if (this.props != null)
    {
      java.util.Iterator iter = props.entrySet().iterator();
      java.util.Map.Entry entry;
      String name;

      while (iter.hasNext())
      {
        entry = (java.util.Map.Entry)iter.next();
        name = (String)entry.getKey();

        if (sendOnly && isReceiveOnlyProperty(name))
        {
          continue;
        }

        pos += Codec.putString(b, pos, name);
        pos += Codec.putTypedValue(b, pos, entry.getValue());
      }
    }
    // Write the end mark.
    pos += Codec.putString(b, pos, "");
    
    // Optionally write the delivery count.  If absent, assume this
    // isn't a received message.
    if (!sendOnly)
    {
      Codec.putInt(b, pos, deliveryCount);
      pos += 4;
    }

    // This equals sizeofMisc for the same arguments when both see the same field values.
    return pos - i;
  }

  /**
   * Mirrors putMisc field by field. Example: a message with a native id, a non-zero timestamp, no
   * other optional fields, no properties and sendOnly false takes 4 + 8 + 8 + sizeofString("") + 4
   * bytes.
   */
  final int sizeofMisc(boolean sendOnly, boolean includeDestinations)
  {
    int size = 4;

    if ((flags & NO_MESSAGE_ID) == 0)
    {
      if ((flags & NATIVE_MESSAGE_ID) != 0)
      {
        size += 8;
      }
      else if (userMessageID != null)
      {
        // A user-id state with a null id adds nothing, matching putMisc, which then writes
        // NO_MESSAGE_ID instead.
        size += Codec.sizeofString(userMessageID);
      }
    }

    // Non-zero time fields:
    if (expiration != 0L)
    {
      size += 8;
    }
    if (timestamp != 0L)
    {
      size += 8;
    }

    // Optional fields:
    if (correlationID != null)
    {
      size += Codec.sizeofString(correlationID);
    }
    if (jmsType != null)
    {
      size += Codec.sizeofString(jmsType);
    }

    if (includeDestinations)
    {
      size += destination.sizeof();
      if (replyTo != null)
      {
        size += replyTo.sizeof();
      }
    }

    // Properties.
    if (this.props != null)
    {
      java.util.Iterator iter = props.entrySet().iterator();
      java.util.Map.Entry entry;
      String name;

      while (iter.hasNext())
      {
        entry = (java.util.Map.Entry)iter.next();
        name = (String)entry.getKey();

        if (sendOnly && isReceiveOnlyProperty(name))
        {
          continue;
        }

        size += Codec.sizeofString(name);
        size += Codec.sizeofTypedValue(entry.getValue());
      }
    }
    // The end mark.
    size += Codec.sizeofString("");
    
    // Optionally the delivery count.
    if (!sendOnly)
    {
      size += 4;
    }

    return size;
  }

  /**
   * A plain message has no body, so decoding succeeds only when no bytes remain between i and end.
   */
  boolean getBody(byte[] b, int i, int end)
  {
    return i == end;
  }

  /**
   * A plain message writes no body bytes, and sizeofBody agrees with zero.
   */
  int putBody(byte[] b, int i)
  {
    return 0;
  }

  int sizeofBody()
  {
    return 0;
  }

  /**
   * Empty because a plain message has no body to carry into the clone.
   */
  void makeSendCloneBody(MessageImpl clone)
  {
  }

  /**
   * Subclasses override this so makeSendClone returns their own type.
   */
  MessageImpl newInstance()
  {
    return new MessageImpl();
  }

  final MessageNotWriteableException messageNotWriteable()
  {
    return new MessageNotWriteableException("not writeable");
  }

  /**
   * Marked transient, so Java serialization leaves it out; acknowledge does nothing while it is
   * null.
   */
  transient Acknowledger acknowledger;
}
