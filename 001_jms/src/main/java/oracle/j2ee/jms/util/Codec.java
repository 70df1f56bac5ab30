package oracle.j2ee.jms.util;

import java.io.UTFDataFormatException;

/**
 * Byte codecs shared by the message classes, the destinations and the store.
 *
 * Scalars are big-endian (the order of DataOutput). A UTF is the DataOutput.writeUTF form: an
 * unsigned 2-byte length followed by modified UTF-8. A string is a length of its encoded bytes
 * (7 bits a byte, low group first, high bit set while more follow) followed by the same modified
 * UTF-8, so it has no size limit and "" takes one byte. A typed value is a one-byte type code (the
 * codes Convert reads) followed by its value; a byte array is code -2, a length like a string's and
 * the bytes.
 */
public final class Codec
{
  /**
   * Receives what a get method read. size is the number of bytes consumed; the value lands in the
   * field that matches type (byte, short, char and int in intValue, float in doubleValue, and for a
   * byte array the absolute offset of its bytes in intValue and their count in bytesValueLength).
   */
  public static final class GetTarget
  {
    public int type;
    public int size;
    public String stringValue;
    public boolean booleanValue;
    public int intValue;
    public long longValue;
    public double doubleValue;
    public int bytesValueLength;
  }

  // Type codes of typed values
  public static final int STRING = -128;
  public static final int LONG = -64;
  public static final int BYTES = -2;
  public static final int BOOLEAN = -1;
  public static final int NULL = 0;
  public static final int FLOAT = 8;
  public static final int DOUBLE = 9;
  public static final int CHAR = 10;
  public static final int BYTE = 16;
  public static final int SHORT = 32;
  public static final int INT = 64;

  // Scalars

  public static short getShort(byte[] b, int i)
  {
    return (short)((b[i] << 8) | (b[i + 1] & 0xff));
  }

  public static int getUnsignedShort(byte[] b, int i)
  {
    return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
  }

  public static char getChar(byte[] b, int i)
  {
    return (char)getUnsignedShort(b, i);
  }

