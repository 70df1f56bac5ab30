package oracle.j2ee.jms.persistence;

/**
 * A transaction of the persistence engine. Writes that pass it are held as pending until the
 * transaction is committed or rolled back; a prepared transaction that was neither comes back
 * in the engine's startup state.
 */
public final class PTransaction {

    final long txid;

    /**
     * Set by the engine when the prepare record is written; null until then.
     */
    PEngine.PrepareOp prepareOp;

    /**
     * Sentinels of the circular lists of the transaction's pending ops and enlisted objects.
     */
    final PEngine.PendingOp pendingOpList = new PEngine.PendingOp();
    final PObject enlistedObjectList = new PObject();

    PTransaction(long txid) {
        this.txid = txid;
        pendingOpList.tPrev = pendingOpList;
        pendingOpList.tNext = pendingOpList;
        enlistedObjectList.tPrev = enlistedObjectList;
        enlistedObjectList.tNext = enlistedObjectList;
    }

    /**
     * A new transaction, its id taken from the engine's object ids.
     */
    public PTransaction(PEngine pEngine) {
        this(pEngine.newId());
    }

    /**
     * Queues the prepare; transInfo comes back with the transaction in the startup state. Call
     * pEngine.sync() to make it durable.
     */
    public void prepare(PEngine pEngine, byte[] transInfo) {
        PEngine.PrepareRequest req = new PEngine.PrepareRequest();
        req.trans = this;
        req.transInfo = transInfo;
        pEngine.submit(req);
    }

    public void commit(PEngine pEngine) {
        PEngine.CommitRequest req = new PEngine.CommitRequest();
        req.trans = this;
        pEngine.submit(req);
    }

    public void rollback(PEngine pEngine) {
        PEngine.RollbackRequest req = new PEngine.RollbackRequest();
        req.trans = this;
        pEngine.submit(req);
    }

}
