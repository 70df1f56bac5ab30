/*
 * Holds the identity of a temporary topic and derives everything else from it. Equality, hashing,
 * the cached name and the byte encoding all come from the connection id and destination id.
 */
package oracle.j2ee.jms;

import javax.jms.JMSException;

import oracle.j2ee.jms.util.Codec;

abstract class TempTopicBase extends TopicBase {

		long connectionID;

		long destinationID;

		transient volatile String name;

		transient volatile Object connection;

		public final String getTopicName() throws JMSException {
				return toString();
		}

		// From Object:

		public final boolean equals(Object obj) {
				if(obj instanceof TempTopic){
						TempTopic t=(TempTopic)obj;
						return connectionID==t.connectionID && destinationID==t.destinationID;
				}else return false;
		}

		/**
		 * XOR of the two ids, cut to the low 32 bits; for example, ids 12 and 10 give 6.
		 */
		public final int hashCode() {
				return (int)(connectionID ^ destinationID);
		}

		public final String toString() {
				// The volatile cache makes a built name visible to other threads, though racing
				// callers may each build it once.
				String result = name;
				if (result == null) {
						result = makeTempName(TEMP_NAME_TOPIC, connectionID, destinationID);
						name = result;
				}
				return result;
		}

		final int getType() {
				return TEMPORARY_TOPIC_TYPE;
		}

		/**
		 * Puts the topic type byte at i and the longs at i+1 and i+9, then returns the same total
		 * that sizeof reports.
		 */
		final int put(byte[] b,int i) {
				b[i+0]=TEMPORARY_TOPIC_TYPE;
				Codec.putLong(b,i+1,connectionID);
				Codec.putLong(b,i+9,destinationID);
				return TEMP_FS_TOTAL;
		}

		final int sizeof() {
				return TEMP_FS_TOTAL;
		}
}
