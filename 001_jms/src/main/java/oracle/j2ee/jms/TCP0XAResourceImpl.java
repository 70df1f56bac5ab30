/*
 * XAResource that forwards every transaction-branch call to the remote connection together with a
 * resource token, obtained in TCP0XASessionImpl.getXAResource. It holds no transaction state
 * itself; prepare votes, recovered Xids and timeouts are returned straight from the remote calls.
 * Identity checks between resources also go to the remote side.
 */
package oracle.j2ee.jms;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public final class TCP0XAResourceImpl implements XAResource
{
    /**
     * Sent with every forwarded call; getToken exposes it to isSameRM on another instance.
     */
    final String token;
    final TCP0RemoteConnection tcpRemoteConnection;

    TCP0XAResourceImpl(String token, TCP0RemoteConnection tcpRemoteConnection) {
        this.token = token;
        this.tcpRemoteConnection = tcpRemoteConnection;
    }

    /**
     * @see javax.transaction.xa.XAResource#commit(javax.transaction.xa.Xid, boolean)
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
       // onePhase is passed through as given.
       tcpRemoteConnection.rmCommit(this.token, xid, onePhase);
    }

    /**
     * @see javax.transaction.xa.XAResource#end(javax.transaction.xa.Xid, int)
     */
    public void end(Xid xid, int flags) throws XAException {
        // Flags are passed through unchanged; no flag is checked here.
        tcpRemoteConnection.end(this.token, xid, flags);
    }

    /**
     * @see javax.transaction.xa.XAResource#forget(javax.transaction.xa.Xid)
     */
    public void forget(Xid xid) throws XAException {
        tcpRemoteConnection.forget(this.token, xid);
    }

    /**
     * @see javax.transaction.xa.XAResource#getTransactionTimeout()
     */
    public int getTransactionTimeout() throws XAException {
        return tcpRemoteConnection.getTransactionTimeout(this.token);
    }

    /**
     * @see javax.transaction.xa.XAResource#isSameRM(javax.transaction.xa.XAResource)
     */
    public boolean isSameRM(XAResource xares) throws XAException {
        // A resource of any other type, or null, is not the same. Sameness is decided remotely
        // from the two tokens, not by comparing them here.
        return xares instanceof TCP0XAResourceImpl
            && tcpRemoteConnection.isSameRM(this.token, ((TCP0XAResourceImpl)xares).getToken());
    }

    /**
     * @see javax.transaction.xa.XAResource#prepare(javax.transaction.xa.Xid)
     */
    public int prepare(Xid xid) throws XAException {
        // Per the XA contract the int is the prepare vote, returned as the remote call gives it.
        return tcpRemoteConnection.rmPrepare(this.token, xid);
    }

    /**
     * @see javax.transaction.xa.XAResource#recover(int)
     */
    public Xid[] recover(int flag) throws XAException {
        // The scan flag is passed through and the remote array is returned as is.
        return tcpRemoteConnection.rmRecover(this.token, flag);
    }

    /**
     * @see javax.transaction.xa.XAResource#rollback(javax.transaction.xa.Xid)
     */
    public void rollback(Xid xid) throws XAException {
    	tcpRemoteConnection.rmRollback(this.token, xid);
    }

    /**
     * @see javax.transaction.xa.XAResource#setTransactionTimeout(int)
     */
    public boolean setTransactionTimeout(int seconds) throws XAException {
        // Per the XA contract the boolean says whether the timeout was set.
        return tcpRemoteConnection.setTransactionTimeout(this.token, seconds);
    }

    /**
     * @see javax.transaction.xa.XAResource#start(javax.transaction.xa.Xid, int)
     */
    public void start(Xid xid, int flags) throws XAException {
        tcpRemoteConnection.rmStart(this.token, xid, flags);
    }
    
    /**
     * Get this XAResource's token
     * @return the token.
     */
    String getToken()
    {
        // Package-private, so only classes in this package, such as isSameRM, read it.
        return this.token;
    }
}
