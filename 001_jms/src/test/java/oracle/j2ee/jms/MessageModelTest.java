package oracle.j2ee.jms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import oracle.j2ee.jms.util.Codec;

import org.junit.Test;

public class MessageModelTest {

	static final String ODD = "a\u0000\u00e9\u20ac\ud83d\ude00\ud800z";

	/** putMisc+putBody, then getMisc+getBody, checking the sizes agree. */
	static MessageImpl roundTrip(MessageImpl m) {
		if (m.destination == null)
			m.destination = new PermQueue("q");
		int misc = m.sizeofMisc(false, true), body = m.sizeofBody();
		byte[] b = new byte[misc + body];
		assertEquals(misc, m.putMisc(b, 0, false, true));
		assertEquals(body, m.putBody(b, misc));
		Codec.GetTarget t = new Codec.GetTarget();
		MessageImpl r = MessageImpl.getMisc(b, 0, misc, false, true, t);
		assertEquals(misc, t.size);
		assertTrue(r.getBody(b, misc, misc + body));
		assertSame(m.getClass(), r.getClass());
		return r;
	}

	static void fill(MessageImpl m, DestinationBase dest, DestinationBase replyTo) throws JMSException {
		m.setJMSMessageID("ID:" + ODD);
		m.setJMSCorrelationID("corr");
		m.setJMSType("");
		m.setJMSTimestamp(-5L);
		m.setJMSExpiration(Long.MAX_VALUE);
		m.setJMSPriority(9);
		m.setJMSDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
		m.setJMSDestination(dest);
		m.setJMSReplyTo(replyTo);
		m.setBooleanProperty("b", true);
		m.setByteProperty("y", (byte)-3);
		m.setShortProperty("s", (short)-300);
		m.setIntProperty("i", 7);
		m.setLongProperty("l", Long.MIN_VALUE);
		m.setFloatProperty("f", 1.5f);
		m.setDoubleProperty("d", -0.25);
		m.setStringProperty("str", ODD);
		m.setStringProperty("empty", "");
		m.setObjectProperty("nul", null);
		m.deliveryCount = 3;
	}

	static void checkHeader(MessageImpl r, DestinationBase dest, DestinationBase replyTo) throws JMSException {
		assertEquals("ID:" + ODD, r.getJMSMessageID());
		assertEquals("corr", r.getJMSCorrelationID());
		assertEquals("", r.getJMSType());
		assertEquals(-5L, r.getJMSTimestamp());
		assertEquals(Long.MAX_VALUE, r.getJMSExpiration());
		assertEquals(9, r.getJMSPriority());
		assertEquals(javax.jms.DeliveryMode.NON_PERSISTENT, r.getJMSDeliveryMode());
		assertEquals(dest, r.getJMSDestination());
		assertEquals(replyTo, r.getJMSReplyTo());
		assertEquals(dest.toString(), r.getJMSDestination().toString());
		assertEquals(Boolean.TRUE, r.getObjectProperty("b"));
		assertEquals(new Byte((byte)-3), r.getObjectProperty("y"));
		assertEquals(new Short((short)-300), r.getObjectProperty("s"));
		assertEquals(new Integer(7), r.getObjectProperty("i"));
		assertEquals(new Long(Long.MIN_VALUE), r.getObjectProperty("l"));
		assertEquals(new Float(1.5f), r.getObjectProperty("f"));
		assertEquals(new Double(-0.25), r.getObjectProperty("d"));
		assertEquals(ODD, r.getObjectProperty("str"));
		assertEquals("", r.getObjectProperty("empty"));
		assertTrue(r.propertyExists("nul"));
		assertNull(r.getObjectProperty("nul"));
		assertEquals(3, r.getIntProperty("JMSXDeliveryCount"));
		assertTrue(r.getJMSRedelivered());
	}

