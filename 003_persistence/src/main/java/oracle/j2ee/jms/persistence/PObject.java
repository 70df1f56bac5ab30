/*
 * Represents one object held by a PEngine and turns each create, write, deroot and read into a
 * request object submitted to that engine, so callers never change stored state directly.
 * Write-style requests carry a circular doubly linked list of micro operations, headed by the
 * request's own microOpList sentinel. They get a fresh autoTxid when no transaction is given and
 * the change touches references or is large enough. Reads hand back the submitted request itself
 * as the future. A separate count of external holders submits a XRefCountHitZero request when it
 * drops to zero, and getType decodes the first eight cached bytes as a big-endian long.
 */
package oracle.j2ee.jms.persistence;

import java.util.TreeSet;

public final class PObject
{
    private final PEngine pEngine;

    //Number of external users (namely Agent subclasses) who care about the
    //object. This count does not include any references from other objects.
    private int uiXrefCount;

    PEngine.ObjectOp cos, tos;

    ReferenceSet crs, trs;

    //8 Byte cache of 64bit Object Type ID
    static final int BYTES_CACHE_SIZE = 8;

    ByteSet cbs, tbs;

    int referenceCount;

    long id;

    boolean root, holdRoot, dead;

    PObject tPrev, tNext;

    public Object userData;

    void incXRef() {
        ++uiXrefCount;
    }

    public void decXRef() {
        // Only the step from one to zero submits a request, so an object created with xref true,
        // which starts at 1, needs exactly one call here to notify the engine.
        if (--uiXrefCount == 0) {
            PEngine.XRefCountHitZero req = new PEngine.XRefCountHitZero();
            req.obj = this;
            pEngine.submit(req);
        }
    }

    public static PObject createPObject(PObject[] refs, byte[] bytes,
                                        PTransaction trans, boolean root,
                                        boolean xref, PEngine pEngine) {
        // The id comes from the same newId source that also supplies autoTxid values.
        return createPObject(refs, bytes, trans, root, xref, pEngine,
                             pEngine.newId());
    }

    static PObject createPObject(PObject[] refs, byte[] bytes,
                                 PTransaction trans, boolean root,
                                 boolean xref, PEngine pEngine,
                                 long id) {
        PObject result = new PObject(pEngine);
        result.id = id;
        result.uiXrefCount = xref ? 1 : 0;

        PEngine.ObjectRequest req = new PEngine.ObjectRequest();
        // With trans null, an autoTxid is set if refs is non-null (even an empty array) or bytes
        // is longer than 16; for example, 16 bytes and no refs leaves autoTxid unset.
        req.trans = trans;
        //auto transaction
        if (trans == null &&
            (refs != null || (bytes != null && bytes.length > 16)))
            req.autoTxid = pEngine.newId();
        req.obj = result;

        PEngine.MicroOp list = req.microOpList;
        // Self-linking the sentinel makes an empty ring, which stays empty when neither refs nor
        // bytes has any elements.
        list.prev = list;
        list.next = list;

        if (refs != null && refs.length != 0) {
            PEngine.ReferencesMicroOp microOp =
            new PEngine.ReferencesMicroOp();
            microOp.index = 0;
            microOp.references = refs;

            // The references op becomes the only element, so it always precedes a bytes op added
            // next.
            list.prev = microOp;
            list.next = microOp;
            microOp.prev = list;
            microOp.next = list;
        }
        if (bytes != null && bytes.length != 0) {
            PEngine.BytesMicroOpRequest microOp =
            new PEngine.BytesMicroOpRequest(bytes);
            microOp.index = 0;

            // Inserting before the sentinel appends at the tail; with both inputs the ring runs
            // sentinel, references, bytes, sentinel.
            PEngine.MicroOp prev = list.prev;
            prev.next = microOp;
            microOp.prev = prev;
            microOp.next = list;
            list.prev = microOp;
        }

        req.create = true;
        req.root = root;
        req.createWithXref = xref;

        pEngine.submit(req);
        return result;
    }

    /**
     * Engine-backed objects start with a self-linked ObjectOp ring and an empty ReferenceSet and
     * ByteSet; tos, trs and tbs stay null until assigned, which getType checks.
     */
    PObject(PEngine pEngine) {
        this.pEngine = pEngine;
        cos = new PEngine.ObjectOp();
        cos.oPrev = cos;
        cos.oNext = cos;
        crs = new ReferenceSet();
        cbs = new ByteSet();
    }

    /**
     * Leaves pEngine and all rings and sets null, so submitting a request or calling getType on
     * such an object throws NullPointerException.
     */
    PObject() {
        pEngine = null;
    }

