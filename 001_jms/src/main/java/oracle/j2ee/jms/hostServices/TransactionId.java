package oracle.j2ee.jms.hostServices;

import javax.transaction.xa.Xid;

/**
 * The host's transaction ids: how the JMS server hashes, compares and makes Xids.
 *
 */
public interface TransactionId {
  public int hash(Xid xid);

  public boolean areEqual(Xid xid1, Xid xid2);

  public Xid create(int formatId, byte[] globalTransactionId, byte[] branchQualifier);
}
