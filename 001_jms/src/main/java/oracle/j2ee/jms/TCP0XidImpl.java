/*
 * Builds XA transaction ids for this JVM. A static prefix is made once from a VMID string and the
 * class-load time. Each default-built id appends an 8-byte counter to that prefix and uses a
 * one-zero-byte branch qualifier and format id 0. Equality and hashing compare byte contents, and
 * custom serialization writes each length before its array.
 */
package oracle.j2ee.jms;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.dgc.VMID;

import javax.transaction.xa.Xid;

public class TCP0XidImpl implements Xid,Serializable {

		// Data fields -----------------------------------------------------------

		byte[] globalTransactionId;
		byte[] branchQualifier = new byte[1];
		int formatId = 0;
		/**
		 * Shared by all instances; the first default-built id gets counter 0, the next gets 1, and
		 * so on.
		 */
		static long localTxid = 0;
		static byte[] xidPrefix;

		// Initializers ----------------------------------------------------------

		static{
			String idString="oracle.j2ee.jms"+new VMID();
			// Each char keeps only its low 8 bits, and the 8 extra bytes hold the class-load time
			// after the string.
			xidPrefix=new byte[idString.length()+8];
			for(int i=0;i<idString.length();i++){
				xidPrefix[i]=(byte)idString.charAt(i);
			}
			writeLong(xidPrefix, idString.length(), System.currentTimeMillis());
		}

		// Other methods ---------------------------------------------------------

		TCP0XidImpl() {
			long txid;
			// Reading and incrementing under the lock keeps two threads from getting the same
			// counter value.
			synchronized(lock){
			  txid=localTxid++;
			}
			// For a prefix string of length L the id is L+16 bytes: chars, then time, then
			// counter. For example, counter 5 adds byte 05 followed by seven zero bytes.
			globalTransactionId=new byte[xidPrefix.length+8];
			System.arraycopy(xidPrefix,0,globalTransactionId,0,xidPrefix.length);
			writeLong(globalTransactionId,xidPrefix.length,txid);
		}

		/**
		 * Stores the given arrays themselves rather than copies, and the getters return them the
		 * same way.
		 */
		TCP0XidImpl(byte[] globalTransactionId, byte[] branchQualifier, int formatId) {
				this.globalTransactionId = globalTransactionId;
				this.branchQualifier = branchQualifier;
				this.formatId = formatId;
		}

		public byte[] getBranchQualifier() {
				return branchQualifier;
		}

		public int getFormatId() {
				return formatId;
		}

		public byte[] getGlobalTransactionId() {
				return globalTransactionId;
		}

		/**
		 * Matches any Xid implementation that has the same format id and byte-equal transaction id
		 * and branch qualifier.
		 */
		public boolean equals(Object o) {
		    if (!(o instanceof Xid))
		    	return false;
		    Xid xid = (Xid)o;
		    if (formatId != xid.getFormatId())
		    	return false;
		    int size = globalTransactionId.length;
		    byte[] b = xid.getGlobalTransactionId();
		    if (size != b.length)
		    	return false;
		    for (int i = 0; i < size; i++)
		    	if (b[i] != globalTransactionId[i])
		    		return false;
		    size = branchQualifier.length;
		    b = xid.getBranchQualifier();
		    if (size != b.length)
		    	return false;
		    for (int i = 0; i < size; i++)
		    	if (b[i] != branchQualifier[i])
		    		return false;
		    return true;
		}

		public int hashCode() {
		    int h = formatId;
		    for (int i = 0; i < globalTransactionId.length; i++)
		    	h = 31 * h + globalTransactionId[i];
		    for (int i = 0; i < branchQualifier.length; i++)
		    	h = 31 * h + branchQualifier[i];
		    return h;
		}

		// Writes value as 8 bytes, least significant first.
		private static void writeLong(byte[] b, int offset, long value) {
		  	for (int i = 0; i < 8; i++) {
		    	b[offset + i] = (byte)value;
		    	value = value >> 8;
		  	}
		}
		
//For serialization:

		static final long serialVersionUID=-1668008425620545304L;
		
		private void writeObject(ObjectOutputStream out)throws IOException {
			out.writeInt(branchQualifier.length);
			out.write(branchQualifier);
			out.writeInt(globalTransactionId.length);
			out.write(globalTransactionId);
			out.writeInt(formatId);
		}
		
		/**
		 * Must read in the order writeObject wrote: branch qualifier, transaction id, then format
		 * id.
		 */
		private void readObject(ObjectInputStream in)
		throws java.io.IOException, java.lang.ClassNotFoundException {
			int s;
			s=in.readInt();
			branchQualifier=new byte[s];
			in.readFully(branchQualifier,0,s);
			s=in.readInt();
			globalTransactionId=new byte[s];
			in.readFully(globalTransactionId,0,s);
			formatId=in.readInt();
		}

        static String lock="lock";

}
