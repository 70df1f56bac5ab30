/*
 * Converts stored message values to the type a caller asks for, with two overload families: one
 * takes a boxed Object, the other a decoded Codec.GetTarget whose type code picks which of its
 * fields holds the value. A value converts to its own type, to a wider integer or floating type,
 * or to and from String; the other pairs raise MessageFormatException. A null value is parsed as a
 * null String, so the result follows the wrapper's valueOf, while char getters throw
 * NullPointerException. toObject boxes a GetTarget, copying any byte array out of the shared
 * buffer.
 */
package oracle.j2ee.jms.util;

import javax.jms.MessageFormatException;

/*
 * Type codes used by Codec.GetTarget.type:
 * -128 string, -64 long, -1 boolean, 0 null, 8 float, 9 double,
 * 10 char, 16 byte, 32 short, 64 int; anything else is a byte array.
 */
public final class Convert
{
  /**
   * Every MessageFormatException thrown in this class carries this text.
   */
  public static final String MESSAGE = "todo: say invalid conversion";


  public static boolean toBoolean(Object value)
    throws MessageFormatException
  {
    if (value instanceof Boolean)
    {
      return ((Boolean)value).booleanValue();
    }
    if ((value instanceof String) || (value == null))
    {
      // Boolean.valueOf(null) yields false, so a missing value reads as false, not as an error.
      return Boolean.valueOf((String)value).booleanValue();
    }
    
    throw new MessageFormatException(MESSAGE);
  }


  public static boolean toBoolean(Codec.GetTarget getTarget)
    throws MessageFormatException
  {
    switch (getTarget.type)
    {
      case Codec.NULL:
        // Nulling the string lets the STRING branch parse it, giving the same result as the Object
        // overload with null; this changes the caller's GetTarget.
        getTarget.stringValue = null;
        //fall through

      case Codec.STRING:
        return Boolean.valueOf(getTarget.stringValue).booleanValue();

      case Codec.BOOLEAN:
        return getTarget.booleanValue;

      case Codec.BYTE:
      case Codec.SHORT:
      case Codec.INT:
      case Codec.LONG:
      case Codec.CHAR:
      case Codec.FLOAT:
      case Codec.DOUBLE:
      default:
        throw new MessageFormatException(MESSAGE);
    }
  }


  public static byte toByte(Object value)
    throws MessageFormatException
  {
    if (value instanceof Byte)
    {
      return ((Byte)value).byteValue();
    }
    if ((value instanceof String) || (value == null))
    {
      // Byte.valueOf(null) throws NumberFormatException, as do the Integer, Long and Short
      // versions below.
      return Byte.valueOf((String)value).byteValue();
    }

    throw new MessageFormatException(MESSAGE);
  }


  public static byte toByte(Codec.GetTarget getTarget)
    throws MessageFormatException
  {
    switch (getTarget.type)
    {
      case Codec.NULL:
        getTarget.stringValue = null;
        //fall through

      case Codec.STRING:
        return Byte.valueOf(getTarget.stringValue).byteValue();

      case Codec.BYTE:
        // BYTE is held in intValue; the cast keeps the low eight bits, so 200 would read as -56.
        return (byte)getTarget.intValue;

      case Codec.SHORT:
      case Codec.INT:
      case Codec.LONG:
      case Codec.BOOLEAN:
      case Codec.CHAR:
      case Codec.FLOAT:
      case Codec.DOUBLE:
      default:
        throw new MessageFormatException(MESSAGE);
    }
  }


  public static byte[] toBytes(Object value)
    throws MessageFormatException
  {
    if (value == null)
    {
      return null;
    }

    if (value instanceof byte[])
    {
      byte[] bytes = (byte[]) value;
      // A copy is returned so that changes by the caller do not reach the stored array.
      byte[] result = new byte[bytes.length];
      System.arraycopy(bytes, 0, result, 0, bytes.length);
      return result;
    }

    throw new MessageFormatException(MESSAGE);
  }


  public static char toChar(Object value)
    throws MessageFormatException
  {
    try
    {
      // A null value fails unboxing with NullPointerException, which this catch does not handle,
      // matching the NULL case of the GetTarget overload.
      return ((Character)value).charValue();
    }
    catch (ClassCastException e)
    {
      throw new MessageFormatException(MESSAGE);
    }
  }


  public static char toChar(Codec.GetTarget getTarget)
    throws MessageFormatException
  {
    switch (getTarget.type)
    {
      case Codec.CHAR:
        // CHAR is held in intValue as its code unit.
        return (char) getTarget.intValue;

      case Codec.NULL:
        throw new NullPointerException();

      case Codec.STRING:
      case Codec.BOOLEAN:
      case Codec.BYTE:
      case Codec.SHORT:
      case Codec.INT:
      case Codec.LONG:
      case Codec.FLOAT:
      case Codec.DOUBLE:
      default:
        throw new MessageFormatException(MESSAGE);
    }
  }