	@Test
	public void everyKindRoundTripsWithHeaderPropertiesAndDestinations() throws Exception {
		char[] big = new char[70000];
		Arrays.fill(big, '\u0101');
		String longText = new String(big) + ODD;
		DestinationBase[] dests = {
			new PermQueue("q/" + ODD), new TempTopic(-1L, 0x123456789abcdefL),
			new PermTopic(""), new TempQueue(1L, Long.MIN_VALUE),
		};
		for (int kind = 0; kind < 6; kind++) {
			DestinationBase dest = dests[kind % 4], replyTo = dests[(kind + 1) % 4];
			MessageImpl m;
			switch (kind) {
			case 0: m = new MessageImpl(); break;
			case 1: {
				BytesMessageImpl x = new BytesMessageImpl();
				x.writeInt(0x01020304);
				x.writeUTF(ODD);
				x.writeDouble(2.5);
				m = x;
				break;
			}
			case 2: {
				MapMessageImpl x = new MapMessageImpl();
				x.setChar("c", '\u20ac');
				x.setBytes("bytes", new byte[] { 1, -1, 0 });
				x.setBytes("none", new byte[0]);
				x.setString("text", longText);
				x.setLong("l", -2L);
				x.setObject("nul", null);
				m = x;
				break;
			}
			case 3: {
				ObjectMessageImpl x = new ObjectMessageImpl();
				ArrayList list = new ArrayList();
				list.add(ODD);
				list.add(new Integer(5));
				x.setObject(list);
				m = x;
				break;
			}
			case 4: {
				StreamMessageImpl x = new StreamMessageImpl();
				x.writeChar('x');
				x.writeBytes(new byte[] { 9, 8, 7 });
				x.writeObject(null);
				x.writeString(longText);
				x.writeFloat(-1.25f);
				m = x;
				break;
			}
			default: {
				TextMessageImpl x = new TextMessageImpl();
				x.setText(longText);
				m = x;
			}
			}
			fill(m, dest, replyTo);
			MessageImpl r = roundTrip(m);
			checkHeader(r, dest, replyTo);
			switch (kind) {
			case 1: {
				BytesMessageImpl x = (BytesMessageImpl)r;
				assertEquals(0x01020304, x.readInt());
				assertEquals(ODD, x.readUTF());
				assertEquals(2.5, x.readDouble(), 0);
				// the body is the DataOutput form
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeInt(0x01020304);
				out.writeUTF(ODD);
				out.writeDouble(2.5);
				byte[] body = new byte[x.sizeofBody()];
				x.putBody(body, 0);
				assertArrayEquals(bytes.toByteArray(), body);
				break;
			}
			case 2: {
				MapMessageImpl x = (MapMessageImpl)r;
				assertEquals('\u20ac', x.getChar("c"));
				assertArrayEquals(new byte[] { 1, -1, 0 }, x.getBytes("bytes"));
				assertArrayEquals(new byte[0], x.getBytes("none"));
				assertEquals(longText, x.getString("text"));
				assertEquals(-2L, x.getLong("l"));
				assertTrue(x.itemExists("nul"));
				assertNull(x.getObject("nul"));
				break;
			}
			case 3:
				assertEquals(Arrays.asList(new Object[] { ODD, new Integer(5) }), ((ObjectMessageImpl)r).getObject());
				break;
			case 4: {
				StreamMessageImpl x = (StreamMessageImpl)r;
				assertEquals('x', x.readChar());
				assertArrayEquals(new byte[] { 9, 8, 7 }, (byte[])x.readObject());
				assertNull(x.readObject());
				assertEquals(longText, x.readString());
				assertEquals(-1.25f, x.readFloat(), 0);
				break;
			}
			case 5:
				assertEquals(longText, ((TextMessageImpl)r).getText());
				break;
			}
		}
	}

	@Test
	public void cutMiscBlockIsRefused() throws Exception {
		MessageImpl m = new TextMessageImpl();
		fill(m, new TempQueue(5L, 6L), new PermTopic("t"));
		int misc = m.sizeofMisc(false, true);
		byte[] b = new byte[misc + 16];
		m.putMisc(b, 0, false, true);
		for (int end = 0; end < misc; end++)
			assertNull("end " + end, MessageImpl.getMisc(b, 0, end, false, true, new Codec.GetTarget()));
	}

	@Test
	public void propertyConversionsFollowConvert() throws Exception {
		MessageImpl m = new MessageImpl();
		fill(m, new PermQueue("q"), null);
		MessageImpl r = roundTrip(m);
		assertEquals(-300, r.getIntProperty("s"));
		assertEquals(-3L, r.getLongProperty("y"));
		assertEquals(1.5, r.getDoubleProperty("f"), 0);
		assertEquals("7", r.getStringProperty("i"));
		assertEquals(7, new MessageImpl() {{ setStringProperty("x", "7"); }}.getIntProperty("x"));
		assertFalse(r.getBooleanProperty("missing"));
		String[] refused = { "i:short", "s:boolean", "l:int", "d:float", "b:byte" };
		for (int k = 0; k < refused.length; k++) {
			String name = refused[k].substring(0, refused[k].indexOf(':'));
			String to = refused[k].substring(name.length() + 1);
			try {
				if (to.equals("short")) r.getShortProperty(name);
				else if (to.equals("boolean")) r.getBooleanProperty(name);
				else if (to.equals("int")) r.getIntProperty(name);
				else if (to.equals("float")) r.getFloatProperty(name);
				else r.getByteProperty(name);
				fail(refused[k]);
			} catch (MessageFormatException expected) {
			}
		}
		m.makeSendClone().setIntProperty("i", 8); // a clone writes its own copy of the shared map
		assertEquals(7, m.getIntProperty("i"));
		try {
			m.setObjectProperty("c", new Character('c'));
			fail();
		} catch (MessageFormatException expected) {
		}
	}

