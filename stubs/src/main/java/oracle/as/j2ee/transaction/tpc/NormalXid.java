// Stand-in for the host application server's transaction manager: its Xid class.
package oracle.as.j2ee.transaction.tpc;

import java.util.Arrays;

import javax.transaction.xa.Xid;

public class NormalXid implements Xid {
  private final byte[] m_globalTransactionId;
  private final int    m_formatId;
  private final byte[] m_branchQualifier;

  public NormalXid(byte[] globalTransactionId, int formatId, byte[] branchQualifier) {
    m_globalTransactionId = (byte[])globalTransactionId.clone();
    m_formatId = formatId;
    m_branchQualifier = (byte[])branchQualifier.clone();
  }

  public int getFormatId() {
    return m_formatId;
  }

  public byte[] getGlobalTransactionId() {
    return (byte[])m_globalTransactionId.clone();
  }

  public byte[] getBranchQualifier() {
    return (byte[])m_branchQualifier.clone();
  }

  /**
   * Two Xids of any classes are equal when format id, global id and branch qualifier are.
   */
  public static boolean equals(Xid xid1, Xid xid2) {
    if (xid1 == xid2)
      return true;
    if (xid1 == null || xid2 == null)
      return false;
    return xid1.getFormatId() == xid2.getFormatId()
      && Arrays.equals(xid1.getGlobalTransactionId(), xid2.getGlobalTransactionId())
      && Arrays.equals(xid1.getBranchQualifier(), xid2.getBranchQualifier());
  }

  public boolean equals(Object o) {
    return (o instanceof Xid) && equals(this, (Xid)o);
  }

  /**
   * From the content, so that any Xid with the same content hashes alike.
   */
  public int hashCode() {
    return Arrays.hashCode(m_globalTransactionId) + m_formatId
      + Arrays.hashCode(m_branchQualifier);
  }
}