  public static double toDouble(Object value)
    throws MessageFormatException
  {
    if (value instanceof Double)
    {
      return ((Double)value).doubleValue();
    }
    if ((value instanceof String) || (value == null))
    {
      // Unlike the integer parsers, Double.valueOf(null) throws NullPointerException;
      // Float.valueOf below does the same.
      return Double.valueOf((String)value).doubleValue();
    }
    if (value instanceof Float)
    {
      // A Float widens to double, so 1.5f gives 1.5, while 0.1f gives its float value
      // 0.10000000149011612.
      return ((Float)value).floatValue();
    }
    
    throw new MessageFormatException(MESSAGE);
  }


  public static double toDouble(Codec.GetTarget getTarget)
    throws MessageFormatException
  {
    switch (getTarget.type)
    {
      case Codec.NULL:
        getTarget.stringValue = null;
        //fall through

      case Codec.STRING:
        return Double.valueOf(getTarget.stringValue).doubleValue();

      case Codec.FLOAT:
      case Codec.DOUBLE:
        // FLOAT and DOUBLE both sit in doubleValue, so a FLOAT reads back as its double-widened
        // value.
        return getTarget.doubleValue;

      case Codec.BOOLEAN:
      case Codec.BYTE:
      case Codec.SHORT:
      case Codec.CHAR:
      case Codec.INT:
      case Codec.LONG:
      default:
        throw new MessageFormatException(MESSAGE);
    }
  }


  public static float toFloat(Object value)
    throws MessageFormatException
  {
    if (value instanceof Float)
    {
      return ((Float)value).floatValue();
    }
    if ((value instanceof String) || (value == null))
    {
      return Float.valueOf((String)value).floatValue();
    }
        
    throw new MessageFormatException(MESSAGE);
  }


  public static float toFloat(Codec.GetTarget getTarget)
    throws MessageFormatException
  {
    switch (getTarget.type)
    {
      case Codec.NULL:
        getTarget.stringValue = null;
        //fall through

      case Codec.STRING:
        return Float.valueOf(getTarget.stringValue).floatValue();

      case Codec.FLOAT:
        // FLOAT narrows back from doubleValue; DOUBLE is refused because narrowing could lose
        // precision.
        return (float) getTarget.doubleValue;

      case Codec.DOUBLE:
      case Codec.BOOLEAN:
      case Codec.BYTE:
      case Codec.SHORT:
      case Codec.CHAR:
      case Codec.INT:
      case Codec.LONG:
      default:
        throw new MessageFormatException(MESSAGE);
    }
  }


  public static int toInt(Object value)
    throws MessageFormatException
  {
    if (value instanceof Integer)
    {
      return ((Integer)value).intValue();
    }
    if ((value instanceof String) || (value == null))
    {
      // Integer accepts the narrower Short and Byte below, but never Long, which could overflow.
      return Integer.valueOf((String)value).intValue();
    }
    if (value instanceof Short)
    {
      return ((Short)value).shortValue();
    }
    if (value instanceof Byte)
    {
      return ((Byte)value).byteValue();
    }
        
    throw new MessageFormatException(MESSAGE);
  }


  public static int toInt(Codec.GetTarget getTarget)
    throws MessageFormatException
  {
    switch (getTarget.type)
    {
      case Codec.NULL:
        getTarget.stringValue = null;
        //fall through

      case Codec.STRING:
        return Integer.valueOf(getTarget.stringValue).intValue();

      case Codec.BYTE:
      case Codec.SHORT:
      case Codec.INT:
        // BYTE, SHORT and INT all live in intValue, so they return unchanged.
        return getTarget.intValue;

      case Codec.LONG:
      case Codec.BOOLEAN:
      case Codec.CHAR:
      case Codec.FLOAT:
      case Codec.DOUBLE:
      default:
        throw new MessageFormatException(MESSAGE);
    }
  }


  public static long toLong(Object value)
    throws MessageFormatException
  {
    if (value instanceof Long)
    {
      return ((Long)value).longValue();
    }
    if ((value instanceof String) || (value == null))
    {
      // Long accepts Integer, Short and Byte as widening.
      return Long.valueOf((String)value).longValue();
    }
    if (value instanceof Integer)
    {
      return ((Integer)value).intValue();
    }
    if (value instanceof Short)
    {
      return ((Short)value).shortValue();
    }
    if (value instanceof Byte)
    {
      return ((Byte)value).byteValue();
    }
        
    throw new MessageFormatException(MESSAGE);
  }