    public void writeBytes(long index, byte[] bytes, PTransaction trans) {
        // An empty array returns before any request is built; a null array throws on its length.
        if (bytes.length == 0) {
            return;
        }
        PEngine.BytesMicroOpRequest wb =
        new PEngine.BytesMicroOpRequest(bytes);
        wb.index = index;

        PEngine.ObjectRequest req = new PEngine.ObjectRequest();
        req.trans = trans;
        // Unlike writeReferences, which gets an autoTxid whenever trans is null, a write of 16
        // bytes or fewer without a transaction gets none.
        if (trans == null && bytes.length > 16)
            req.autoTxid = pEngine.newId();
        req.obj = this;

        PEngine.MicroOp list = req.microOpList;

        list.prev = wb;
        list.next = wb;
        wb.prev = list;
        wb.next = list;

        pEngine.submit(req);
    }

    public void writeReferences(long index, PObject[] refs,
                                PTransaction trans) {
        if (refs.length == 0) {
            return;
        }
        PEngine.ReferencesMicroOp wr = new PEngine.ReferencesMicroOp();
        wr.index = index;
        wr.references = refs;

        PEngine.ObjectRequest req = new PEngine.ObjectRequest();
        req.trans = trans;
        if (trans == null)
            req.autoTxid = pEngine.newId();
        req.obj = this;

        PEngine.MicroOp list = req.microOpList;

        list.prev = wr;
        list.next = wr;
        wr.prev = list;
        wr.next = list;

        pEngine.submit(req);
    }

    /**
     * Sends an ObjectRequest with an empty micro-op ring and no create flag.
     */
    public void deroot(PTransaction trans) {
        PEngine.ObjectRequest req = new PEngine.ObjectRequest();
        req.trans = trans;
        if (trans == null)
            req.autoTxid = pEngine.newId();
        req.obj = this;

        PEngine.MicroOp list = req.microOpList;

        list.prev = list;
        list.next = list;

        pEngine.submit(req);
    }

    public FutureBytes readBytesAsync(long index, int count) {
        PEngine.ReadBytesRequest req = new PEngine.ReadBytesRequest();
        req.obj = this;
        req.index = index;
        req.count = count;
        // The destination array is sized up front, so a negative count throws
        // NegativeArraySizeException before anything is submitted.
        req.bytes = new byte[count];
        req.pendingReads = 1;
        pEngine.submit(req);
        // The request doubles as the future, so the returned bytes are whatever the engine fills
        // into req.bytes.
        return req;
    }

    public byte[] readBytes(long index, int count) {
        // Calls get on the future at once instead of handing it to the caller.
        return readBytesAsync(index, count).get();
    }

    public FutureReferences readReferencesAsync(long index, int count) {
        PEngine.ReadReferencesRequest req = new PEngine.ReadReferencesRequest();
        req.obj = this;
        req.index = index;
        req.count = count;
        req.references = new PObject[count];
        pEngine.submit(req);
        return req;
    }

    public PObject[] readReferences(long index, int count) {
        return readReferencesAsync(index, count).get();
    }

    public static interface FutureBytes {
        public byte[] get();
    }

    public static interface FutureReferences {
        public PObject[] get();
    }

    static class ReferenceSet {
        //offset ordered nano op set
        final TreeSet nanoOps =
        new TreeSet(PEngine.nanoOpComparator);
    }

    static class ByteSet {
        //offset ordered nano op set
        final TreeSet nanoOps =
        new TreeSet(PEngine.nanoOpComparator);

        /**
         * Holds the first BYTES_CACHE_SIZE bytes of the object, which getType decodes.
         */
        final byte[] cache = new byte[BYTES_CACHE_SIZE];
    }

    /**
     * When tbs is null, the cbs cache is used directly. Otherwise a copy is taken: of the tbs
     * cache if cbs has no nano ops, else of the cbs cache.
     */
    long getType() {
        byte[] type;

        if (tbs == null) {
            type = cbs.cache;
        } else {
            type = new byte[BYTES_CACHE_SIZE];
            if (cbs.nanoOps.isEmpty()) {
                if (tbs != null) {
                    System.arraycopy(tbs.cache, 0, type, 0, PObject.BYTES_CACHE_SIZE);
                }
            } else {
                System.arraycopy(cbs.cache, 0, type, 0, PObject.BYTES_CACHE_SIZE);
            }
        }

        // Masking with 0xffL stops sign extension, and byte 0 is the most significant; for
        // example, bytes 00 00 00 00 00 00 01 02 give 258.
        return (((type[0] & 0xffL) << 56) | ((type[1] & 0xffL) << 48)
                | ((type[2] & 0xffL) << 40) | ((type[3] & 0xffL) << 32)
                | ((type[4] & 0xffL) << 24) | ((type[5] & 0xffL) << 16)
                | ((type[6] & 0xffL) << 8) | (type[7] & 0xffL));
    }
}