	@Test
	public void streamAndMapBodyConversionsFollowConvert() throws Exception {
		StreamMessageImpl s = new StreamMessageImpl();
		s.writeShort((short)12);
		s.writeString("34");
		s.writeLong(5L);
		s.writeBytes(new byte[] { 1, 2, 3, 4, 5 });
		s.writeBoolean(true);
		s.writeObject(null);
		s = (StreamMessageImpl)roundTrip(s);
		assertEquals(12, s.readInt());
		assertEquals(34L, s.readLong());
		try {
			s.readInt(); // long to int is refused and the position stays
			fail();
		} catch (MessageFormatException expected) {
		}
		assertEquals("5", s.readString());
		byte[] two = new byte[2];
		assertEquals(2, s.readBytes(two));
		try {
			s.readBoolean(); // the byte array is not read to its end
			fail();
		} catch (MessageFormatException expected) {
		}
		assertEquals(2, s.readBytes(two));
		assertEquals(1, s.readBytes(two));
		assertEquals(5, two[0]);
		try {
			s.readDouble();
			fail();
		} catch (MessageFormatException expected) {
		}
		assertEquals("true", s.readString());
		try {
			s.readChar(); // null read as char
			fail();
		} catch (NullPointerException expected) {
		}
		assertEquals(-1, s.readBytes(two));
		try {
			s.readObject();
			fail();
		} catch (MessageEOFException expected) {
		}
		try {
			s.clearBody();
			s.writeObject(new Object());
			fail();
		} catch (MessageFormatException expected) {
		}

		MapMessageImpl m = new MapMessageImpl();
		m.setShort("s", (short)4);
		m.setChar("c", 'c');
		byte[] set = { 1 };
		m.setObject("b", set);
		set[0] = 2; // the caller's later change does not reach the body
		assertEquals(1, m.getBytes("b")[0]);
		m = (MapMessageImpl)roundTrip(m);
		assertEquals(4L, m.getLong("s"));
		assertEquals("c", m.getString("c"));
		try {
			m.getByte("s");
			fail();
		} catch (MessageFormatException expected) {
		}
		try {
			m.getInt("c");
			fail();
		} catch (MessageFormatException expected) {
		}
	}

	@Test
	public void bodyModesFollowJms() throws Exception {
		BytesMessageImpl b = new BytesMessageImpl();
		StreamMessageImpl s = new StreamMessageImpl();
		try {
			b.readInt();
			fail();
		} catch (MessageNotReadableException expected) {
		}
		try {
			s.readInt();
			fail();
		} catch (MessageNotReadableException expected) {
		}
		b.writeShort((short)1);
		s.writeShort((short)1);
		b.reset();
		s.reset();
		try {
			b.readInt();
			fail();
		} catch (MessageEOFException expected) {
		}
		assertEquals(1, b.readShort());
		assertEquals(1, s.readShort());

		TextMessageImpl nullText = new TextMessageImpl();
		ObjectMessageImpl nullObject = new ObjectMessageImpl();
		MessageImpl[] received = { b, s, roundTrip(b), roundTrip(s), roundTrip(nullText), roundTrip(nullObject), roundTrip(new MapMessageImpl()) };
		assertNull(((TextMessageImpl)received[4]).getText());
		assertNull(((ObjectMessageImpl)received[5]).getObject());
		for (int k = 0; k < received.length; k++) {
			MessageImpl r = received[k];
			try {
				if (r instanceof BytesMessageImpl) ((BytesMessageImpl)r).writeInt(1);
				else if (r instanceof StreamMessageImpl) ((StreamMessageImpl)r).writeInt(1);
				else if (r instanceof TextMessageImpl) ((TextMessageImpl)r).setText("x");
				else if (r instanceof ObjectMessageImpl) ((ObjectMessageImpl)r).setObject("x");
				else ((MapMessageImpl)r).setInt("x", 1);
				fail(r.getClass() + " " + k);
			} catch (MessageNotWriteableException expected) {
			}
			r.clearBody();
			if (r instanceof TextMessageImpl) {
				((TextMessageImpl)r).setText("x");
				assertEquals("x", ((TextMessageImpl)r).getText());
			}
		}
	}

	@Test
	public void temporaryNamesParseBackToTheirIds() {
		long[] ids = { 1L, -1L, Long.MIN_VALUE, 0x7fL, 0x0123456789abcdefL };
		for (int k = 0; k < ids.length; k++) {
			TempQueue q = new TempQueue(ids[k], ids[(k + 1) % ids.length]);
			TempTopic t = new TempTopic(ids[(k + 2) % ids.length], ids[k]);
			Object q2 = DestinationBase.createTemp(q.toString(), 'Q');
			Object t2 = DestinationBase.createTemp(t.toString(), 'T');
			assertEquals(q, q2);
			assertEquals(t, t2);
			assertEquals(q.toString(), q2.toString());
			assertNull(DestinationBase.createTemp(q.toString(), 'T'));
		}
		String name = new TempQueue(10L, 11L).toString();
		assertNull(DestinationBase.createTemp(name.toUpperCase(), 'Q'));
		assertNull(DestinationBase.createTemp(name.substring(0, name.length() - 1), 'Q'));
		assertNull(DestinationBase.createTemp("$Q.1.2", 'Q'));
		assertNull(DestinationBase.createTemp(new TempQueue(0L, 11L).toString(), 'Q'));
	}
}