  public static int getInt(byte[] b, int i)
  {
    return (b[i] << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
  }

  public static long getLong(byte[] b, int i)
  {
    return ((long)getInt(b, i) << 32) | (getInt(b, i + 4) & 0xffffffffL);
  }

  public static float getFloat(byte[] b, int i)
  {
    return Float.intBitsToFloat(getInt(b, i));
  }

  public static double getDouble(byte[] b, int i)
  {
    return Double.longBitsToDouble(getLong(b, i));
  }

  public static int putShort(byte[] b, int i, short v)
  {
    b[i] = (byte)(v >> 8);
    b[i + 1] = (byte)v;
    return 2;
  }

  public static int putChar(byte[] b, int i, char v)
  {
    return putShort(b, i, (short)v);
  }

  public static int putInt(byte[] b, int i, int v)
  {
    b[i] = (byte)(v >> 24);
    b[i + 1] = (byte)(v >> 16);
    b[i + 2] = (byte)(v >> 8);
    b[i + 3] = (byte)v;
    return 4;
  }

  public static int putLong(byte[] b, int i, long v)
  {
    putInt(b, i, (int)(v >> 32));
    putInt(b, i + 4, (int)v);
    return 8;
  }

  public static int putFloat(byte[] b, int i, float v)
  {
    return putInt(b, i, Float.floatToIntBits(v));
  }

  public static int putDouble(byte[] b, int i, double v)
  {
    return putLong(b, i, Double.doubleToLongBits(v));
  }

  // UTF (2-byte length prefix)

  /**
   * The bytes getUTF consumes at b[i], the prefix included.
   */
  public static int sizeofUTF(byte[] b, int i)
  {
    return 2 + getUnsignedShort(b, i);
  }

  public static String getUTF(byte[] b, int i)
    throws UTFDataFormatException
  {
    int n = getUnsignedShort(b, i);
    String s = decode(b, i + 2, n);
    if (s == null)
    {
      throw new UTFDataFormatException("malformed input around byte " + (i + 2));
    }
    return s;
  }

  /**
   * Bytes putUTF writes; the caller refuses more than 65535.
   */
  public static int sizeofUTF(String s)
  {
    return 2 + sizeofEncoded(s);
  }

  public static int putUTF(byte[] b, int i, String s)
  {
    int n = encode(b, i + 2, s);
    putShort(b, i, (short)n);
    return 2 + n;
  }

  // Strings (any length)

  /**
   * Reads a string at b[i], never past end. Sets t.stringValue and t.size; false if the string is
   * cut off by end or malformed.
   */
  public static boolean getString(byte[] b, int i, int end, GetTarget t)
  {
    if (!getLength(b, i, end, t))
    {
      return false;
    }
    int n = t.intValue;
    int pos = i + t.size;
    if (n > end - pos)
    {
      return false;
    }
    String s = decode(b, pos, n);
    if (s == null)
    {
      return false;
    }
    t.stringValue = s;
    t.size += n;
    return true;
  }

  public static int putString(byte[] b, int i, String s)
  {
    int n = sizeofEncoded(s);
    int head = putLength(b, i, n);
    encode(b, i + head, s);
    return head + n;
  }

  public static int sizeofString(String s)
  {
    int n = sizeofEncoded(s);
    return sizeofLength(n) + n;
  }

  // Typed values

  /**
   * Reads a typed value at b[i], never past end. Sets t.type, t.size (code included) and the value
   * field; false if cut off or the code is unknown.
   */
  public static boolean getTypedValue(byte[] b, int i, int end, GetTarget t)
  {
    if (i >= end)
    {
      return false;
    }
    int type = b[i];
    int pos = i + 1;
    int n;
    switch (type)
    {
    case NULL:
      n = 0;
      break;
    case BOOLEAN:
    case BYTE:
      n = 1;
      break;
    case SHORT:
    case CHAR:
      n = 2;
      break;
    case INT:
    case FLOAT:
      n = 4;
      break;
    case LONG:
    case DOUBLE:
      n = 8;
      break;
    case STRING:
      if (!getString(b, pos, end, t))
      {
        return false;
      }
      t.type = type;
      t.size += 1;
      return true;
    case BYTES:
      if (!getLength(b, pos, end, t))
      {
        return false;
      }
      n = t.intValue;
      pos += t.size;
      if (n > end - pos)
      {
        return false;
      }
      t.intValue = pos;
      t.bytesValueLength = n;
      t.type = type;
      t.size = pos + n - i;
      return true;
    default:
      return false;
    }
    if (n > end - pos)
    {
      return false;
    }
    switch (type)
    {
    case BOOLEAN:
      t.booleanValue = b[pos] != 0;
      break;
    case BYTE:
      t.intValue = b[pos];
      break;
    case SHORT:
      t.intValue = getShort(b, pos);
      break;
    case CHAR:
      t.intValue = getChar(b, pos);
      break;
    case INT:
      t.intValue = getInt(b, pos);
      break;
    case FLOAT:
      t.doubleValue = getFloat(b, pos);
      break;
    case LONG:
      t.longValue = getLong(b, pos);
      break;
    case DOUBLE:
      t.doubleValue = getDouble(b, pos);
      break;
    }
    t.type = type;
    t.size = 1 + n;
    return true;
  }

  /**
   * Accepts null, Boolean, Byte, Short, Character, Integer, Long, Float, Double, String and byte[].
   */
  public static int putTypedValue(byte[] b, int i, Object v)
  {
    int pos = i + 1;
    if (v == null)
    {
      b[i] = NULL;
    }
    else if (v instanceof String)
    {
      b[i] = (byte)STRING;
      pos += putString(b, pos, (String)v);
    }
    else if (v instanceof Integer)
    {
      b[i] = INT;
      pos += putInt(b, pos, ((Integer)v).intValue());
    }
    else if (v instanceof Long)
    {
      b[i] = LONG;
      pos += putLong(b, pos, ((Long)v).longValue());
    }
    else if (v instanceof Boolean)
    {
      b[i] = BOOLEAN;
      b[pos++] = ((Boolean)v).booleanValue() ? (byte)1 : (byte)0;
    }
    else if (v instanceof Byte)
    {
      b[i] = BYTE;
      b[pos++] = ((Byte)v).byteValue();
    }
    else if (v instanceof Short)
    {
      b[i] = SHORT;
      pos += putShort(b, pos, ((Short)v).shortValue());
    }
    else if (v instanceof Character)
    {
      b[i] = CHAR;
      pos += putChar(b, pos, ((Character)v).charValue());
    }
    else if (v instanceof Float)
    {
      b[i] = FLOAT;
      pos += putFloat(b, pos, ((Float)v).floatValue());
    }
    else if (v instanceof Double)
    {
      b[i] = DOUBLE;
      pos += putDouble(b, pos, ((Double)v).doubleValue());
    }
    else
    {
      byte[] a = (byte[])v;
      b[i] = BYTES;
      pos += putLength(b, pos, a.length);
      System.arraycopy(a, 0, b, pos, a.length);
      pos += a.length;
    }
    return pos - i;
  }

  public static int sizeofTypedValue(Object v)
  {
    if (v == null)
    {
      return 1;
    }
    else if (v instanceof String)
    {
      return 1 + sizeofString((String)v);
    }
    else if (v instanceof Integer || v instanceof Float)
    {
      return 5;
    }
    else if (v instanceof Long || v instanceof Double)
    {
      return 9;
    }
    else if (v instanceof Boolean || v instanceof Byte)
    {
      return 2;
    }
    else if (v instanceof Short || v instanceof Character)
    {
      return 3;
    }
    else if (v instanceof byte[])
    {
      int n = ((byte[])v).length;
      return 1 + sizeofLength(n) + n;
    }
    throw new IllegalArgumentException("not a typed value: " + v.getClass().getName());
  }

  // Id longs: 16 lower-case hex digits, the text form of temporary destination ids

  private static final int ID_LONG_CHARS = 16;

  public static int sizeofIdLong(long v)
  {
    return ID_LONG_CHARS;
  }

  public static int putIdLong(char[] cs, int i, long v)
  {
    for (int k = ID_LONG_CHARS - 1; k >= 0; --k)
    {
      cs[i + k] = Character.forDigit((int)(v & 15), 16);
      v >>>= 4;
    }
    return ID_LONG_CHARS;
  }

  /**
   * Parses s[from,to) as putIdLong writes it; 0 when it is not that form.
   */
  public static long getIdLong(String s, int from, int to)
  {
    if (from < 0 || to > s.length() || to - from != ID_LONG_CHARS)
    {
      return 0;
    }
    long v = 0;
    for (int k = from; k < to; ++k)
    {
      char c = s.charAt(k);
      int d;
      if (c >= '0' && c <= '9')
      {
        d = c - '0';
      }
      else if (c >= 'a' && c <= 'f')
      {
        d = c - 'a' + 10;
      }
      else
      {
        return 0;
      }
      v = (v << 4) | d;
    }
    return v;
  }

  // Private: lengths and modified UTF-8

  private static int sizeofLength(int n)
  {
    int size = 1;
    while ((n >>>= 7) != 0)
    {
      ++size;
    }
    return size;
  }

  private static int putLength(byte[] b, int i, int n)
  {
    int pos = i;
    while ((n & ~0x7f) != 0)
    {
      b[pos++] = (byte)(0x80 | (n & 0x7f));
      n >>>= 7;
    }
    b[pos++] = (byte)n;
    return pos - i;
  }

  /**
   * Reads a length at b[i] into t.intValue and its byte count into t.size; false if cut off by
   * end or longer than 31 bits.
   */
  private static boolean getLength(byte[] b, int i, int end, GetTarget t)
  {
    int n = 0;
    for (int k = 0; k < 5; ++k)
    {
      if (i + k >= end)
      {
        return false;
      }
      int c = b[i + k];
      if (k == 4 && (c & 0xf8) != 0)
      {
        // more than 31 bits
        return false;
      }
      n |= (c & 0x7f) << (7 * k);
      if ((c & 0x80) == 0)
      {
        t.intValue = n;
        t.size = k + 1;
        return true;
      }
    }
    return false;
  }

  private static int sizeofEncoded(String s)
  {
    int n = 0;
    for (int k = 0, len = s.length(); k < len; ++k)
    {
      char c = s.charAt(k);
      n += (c >= 1 && c <= 0x7f) ? 1 : (c <= 0x7ff) ? 2 : 3;
    }
    return n;
  }

  private static int encode(byte[] b, int i, String s)
  {
    int pos = i;
    for (int k = 0, len = s.length(); k < len; ++k)
    {
      char c = s.charAt(k);
      if (c >= 1 && c <= 0x7f)
      {
        b[pos++] = (byte)c;
      }
      else if (c <= 0x7ff)
      {
        b[pos++] = (byte)(0xc0 | (c >> 6));
        b[pos++] = (byte)(0x80 | (c & 0x3f));
      }
      else
      {
        b[pos++] = (byte)(0xe0 | (c >> 12));
        b[pos++] = (byte)(0x80 | ((c >> 6) & 0x3f));
        b[pos++] = (byte)(0x80 | (c & 0x3f));
      }
    }
    return pos - i;
  }

  /**
   * Decodes n bytes of modified UTF-8 at b[i]; null if malformed.
   */
  private static String decode(byte[] b, int i, int n)
  {
    char[] cs = new char[n];
    int count = 0;
    int pos = i;
    int end = i + n;
    while (pos < end)
    {
      int c = b[pos++] & 0xff;
      if (c < 0x80)
      {
        cs[count++] = (char)c;
      }
      else if ((c & 0xe0) == 0xc0)
      {
        if (pos >= end || (b[pos] & 0xc0) != 0x80)
        {
          return null;
        }
        cs[count++] = (char)(((c & 0x1f) << 6) | (b[pos++] & 0x3f));
      }
      else if ((c & 0xf0) == 0xe0)
      {
        if (pos + 1 >= end || (b[pos] & 0xc0) != 0x80 || (b[pos + 1] & 0xc0) != 0x80)
        {
          return null;
        }
        cs[count++] = (char)(((c & 0x0f) << 12) | ((b[pos] & 0x3f) << 6) | (b[pos + 1] & 0x3f));
        pos += 2;
      }
      else
      {
        return null;
      }
    }
    return new String(cs, 0, count);
  }

  private Codec()
  {
  }
}