  public static long toLong(Codec.GetTarget getTarget)
    throws MessageFormatException
  {
    switch (getTarget.type)
    {
      case Codec.NULL:
        getTarget.stringValue = null;
        //fall through

      case Codec.STRING:
        return Long.valueOf(getTarget.stringValue).longValue();

      case Codec.BYTE:
      case Codec.SHORT:
      case Codec.INT:
        // An int-sized value sign-extends to long, so -1 stays -1.
        return getTarget.intValue;

      case Codec.LONG:
        return getTarget.longValue;

      case Codec.BOOLEAN:
      case Codec.CHAR:
      case Codec.FLOAT:
      case Codec.DOUBLE:
      default:
        throw new MessageFormatException(MESSAGE);
    }
  }


  public static short toShort(Object value)
    throws MessageFormatException
  {
    if (value instanceof Short)
    {
      return ((Short)value).shortValue();
    }
    if ((value instanceof String) || (value == null))
    {
      return Short.valueOf((String)value).shortValue();
    }
    if (value instanceof Byte)
    {
      return ((Byte)value).shortValue();
    }
        
    throw new MessageFormatException(MESSAGE);
  }


  public static short toShort(Codec.GetTarget getTarget)
    throws MessageFormatException
  {
    switch (getTarget.type)
    {
      case Codec.NULL:
        getTarget.stringValue = null;
        //fall through

      case Codec.STRING:
        return Short.valueOf(getTarget.stringValue).shortValue();

      case Codec.BYTE:
      case Codec.SHORT:
        // BYTE and SHORT fit in sixteen bits, so the cast loses nothing; INT is refused because it
        // may not fit.
        return (short) getTarget.intValue;

      case Codec.INT:
      case Codec.LONG:
      case Codec.BOOLEAN:
      case Codec.CHAR:
      case Codec.FLOAT:
      case Codec.DOUBLE:
      default:
        throw new MessageFormatException(MESSAGE);
    }
  }


  public static String toString(Object value)
    throws MessageFormatException
  {
    // Byte arrays have no String form here; any other value uses its own toString, and null stays
    // null.
    if (value instanceof byte[])
    {
      throw new MessageFormatException(MESSAGE);
    }
    return value != null 
      ? value.toString()
      : null;
  }


  public static String toString(Codec.GetTarget getTarget)
    throws MessageFormatException
  {
    switch (getTarget.type)
    {
      case Codec.STRING:
        return getTarget.stringValue;

      case Codec.BOOLEAN:
        return Boolean.toString(getTarget.booleanValue);

      case Codec.BYTE:
        return Byte.toString((byte) getTarget.intValue);

      case Codec.SHORT:
        return Short.toString((short) getTarget.intValue);

      case Codec.CHAR:
        // The code unit in intValue becomes a one-character string, so 65 gives "A".
        return Character.toString((char) getTarget.intValue);

      case Codec.INT:
        return Integer.toString(getTarget.intValue);

      case Codec.LONG:
        return Long.toString(getTarget.longValue);

      case Codec.FLOAT:
        // The value is narrowed to float first so that, for example, 0.1f prints as 0.1 rather
        // than as its double expansion.
        return Float.toString((float) getTarget.doubleValue);

      case Codec.DOUBLE:
        return Double.toString(getTarget.doubleValue);

      case Codec.NULL:
        return null;

      default:
        throw new MessageFormatException(MESSAGE);
    }
  }


  /**
   * Unlike the typed getters, this never throws MessageFormatException: any unknown type code is
   * read as a byte array.
   */
  public static Object toObject(byte[] buffer, Codec.GetTarget getTarget)
  {
    switch (getTarget.type)
    {
      case Codec.STRING:
        return getTarget.stringValue;

      case Codec.BOOLEAN:
        return Boolean.valueOf(getTarget.booleanValue);

      case Codec.BYTE:
        return Byte.valueOf((byte) getTarget.intValue);

      case Codec.SHORT:
        return Short.valueOf((short) getTarget.intValue);

      case Codec.CHAR:
        return Character.valueOf((char) getTarget.intValue);

      case Codec.INT:
        return Integer.valueOf(getTarget.intValue);

      case Codec.LONG:
        return Long.valueOf(getTarget.longValue);

      case Codec.FLOAT:
        return Float.valueOf((float) getTarget.doubleValue);

      case Codec.DOUBLE:
        return Double.valueOf(getTarget.doubleValue);

      case Codec.NULL:
        return null;

      default:
        // byte array stored in the buffer at offset intValue
        byte[] result = new byte[getTarget.bytesValueLength];
        // intValue is the array's start offset in buffer, so with intValue 12 and length 4 the
        // result holds buffer[12] to buffer[15]; buffer must reach that far or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(buffer, getTarget.intValue, result, 0,
          getTarget.bytesValueLength);
        return result;
    }
  }
}
