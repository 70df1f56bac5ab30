/*
 * Keeps persistent objects and transactions as an append-only log of records inside a ByteStore,
 * and tracks which of those bytes are still live. Caller threads put requests on a queue: object
 * edits, prepares, commits, rollbacks, reads and syncs. A single engine thread in run() drains the
 * queue and encodes each write into a slice of a block in a 1 MiB segment; a group of blocks is
 * flushed together, and then every waiting sync is released. In memory, each object's byte and
 * reference spaces are sets of nano-ops pointing at the micro-ops of the records that last wrote
 * each range, and each segment counts its live bytes, so records that are overwritten, dead or
 * resolved lower that count. Segments with low counts are cleaned by rewriting their live records
 * into one free segment. A may-be-in-use bitmap, kept in two alternating copies in segment 0, lets
 * startup skip unused segments while it rebuilds this state by replaying every valid block.
 */
package oracle.j2ee.jms.persistence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.j2ee.jms.hostServices.ByteStore;
import oracle.j2ee.jms.util.Time;

/**
   The low-level persistence manager.  This is responsible for keeping track of the memory usage
   on disk of the objects that are part of a persistent topology.
*/

public final class PEngine
    implements Runnable {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DEBUG PREFERENCES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final boolean ENABLE_DISK_ACCESS = true;
    private static final boolean ENABLE_DISK_FLUSH = true;
    private static final boolean ENABLE_RECOVERY_CODE = true;
    private static final boolean STATS = true;

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_ALLOC = false;
    private static final boolean DEBUG_OP_FORGET = false;
    private static final boolean DEBUG_LOG = false;
    private static final boolean DEBUG_STARTUP_LOG = false;
    private static final boolean DEBUG_RESERVATION_COMPLIANCE = false;
    private static final boolean DEBUG_OP_ALIGNMENT = false;
    private static final boolean TEMP_DEBUG = false;
    private static final boolean DEBUG_BITMAP = false;
    private static final boolean DEBUG_GROW_SHRINK = false;
    int debug_reserved_bytes_left;

    private static final boolean USER_DEBUG                  = false;
    private static final boolean DEBUG_PRECONDITIONS         = false;
    private static final boolean DEBUG_POSTCONDITIONS        = false;
    private static final int     DEBUG_INVARIANT_PERIOD      =  1; // num of flushes per invariant recheck
    private static final long    DEBUG_STARTUP_START         = 0;  // in # records read, set end smaller to disble
    private static final long    DEBUG_STARTUP_END           = Long.MAX_VALUE;


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final int BITS_PER_BYTE = 8;

    /**
     * A file position shifted right by 20 gives its segment index, so position 0x300010 lies in
     * segment 3.
     */
    private static final int SEGMENT_SHIFT = 20;
    private static final int SEGMENT_SIZE = 1 << SEGMENT_SHIFT;         // 1 MB

    /**
     * Masks a file position down to its offset within its segment; 0x10 in the example above.
     */
    private static final int SEGMENT_MASK = SEGMENT_SIZE - 1;
    private static final long SEGMENT_SIZE_L = (long) SEGMENT_SIZE;

    private static final int NEW_SEGMENT_THRESHOLD = 64 * 1024;

    private static final int MAX_RECORD_SIZE = 128 * 1024;
    private static final int FIRST_SEGMENT = 1;

    private static final int CLEANUP_RESERVE = 1; // in segments

    private static final boolean JOIN_SYNCS = true;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // STATISTICS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private long stats_flush_time;
    private long stats_max_flush_time;
    private long stats_flush_count;
    private long stats_read_time;
    private long stats_max_read_time;
    private long stats_read_bytes;
    private long stats_max_read_bytes;
    private long stats_read_count;
    private long stats_write_time;
    private long stats_max_write_time;
    private long stats_write_bytes;
    private long stats_max_write_bytes;
    private long stats_write_count;
    private long stats_file_growth_time;
    private long stats_max_file_growth_time;
    private long stats_file_growth_count;
    private long stats_file_shrink_time;
    private long stats_max_file_shrink_time;
    private long stats_file_shrink_count;
    private long stats_map_time;
    private long stats_max_map_time;
    private long stats_map_bytes;
    private long stats_max_map_bytes;
    private long stats_map_count;


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // HELPER CLASSES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    static private class SegmentUtilizationComparator implements Comparator {

        /**
         * Orders by live byte count, then by index, so two segments with equal utilization still
         * stay distinct in a sorted set.
         */
        public int compare(Object o1, Object o2) {
            Segment s1 = (Segment) o1, s2 = (Segment) o2;
            int result = s1.utilization - s2.utilization;
            if (result == 0) {
                result = s1.index - s2.index;
            }
            return result;
        }

    };

    static private class SegmentComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            // Compares by index alone, so a probe such as new Segment(i, null) finds or bounds the
            // segment with that index in freeAndReady and freeButNotReady, although it is a
            // different object.
            return ((Segment)o1).index - ((Segment)o2).index;
        }

    };

    static private class SliceComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            // Orders slices by the first number of their range, and slices with equal starts
            // compare equal. A slice whose start changes must therefore leave any sorted set
            // before the change and rejoin it afterwards, as the left merge in cleanSegments and
            // the NEXT case of attemptMerge do.
            long temp = ((Slice)o1).start - ((Slice)o2).start;
            if (temp < 0L) return -1; else if (temp > 0L) return 1; else return 0;
        }

    };

    /**
     * Wraps a HashMap keyed by boxed longs. It holds the id-to-object, id-to-transaction,
     * type-to-set and crypt maps that exist only while startup runs.
     */
    private static class LongMap {

        private final HashMap map = new HashMap();

        void put(long key, Object value) {
            map.put(new Long(key), value);
        }

        Object get(long key) {
            return map.get(new Long(key));
        }

        void remove(long key) {
            map.remove(new Long(key));
        }

        /**
         * Casts every value to PObject, so it is called only on the maps that hold objects; the
         * order of the result follows the HashMap.
         */
        PObject[] getObjects() {
            PObject[] result = new PObject[map.size()];
            int i = 0;
            for (Iterator iter = map.values().iterator(); iter.hasNext(); ) {
                result[i++] = (PObject) iter.next();
            }
            return result;
        }

        /**
         * Same as getObjects, for the id-to-transaction map.
         */
        PTransaction[] getTransactions() {
            PTransaction[] result = new PTransaction[map.size()];
            int i = 0;
            for (Iterator iter = map.values().iterator(); iter.hasNext(); ) {
                result[i++] = (PTransaction) iter.next();
            }
            return result;
        }

    }

    private static class InternalReadRequestComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            // Sorts pending raw reads by source file position, so resolveReads can merge
            // neighbouring reads into one store read. The id tie-break keeps two reads of the same
            // position as separate entries instead of letting the set drop one.
            long temp = ((InternalReadRequest)o1).sourceFilePos - ((InternalReadRequest)o2).sourceFilePos;
            if (temp < 0L) return -1; else if (temp > 0L) return 1;
            temp = ((InternalReadRequest)o1).id - ((InternalReadRequest)o2).id;
            if (temp < 0L) return -1; else if (temp > 0L) return 1;
            return 0;
        }

    };

    private static class NanoOpComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // Nano-op sets are keyed by index alone, so a set holds at most one nano-op per index.
            // Lookups use a scratch NanoOp with only the index filled in.
            long temp = ((NanoOp)o1).index - ((NanoOp)o2).index;
            if (temp < 0L) return -1; else if (temp > 0L) return 1; else return 0;
        }
    };

    private static class CleanRangeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // Orders the ranges queued for zeroing by start, which lets addCleanRange find the
            // ranges just before and just after a new one.
            long temp = ((CleanRange)o1).start - ((CleanRange)o2).start;
            if (temp < 0L) return -1; else if (temp > 0L) return 1; else return 0;
        }
    };


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // STARTUP INFO
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static final class StartupState extends StartupCommon {
        /**
         * Prepared transactions recovered by replay, one entry per transaction with its enlisted
         * objects; the inherited arrays describe the objects that no transaction holds.
         */
        public TransactedState[] transacted;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // REQUESTS/OPS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    abstract static class Request {
        /**
         * Requests form a singly linked chain through next, from the oldest (requestQueueTail) to
         * the newest (requestQueueHead).
         */
        Request next;
        /**
         * Each subclass calls back the matching process overload, so run() dispatches every
         * request without type tests.
         */
        abstract void process(PEngine engine);
    }

    /**
     * A write to one object. Callers fill it, and the engine thread encodes it as one record, or
     * as several chunks when it is large, then applies it to the object's in-memory state.
     */
    static final class ObjectRequest
        extends Request {

        void process(PEngine engine) {engine.process(this);}

        /**
         * Null for a non-transacted write. autoTxid is the transaction id used when a
         * non-transacted write is too large for one record and goes out as several chunks under an
         * automatic transaction.
         */
        PTransaction trans;
        long autoTxid;
        PObject obj;
        /**
         * Sentinel of the circular list of micro-ops to apply. process(ObjectRequest) relinks
         * these nodes into the op or chunks it creates instead of copying them.
         */
        final MicroOp microOpList = new MicroOp();
        /**
         * create writes a CREATE record instead of an EDIT; createWithXref adds one reference to
         * the new object's count; root is the root flag written to the record.
         */
        boolean create, createWithXref, root;

    }

    /**
     * A read of count bytes from index of obj into bytes at offset. The caller blocks in get()
     * until the engine thread has copied every piece, from the cache or from the store.
     */
    static final class ReadBytesRequest
        extends ReadRequest
        implements PObject.FutureBytes, ReadWaiter {

        void process(PEngine engine) {engine.process(this);}

        /**
         * Destination array; its offset and range come from ReadRequest.
         */
        byte[] bytes;
        /**
         * Number of raw reads not yet copied into bytes. get() returns once it reaches zero.
         */
        int pendingReads;

        /**
         * Blocks the caller until every queued raw read has been copied into bytes.
         */
        public synchronized byte[] get() {
            while (pendingReads != 0) Time.wait(this);
            return bytes;
        }

        /**
         * Called on the engine thread once per completed piece. Only the step from 1 to 0 takes
         * the lock and wakes the reader; the other decrements happen on the engine thread alone.
         */
        public void decPendingReads() {
            if (pendingReads == 1) {
                synchronized(this) {
                    pendingReads--;
                    notify();
                }
            } else pendingReads--;
        }

    }

    /**
     * Ends a transaction by writing a commit record and moving its pending state into the
     * committed state.
     */
    static final class CommitRequest
        extends TransactedRequest {

        void process(PEngine engine) {engine.process(this);}

    }

    /**
     * In-memory record of a PREPARE: the transaction it prepared and the caller's opaque info,
     * which is kept for the startup state.
     */
    static final class PrepareOp
        extends Op {

        PrepareOp() {}

        /**
         * trans owns this op through trans.prepareOp; transInfo may be null and is then written
         * with length 0.
         */
        PTransaction trans;
        byte[] transInfo;

        /**
         * 13 bytes of header, transaction id and info length, plus the info itself; a 50-byte info
         * gives 63.
         */
        int fileSize() {
            int temp = RECORD_FS_HEADER + RECORD_FS_TRANSACTION_ID + RECORD_FS_TRANSINFO_COUNT;
            if (transInfo != null) temp += transInfo.length;
            return temp;
        }

        /**
         * The header byte is PREPARE (4) with the 0x80 transaction bit, which replay reads back as
         * the signed value -124. Returning false tells a cleaning rewrite to keep this op in the
         * new slice after writing it.
         */
        boolean write(PEngine pEngine) {
            pEngine.reserve(fileSize());
            pEngine.putByte((byte)(RECORD_TYPE_PREPARE | RECORD_INCLUDES_TRANSACTION_ID));
            pEngine.putLong(trans.txid);
            if (transInfo != null) {
                pEngine.putInt(transInfo.length);
                pEngine.putBytes(transInfo);
            } else pEngine.putInt(0);
            return false;
        }
    }

    /**
     * Lets a caller wait until everything queued before it is durable.
     */
    public static final class SyncRequest
        extends Request {

        void process(PEngine engine) {engine.process(this);}

        /**
         * Set by the engine thread under this object's lock once the group holding earlier writes
         * has been flushed, or at once if no group was open.
         */
        boolean syncFinished;

        /**
         * Blocks until syncFinished is set; the loop guards against wakeups before that.
         */
        public synchronized void waitOnSync() {
            while (! syncFinished) Time.wait(this);
        }

    }

    /**
     * Asks the engine thread to hand over the state recovered by replay and to end startup.
     */
    private static final class ReadStartupStateRequest
        extends Request {

        void process(PEngine engine) {engine.process(this);}

        /**
         * Null until the engine thread fills it and notifies.
         */
        StartupState state;

    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // GENERAL VARIABLES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final long LARGEST_ID_ID = 1;
    /**
     * Id 1 is kept back for the object that stores the id allotment, so newId starts issuing at 2.
     */
    private static final long LARGEST_RESERVED_ID = 1;

    /**
     * Guards the id_ fields below. newId runs on caller threads, and startup restores the fields
     * under the same lock.
     */
    private final Object id_lock = new Object();
    /**
     * Ids come in allotments. id_end is the last id whose allotment end is already persisted,
     * id_trigger is the point past which the next end is persisted ahead of need, and the
     * allotment half-size doubles each time id_end moves.
     */
    private long id_half_alloc = 128; // next allocation is 256
    private long id_next = 2; // next object ID to be issued
    private long id_end = LARGEST_ID_ID; // small enough to trigger effectively at startup
    private long id_trigger = LARGEST_ID_ID; // small enough to trigger immediately at startup
    /**
     * The sync submitted after the latest allotment end was written. newId waits on it before
     * issuing any id past id_end.
     */
    private SyncRequest id_syncRequest;
    /**
     * The persistent object with id 1, whose bytes 8 to 15 hold the persisted allotment end; null
     * until the first allotment on a fresh store or until startup finds it.
     */
    private PObject id_object;
    /**
     * The 16-byte content of that object. Bytes 8 to 15 hold the allotment end in big-endian
     * order, and startup reads all 16 bytes back into this array.
     */
    private final byte[] id_bytes = new byte[16];

    /**
     * Guards the request queue fields. The engine thread waits on this lock when it has nothing to
     * do.
     */
    private final Object requestQueueLock = new Object();
    private boolean requestQueueOpen;
    /**
     * requestQueueHead is the newest request and requestQueueTail the oldest. run() takes the
     * whole chain from the tail and follows next.
     */
    private Request requestQueueHead, requestQueueTail;

    /**
     * Sync requests waiting for the open group to be flushed, linked through next, oldest at
     * syncListTail and newest at syncListHead.
     */
    private SyncRequest syncListHead;
    private SyncRequest syncListTail;

    private final ByteStore byteStore;

    /**
     * File ranges to be zeroed at the end of startup: invalid sectors that still carry a block
     * number, and the blocks of an incomplete final group.
     */
    final TreeSet cleanRanges = new TreeSet(new CleanRangeComparator());

    /**
     * Set once startup has finished or the store has been recreated, and cleared by a shutdown
     * request; run() loops while it is true.
     */
    boolean open;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // RECORD FORMAT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final byte RECORD_TYPE_CREATE = 0;
    private static final byte RECORD_TYPE_EDIT = 1;
    private static final byte RECORD_TYPE_OBITUARY = 2;
    // space for 1 more value
    private static final byte RECORD_TYPE_PREPARE = 4;
    private static final byte RECORD_TYPE_COMMIT = 5;
    private static final byte RECORD_TYPE_ROLLBACK = 6;
    private static final byte RECORD_TYPE_ALIGN = 7;
    /**
     * Evaluates to 7, so the low three bits of a record header give its type.
     */
    private static final byte RECORD_TYPE_MASK = RECORD_TYPE_CREATE | RECORD_TYPE_EDIT | RECORD_TYPE_OBITUARY | RECORD_TYPE_PREPARE | RECORD_TYPE_COMMIT | RECORD_TYPE_ROLLBACK | RECORD_TYPE_ALIGN;
    /**
     * 0x38: bits that must be zero in an object record header, or replay treats the file as
     * corrupt.
     */
    private static final byte RECORD_RESERVED_BITS = 56;
    private static final byte RECORD_ROOT_STATUS = 64;
    /**
     * 0x80 as a byte. With it set the header byte is negative, and an 8-byte transaction id
     * follows the header.
     */
    private static final byte RECORD_INCLUDES_TRANSACTION_ID = -128;

    /**
       The payload of a record should generally begin with the transaction ID, if included.
    */

    // file segment
    private static final int RECORD_FS_HEADER = 1;
    private static final int RECORD_FS_TRANSACTION_ID = 8; // present if depends on transaction
    private static final int RECORD_FS_OBJECT_ID = 8; // present if create or edit
    private static final int RECORD_FS_TRANSINFO_COUNT = 4;

    /**
       The payload of a COMMIT or ROLLBACK is the transaction ID; that of an OBITUARY is the object ID.
    */

    // file segment
    private static final int COMMIT_FS_SIZE = RECORD_FS_HEADER + RECORD_FS_TRANSACTION_ID;
    /**
     * Commit, rollback and obituary records are each 9 bytes: one header byte and one 8-byte id.
     */
    private static final int ROLLBACK_FS_SIZE = RECORD_FS_HEADER + RECORD_FS_TRANSACTION_ID;
    private static final int OBITUARY_FS_SIZE = RECORD_FS_HEADER + RECORD_FS_OBJECT_ID;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MICROOP FORMAT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final byte MICROOP_BYTE_SPACE = 0;
    /**
     * Byte-space micro-op headers are even and reference-space ones odd; editCore and the rewrite
     * in cleanSegments test bit 0 to choose the set.
     */
    private static final byte MICROOP_REF_SPACE = 1;
    private static final byte MICROOP_FREE = 2;
    // space for 1 more value
    private static final byte MICROOP_END = 4;
    /**
     * Only the low three bits of a micro-op header carry meaning, and replay rejects any header
     * that has other bits set.
     */
    private static final byte MICROOP_RESERVED_BITS = -8;

    // file segment
    private static final int MICROOP_FS_HEADER = 1;
    private static final int MICROOP_FS_INDEX = 8;
    private static final int MICROOP_FS_COUNT = 8;
    private static final int MICROOP_FS_REF = 8;

    // BYTEOP      = MICROOP_FS_HEADER MICROOP_FS_INDEX MICROOP_FS_COUNT N(MICROOP_FS_COUNT)
    // NONBYTEOP   = MICROOP_FS_HEADER MICROOP_FS_INDEX                 MICROOP_FS_REF
    // REWRITEOP   = MICROOP_FS_HEADER MICROOP_FS_INDEX MICROOP_FS_COUNT MICROOP_FS_REF    N(MICROOP_FS_COUNT)

    private static final int MICROOP_FS_BASE = MICROOP_FS_HEADER + MICROOP_FS_INDEX + MICROOP_FS_COUNT;
    /**
     * The 10 bytes charged for the fixed part of a non-transacted object record are the header
     * byte, the 8-byte object id and the MICROOP_END byte. The transacted form adds an 8-byte
     * transaction id, giving 18. Each micro-op then adds MICROOP_FS_BASE, 17 bytes of header,
     * index and count, plus its payload.
     */
    private static final int NONTRANSACTED_OBJECTOP_FS_BASE = 10;
    private static final int TRANSACTED_OBJECTOP_FS_BASE = 18;
    private final CommitRequest commitAutoTrans = new CommitRequest();
    /**
     * Scratch request reused for every chunk of an oversized write; only the engine thread touches
     * it.
     */
    private final ObjectRequest objectSubRequest = new ObjectRequest();


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // OBJECT MANAGEMENT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final boolean TRACE_WRITES = false;
    /**
     * Terminator of the singly linked segment lists built through Segment.mark. It is non-null, so
     * mark == null still means a segment is on no list.
     */
    private static final Segment END_OF_SEGMENT_LIST = new Segment(-1, null);
    /**
     * Terminator of the morgue list, which links dead objects through tNext.
     */
    private static PObject END_OF_OBJECT_LIST = new PObject();

    /**
     * Objects registered dead whose ops and references processDead has not yet released.
     */
    private PObject morgue = END_OF_OBJECT_LIST;
    /**
     * Ring of dead objects, linked through tPrev and tNext, whose obituary record has not yet been
     * written; null when empty.
     */
    private PObject crypt = null;

    /**
     * True from the start of run() until a ReadStartupStateRequest is processed. While it is set,
     * the id maps below are kept up to date by editCore, registerDeath and processDead.
     */
    boolean startingUp;
    LongMap id2transaction;
    LongMap id2object;
    LongMap type2objectSet;
    /**
     * Dead objects seen during replay whose obituary record has not been read yet, so a later
     * obituary can still be matched to them.
     */
    LongMap id2cryptObject;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // STATUS SUPPORT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static PrepareOp USER_DEBUG_TRANSACTION_ENDED = new PrepareOp();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DISK MANAGEMENT / INITIALIZATION
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private int blockBytesLeft;
    /**
     * Written into every sector header and checked by sectorValid; it is always 0 here.
     */
    private final long storeId;
    /**
     * Number of the next data block. Every sector of a block carries it in both header and footer,
     * which is how startup detects torn blocks.
     */
    private long blockNumber = 1;
    /**
     * Highest number used so far in the slice-number space. reserve gives each new block's first
     * slice the next number.
     */
    private long sliceSpaceEnd;
    /**
     * Position of the current block within its group, starting at 0. startup uses it to walk back
     * to the first block of a group.
     */
    private int blockIndex;
    private int numSlicesInCurrentBlock;
    /**
     * Holds the block being assembled, laid out exactly as it will be written at
     * currentSegmentPos, sector formatting included.
     */
    private final byte[] writeBuffer = new byte[SEGMENT_SIZE];
    /**
     * Holds raw file data: a whole segment during startup, or the span of merged reads inside
     * resolveReads.
     */
    private final byte[] readBuffer = new byte[SEGMENT_SIZE];

    private static final int MAGIC                = 0x3FE1F8;
    private static final int VERSION              = 0;

    /**
     * Field sizes of the sector header; the offsets below are built from them.
     */
    private static final int SECTOR_FS_BLOCK_NUMBER = 8;
    private static final int SECTOR_FS_MAGIC = 3;
    private static final int SECTOR_FS_FILE_VERSION = 1;
    private static final int SECTOR_FS_INDEX = 3;
    private static final int SECTOR_FS_SIZE = 1;
    private static final int SECTOR_FS_STORE_ID = 8;

    /**
     * The offsets give a 24-byte sector header: block number at 0, magic at 8, version at 11,
     * sector index at 12, size code at 15 and store id at 16.
     */
    private static final int SECTOR_FO_BLOCK_NUMBER = 0;
    private static final int SECTOR_FO_MAGIC = SECTOR_FO_BLOCK_NUMBER + SECTOR_FS_BLOCK_NUMBER;
    private static final int SECTOR_FO_FILE_VERSION = SECTOR_FO_MAGIC + SECTOR_FS_MAGIC;
    private static final int SECTOR_FO_INDEX = SECTOR_FO_FILE_VERSION + SECTOR_FS_FILE_VERSION;
    private static final int SECTOR_FO_SIZE = SECTOR_FO_INDEX + SECTOR_FS_INDEX;
    private static final int SECTOR_FO_STORE_ID = SECTOR_FO_SIZE + SECTOR_FS_SIZE;
    private static final int SECTOR_FS_HEADER = SECTOR_FO_STORE_ID + SECTOR_FS_STORE_ID;

    /**
     * Each sector ends with an 8-byte copy of the block number. Header and footer together cost 32
     * bytes, so a 512-byte sector carries 480 payload bytes.
     */
    private static final int SECTOR_FS_FOOTER = 8;
    private static final int SECTOR_FS_FORMATTING = 32;

    /**
     * sectorSizeCode is the smallest n with 2^n at least sectorSize, 9 for 512, and is stored in
     * every sector header.
     */
    private final int sectorSize, sectorSizeCode;
    /**
     * The wb positions index writeBuffer and the rb positions index readBuffer. Each footer
     * position marks where the current sector's payload ends.
     */
    private int sectorIndex, rbPos, wbPos, wbSectorFooterPos, rbSectorFooterPos;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SLICES, BLOCKS AND SECTORS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // These constants refer to the number of bytes in the indicated source beginning the given destination offset.
    // For example,
    //     SLICE_FS_SIZE represents the number of bytes in a file source that start at SLICE_FO_SIZE in a slice destination offset
    // However, the point of all this is that if you change the field layout, you only need to changes these constants.

    // slice source offsets (filesystem)
    private static final int SLICE_FS_START = 8;
    /**
     * A slice header is start (8 bytes), end (8) and the payload size in logical bytes (4), 20
     * bytes in all.
     */
    private static final int SLICE_FS_END = 8;
    private static final int SLICE_FS_SIZE = 4;

    // slice destination offsets
    private static final int SLICE_FO_START = 0;
    private static final int SLICE_FO_END = 8;
    private static final int SLICE_FO_SIZE = 16;

    // file source
    private static final int SLICE_FS_HEADER = SLICE_FS_START + SLICE_FS_END + SLICE_FS_SIZE;

    /**
     * writeBuffer position of the current slice's size field, filled in by patchSlice once the
     * slice's length is known.
     */
    private int sliceSizePos;

    /**
     * Values for the hash format byte; putBlockStart writes zero there, and blockValid requires
     * zero.
     */
    private static final byte HASH_NONE = 0;
    private static final byte HASH_CRC32 = 1;
    private static final byte HASH_ADLER32 = 2;

    /**
     * The last block of a flushed group carries END_OF_GROUP, and a bitmap block carries both
     * flags.
     */
    private static final int BLOCKFLAG_END_OF_GROUP = 1;
    private static final int BLOCKFLAG_BITMAP = 2;
    private static final int BLOCKFLAG_UNUSED_BITS = ~(BLOCKFLAG_END_OF_GROUP | BLOCKFLAG_BITMAP);

    // block source offsets (filesystem)
    private static final int BLOCK_FS_BLOCK_INDEX = 4;
    /**
     * The block header follows the sector header and adds 24 bytes, so slice data in a block's
     * first sector starts at 48.
     */
    private static final int BLOCK_FS_FLAGS = 4;
    private static final int BLOCK_FS_HASH = 4;
    private static final int BLOCK_FS_INV_HASH = 4;
    private static final int BLOCK_FS_SECTOR_COUNT = 3; // unsigned
    private static final int BLOCK_FS_HASH_FORMAT = 1; // unsigned
    private static final int BLOCK_FS_SLICE_COUNT = 4; // unsigned

    // block destination offsets
    private static final int BLOCK_FO_BLOCK_INDEX = SECTOR_FS_HEADER;
    /**
     * Block header fields sit after the 24-byte sector header: index at 24, flags at 28, hash at
     * 32, inverse hash at 36, a 3-byte sector count at 40, the hash format at 43 and the slice
     * count at 44.
     */
    private static final int BLOCK_FO_FLAGS = BLOCK_FO_BLOCK_INDEX + BLOCK_FS_BLOCK_INDEX;
    private static final int BLOCK_FO_HASH = BLOCK_FO_FLAGS + BLOCK_FS_FLAGS;
    private static final int BLOCK_FO_INV_HASH = BLOCK_FO_HASH + BLOCK_FS_HASH;
    private static final int BLOCK_FO_SECTOR_COUNT = BLOCK_FO_INV_HASH + BLOCK_FS_INV_HASH;
    private static final int BLOCK_FO_HASH_FORMAT = BLOCK_FO_SECTOR_COUNT + BLOCK_FS_SECTOR_COUNT;
    private static final int BLOCK_FO_SLICE_COUNT = BLOCK_FO_HASH_FORMAT + BLOCK_FS_HASH_FORMAT;

    // file source
    private static final int BLOCK_FS_HEADER = BLOCK_FS_BLOCK_INDEX + BLOCK_FS_FLAGS + BLOCK_FS_HASH + BLOCK_FS_INV_HASH + BLOCK_FS_SECTOR_COUNT + BLOCK_FS_HASH_FORMAT + BLOCK_FS_SLICE_COUNT;

    /**
     * Value of Slice.end once the slice's range has been taken over by a rewritten slice.
     */
    private static final long SLICE_SUBSUMED = -1;
    private static final int OBJECT_OP_REWRITE = -1;

    /**
     * Shared comparator that the byte and reference sets of each object use for their nano-ops.
     */
    static final NanoOpComparator nanoOpComparator = new NanoOpComparator();

    /**
     * Raw reads queued by resolveReads and by cleanSegments; resolveReads performs them and then
     * clears the set.
     */
    private final TreeSet pendingReads = new TreeSet(new InternalReadRequestComparator());
    private long nextInternalReadRequestId;
    /**
     * Byte reads waiting for resolveReads, pushed newest-first through next.
     */
    private ReadBytesRequest readRequests;

    /**
     * Value of targetFileSize while no shrink is planned.
     */
    private static final int NOT_SHRINKING = Integer.MAX_VALUE;
    /**
     * Segment count the file is to shrink to; while it is set, segments at or past it are kept out
     * of use.
     */
    private int targetFileSize = NOT_SHRINKING;
    /**
     * Set by maintainMayBeInUseBitmap once nothing at or past targetFileSize holds data;
     * maintainByteStoreSize then truncates.
     */
    private boolean readyToShrink;
    private boolean needEvacuation;

    /**
     * Byte offsets in segment 0 of the two bitmap copies, 512 KiB and 768 KiB. Writes alternate
     * between them, so the copy last written intact is never the one being overwritten.
     */
    private static final long BITMAP0_POS = 524288L;
    private static final long BITMAP1_POS = 786432L;
    /**
     * Which copy was last loaded or written; writeBitmap writes to the other one.
     */
    int currentBitmap;
    /**
     * Block number for the next bitmap write, counted apart from data block numbers.
     */
    long bitmapBlockNumber = 1;

    private static final SliceComparator sliceComparator = new SliceComparator();
    /**
     * Slices holding no ops, keyed by start; attemptMerge and cleanSegments absorb them into
     * neighbours.
     */
    private final TreeSet emptySlices = new TreeSet(sliceComparator);

    private static final SegmentComparator segmentComparator = new SegmentComparator();
    private static final SegmentUtilizationComparator segmentUtilizationComparator = new SegmentUtilizationComparator();
    /**
     * Free segments that reserve may select without first rewriting the bitmap, because the bitmap
     * already marks them as possibly in use.
     */
    private final TreeSet freeAndReady = new TreeSet(segmentComparator);
    /**
     * Free segments the bitmap marks unused. Startup skips them, so one must move to freeAndReady,
     * followed by a bitmap write, before any data goes into it.
     */
    private final TreeSet freeButNotReady = new TreeSet(segmentComparator);
    private final ArrayList lockedSegments = new ArrayList();
    /**
     * Count of non-current segments whose utilization is at or below utilizationThreshold;
     * timeToClean compares it with a limit.
     */
    private int lowUtilizationCount;

    /**
     * Entry i holds segment i while it holds live data, and null otherwise. Entry 0 stands for the
     * metadata segment with the bitmaps; the length is the file size in segments.
     */
    private Segment[] segmentMap;
    private Segment currentSegment;
    /**
     * File position where the next block will be written; endBlock advances it by each block's
     * size.
     */
    private long currentSegmentPos;
    /**
     * True from the first block of a group until the flush that ends the group.
     */
    private boolean inGroup;
    private Block currentBlock;
    private Slice currentSlice;
    /**
     * Cleaning budget left unspent by earlier gatherLaundry calls, which lets a later call clean a
     * fuller segment.
     */
    private int cleanupBudgetSurplus;

    /**
     * Payload bytes a segment can hold, (1 MiB / sectorSize) * (sectorSize - 32), which is 983040
     * for 512-byte sectors.
     */
    final long maxUtilization;
    final long utilizationThreshold;
    final long cleanupBudget;

    /**
     * Read in the static block from system properties. The defaults are 10 and 15 percent and then
     * 16, 32, 16, 32 and 32 for the minimum logical allocation, logical deallocation, physical
     * allocation, physical deallocation and physical size.
     */
    private static final int UTILIZATION_THRESHOLD_PERCENT;
    private static final int CLEANUP_BUDGET_PERCENT;
    private static final int MIN_LOGICAL_ALLOC;
    private static final int MIN_LOGICAL_DEALLOC;
    private static final int MIN_PHYSICAL_ALLOC;
    private static final int MIN_PHYSICAL_DEALLOC;
    private static final int MIN_PHYSICAL_SIZE;

    private static final boolean DISABLE_NEW_CODE;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // READ SUPPORT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final int MAX_READ_GAP = 128 * 1024;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // OPERATION QUEUE CONSISTENCY CHECKS (FOR DEBUGGING)
    ////////////////////////////////////////////////////////////////////////////////////////////////

    int debug_invariant_count;
    static final boolean NOISY_DEBUG = USER_DEBUG;
    HashSet debugOpForgetSet = new HashSet();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // OPERATION CONSISTENCY CHECKS (FOR DEBUGGING)
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private long debugLogSegmentPos;
    private int debugLogReadPos, debugLogEndOfSector;

    long debug_record_align = 0;

    static {
        // Defaults: the minimum deallocations are twice the allocations, and the minimum physical
        // size equals the physical deallocation, 32 segments.
        int utilizationPercent, cleanupBudgetPercent,
            minLogicalAlloc, minPhysicalAlloc, minLogicalDealloc, minPhysicalDealloc, minPhysicalSize;
        utilizationPercent = 10;
        cleanupBudgetPercent = 15;
        minLogicalAlloc = 16;
        minPhysicalAlloc = 16;
        minLogicalDealloc = minLogicalAlloc * 2;
        minPhysicalDealloc = minPhysicalAlloc * 2;
        minPhysicalSize = minPhysicalDealloc;

        // Each value may be overridden by a system property. Values out of range or not numeric
        // fall back to the default, with a printed message.
        UTILIZATION_THRESHOLD_PERCENT =
            getOption("oracle.j2ee.jms.unsupportedOptions.utilizationThreshold",
                      utilizationPercent, 1, new Integer(100));
        CLEANUP_BUDGET_PERCENT =
            getOption("oracle.j2ee.jms.unsupportedOptions.cleanupBudget",
                      cleanupBudgetPercent, 1, new Integer(100));
        MIN_LOGICAL_ALLOC =
            getOption("oracle.j2ee.jms.unsupportedOptions.minLogicalAlloc",
                      minLogicalAlloc, 1, null);
        MIN_LOGICAL_DEALLOC =
            getOption("oracle.j2ee.jms.unsupportedOptions.minLogicalDealloc",
                      minLogicalDealloc, 1, null);
        MIN_PHYSICAL_ALLOC =
            getOption("oracle.j2ee.jms.unsupportedOptions.minPhysicalAlloc",
                      minPhysicalAlloc, 1, null);
        MIN_PHYSICAL_DEALLOC =
            getOption("oracle.j2ee.jms.unsupportedOptions.minPhysicalDealloc",
                      minPhysicalDealloc, 1, null);
        MIN_PHYSICAL_SIZE =
            getOption("oracle.j2ee.jms.unsupportedOptions.minPhysicalSize",
                      minPhysicalSize, 1, null);

        DISABLE_NEW_CODE = false;
    }

    /**
     * Hands out object ids from allotments. Each allotment end is persisted in object 1 and synced
     * before any id up to it is issued, so after a restart, which resumes at the persisted end +
     * 1, no issued id is handed out again.
     */
    public long newId() {
        synchronized (id_lock) {
            // Starting from next 2, end 1, trigger 1 and half 128, the first call sets the trigger
            // to 129 and persists 257, then waits for the sync and sets end 257 and half 256. At
            // 130 the end 769 is persisted ahead; issuing 258 waits for that sync, then sets end
            // 769 and half 512.
            if (id_next > id_trigger) {
                // we've exceeded a threshold on the number of available IDs

                // move the trigger to half of the current allotment past the current end...
                id_trigger = id_end + id_half_alloc;
                // ... and persist an end that lies a further half allotment beyond it
                long target_end = id_trigger + id_half_alloc;
                // convert to 8 bytes and store in the persistent integer object
                int high = (int)(target_end >> 32);
                // Big-endian split of target_end into bytes 8 to 15; startup reassembles it the
                // same way.
                int low = (int)target_end;
                id_bytes[8] = (byte)(high >> 24);
                id_bytes[9] = (byte)(high >> 16);
                id_bytes[10] = (byte)(high >> 8);
                id_bytes[11] = (byte)high;
                id_bytes[12] = (byte)(low >> 24);
                id_bytes[13] = (byte)(low >> 16);
                id_bytes[14] = (byte)(low >> 8);
                id_bytes[15] = (byte)low;
                // make sure we've got the object
                if (id_object == null) {
                    // On a fresh store the first allotment creates the id object with the whole
                    // 16-byte array as its content.
                    id_object = PObject.createPObject(null, id_bytes, null, true, false, this, LARGEST_RESERVED_ID);
                } else {
                    // the object exists already, overwrite the prior threshold
                    byte[] temp_bytes = new byte[8];
                    for (int i = 0; i < 8; ++i) {temp_bytes[i] = id_bytes[8 + i];}
                    // Later allotments rewrite only bytes 8 to 15 of the existing object.
                    id_object.writeBytes(8L, temp_bytes, null);
                }
                // synchronize our write of the object now (so that we can generate IDs from the new allotment)
                id_syncRequest = new SyncRequest();
                // This sync completes once the group that holds the write has been flushed.
                submit(id_syncRequest);
            }
            // when we reach the end of the allotment, the persisted threshold must be synced first
            if (id_next > id_end) {
                // so sync the object...
                id_syncRequest.waitOnSync();
                id_syncRequest = null;
                // in order to adjust our end of resources
                id_end = id_trigger + id_half_alloc;
                // and then also double our allocation chunk size
                id_half_alloc <<= 1;
            }
            // Callers serialise on id_lock, including while one of them waits for the sync.
            return id_next++;
        }
    }

    /**
     * Blocks until the engine thread has answered a ReadStartupStateRequest; looping on state
     * guards against wakeups before it is set.
     */
    public StartupState getStartupState() {
        ReadStartupStateRequest request = new ReadStartupStateRequest();
        submit(request);
        synchronized(request) {
            while (request.state == null) Time.wait(request);
            return request.state;
        }
    }

    /**
     * Appends at the newest end of the queue. The engine thread is woken only when the queue was
     * empty, because a non-empty queue has either already woken it or has not yet been taken.
     */
    public void submit(Request request) {
        request.next = null;
        synchronized (requestQueueLock) {
            if (requestQueueHead != null) {
                // requestQueueHead is the newest request, so the new one is linked after it.
                requestQueueHead.next = request;
            } else {
                requestQueueTail = request;
                requestQueueLock.notify(); // ok to do this inside lock
            }
            requestQueueHead = request;
        }
    }


  /**
   * Halts the calling thread through error(), so replay never continues past a record it judged
   * corrupt.
   */
  private void fileCorrupt() { 
    error("todo: say file is too corrupt to continue"); 
  }

  /**
   * Derives the per-segment limits from the sector size. With 512-byte sectors, maxUtilization is
   * 983040, utilizationThreshold 98304 (10 percent, rounded) and cleanupBudget 147456 (15
   * percent).
   */
  public PEngine(ByteStore byteStore, int sectorSize) {
    this.byteStore = byteStore;
    this.sectorSize = sectorSize;
    maxUtilization = SEGMENT_SIZE
      / sectorSize
      * (sectorSize - SECTOR_FS_FORMATTING);
    utilizationThreshold = (int)((UTILIZATION_THRESHOLD_PERCENT * maxUtilization + 50L) / 100L);
    cleanupBudget = (int)((CLEANUP_BUDGET_PERCENT * maxUtilization + 50L) / 100L);
    storeId = 0;
    
    // determine sectorSizeCode
    int temp;
    // Finds the smallest exponent whose power of two reaches sectorSize: 9 for 512, 12 for 4096.
    for (temp = 1; sectorSize > (1<<temp); temp++) {}
    sectorSizeCode = (byte)temp;
    requestQueueOpen = true;
  }





  /**
   * A bytes write as it arrives from a caller or from replay, with its payload in bytes[offset,
   * offset + count). editCore replaces it with a BytesMicroOp that keeps no payload, only the
   * payload's offset within its segment.
   */
  static final class BytesMicroOpRequest 
  extends MicroOp {
    byte[] bytes;
    /**
     * Offset within its segment of the payload's first byte; write() sets it at run time and
     * startupPass2 sets it during replay.
     */
    int segmentOffset;
    int offset;
    int count;
    BytesMicroOpRequest() { }

    BytesMicroOpRequest(byte[] bytes) {
      this.bytes = bytes;
      count = bytes.length;
    }

    byte getHeader() { return MICROOP_BYTE_SPACE; }

    long getCount() {
      return count;
    }

    // header byte, index and count, followed by the bytes
    int fileSize() {
      return MICROOP_FS_BASE + count;
    }

    /**
     * Keeps the first maxFrontSize - 17 payload bytes here and links a new node after this one
     * holding the rest, with index and offset advanced to match. With count 200000 and
     * maxFrontSize 131054, the front keeps 131037 bytes and the back the other 68963.
     */
    void split(int maxFrontSize) {
      int frontCount = maxFrontSize - MICROOP_FS_BASE;
      BytesMicroOpRequest back = new BytesMicroOpRequest();
      back.index = index + frontCount;
      back.bytes = bytes;
      back.offset = offset + frontCount;
      back.count = count - frontCount;
      back.next = next;
      back.prev = this;
      next.prev = back;
      next = back;
      count = frontCount;
    }
  }

  /**
   * Waits until everything submitted before it is flushed. When the newest queued request is
   * already a SyncRequest, the caller shares it instead of queueing another, so back-to-back syncs
   * cost one flush.
   */
  public void sync() {
    SyncRequest request = new SyncRequest();
    synchronized (requestQueueLock) {
      if (requestQueueHead != null) {
        // a pending sync request at the head can be shared
        if (requestQueueHead instanceof SyncRequest) {
          request = (SyncRequest)requestQueueHead;
        } else {
          requestQueueHead.next = request;
        }
      } else {
        requestQueueTail = request;
        requestQueueLock.notify();
      }
      requestQueueHead = request;
    }
    synchronized (request) {
      while (!request.syncFinished) {
        Time.wait(request);
      }
    }
  }

  /**
   * Queues a shutdown and waits until the engine thread has flushed and stopped.
   */
  public void shutdown() {
    ShutdownRequest request = new ShutdownRequest();
    submit(request);
    synchronized (request) {
      while (!request.shutdownFinished) {
        Time.wait(request);
      }
    }
  }

  /**
   * Loads the bitmap from segment 0, scans the possibly used segments for valid blocks (pass 1),
   * then replays their records in slice order (pass 2).
   */
  private void startup() {
    try {
      // Segment 0 holds both bitmap copies; a failed read is only printed, and both copies then
      // fail validation.
      byteStore.read(readBuffer, 0L, SEGMENT_SIZE);
    } catch (IOException e) {
      System.out.println("********** IOException **********");
      e.printStackTrace(System.out);
    }

    // two bitmap copies are kept; use the valid one with the higher block number
    boolean bitmap0Valid = bitmapValid(524288);
    boolean bitmap1Valid = bitmapValid(786432);
    long blockNumber0 = getLong(524288);
    long blockNumber1 = getLong(786432);
    if (bitmap0Valid && (!bitmap1Valid || blockNumber0 > blockNumber1)) {
      currentBitmap = 0;
      bitmapBlockNumber = blockNumber0 + 1L;
      loadBitmap(524288);
    } else if (bitmap1Valid && (!bitmap0Valid || blockNumber1 > blockNumber0)) {
      currentBitmap = 1;
      bitmapBlockNumber = blockNumber1 + 1L;
      loadBitmap(786432);
    } else {
      // No valid bitmap: every whole segment is scanned. currentBitmap is set to 1 so that the
      // first bitmap write goes to the copy at 512 KiB.
      int segmentCount = (int)(byteStore.getLength() / SEGMENT_SIZE_L);
      if (segmentCount * SEGMENT_SIZE_L != byteStore.getLength()) {
        new Throwable("todo: say unable to determine if partial segment contains critical data")
          .printStackTrace(System.out);
      }
      System.out.println("todo: say need to scan entire persistence store, startup may be slower than usual");
      segmentMap = new Segment[segmentCount];
      freeButNotReady.clear();
      currentBitmap = 1;
      bitmapBlockNumber = 1L;
    }

    // Pass 1 leaves the surviving slices keyed by start. The last one's end is the highest slice
    // number in use, and reserve continues from it.
    TreeSet slices = new TreeSet(new StartupSliceComparator());
    startupPass1(slices);
    if (!slices.isEmpty()) {
      StartupSlice slice = (StartupSlice)slices.last();
      sliceSpaceEnd = slice.end;
    }
    startupPass2(slices);
    invariantHook();
  }

  /**
   * Rebuilds blocks, slices, ops, objects and transactions by replaying every record of every
   * slice in start order, charging each segment for the records it holds. Afterwards it settles
   * object deaths, fills the free sets, zeroes the clean ranges and restores the id allotment.
   */
  private void startupPass2(TreeSet slices) {
    // File position of the segment currently in readBuffer, so consecutive slices of one segment
    // cost a single read.
    long loadedSegment = -1L;
    id2cryptObject = new LongMap();

    Iterator iter = slices.iterator();
    while (iter.hasNext()) {
      StartupSlice slice = (StartupSlice)iter.next();
      currentSlice = new Slice();
      currentSlice.start = slice.start;
      currentSlice.end = slice.end;

      // Slices of one block share one Block, created when the first of them is replayed; a Segment
      // is created the same way on first use.
      currentBlock = slice.block.block;
      if (currentBlock == null) {
        currentBlock = new Block();
        slice.block.block = currentBlock;
        int sIndex = (int)(slice.filePos >> SEGMENT_SHIFT);
        currentSegment = segmentMap[sIndex];
        if (currentSegment == null) {
          currentSegment = new Segment(sIndex, this);
          segmentMap[sIndex] = currentSegment;
        }
        Block blockList = currentSegment.blockList;
        Block oldLastBlock = blockList.prev;
        oldLastBlock.next = currentBlock;
        currentBlock.prev = oldLastBlock;
        currentBlock.next = blockList;
        blockList.prev = currentBlock;
        // A negative argument adds to the segment's live bytes: 24 here for the block header, and
        // 20 below for each slice header.
        currentSegment.decUtilization(-BLOCK_FS_HEADER);
        currentBlock.segment = currentSegment;
      } else {
        currentSegment = currentBlock.segment;
      }

      Slice sliceList = currentBlock.sliceList;
      Slice oldLastSlice = sliceList.bPrev;
      oldLastSlice.bNext = currentSlice;
      currentSlice.bPrev = oldLastSlice;
      currentSlice.bNext = sliceList;
      sliceList.bPrev = currentSlice;
      currentSegment.decUtilization(-SLICE_FS_HEADER);
      currentSlice.block = currentBlock;

      // A slice's data starts after its 20-byte header, past any sector footer the header crosses;
      // the segment is the 1 MiB-aligned base of that point. For example, filePos 0x100FD0 gives
      // 0x100FE4, so segmentPos is 0x100000 and rbPos is 0xFE4. Slices come in start order, so a
      // segment is reread only when the next slice lies in a different one.
      long dataPos = (slice.filePos & ~SEGMENT_MASK) + logical2raw((int)(slice.filePos & SEGMENT_MASK), SLICE_FS_HEADER, false);
      long segmentPos = dataPos & ~SEGMENT_MASK;
      if (segmentPos != loadedSegment) {
        try {
          byteStore.read(readBuffer, segmentPos, SEGMENT_SIZE);
        } catch (IOException e) {
          System.out.println("********** IOException **********");
          e.printStackTrace(System.out);
          error("persistence store read failed");
        }
        loadedSegment = segmentPos;
      }
      rbPos = (int)(dataPos & SEGMENT_MASK);
      rbSectorFooterPos = (rbPos / sectorSize + 1) * sectorSize - SECTOR_FS_FOOTER;
      // Raw exclusive end of the slice payload. With endRange true, a payload that ends exactly on
      // a sector's payload end stops at that footer rather than past it.
      int sliceEndPos = logical2raw(rbPos, slice.size, true);

      sliceLoop:
      while (rbPos < sliceEndPos) {
        // Each record begins with a header byte. getByte returns it sign-extended, so records with
        // the transaction bit show up as negative case values.
        int header = getByte();
        switch (header) {
          // PREPARE with the transaction bit. The transaction may already exist, because its
          // pending records were read first.
          case -124: {
            // prepare
            invariantHook();
            long txid = getLong();
            int size = getInt();
            // A transaction is created the first time any of its records is seen.
            PTransaction trans = (PTransaction)id2transaction.get(txid);
            if (trans == null) {
              trans = new PTransaction(txid);
              id2transaction.put(txid, trans);
            }
            PrepareOp prepareOp = new PrepareOp();
            trans.prepareOp = prepareOp;
            prepareOp.trans = trans;
            prepareOp.transInfo = getBytes(size);
            // Live bytes: 13 plus the info length, as PrepareOp.fileSize computes.
            currentSegment.decUtilization(-(13 + prepareOp.transInfo.length));
            prepareOp.addTo(currentSlice);
            invariantHook();
            continue;
          }
          // COMMIT with the transaction bit. A commit for a transaction that no remaining record
          // mentions is skipped and not charged.
          case -123: {
            // commit
            invariantHook();
            long txid = getLong();
            PTransaction trans = (PTransaction)id2transaction.get(txid);
            if (trans != null) {
              currentSegment.decUtilization(-COMMIT_FS_SIZE);
              CommitOp commitOp = new CommitOp(trans.txid);
              commitCore(commitOp, trans);
            }
            invariantHook();
            continue;
          }
          // ROLLBACK with the transaction bit, handled like the commit above.
          case -122: {
            // rollback
            invariantHook();
            long txid = getLong();
            PTransaction trans = (PTransaction)id2transaction.get(txid);
            if (trans != null) {
              currentSegment.decUtilization(-ROLLBACK_FS_SIZE);
              rollbackCore(trans);
            }
            invariantHook();
            continue;
          }
          // An obituary for a live object first kills it, which places it in the crypt. An id that
          // is neither live nor in the crypt is skipped and not charged.
          case RECORD_TYPE_OBITUARY: {
            // obituary
            invariantHook();
            long objectid = getLong();
            PObject obj = (PObject)id2object.get(objectid);
            if (obj != null) {
              registerDeath(obj);
              processDead();
            } else {
              obj = (PObject)id2cryptObject.get(objectid);
              if (obj == null) {
                continue;
              }
            }
            id2cryptObject.remove(objectid);
            currentSegment.decUtilization(-OBITUARY_FS_SIZE);
            // Removes the object from the crypt and keeps or releases the 9 obituary bytes exactly
            // as obituaryCore does at run time.
            obituaryCore(obj);
            invariantHook();
            continue;
          }
          default: {
            // object op: low bits give the type, 0x40 marks a root, the sign bit a transaction id
            invariantHook();
            int type = header & RECORD_TYPE_MASK;
            // Only CREATE and EDIT are valid here, and only with the reserved bits clear.
            if (type != RECORD_TYPE_CREATE && type != RECORD_TYPE_EDIT || (header & RECORD_RESERVED_BITS) != 0) {
              fileCorrupt();
            }
            ObjectRequest request = new ObjectRequest();
            request.create = type == RECORD_TYPE_CREATE;
            // Replay gives every created object one extra reference, dropped after all slices are
            // read, so no reference change read before the end can bring its count to zero.
            request.createWithXref = true;
            request.root = (header & RECORD_ROOT_STATUS) != 0;
            long txid = 0L;
            if ((header & RECORD_INCLUDES_TRANSACTION_ID) != 0) {
              txid = getLong();
            }
            long objectid = getLong();
            PObject obj = (PObject)id2object.get(objectid);
            if (obj == null) {
              if (!request.create) {
                // edit of an unknown object: skip its micro ops
                while (true) {
                  int opHeader = getByte();
                  if (opHeader == MICROOP_END) {
                    continue sliceLoop;
                  }
                  if ((opHeader & ~7) != 0) {
                    System.out.println(new StringBuffer().append("opHeader: ")
                      .append(Integer.toHexString(opHeader)).toString());
                    fileCorrupt();
                  }
                  long index = getLong();
                  long count = getLong();
                  if (count < 0L) {
                    fileCorrupt();
                  }
                  // Byte payloads are skipped by reading them, reference payloads by reading count
                  // 8-byte ids, and free micro-ops carry no payload. More than 131072 references
                  // in one micro-op counts as corruption.
                  switch (opHeader) {
                    case MICROOP_BYTE_SPACE: {
                      if (count > SEGMENT_SIZE_L) {
                        System.out.println(new StringBuffer().append("index: ")
                          .append(index).toString());
                        System.out.println(new StringBuffer().append("count: ")
                          .append(count).toString());
                        System.out.println(new StringBuffer().append("file offset: ")
                          .append(segmentPos + rbPos).toString());
                        fileCorrupt();
                      }
                      getBytes((int)count);
                      continue;
                    }
                    case MICROOP_REF_SPACE:
                      if (count > 131072L) {
                        fileCorrupt();
                      }
                      for (int i = 0; i < count; i++) {
                        getLong();
                      }
                      continue;
                    default:
                      continue;
                  }
                }
              }
              obj = new PObject(this);
              obj.id = objectid;
              id2object.put(objectid, obj);
            }
            request.obj = obj;
            if ((header & RECORD_INCLUDES_TRANSACTION_ID) != 0) {
              PTransaction trans = (PTransaction)id2transaction.get(txid);
              if (trans == null) {
                trans = new PTransaction(txid);
                id2transaction.put(txid, trans);
              }
              request.trans = trans;
            }

            // A transacted record becomes a PendingOp in its transaction until a later commit or
            // rollback record is replayed.
            ObjectOp op;
            if (request.trans == null) {
              op = new ObjectOp();
            } else {
              PendingOp pendingOp = new PendingOp();
              pendingOp.txid = txid;
              op = pendingOp;
            }

            // Fresh circular micro-op list for this op, filled in as the micro-ops are decoded.
            MicroOp list = new MicroOp();
            list.prev = list;
            list.next = list;
            // Charges the fixed part of the record, 10 or 18 bytes; the micro-op sizes are added
            // when MICROOP_END is reached.
            currentSegment.decUtilization(request.trans == null ? -NONTRANSACTED_OBJECTOP_FS_BASE : -TRANSACTED_OBJECTOP_FS_BASE);
            while (true) {
              int opHeader = getByte();
              if (opHeader == MICROOP_END) {
                // end of the op
                currentSegment.decUtilization(-op.fileSize);
                op.object = obj;
                op.microOpList = list;
                op.addTo(currentSlice);
                // A one-op list, so the record goes through editCore exactly as a run-time write
                // does.
                ObjectOp opList = new ObjectOp();
                opList.oPrev = op;
                opList.oNext = op;
                op.oPrev = opList;
                op.oNext = opList;
                editCore(request, opList);
                invariantHook();
                continue sliceLoop;
              }
              if ((opHeader & ~7) != 0) {
                System.out.println(new StringBuffer().append("opHeader: ")
                  .append(Integer.toHexString(opHeader)).toString());
                fileCorrupt();
              }
              long index = getLong();
              long count = getLong();
              if (count < 0L) {
                fileCorrupt();
              }
              MicroOp microOp;
              switch (opHeader) {
                case MICROOP_BYTE_SPACE: {
                  if (count > SEGMENT_SIZE_L) {
                    System.out.println(new StringBuffer().append("index: ").append(index)
                      .toString());
                    System.out.println(new StringBuffer().append("count: ").append(count)
                      .toString());
                    System.out.println(new StringBuffer().append("file offset: ")
                      .append(segmentPos + rbPos).toString());
                    fileCorrupt();
                  }
                  BytesMicroOpRequest bytesOp = new BytesMicroOpRequest();
                  // Steps over a footer first, so segmentOffset names the payload's first byte.
                  // The payload is also read into memory, because editCore copies its first 8
                  // bytes into the object's cache.
                  if (rbPos == rbSectorFooterPos) {
                    nextReadSector();
                  }
                  // readBuffer holds the whole segment from its start, so rbPos is also the offset
                  // within the segment.
                  bytesOp.segmentOffset = rbPos;
                  bytesOp.count = (int)count;
                  bytesOp.bytes = getBytes(bytesOp.count);
                  microOp = bytesOp;
                  break;
                }
                case MICROOP_REF_SPACE: {
                  if (count > 131072L) {
                    fileCorrupt();
                  }
                  ReferencesMicroOp refsOp = new ReferencesMicroOp();
                  PObject[] refs = new PObject[(int)count];
                  for (int i = 0; i < refs.length; i++) {
                    long refId = getLong();
                    if (refId != 0L) {
                      // An id no earlier record loaded is of an object that died and whose
                      // records were cleaned away; the record naming it is of an object that
                      // died too, or the reference is written over later, so it reads as null.
                      PObject ref = (PObject)id2object.get(refId);
                      refs[i] = ref;
                    }
                  }
                  refsOp.references = refs;
                  microOp = refsOp;
                  break;
                }
                // 2 is a free-bytes micro-op and the remaining value, 3, a free-references one;
                // both carry only index and count.
                case 2: {
                  FreeBytesMicroOp freeBytesOp = new FreeBytesMicroOp();
                  freeBytesOp.count = count;
                  microOp = freeBytesOp;
                  break;
                }
                default: {
                  FreeReferencesMicroOp freeRefsOp = new FreeReferencesMicroOp();
                  freeRefsOp.count = count;
                  microOp = freeRefsOp;
                  break;
                }
              }
              microOp.index = index;
              MicroOp prev = list.prev;
              prev.next = microOp;
              microOp.prev = prev;
              microOp.next = list;
              list.prev = microOp;
              microOp.op = op;
              // fileSize gathers the micro-op sizes only; the fixed part was charged separately
              // above.
              op.fileSize += microOp.fileSize();
            }
          }
        }
      }
      // Closes the slice; if it ended up with no ops it is merged with a neighbour or listed in
      // emptySlices.
      endSliceCore();
    }

    // Drops the replay reference each object received when it was created; objects left with no
    // references die now.
    PObject[] objects = id2object.getObjects();
    for (int i = 0; i < objects.length; i++) {
      PObject obj = objects[i];
      if (--obj.referenceCount == 0) {
        registerDeath(obj);
        processDead();
      }
    }
    invariantHook();

    // No segment is current after replay, so the next reserve selects one, and decUtilization
    // tracks low segments again for all the others.
    currentSegment = null;
    // Segments with no replayed data are free. Those the bitmap marked unused stay in
    // freeButNotReady, and the rest become freeAndReady.
    for (int i = 1; i < segmentMap.length; i++) {
      Segment segment = segmentMap[i];
      if (segment == null) {
        segment = new Segment(i, this);
        if (!freeButNotReady.contains(segment)) {
          freeAndReady.add(segment);
        }
      } else if (segment.utilization == 0) {
        error("need to do something here...");
      } else if (segment.utilization <= utilizationThreshold) {
        lowUtilizationCount++;
      }
    }
    invariantHook();

    // zero out the clean ranges
    if (!cleanRanges.isEmpty()) {
      // Zeroes the queued ranges so a later startup does not list those sectors again. A range
      // never spans a multiple of 1 MiB, so each fits the 1 MiB zero-filled writeBuffer.
      Arrays.fill(writeBuffer, (byte)0);
      Iterator iter1 = cleanRanges.iterator();
      while (true) {
        CleanRange range = (CleanRange)iter1.next();
        try {
          byteStore.write(writeBuffer, range.start, (int)(range.end - range.start));
          if (!iter1.hasNext()) {
            byteStore.flush();
            break;
          }
        } catch (IOException e) {
          System.out.println("********** IOException **********");
          e.printStackTrace(System.out);
          error("persistence store write failed");
        }
      }
    }
    // Writes obituaries for objects that died during replay, which also opens the first group of
    // this run.
    writeObituaries();
    invariantHook();

    // object 1 holds the id allocation state; bytes 8..15 are the end of the reserved range
    id_object = (PObject)id2object.get(1L);
    if (id_object != null) {
      // Reads the id object's 16 bytes through the normal read path, with id_bytes as destination,
      // and resolves the read at once.
      ReadBytesRequest request = new ReadBytesRequest();
      request.obj = id_object;
      request.count = 16;
      request.bytes = id_bytes;
      process(request);
      resolveReads();
      synchronized (id_lock) {
        int high = id_bytes[8] << 24 | (id_bytes[9] & 0xff) << 16 | (id_bytes[10] & 0xff) << 8
          | id_bytes[11] & 0xff;
        int low = id_bytes[12] << 24 | (id_bytes[13] & 0xff) << 16 | (id_bytes[14] & 0xff) << 8
          | id_bytes[15] & 0xff;
        // Issuing resumes just past the persisted end. Because id_next then exceeds id_trigger,
        // the first newId persists a new end and waits for its sync.
        id_end = (long)high << 32 | low & 0xffffffffL;
        id_next = id_end + 1L;
        id_trigger = id_end;
      }
    }
  }

  /**
   * Accepts a bitmap copy only if its block validates within its 256 KiB slot and its bit count
   * fits the block's payload, which is sectorCount * (sectorSize - 32) - 24 bytes of 8 bits each.
   */
  boolean bitmapValid(int pos) {
    if (!blockValid(pos, pos + 262144, 0, true)) {
      return false;
    }
    int bitCount = getInt(pos + BLOCK_FO_SLICE_COUNT);
    int sectorCount = getInt24(pos + BLOCK_FO_SECTOR_COUNT);
    int blockDataSize = sectorCount * (sectorSize - SECTOR_FS_FORMATTING) - BLOCK_FS_HEADER;
    return bitCount <= blockDataSize * 8;
  }
    /**
     * Equal to SEGMENT_SIZE; startup, cleaning and file resizing use it as the segment length.
     */
    private static final int BLOCK_SIZE = 1024 * 1024;
    /**
     * A chunk of an oversized write is closed instead of splitting a micro-op when fewer than 256
     * bytes would be left for it.
     */
    private static final int SLOP = 256;
    /**
     * Largest record process(ObjectRequest) writes in one piece: 1 MiB / 8 = 131072 bytes.
     */
    private static final int MAX_PAYLOAD_SIZE = BLOCK_SIZE / 8;
    
    /**
     * A half-open file range [start, end) to be zeroed.
     */
    private static class CleanRange {
	long start;
	long end;
    }
    /**
     * An op whose record carries a transaction id that a commit record resolves. Freeing it hands
     * its dependency on that commit record to its own segment, so the commit record stays live as
     * long as this record may still be replayed.
     */
    private static class CommittedOp extends ObjectOp {
        CommitOp commitOp;
        void free() {
            detachFromObject();
            {
                // In the same slice, or in another slice of the same segment (which is flagged),
                // the dependency is dropped now. Otherwise this op's segment keeps the commit op
                // on its cleanup list until it is cleaned.
                Slice commitOpSlice = commitOp.slice;
                if (commitOpSlice == slice) {
                    commitOp.cleanup();
                } else {
                    Segment segment = slice.block.segment;
                    if (commitOpSlice.block.segment == segment) {
                        commitOpSlice.needsSegmentCleanup = true;
                        commitOp.cleanup();
                    } else {
                        segment.cleanupList.add(commitOp);
                    }
                }
            }
            // Releases the 10 bytes of a non-transacted record; commitCore already released the
            // other 8 of the transacted header.
            forget(fileSize, NONTRANSACTED_OBJECTOP_FS_BASE);
        }
    }

    /**
     * Bit i, least significant first within each byte, is set when segment i may be in use, and a
     * clear bit puts the segment in freeButNotReady. The file is then trimmed to end after the
     * last possibly used segment: 10 bits with only segments 1 to 3 set, in a 20 MiB file, shrink
     * it to 4 MiB and drop free segments 4 to 10.
     */
    void loadBitmap(int pos) {
        int numBits = getInt(pos + BLOCK_FO_SLICE_COUNT);
        int endOfBitmapSector = pos + sectorSize - SECTOR_FS_FOOTER;
        pos += SECTOR_FS_HEADER + BLOCK_FS_HEADER;
        segmentMap = new Segment[1 + numBits];
        int bitCount = 0;
        int bitValue = 1;
        int value = 0;
        int lastMayBeInUse = -1;
        for (int i = 1; i < segmentMap.length; ++i) {
            if (bitCount == 0) {
                // skip the sector footer and the next sector's header
                if (pos == endOfBitmapSector) {
                    pos += SECTOR_FS_FORMATTING;
                    endOfBitmapSector += sectorSize;
                }
                value = readBuffer[pos++];
                bitValue = 1;
            }
            if ((bitValue & value) != 0) {
                lastMayBeInUse = i;
            } else {
                freeButNotReady.add(new Segment(i, this));
            }
            if (++bitCount == 8) {
                bitCount = 0;
            }
            bitValue <<= 1;
        }
        // Nothing to trim when the file length matches the map exactly.
        if (byteStore.getLength() == BLOCK_SIZE * (long) segmentMap.length) {
            return;
        }
        // No segment is in use, so the store is rebuilt from scratch.
        if (lastMayBeInUse == -1) {
            recreateByteStore();
            return;
        }
        long minEnd = (long) (lastMayBeInUse + 1) * BLOCK_SIZE;
        if (byteStore.getLength() >= minEnd) {
            if (byteStore.getLength() > minEnd) {
                shrinkByteStore(minEnd);
            }
            segmentMap = new Segment[lastMayBeInUse + 1];
            while (!freeButNotReady.isEmpty()) {
                Segment s = (Segment) freeButNotReady.last();
                if (s.index <= lastMayBeInUse) break;
                freeButNotReady.remove(s);
            }
        } else {
            new Throwable("todo: say potentially critical data is missing").printStackTrace(System.out);
        }
    }
    /**
     * Checks the block at readBuffer[pos]: a non-zero block number; every sector's header and
     * footer matching it with indexes in order; a plausible slice count; header fields as
     * putBlockStart writes them; and all sectors before end.
     */
    private boolean blockValid(int pos, int end, int bIndex, boolean bitmapBlock) {
        long bNumber = getLong(pos + SECTOR_FO_BLOCK_NUMBER);
        if (bNumber == 0) return false;
        if (!sectorValid(pos, bNumber, 0)) return false;
        {
            int sliceCount = getInt(pos + BLOCK_FO_SLICE_COUNT);
            // A block cannot hold more slices than a segment has sectors, 2048 for 512-byte
            // sectors.
            if (sliceCount > BLOCK_SIZE / sectorSize) {
                return false;
            }
        }
        {
            // Only the two low flag bits may be set. A bitmap block needs both, and any other
            // block must have bit 1 clear. The hash, inverse hash and hash format fields must be
            // zero, as putBlockStart writes them.
            int flags = getInt(pos + BLOCK_FO_FLAGS);
            if ((getInt(pos + BLOCK_FO_BLOCK_INDEX) != bIndex) ||
                ((flags & ~3) != 0) ||
                ((bitmapBlock? (flags & 3) != 3 : (flags & 2) != 0)) ||
                (getInt(pos + BLOCK_FO_HASH) != 0) ||
                (getInt(pos + BLOCK_FO_INV_HASH) != 0) ||
                readBuffer[pos + BLOCK_FO_HASH_FORMAT] != 0) {
                return false;
            }
        }
        {
            int sectorCount = getInt24(pos + BLOCK_FO_SECTOR_COUNT);
            // A block may not run past end: the segment's end for data blocks, the 256 KiB slot
            // for a bitmap.
            if (pos + sectorCount * sectorSize > end) {
                return false;
            }
            for (int i = 1; i < sectorCount; ++i) {
                if (!sectorValid(pos + i * sectorSize, bNumber, i)) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Queues one sector at a file position for zeroing.
     */
    private void addCleanSector(long pos) {
        addCleanRange(pos, pos + sectorSize);
    }
    /**
     * Adds [start, end) to cleanRanges, extending a range it touches or overlaps, but never
     * joining ranges at a multiple of 1 MiB. With 512-byte sectors, adding the sector at 0x100200
     * and then the one at 0x100400 leaves one range [0x100200, 0x100600).
     */
    private void addCleanRange(long start, long end) {
        CleanRange cr = new CleanRange();
	// A probe of start + 1 makes headSet include a range that begins exactly at start.
	cr.start = start + 1;
	SortedSet head = cleanRanges.headSet(cr);
	if (!head.isEmpty()) {
	    CleanRange crOld = (CleanRange) head.last();
            if (crOld.end >= end) {
		return;
	    } else if (crOld.end >= start &&
                       (start % BLOCK_SIZE) != 0) {
		crOld.end = end;
		return;
	    }
	}
	cr.start = start;
	// Next, a range that begins inside [start, end] is pulled back to start.
	SortedSet tail = cleanRanges.tailSet(cr);
	if (!tail.isEmpty()) {
	    CleanRange crOld = (CleanRange) tail.first();
	    if (crOld.start <= end &&
                (crOld.start % BLOCK_SIZE) != 0) {
		cleanRanges.remove(crOld);
		crOld.start = start;
		cleanRanges.add(crOld);
		return;
	    }
        }
	cr.start = start;
	cr.end = end;
	cleanRanges.add(cr);
    }
    /**
     * A group is valid when its last block has the end flag and, walking back, each earlier block
     * has the previous number and index and no end flag, down to index 0.
     */
    private boolean syncGroupValid(StartupBlock lastBlock, TreeSet blocks) {
        if (!lastBlock.endOfSyncGroup) {
            return false;
        }
        StartupBlock block = lastBlock;
        while (block.index != 0) {
            StartupBlock oldBlock = block;
            SortedSet head = blocks.headSet(oldBlock);
            if (head.isEmpty()) {
                return false;
            }
            block = (StartupBlock) head.last();
            if (block.number != oldBlock.number - 1 ||
                block.index != oldBlock.index - 1 ||
                block.endOfSyncGroup) {
                return false;
            }
        }
        return true;
    }
    /**
     * Collects every valid block in the possibly used segments, discards an incomplete final
     * group, and leaves in slices the newest slice for each part of the slice-number space.
     */
    private void startupPass1(TreeSet slices) {
        TreeSet blocks = new TreeSet(new StartupBlockComparator());
        {
            Iterator iter = freeButNotReady.iterator();
            // freeButNotReady is sorted by index, so one iterator walks it alongside i and skips
            // the segments the bitmap marks unused.
            int nextFreeButNotReady = iter.hasNext() ? ((Segment) iter.next()).index : -1;
            for (int i = 1; i < segmentMap.length; ++i) {
                if (nextFreeButNotReady == i) {
                    nextFreeButNotReady = iter.hasNext() ? ((Segment) iter.next()).index : -1;
                    continue;
                }
                {
                    try {
                        byteStore.read(readBuffer, i * (long) BLOCK_SIZE, BLOCK_SIZE);
                    } catch (IOException e) {
                        System.out.println("********** IOException **********");
                        e.printStackTrace(System.out);
                        error("persistence store read failed");
                    }
                }
                long segmentStart = i * (long) BLOCK_SIZE;
                final int sectorsPerSegment = BLOCK_SIZE / sectorSize;
                for (int sector = 0; sector < sectorsPerSegment; ) {
                    int pos = sector * sectorSize;
                    int bIndex = getInt(pos + BLOCK_FO_BLOCK_INDEX);
                    // Sectors that fail validation but carry a non-zero block number in header or
                    // footer are queued for zeroing; all-zero sectors are left alone.
                    if (!blockValid(pos, BLOCK_SIZE, bIndex, false)) {
                        long blockNumber1 = getLong(pos + SECTOR_FO_BLOCK_NUMBER);
                        long blockNumber2 = getLong(pos + sectorSize - SECTOR_FS_FOOTER);
                        if (blockNumber1 != 0 || blockNumber2 != 0) {
                            addCleanSector(segmentStart + pos);
                        }
                        ++sector;
                        continue;
                    }
                    long blockNumber = getLong(pos + SECTOR_FO_BLOCK_NUMBER);
                    int sectorCount = getInt24(pos + BLOCK_FO_SECTOR_COUNT);
                    {
                        int flags = getInt(pos + BLOCK_FO_FLAGS);
                        StartupBlock block = new StartupBlock();
                        block.filePos = segmentStart + pos;
                        block.number = blockNumber;
                        block.index = bIndex;
                        block.sectorCount = sectorCount;
                        block.endOfSyncGroup = (flags & BLOCKFLAG_END_OF_GROUP) != 0;
                        // Block numbers are unique in the store, so two valid blocks with the same
                        // number mean corruption.
                        if (blocks.contains(block)) {
                            fileCorrupt();
                        }
                        {
                            int sliceCount = getInt(pos + BLOCK_FO_SLICE_COUNT);
                            block.slices = new StartupSlice[sliceCount];
                            // Slice headers begin after the 48-byte block header. Each is read as
                            // start, end and size, and logical2raw then moves past that slice's
                            // data; the footer position follows it, for a next header that
                            // crosses a footer.
                            rbPos = pos + SECTOR_FS_HEADER + BLOCK_FS_HEADER;
                            rbSectorFooterPos = pos + sectorSize - SECTOR_FS_FOOTER;
                            for (int j = 0; j < sliceCount; ++j) {
                                StartupSlice slice = new StartupSlice();
                                slice.filePos = segmentStart + rbPos;
                                slice.start = getLong();
                                slice.end = getLong();
                                slice.size = getInt();
                                slice.block = block;
                                block.slices[j] = slice;
                                rbPos = logical2raw(rbPos, slice.size, false);
                                rbSectorFooterPos = (rbPos / sectorSize + 1) * sectorSize - SECTOR_FS_FOOTER;
                            }
                        }
                        blocks.add(block);
                        // Jumps over the block's sectors to the next position where a block could
                        // start.
                        sector += sectorCount;
                    }
                }
            }
        }
        if (blocks.isEmpty()) return;
        {
            StartupBlock lastBlock = (StartupBlock) blocks.last();
            // A complete final group sets the next block number just past it.
            if (syncGroupValid(lastBlock, blocks)) {
                blockNumber = lastBlock.number + 1;
            } else {
                // Incomplete: its blocks run from number - index to number; they are dropped,
                // queued for zeroing, and their numbers are reused. A last block 57 with index 2
                // drops 55 to 57, and block 54 must then end a valid group, making 55 the next
                // number.
                long firstBlockNumber = lastBlock.number - lastBlock.index;
                for (long i = firstBlockNumber; i <= lastBlock.number; ++i) {
                    StartupBlock start = new StartupBlock();
                    StartupBlock end = new StartupBlock();
                    start.number = i;
                    end.number = i + 1;
                    SortedSet set = blocks.subSet(start, end);
                    if (!set.isEmpty()) {
                        StartupBlock block = (StartupBlock) set.first();
                        blocks.remove(block);
                        addCleanRange(block.filePos, block.filePos + block.sectorCount * sectorSize);
                    }
                }
                // When the torn group begins at block 1 there is no earlier group to check, and
                // numbering restarts at 1.
                if (firstBlockNumber != 1) {
                    StartupBlock lastBlock2;
                    if (!blocks.isEmpty() &&
                        (lastBlock2 = (StartupBlock) blocks.last()).number + 1 == firstBlockNumber &&
                        syncGroupValid(lastBlock2, blocks)) {
                        blockNumber = lastBlock2.number + 1;
                    } else {
                        fileCorrupt();
                    }
                }
            }
        }
        // Blocks are visited in number order, so a newer block's slice replaces every older slice
        // inside its range. An older slice reaching past that range, or overlapping its start, is
        // corruption.
        for (Iterator iter = blocks.iterator(); iter.hasNext(); ) {
            StartupBlock block = (StartupBlock) iter.next();
            for (int i = 0; i < block.slices.length; ++i) {
                StartupSlice slice = block.slices[i];
                if (slice.start > slice.end) {
                    fileCorrupt();
                }
                {
                    // tailSet includes a slice with the same start, which this slice replaces.
                    SortedSet tail = slices.tailSet(slice);
                    while (!tail.isEmpty()) {
                        StartupSlice slice0 = (StartupSlice) tail.first();
                        if (slice0.start > slice.end) {
                            break;
                        }
                        if (slice0.end > slice.end) {
                            fileCorrupt();
                        }
                        slices.remove(slice0);
                    }
                }
                {
                    SortedSet head = slices.headSet(slice);
                    if (!head.isEmpty()) {
                        StartupSlice temp = (StartupSlice) head.last();
                        if (temp.end >= slice.start) {
                            fileCorrupt();
                        }
                    }
                }
                slices.add(slice);
            }
            block.slices = null;
        }
        {
            // The surviving slices must tile the space from 1 with no gaps, such as [1,3], [4,4],
            // [5,9].
            long sliceTime = 1;
            for (Iterator iter = slices.iterator(); iter.hasNext(); ) {
                StartupSlice slice = (StartupSlice) iter.next();
                if (slice.start != sliceTime) {
                    fileCorrupt();
                }
                sliceTime = slice.end + 1;
            }
        }
    }
    /**
     * Starts an empty store: only the metadata segment, grown to the minimum size, with a bitmap
     * written.
     */
    private void recreateByteStore() {
        if (byteStore.getLength() > 0) {
            System.out.println("todo: say file contains no data, recreating file");
        }
        segmentMap = new Segment[1];
        maintainByteStoreSize();
        maintainMayBeInUseBitmap();
	open = true;
    }
    /**
     * Zeroes every segment past newSize and flushes before truncating the file; an IOException is
     * only printed.
     */
    private void shrinkByteStore(long newSize) {
	long start = System.currentTimeMillis();
        Arrays.fill(writeBuffer, (byte) 0);
	try {
	    long oldSize = byteStore.getLength();
	    for (long pos = newSize; pos < oldSize; pos += BLOCK_SIZE) {
		byteStore.write(writeBuffer, pos, (int) Math.min(BLOCK_SIZE, oldSize - pos));
            }
	    byteStore.flush();
	    byteStore.setLength(newSize);
	    long time = System.currentTimeMillis() - start;
	    if (time > stats_max_file_shrink_time) {
		stats_max_file_shrink_time = time;
            }
	    stats_file_shrink_time += time;
	    ++stats_file_shrink_count;
	} catch (IOException e) {
	    System.out.println("********** IOException **********");
	    e.printStackTrace(System.out);
	}
    }
    /**
     * Load and maintain the resident data.
     */
    public void run() {
	// Startup runs on this thread before any queued request is processed; callers may submit
	// meanwhile, and their requests wait in the queue.
	try {
	    Request workQueue = null;
	    {
		startingUp = true;
		id2transaction = new LongMap();
		id2object = new LongMap();
		type2objectSet = new LongMap();
		id2cryptObject = new LongMap();
		// A file shorter than one segment cannot hold the bitmaps and is recreated.
		if (byteStore.getLength() < BLOCK_SIZE) {
		    recreateByteStore();
		} else {
		    startup();
		    open = true;
		}
	    }
	    while (open) {
		// Wait for work to process.
		{
                    // With syncs or reads pending the engine does not block, so an empty queue
                    // leads straight to a flush or to the reads.
                    boolean waitingForSync = (syncListHead != null);
		    synchronized (requestQueueLock) {
                        if (!waitingForSync &&
                            readRequests == null) {
                            while (requestQueueHead == null) {
                                Time.wait(requestQueueLock);
                            }
                        }
			// Takes the whole queue at once; requestQueueTail is the oldest request.
			workQueue = requestQueueTail;
			requestQueueTail = null;
			requestQueueHead = null;
		    }
		    if (workQueue != null) {
			// PROCESS MESSAGES IN QUEUE.
			do {
			    Request next = workQueue.next;
			    workQueue.process(this);
			    workQueue = next;
                        } while (workQueue != null);
			// Loops back before flushing, so requests that arrive while a batch is processed join
			// the same group and share one flush.
			continue;
		    } else if (waitingForSync) {
			flush();
		    }
                }
                // Byte reads are resolved only on a pass that found the queue empty.
                if (readRequests != null) {
                    resolveReads();
                }
	    }
	} catch (Throwable t) {
	    // Any throwable ends the engine thread, and requests still queued are never processed.
	    System.out.println("PEngine is dead");
	    t.printStackTrace(System.out);
	}
    }
    /**
     * This is the object request handler. A request that fits within one
     * write is added to the current slice as a single op. A larger request
     * is split into several writes; when it has no transaction of its own,
     * the writes are made under an automatic transaction that is then committed.
     */
    private void process(ObjectRequest request) {
        if (DISABLE_NEW_CODE) {
            long size = request.trans == null ? NONTRANSACTED_OBJECTOP_FS_BASE : TRANSACTED_OBJECTOP_FS_BASE;
            for (MicroOp microOp = request.microOpList.next; microOp != request.microOpList; microOp = microOp.next) {
                size += microOp.fileSize();
            }
            write(request, (int) size);
            return;
        }
	invariantHook();
	PObject obj = request.obj;
        PTransaction trans = request.trans;
        // Only create and deroot (an empty list) set the root flag; a write keeps the engine's.
        if (!request.create && request.microOpList.next != request.microOpList) request.root = obj.root;
	ObjectOp opList = new ObjectOp();
        // Record size: 10 or 18 fixed bytes plus each micro-op's size. A single 100-byte write to
        // a non-transacted object gives 10 + 17 + 100 = 127.
        long size = trans == null ? NONTRANSACTED_OBJECTOP_FS_BASE : TRANSACTED_OBJECTOP_FS_BASE;
        for (MicroOp microOp = request.microOpList.next; microOp != request.microOpList; microOp = microOp.next) {
	    size += microOp.fileSize();
        }
	// Up to 131072 bytes are written as one record and one op.
	if (size <= MAX_PAYLOAD_SIZE) {
            write(request, (int) size);
            ObjectOp op;
            {
                if (trans == null) {
                    op = new ObjectOp();
                } else {
                    PendingOp pendingOp = new PendingOp();
                    pendingOp.txid = trans.txid;
                    op = pendingOp;
                }
                op.object = obj;
                op.fileSize = (int) size;
                op.addTo(currentSlice);
            }
            {
                // Moves the request's micro-op nodes into the op's own list without copying; the
                // request's sentinel still points at them afterwards.
                MicroOp list = new MicroOp();
                op.microOpList = list;
                MicroOp sourceList = request.microOpList;
                MicroOp prev = sourceList.prev;
                if (prev == sourceList) {
                    list.prev = list;
                    list.next = list;
                } else {
                    MicroOp next = sourceList.next;
                    list.prev = prev;
                    list.next = next;
                    next.prev = list;
                    prev.next = list;
                    for (MicroOp microOp = list.next; microOp != list; microOp = microOp.next) {
                        microOp.op = op;
                    }
                }
            }
            opList.oPrev = op;
            opList.oNext = op;
            op.oPrev = opList;
            op.oNext = opList;
            editCore(request, opList);
        } else {
            // A larger write goes out as a run of transacted records, each at most 131072 bytes,
            // all under one transaction: the caller's, or an automatic one committed at the end.
            opList.oPrev = opList;
            opList.oNext = opList;
            {
                PTransaction autoTrans = null;
                CommitOp commitOp = null;
                if (trans != null) {
                    objectSubRequest.trans = trans;
                } else {
                    autoTrans = new PTransaction(request.autoTxid);
                    objectSubRequest.trans = autoTrans;
                    commitOp = new CommitOp(request.autoTxid);
                }
                objectSubRequest.obj = request.obj;
                objectSubRequest.create = request.create;
                // Every chunk but the last records the object as root; the last one carries the
                // request's own root flag.
                objectSubRequest.root = true;
                {
                    MicroOp subList = objectSubRequest.microOpList;
                    subList.prev = subList;
                    subList.next = subList;
                }
                MicroOp microOp = request.microOpList.next;
                while (microOp != request.microOpList) {
                    // Each chunk starts with the 18 fixed bytes of a transacted record.
                    size = TRANSACTED_OBJECTOP_FS_BASE;
                    for (;;) {
                        long newSize = size + microOp.fileSize();
                        // A micro-op that does not fit is split so that its front fills the chunk
                        // exactly, unless fewer than 256 bytes are left, in which case the chunk
                        // ends. Only byte micro-ops can be split; splitting a references micro-op
                        // throws.
                        if (newSize > MAX_PAYLOAD_SIZE) {
                            long bytesLeft = MAX_PAYLOAD_SIZE - size;
                            if (bytesLeft < SLOP) {
                                break;
                            }
                            microOp.split((int) bytesLeft);
                            newSize = size + microOp.fileSize();
                        }
                        size = newSize;
                        {
                            MicroOp next = microOp.next;
                            {
                                MicroOp subList = objectSubRequest.microOpList;
                                MicroOp prev = subList.prev;
                                prev.next = microOp;
                                microOp.prev = prev;
                                microOp.next = subList;
                                subList.prev = microOp;
                            }
                            microOp = next;
                            if (microOp == request.microOpList) {
                                objectSubRequest.root = request.root;
                                break;
                            }
                        }
                    }
                    // Only the first chunk is a CREATE, because create is cleared after each
                    // chunk.
                    write(objectSubRequest, (int) size);
                    ObjectOp op;
                    {
                        if (trans != null) {
                            PendingOp pendingOp = new PendingOp();
                            pendingOp.txid = trans.txid;
                            op = pendingOp;
                        } else {
                            // Under the automatic transaction each chunk is already counted as
                            // committed, so it is linked to the commit op and adds one dependency
                            // to it.
                            CommittedOp committedOp = new CommittedOp();
                            committedOp.commitOp = commitOp;
                            commitOp.segmentDependencies++;
                            op = committedOp;
                        }
                        op.object = obj;
                        op.fileSize = (int) size;
                        op.addTo(currentSlice);
                    }
                    {
                        MicroOp list = new MicroOp();
                        op.microOpList = list;
                        {
                            MicroOp subList = objectSubRequest.microOpList;
                            MicroOp prev = subList.prev;
                            MicroOp next = subList.next;
                            list.prev = prev;
                            list.next = next;
                            next.prev = list;
                            prev.next = list;
                            // Empties the shared sentinel for the next chunk.
                            subList.prev = subList.next = subList;
                        }
                        for (MicroOp m = list.next; m != list; m = m.next) m.op = op;
                    }
                    {
                        ObjectOp prev = opList.oPrev;
                        prev.oNext = op;
                        op.oPrev = prev;
                        op.oNext = opList;
                        opList.oPrev = op;
                    }
                    objectSubRequest.create = false;
                }
                editCore(request, opList);
                // The automatic transaction's commit record is written only after every chunk has
                // been written, linked into opList and passed to editCore.
                if (autoTrans != null) {
                    commitOp.write(this);
                    commitOp.addTo(currentSlice);
                }
            }
        }
	// Writes obituaries for objects that died because their last reference was overwritten.
	writeObituaries();
	invariantHook();
    }

  /**
   * Marks where a visible piece of a micro-op begins. The piece ends at the micro-op's end or at
   * the next nano-op in the same set, whichever comes first.
   */
  private static final class NanoOp {
    MicroOp microOp;
    long index;
  }

  /**
   * Applies ops already written to disk to the object's in-memory state: first the reference count
   * and root flag, then the overlay of its byte and reference spaces. Older micro-ops hidden by
   * the new ones are trimmed, and their segments' live bytes are lowered.
   */
  private void editCore(ObjectRequest request, ObjectOp opList) {
    PObject obj = request.obj;
    PTransaction trans = request.trans;

    // First touch within a transaction: the object joins the enlisted list, and holdRoot records
    // whether it was root at that point, which defers later root changes to commit or rollback.
    if (trans != null && obj.tNext == null) {
      PObject list = trans.enlistedObjectList;
      PObject prev = list.tPrev;
      prev.tNext = obj;
      obj.tPrev = prev;
      obj.tNext = list;
      list.tPrev = obj;
      obj.holdRoot = obj.root;
    }
    if (request.create) {
      obj.holdRoot = false;
      int referenceCount = 0;
      // A new object's count is 1 for being root plus 1 for a replay or cross reference.
      if (request.root) {
        referenceCount++;
      }
      if (request.createWithXref) {
        referenceCount++;
      }
      obj.referenceCount = referenceCount;
    } else {
      // Outside a transaction, or for an object that was not root when enlisted, a root change
      // alters the count at once.
      if (!obj.holdRoot) {
        if (request.root != obj.root) {
          if (request.root) {
            obj.referenceCount++;
          } else if (--obj.referenceCount == 0) {
            for (ObjectOp op = opList.oNext; op != opList; op = op.oNext) {
              int utilSize;
              if (trans == null) {
                utilSize = NONTRANSACTED_OBJECTOP_FS_BASE;
              } else {
                utilSize = TRANSACTED_OBJECTOP_FS_BASE;
              }
              op.forget(op.fileSize, utilSize);
            }

            registerDeath(obj);
            processDead();
            writeObituaries();
            invariantHook();
            return;
          }
        }
      }
    }

    obj.root = request.root;

    // Each non-null reference the new ops store counts as one more reference to its target;
    // references they hide are subtracted below.
    for (ObjectOp op = opList.oNext; op != opList; op = op.oNext) {
      for (MicroOp microOp = op.microOpList.next; microOp != op.microOpList; microOp = microOp.next) {
        if (microOp.getHeader() == MICROOP_REF_SPACE) {
          PObject[] refs = ((ReferencesMicroOp)microOp).references;
          for (int i = 0; i < refs.length; i++) {
            if (refs[i] != null) {
              refs[i].referenceCount++;
            }
          }
        }
      }
    }

    ObjectOp os;
    PObject.ReferenceSet rs;
    PObject.ByteSet bs;

    // Transacted writes go to the object's transacted sets, created on first use; other writes go
    // straight to the committed sets.
    if (trans != null) {
      os = obj.tos;
      if (os == null) {
        os = new ObjectOp();
        os.oPrev = os;
        os.oNext = os;
        obj.tos = os;
        obj.trs = new PObject.ReferenceSet();
        obj.tbs = new PObject.ByteSet();
        // The transacted cache starts as the committed type id, which commit copies back.
        System.arraycopy(obj.cbs.cache, 0, obj.tbs.cache, 0, PObject.BYTES_CACHE_SIZE);
      }
      rs = obj.trs;
      bs = obj.tbs;
      for (ObjectOp op = opList.oNext; op != opList; op = op.oNext) {
        PendingOp pendingOp = (PendingOp) op;
        pendingOp.addTo(trans);
      }
    } else {
      os =  obj.cos;
      rs = obj.crs;
      bs = obj.cbs;
    }

    // Overlays each new micro-op on its set. A piece that starts before it and reaches into it is
    // cut short, leaving a right remnant if it also reaches past; pieces that start inside it are
    // dropped or moved to its end. Bytes freed this way lower the older record's segment. For
    // bytes [0,100) overwritten by [40,60), 20 bytes are freed and a remnant at 60 is added, so
    // the segment drops by 3.
    for (ObjectOp op = opList.oNext; op != opList; op = op.oNext) {
      for (MicroOp sourceMicroOp = op.microOpList.next; sourceMicroOp != op.microOpList; sourceMicroOp = sourceMicroOp.next) {
        NanoOp sourceNanoOp = new NanoOp();
        sourceNanoOp.microOp = sourceMicroOp;
        sourceNanoOp.index = sourceMicroOp.index;
        sourceMicroOp.nanoCount = 1;

        long sourceAddress = sourceMicroOp.index;
        long sourceEnd = sourceAddress + sourceMicroOp.getCount();

        NanoOp targetNanoOp2;
        // Odd headers (1 and 3) belong to the reference space, even ones to the byte space.
        if ((sourceMicroOp.getHeader() & 1) != 0) { /* references nano-op */
          NanoOp tempNanoOp = new NanoOp();
          tempNanoOp.index = sourceAddress;

          SortedSet headSet = rs.nanoOps.headSet(tempNanoOp);
          SortedSet tailSet = rs.nanoOps.tailSet(tempNanoOp);
          targetNanoOp2 = tailSet.isEmpty() ? null : (NanoOp) tailSet.first();

          if (!headSet.isEmpty()) {
            NanoOp targetNanoOp1 = (NanoOp) headSet.last();
            MicroOp targetMicroOp1 = targetNanoOp1.microOp;
            long targetAddress = targetNanoOp1.index;
            long targetEnd = targetMicroOp1.index + targetMicroOp1.getCount();
            if (targetNanoOp2 != null) {
              long nextStart = targetNanoOp2.index;
              if (targetEnd > nextStart) {
                targetEnd = nextStart;
              }
            }
            // The piece reaches into the new range, and references in the hidden part lose a
            // count.
            if (sourceAddress < targetEnd) {
              int freeAmount = 0;
              if (targetMicroOp1.getHeader() == MICROOP_REF_SPACE) {
                PObject[] refs = ((ReferencesMicroOp)targetMicroOp1).references;
                long targetBase = targetMicroOp1.index;
                int start = (int)(sourceAddress - targetBase);
                int end = (int)(Math.min(sourceEnd, targetEnd) - targetBase);
                for (int i = start; i < end; i++) {
                  PObject target = refs[i];
                  if (target != null) {
                    if (--target.referenceCount == 0) {
                      registerDeath(target);
                    }
                  }
                }
                freeAmount = (end - start) * MICROOP_FS_REF;
              }
              if (sourceEnd < targetEnd) { // we need to split this micro-op
                NanoOp rightRemnant = new NanoOp();
                rightRemnant.microOp = targetMicroOp1;
                targetMicroOp1.nanoCount++;
                rightRemnant.index = sourceEnd;
                rs.nanoOps.add(rightRemnant);
                // The remnant would be rewritten as a micro-op of its own when its record is
                // cleaned, so it is charged another 17-byte header.
                freeAmount -= MICROOP_FS_BASE;
              }
              targetMicroOp1.op.slice.block.segment.decUtilization(freeAmount);
            }
          }

          while (targetNanoOp2 != null && targetNanoOp2.index < sourceEnd) { // deal with nanoOps that start within this and prune the list of them
            rs.nanoOps.remove(targetNanoOp2);
            NanoOp targetNanoOp1 = targetNanoOp2;
            targetNanoOp2 = tailSet.isEmpty() ? null : (NanoOp) tailSet.first();
            MicroOp targetMicroOp1 = targetNanoOp1.microOp;
            long targetAddress = targetNanoOp1.index;
            long targetEnd = targetMicroOp1.index + targetMicroOp1.getCount();
            if (targetNanoOp2 != null) {
              long nextStart = targetNanoOp2.index;
              if (targetEnd > nextStart) {
                targetEnd = nextStart;
              }
            }
            int freeAmount = 0;
            if (targetMicroOp1.getHeader() == MICROOP_REF_SPACE) {
              PObject[] refs = ((ReferencesMicroOp)targetMicroOp1).references;
              long targetBase = targetMicroOp1.index;
              int start = (int)(targetAddress - targetBase);
              int end = (int)(Math.min(sourceEnd, targetEnd) - targetBase);
              for (int i = start; i < end; i++) {
                PObject target = refs[i];
                if (target != null) {
                  if (--target.referenceCount == 0) {
                    registerDeath(target);
                  }
                }
              }
              freeAmount = (end - start) * MICROOP_FS_REF;
            }
            ObjectOp targetOp1 = targetMicroOp1.op;
            if (sourceEnd < targetEnd) { // we need to truncate this micro-op
              targetNanoOp1.index = sourceEnd;
              rs.nanoOps.add(targetNanoOp1);
            } else {
              freeAmount += MICROOP_FS_BASE;
              if (--targetMicroOp1.nanoCount == 0) { // if this micro-op is not referenced any more, destroy it
                MicroOp prev = targetMicroOp1.prev;
                MicroOp next = targetMicroOp1.next;
                prev.next = next;
                next.prev = prev;
                MicroOp microOpList = targetOp1.microOpList;
                // An op left without micro-ops is freed unless it is first in its object's list,
                // the create record; only the list's sentinel has a null micro-op list.
                if (microOpList.next == microOpList && targetOp1.oPrev.microOpList != null) {
                  targetOp1.free();
                }
              }
            }
            targetOp1.slice.block.segment.decUtilization(freeAmount);
          } // while
          // The new micro-op becomes one visible piece.
          rs.nanoOps.add(sourceNanoOp);
        } else {
          NanoOp tempNanoOp = new NanoOp();
          tempNanoOp.index = sourceAddress;

          SortedSet headSet = bs.nanoOps.headSet(tempNanoOp);
          SortedSet tailSet = bs.nanoOps.tailSet(tempNanoOp);
          targetNanoOp2 = tailSet.isEmpty() ? null : (NanoOp) tailSet.first();

          if (!headSet.isEmpty()) {
            NanoOp targetNanoOp1 = (NanoOp) headSet.last();
            MicroOp targetMicroOp1 = targetNanoOp1.microOp;
            long targetAddress = targetNanoOp1.index;
            long targetEnd = targetMicroOp1.index + targetMicroOp1.getCount();
            if (targetNanoOp2 != null) {
              long nextStart = targetNanoOp2.index;
              if (targetEnd > nextStart) {
                targetEnd = nextStart;
              }
            }
            if (sourceAddress < targetEnd) {
              int freeAmount = 0;
              // Free-bytes pieces carry no payload, so only byte pieces free the bytes they lose.
              if (targetMicroOp1.getHeader() == MICROOP_BYTE_SPACE) {
                freeAmount = (int)(Math.min(sourceEnd, targetEnd) - sourceAddress);
              }
              if (sourceEnd < targetEnd) { // we need to split this micro-op
                NanoOp rightRemnant = new NanoOp();
                rightRemnant.microOp = targetMicroOp1;
                targetMicroOp1.nanoCount++;
                rightRemnant.index = sourceEnd;
                bs.nanoOps.add(rightRemnant);
                freeAmount -= MICROOP_FS_BASE;
              }
              targetMicroOp1.op.slice.block.segment.decUtilization(freeAmount);
            }
          }

          while (targetNanoOp2 != null && targetNanoOp2.index < sourceEnd) { // deal with nanoOps that start within this and prune the list of them
            bs.nanoOps.remove(targetNanoOp2);
            NanoOp targetNanoOp1 = targetNanoOp2;
            targetNanoOp2 = tailSet.isEmpty() ? null : (NanoOp) tailSet.first();
            MicroOp targetMicroOp1 = targetNanoOp1.microOp;
            long targetAddress = targetNanoOp1.index;
            long targetEnd = targetMicroOp1.index + targetMicroOp1.getCount();
            if (targetNanoOp2 != null) {
              long nextStart = targetNanoOp2.index;
              if (targetEnd > nextStart) {
                targetEnd = nextStart;
              }
            }
            int freeAmount = 0;
            if (targetMicroOp1.getHeader() == MICROOP_BYTE_SPACE) {
              freeAmount = (int)(Math.min(sourceEnd, targetEnd) - targetAddress);
            }
            ObjectOp targetOp1 = targetMicroOp1.op;
            if (sourceEnd < targetEnd) { // we need to truncate this micro-op
              targetNanoOp1.index = sourceEnd;
              bs.nanoOps.add(targetNanoOp1);
            } else {
              freeAmount += MICROOP_FS_BASE;
              if (--targetMicroOp1.nanoCount == 0) { // if this micro-op is not referenced any more, destroy it
                MicroOp prev = targetMicroOp1.prev;
                MicroOp next = targetMicroOp1.next;
                prev.next = next;
                next.prev = prev;
                MicroOp microOpList = targetOp1.microOpList;
                if (microOpList.next == microOpList && targetOp1.oPrev.microOpList != null) {
                  targetOp1.free();
                }
              }
            }
            targetOp1.slice.block.segment.decUtilization(freeAmount);
          } // while
          // From here on the payload is read back from the file through segmentOffset, so the
          // request node is replaced by a BytesMicroOp that keeps no bytes.
          if (sourceMicroOp.getHeader() == MICROOP_BYTE_SPACE) {
            BytesMicroOpRequest bytesRequest = (BytesMicroOpRequest) sourceMicroOp;
            // the first 8 bytes are mirrored in the byte set's cache
            if (sourceAddress < PObject.BYTES_CACHE_SIZE) {
              int start = (int)sourceAddress;
              int end = (int)Math.min(sourceEnd, PObject.BYTES_CACHE_SIZE);
              System.arraycopy(bytesRequest.bytes, bytesRequest.offset, bs.cache, start, end - start);
            }

            MicroOp prev = bytesRequest.prev;
            MicroOp next = bytesRequest.next;
            BytesMicroOp bytesMicroOp = new BytesMicroOp();
            bytesMicroOp.segmentOffset = bytesRequest.segmentOffset;
            bytesMicroOp.index = bytesRequest.index;
            bytesMicroOp.count = bytesRequest.count;
            bytesMicroOp.nanoCount = 1;
            bytesMicroOp.op = bytesRequest.op;
            bytesMicroOp.prev = prev;
            bytesMicroOp.next = next;
            prev.next = bytesMicroOp;
            next.prev = bytesMicroOp;
            sourceNanoOp.microOp = bytesMicroOp;
          }
          bs.nanoOps.add(sourceNanoOp);
        } // else
      }
    }

    // Before the new ops are appended, a trailing op whose micro-ops were all overwritten is
    // freed, unless it is the first (the create record).
    ObjectOp suspectOp = os.oPrev;
    if (suspectOp != os) {
      MicroOp list = suspectOp.microOpList;
      if (list.next == list && suspectOp.oPrev.microOpList != null) {
        suspectOp.free();
      }
    }
    // Appends the new ops after the object's existing ones.
    ObjectOp oldLast = os.oPrev;
    ObjectOp oldFirst = opList.oNext;
    ObjectOp last = opList.oPrev;
    oldLast.oNext = oldFirst;
    oldFirst.oPrev = oldLast;
    last.oNext = os;
    os.oPrev = last;

    // Objects whose count reached zero above are released now.
    processDead();

    // During startup the type index holds every object that passes through here; registerDeath
    // removes dead ones.
    if (startingUp) {
      long type = obj.getType();
      HashSet set = (HashSet) type2objectSet.get(type);
      if (set == null) {
        set = new HashSet();
      }
      set.add(obj);
      type2objectSet.put(type, set);
    }
  }

  private void addrOut() {
    System.out.print(Long.toHexString(currentSegment.index * SEGMENT_SIZE_L + wbPos) + ": ");
  }

  /**
   * Encodes one object record into writeBuffer after reserve has made room for size bytes;
   * startupPass2 parses the same layout.
   */
  private void write(ObjectRequest request, int size) {
    byte recHeader = request.create ? RECORD_TYPE_CREATE : RECORD_TYPE_EDIT;
    // 0x40 marks a root object, the high bit a transacted record
    if (request.root) {
      recHeader |= RECORD_ROOT_STATUS;
    }
    if (request.trans != null) {
      recHeader |= RECORD_INCLUDES_TRANSACTION_ID;
    }
    reserve(size);
    putByte(recHeader);

    if ((recHeader & RECORD_INCLUDES_TRANSACTION_ID) != 0) {
      putLong(request.trans.txid);
    }

    putLong(request.obj.id);

    for (MicroOp microOp = request.microOpList.next; microOp != request.microOpList; microOp = microOp.next) {
      byte microOpHeader = microOp.getHeader();
      putByte(microOpHeader);
      putLong(microOp.index);
      putLong(microOp.getCount());
      if (microOpHeader == MICROOP_BYTE_SPACE) {
        BytesMicroOpRequest bytesMicroOpRequest = (BytesMicroOpRequest) microOp;
        // Steps over a footer first, so the recorded offset is the payload's first byte and not
        // the footer.
        if (wbPos == wbSectorFooterPos) {
          nextWriteSector();
        }
        // writeBuffer starts at currentSegmentPos, so this is the payload's offset within its
        // segment.
        bytesMicroOpRequest.segmentOffset =
          (int)(currentSegmentPos + wbPos - (currentSegment.index * SEGMENT_SIZE_L));
        putBytes(bytesMicroOpRequest.bytes, bytesMicroOpRequest.offset, bytesMicroOpRequest.count);
      } else if (microOpHeader == MICROOP_REF_SPACE) {
        PObject[] refs = ((ReferencesMicroOp)microOp).references;
        for (int i = 0; i < refs.length; i++) {
          PObject ref = refs[i];
          if (ref != null) {
            putLong(ref.id);
          } else {
            // A null reference is stored as id 0, which replay reads back as null.
            putLong(0);
          }
        }
      }
    }

    putByte(MICROOP_END);
  }

  /**
   * Writes a PREPARE for the transaction and keeps its op in the current slice so commit or
   * rollback can release it.
   */
  private void process(PrepareRequest request) {
    if (DISABLE_NEW_CODE) {
      reserve(13 + request.transInfo.length);

      putByte((byte) -124);
      putLong(request.trans.txid);
      putInt(request.transInfo.length);
      putBytes(request.transInfo);
      return;
    }

    invariantHook();
    PTransaction trans = request.trans;
    PendingOp list = trans.pendingOpList;
    // A transaction with no pending ops has nothing on disk and writes no prepare.
    if (list.tNext == list) {
      return;
    }

    PrepareOp prepareOp = new PrepareOp();
    trans.prepareOp = prepareOp;
    prepareOp.trans = trans;
    prepareOp.transInfo = request.transInfo;

    prepareOp.write(this);
    prepareOp.addTo(currentSlice);

    invariantHook();
  }

  /**
   * Marks an object dead once, removes it from its transaction's enlisted list and pushes it on
   * the morgue for processDead.
   */
  private void registerDeath(PObject obj) {
    if (obj.dead) {
      return;
    }
    obj.dead = true;
    if (startingUp) {
      id2object.remove(obj.id);
      long type = obj.getType();
      HashSet set = (HashSet) type2objectSet.get(type);
      if (set != null) {
        set.remove(obj);
      }
      type2objectSet.put(type, set);
    }

    PObject tNext = obj.tNext;
    if (tNext != null) {
      PObject tPrev = obj.tPrev;
      tPrev.tNext = tNext;
      tNext.tPrev = tPrev;
      obj.tPrev = null;
    }
    // tNext now serves as the morgue link; the enlisted links are no longer needed.
    obj.tNext = morgue;
    morgue = obj;
  }

	/**
	 * A references write: references[i] is stored at index + i, and the micro-op costs 17 plus 8
	 * bytes per reference.
	 */
	static final class ReferencesMicroOp
		extends MicroOp
	{
		PObject[] references;
		
		byte getHeader()
		{
			return MICROOP_REF_SPACE;
		}

		long getCount()
		{
			return this.references.length;
		}

		int fileSize()
		{
			return MICROOP_FS_BASE + MICROOP_FS_REF*this.references.length;
		}

		void split(int maxFrontSize)
		{
			//TODO: Split this microop.
			throw new RuntimeException("medium/large reference spaces not implemented");
		}

		/**
		 * Writes the micro-op itself, used when a cleaning rewrite re-encodes a piece; a null
		 * reference is written as id 0.
		 */
		void write(PEngine engine)
		{
			engine.putByte(MICROOP_REF_SPACE);
			engine.putLong(this.index);
			engine.putLong(this.references.length);
			for (int i = 0; i < this.references.length; ++i)
			{
				PObject r = this.references[i];
				if (r != null)
				{
					engine.putLong(r.id);
				}
				else
				{
					engine.putLong(0L);
				}
			}
		}
	}

	/**
	 * A rollback record kept live while records of its transaction survive in other segments; each
	 * such segment holds it on its cleanup list.
	 */
	private static final class RollbackOp
		extends EndTransactionOp
	{
		RollbackOp(long txid)
		{
			super(txid);
		}
		
		/**
		 * Once the last dependent segment has been cleaned, its 9 bytes stop counting as live.
		 */
		void cleanup()
		{
			--this.segmentDependencies;
			if (this.segmentDependencies == 0)
			{
				this.forget(ROLLBACK_FS_SIZE);
			}
		}

		/**
		 * Header -122 is ROLLBACK with the transaction bit; returning false keeps it in the new
		 * slice during a rewrite.
		 */
		boolean write(PEngine engine)
		{
			engine.reserve(ROLLBACK_FS_SIZE);
			engine.putByte((byte) -122);
			engine.putLong(this.txid);
			return false;
		}
	}
	
	/**
	 * Element of a slice's circular op list; a bare SliceOp is the list's sentinel, which a
	 * rewrite never copies.
	 */
	private static class SliceOp
	{
		SliceOp sPrev; //sibling list (of slice)
		SliceOp sNext; //sibling list (of slice)
		
		boolean rewrite(PEngine engine, Slice slice)
		{
			return false;
		}
	}
	
	/**
	 * Lowers the count of every object referenced by a visible piece of the set. Each piece covers
	 * its micro-op from the nano-op's index to the next nano-op or to the micro-op's end; targets
	 * that reach zero join the morgue.
	 */
	private void decRefs(PObject.ReferenceSet rs)
	{
		Iterator iter = rs.nanoOps.iterator();
    		
		if (!iter.hasNext())
		{
			return;
		}
    	
		NanoOp nanoOp2 = (NanoOp) iter.next();
		for (;;)
		{
			NanoOp nanoOp1 = nanoOp2;
			
    			if (iter.hasNext())
			{
    				nanoOp2 = (NanoOp) iter.next();
    			}
    			else
    			{
    				nanoOp2 = null;
    			}
			MicroOp microOp1 = nanoOp1.microOp;
			if (microOp1 instanceof ReferencesMicroOp)
			{
				ReferencesMicroOp refsOp = (ReferencesMicroOp) microOp1;
				PObject[] refs = refsOp.references;
    				int end = refs.length;
    				if (nanoOp2 != null)
    				{
    					long nextStart = nanoOp2.index - microOp1.index;
    					if (end > nextStart)
    					{
    						end = (int) nextStart;
    					}
    				}
    				int start = (int) (nanoOp1.index - microOp1.index);
    				for (int i = start; i < end; ++i)
    				{
    					PObject obj = refs[i];
    					if (obj != null)
    					{
    						if (--obj.referenceCount == 0)
    						{
    							this.registerDeath(obj);
    						}
    					}
    				}
			}
    		
    			if (nanoOp2 == null)
    			{
     				return;
    			}
		}
	}
    
	/**
	 * Releases the live bytes of every piece, 17 plus 8 per visible reference, and unlinks each
	 * micro-op whose last piece goes; an op whose micro-op list empties is freed.
	 */
	private void freeRefOps(PObject.ReferenceSet rs)
	{
    		Iterator iter = rs.nanoOps.iterator();
    		if (!iter.hasNext())
    		{
    			return;
    		}

    		NanoOp nanoOp1 = (NanoOp) iter.next();
    		while (nanoOp1 != null)
    		{
			MicroOp microOp1 = nanoOp1.microOp;
			NanoOp nanoOp2;
    			if (iter.hasNext())
			{
    				nanoOp2 = (NanoOp) iter.next();
    			}
    			else
    			{
    				nanoOp2 = null;
    			}
			int size = MICROOP_FS_BASE;
			if (microOp1 instanceof ReferencesMicroOp)
			{
				ReferencesMicroOp refsOp = (ReferencesMicroOp) microOp1;
				int end = refsOp.references.length;
    				if (nanoOp2 != null)
    				{
    					long n = nanoOp2.index - microOp1.index;
    					if (end > n)
					{
						end = (int) n;
					}
    				}
				int start = (int) (nanoOp1.index - microOp1.index);
				size += 8L*(end - start);
			}
			ObjectOp object = microOp1.op;
			Segment segment =  object.slice.block.segment;
			segment.decUtilization(size);
			--microOp1.nanoCount;
			if (microOp1.nanoCount == 0)
			{
				MicroOp prev = microOp1.prev;
				MicroOp next = microOp1.next;
				prev.next = next;
				next.prev = prev;
				// After the unlink, prev == next only when the list holds just its sentinel.
				if (prev == next)
				{
					object.free();
				}
			}
    			nanoOp1 = nanoOp2;
    		}
	}

    	/**
    	 * Same as freeRefOps for the byte space: 17 plus the piece's visible bytes, or 17 alone
    	 * for a free-bytes piece.
    	 */
    	private void freeByteOps(PObject.ByteSet bs)
    	{
    		Iterator iter = bs.nanoOps.iterator();
    		if (!iter.hasNext())
    		{
    			return;
    		}
    		
    		NanoOp nanoOp1 = (NanoOp) iter.next();
    		while (nanoOp1 != null)
    		{
    			MicroOp microOp1 = nanoOp1.microOp;
    			NanoOp nanoOp2;
    			if (iter.hasNext())
    			{
    				nanoOp2 = (NanoOp) iter.next();
    			}
    			else
    			{
    				nanoOp2 = null;
    			}
			int size = MICROOP_FS_BASE;
			if (microOp1 instanceof BytesMicroOp)
    			{
				BytesMicroOp bytesOp = (BytesMicroOp) microOp1;
    				int end = bytesOp.count;
    				if (nanoOp2 != null)
    				{
    					long n = nanoOp2.index - microOp1.index;
    					if (end > n)
    					{
    						end = (int) n;
    					}
    				}
				int start = (int) (nanoOp1.index - microOp1.index);
    				size += end - start;
    			}
    			ObjectOp object = microOp1.op;
    			Segment segment = object.slice.block.segment;
    			segment.decUtilization(size);
    			--microOp1.nanoCount;
    			if (microOp1.nanoCount == 0)
    			{
    				MicroOp prev = microOp1.prev;
    				MicroOp next = microOp1.next;
    				prev.next = next;
    				next.prev = prev;
    				if (prev == next)
    				{
    				     object.free();
    				}
    	    		}
    			nanoOp1 = nanoOp2;
    		}
    	}
	
	/**
	 * Empties the morgue. For each dead object it drops its references, frees the live bytes of
	 * all its pieces and its remaining ops, then parks it in the crypt holding only its first op,
	 * whose record an obituary must counter.
	 */
	private void processDead()
	{
		while (this.morgue != END_OF_OBJECT_LIST)
		{
			PObject obj = this.morgue;
			this.morgue = obj.tNext;
			// The op that represents the object in the crypt: the first completed op if there is one,
			// otherwise the first transacted op.
			ObjectOp cos = obj.cos;
			ObjectOp oop = (cos != null && cos.oNext != cos ? cos.oNext : obj.tos.oNext);

			PObject.ReferenceSet crs = obj.crs;
			this.decRefs(crs);
    			this.freeRefOps(crs);
			obj.crs = null;

			PObject.ReferenceSet trs = obj.trs;
			if (trs != null)
			{
				this.decRefs(trs);
				this.freeRefOps(trs);
	    			obj.trs = null;
			}

			PObject.ByteSet cbs = obj.cbs;
			this.freeByteOps(cbs);
    			obj.cbs = null;

			PObject.ByteSet tbs = obj.tbs;
			if (tbs != null)
			{
				this.freeByteOps(tbs);
    				obj.tbs = null;
			}

			// Freeing the pieces can leave the last op of each list without micro-ops; that op is
			// freed here.
			if (cos.oPrev != cos)
			{
				ObjectOp objectOp = cos.oPrev;
				objectOp.free();
			}

			ObjectOp tos = obj.tos;
			if ((tos != null) && (tos.oPrev != tos))
			{
				ObjectOp objectOp = tos.oPrev;
				objectOp.free();
			}

		// Append that op to its slice's crypt list and the object to the engine's crypt list.
    			obj.cos = oop;
    			Slice slice = oop.slice;
    			SliceOp first = slice.crypt;
    			if (first == null)
    			{
				slice.crypt = oop;
				oop.sPrev = oop;
				oop.sNext = oop;
    			}
    			else
    			{
				SliceOp last = first.sPrev;
				last.sNext = oop;
				oop.sPrev = last;
				oop.sNext = first;
				first.sPrev = oop;
    			}
    	    		// The crypt ring holds dead objects still waiting for an obituary record.
    	    		if (this.crypt == null)
			{
    				obj.tPrev = obj;
    				obj.tNext = obj;
    				this.crypt = obj;
			}
			else
			{
				PObject last = this.crypt.tPrev;
    				last.tNext = obj;
    				obj.tPrev = last;
    				obj.tNext = this.crypt;
    				this.crypt.tPrev = obj;
			}
    			if (this.startingUp)
    			{
    					if (id2cryptObject == null)
    						System.out.println("id2cryptObject is null");
    					if (obj == null)
    						System.out.println("obj is null");
    					this.id2cryptObject.put(obj.id, obj);
    			}
		}
	}

	/**
	 * Removes an object from the crypt and accounts for the obituary just written for it. The 9
	 * bytes stay live only while the create record lies in another segment, through an ObituaryOp
	 * on that segment's cleanup list; otherwise they are released at once.
	 */
	private void obituaryCore(PObject obj)
	{
		ObjectOp cos = obj.cos;
		Slice cosSlice = cos.slice;
		// A subsumed create slice (end -1) was rewritten without this object, so no obituary was
		// written and nothing needs accounting.
		if (cosSlice.end != -1)
		{
			ObituaryOp op = null;
			Slice slice = this.currentSlice;
			if (cosSlice != slice)
			{
				Segment segment = cosSlice.block.segment;
				if (segment != this.currentSegment)
				{
					op = new ObituaryOp(obj.id);
					segment.cleanupList.add(op);
					op.addTo(slice);
				}
				else
				{
					// Same segment, other slice: the current slice is flagged, and cleaning does
					// not absorb a flagged empty slice into a neighbour.
					slice.needsSegmentCleanup = true;
				}
			}
			if (op == null)
			{
				slice.addForgotten(OBITUARY_FS_SIZE);
			}
		}
		SliceOp prev = cos.sPrev;
		SliceOp next = cos.sNext;
		prev.sNext = next;
		next.sPrev = prev;
		Slice slice = cos.slice;
		if (slice.crypt == cos)
		{
			if (next == cos)
			{
				slice.crypt = null;
			}
			else
			{
				slice.crypt = next;
			}
		}
		PObject prevObj = obj.tPrev;
		PObject nextObj = obj.tNext;
		prevObj.tNext = nextObj;
		nextObj.tPrev = prevObj;
		if (this.crypt == obj)
		{
			if (nextObj == obj)
			{
				this.crypt = null;
			}
			else
			{
				this.crypt = nextObj;
			}
		}
	}

	/**
	 * Writes a 9-byte obituary, header 2 and the object id, for each crypt object; obituaryCore
	 * removes it from the crypt, so the loop ends.
	 */
	private void writeObituaries()
	{
		while (this.crypt != null)
		{
			PObject obj = this.crypt;
			ObjectOp cos = obj.cos;
			if (cos.slice.end != -1)
			{
				this.reserve(OBITUARY_FS_SIZE);
				this.putByte((byte) 2);
				this.putLong(obj.id);
			}
			this.obituaryCore(obj);
		}
	}
	/**
	 * Writes a ROLLBACK for the transaction and undoes its state.
	 */
	private void process(RollbackRequest request)
	{
    		if (DISABLE_NEW_CODE)
    		{
			this.reserve(ROLLBACK_FS_SIZE);
			this.putByte((byte) -122);
			this.putLong(request.trans.txid);
			return;
    		}
    		this.invariantHook();
		PTransaction trans = request.trans;
		PendingOp opList = trans.pendingOpList;
		// A transaction with no prepare and no pending ops has nothing on disk and writes no
		// rollback.
		if ((trans.prepareOp == null) && (opList.tNext == opList))
		{
			return;
		}
		this.reserve(ROLLBACK_FS_SIZE);
		this.putByte((byte) -122);
		this.putLong(trans.txid);

		this.rollbackCore(trans);
			
		this.writeObituaries();
		this.invariantHook();
	}

	/**
	 * Undoes a transaction in memory. Root counts are restored, each other segment holding its
	 * prepare or pending records takes a cleanup dependency on the rollback record, transacted
	 * state is dropped, and objects created in the transaction die.
	 */
	private void rollbackCore(PTransaction trans)
	{
		PendingOp opList = trans.pendingOpList;
		PrepareOp prepareOp = trans.prepareOp;
		PObject sentinel = trans.enlistedObjectList;
		PObject obj = sentinel.tNext;
		PObject nextObj;
		while (obj != sentinel)
		{
			nextObj = obj.tNext;				
			// Root now but not when enlisted: the increment taken when it was rooted is undone.
			// Derooted inside the transaction: root is restored, since its count was never
			// lowered.
			if (obj.root)
			{
				if (!obj.holdRoot)
				{
					if (--obj.referenceCount == 0)
					{
						this.registerDeath(obj);
					}
				}
			}
			else if (obj.holdRoot)
			{
				obj.root = true;
				obj.holdRoot = false;
			}
			obj = nextObj;
		}
		
		Slice ownerSlice = this.currentSlice;
		Segment ownerSegment = this.currentSegment;
		RollbackOp rollback = null;
		// Segments already holding the rollback are chained through mark, so each one gets it only
		// once.
		Segment segmentListHead = END_OF_SEGMENT_LIST;

		if (prepareOp != null)
		{
			if (prepareOp.slice != ownerSlice)
			{
				Segment segment = prepareOp.slice.block.segment;
				if (segment == ownerSegment)
				{
					ownerSlice.needsSegmentCleanup = true;
				}
				else
				{
					rollback = new RollbackOp(trans.txid);
					segment.mark = segmentListHead;
					segmentListHead = segment;
					rollback.segmentDependencies = 1;
					segment.cleanupList.add(rollback);
				}
			}
			// The prepare record is released at once; its segment's dependency keeps the rollback
			// record live instead.
			prepareOp.forget(prepareOp.fileSize());
		}

		PendingOp op = opList.tNext;
		while (op != opList)
		{
			// Pending ops in the current slice need nothing. In the current segment the slice is
			// flagged instead, and in any other segment that segment must keep the rollback record
			// until it is cleaned.
			if (op.slice != ownerSlice)
			{
				Segment segment = op.slice.block.segment;
				if (segment == ownerSegment)
				{
					ownerSlice.needsSegmentCleanup = true;
				}
				else
				{
					if (segment.mark == null)
					{
						if (rollback == null)
						{
							rollback = new RollbackOp(trans.txid);
						}
						segment.mark = segmentListHead;
						segmentListHead = segment;
						++rollback.segmentDependencies;
						segment.cleanupList.add(rollback);
					}
				}
			}
			// From now on, freeing this op detaches it from the transaction instead of parking it
			// on its slice.
			op.dependencyProcessed = true;
 			op = op.tNext;
		}
		
		obj = sentinel.tNext;
		while (obj != sentinel)
		{
			ObjectOp cos = obj.cos;
			// No committed op means the object was created in this transaction and dies with it.
			if (cos.oNext == cos)
			{
				nextObj = obj.tNext;
				this.registerDeath(obj);
			}
			else
			{
				if (obj.tbs != null)
				{
					this.freeByteOps(obj.tbs);
					obj.tbs = null;
				}
				
				if (obj.trs != null)
				{
					this.decRefs(obj.trs);
					this.freeRefOps(obj.trs);
	    				obj.trs = null;
				}
				
	    			ObjectOp oop = obj.tos.oPrev;
				if (oop != obj.tos)
				{
					oop.free();
				}				
				obj.tos = null;
					
				nextObj = obj.tNext;
				obj.tPrev = null;
				obj.tNext = null;
				// Out of the transaction, root changes count again.
				obj.holdRoot = false;
			}
			obj = nextObj;
		}

		this.processDead();

		// Each pending op still listed is unlinked from the ring that holds it; an op whose
		// neighbours are the same node is alone in its slice's obsolete ring, so that ring is
		// dropped.
		op = opList.tNext;
		while (op != opList)
		{
			ObjectOp prev = op.oPrev;
			ObjectOp next = op.oNext;
			if (prev == next)
			{
				op.slice.obsoletePendingOps = null;
			}
			else
			{
				prev.oNext = next;
				next.oPrev = prev;
			}
 			op = op.tNext;
		}
		// With no dependent segment the rollback record is dead at once; otherwise its op joins
		// the current slice and the marks are cleared.
		if (rollback == null)
		{
			ownerSlice.addForgotten(ROLLBACK_FS_SIZE);
		}
		else
		{
			Segment segment = segmentListHead;
			while (segment != END_OF_SEGMENT_LIST)
			{
				Segment tail = segment.mark;
				segment.mark = null;
				segment = tail;
			}
			rollback.addTo(ownerSlice);
		}
		
		if (this.startingUp)
		{
			this.id2transaction.remove(trans.txid);
		}
	}

	/**
	 * Writes a bare COMMIT record: header -123, COMMIT with the transaction bit, then the
	 * transaction id.
	 */
	private void write(CommitRequest request)
	{
		this.reserve(COMMIT_FS_SIZE);
		this.putByte((byte) -123);
		this.putLong(request.trans.txid);
	}
    	
    	/**
    	 * Writes a COMMIT for the transaction and moves its pending state into the committed
    	 * state.
    	 */
    	private void process(CommitRequest request)
    	{
    		if (DISABLE_NEW_CODE)
    		{
    			this.write(request);
    			return;
    		}
    		
	    	this.invariantHook();
		PTransaction trans = request.trans;
		PendingOp opList = trans.pendingOpList;
		if ((trans.prepareOp == null) && (opList.tNext == opList))
		{
			// The transaction made no persistent state changes.
			return;
		}
			
		// Construct the commit operation:
		CommitOp commitOp = new CommitOp(trans.txid);
		commitOp.write(this);
			
		this.commitCore(commitOp, request.trans);
		this.writeObituaries();
		this.invariantHook();
	}

  /**
   * A commit record kept live while committed ops or pending records of its transaction remain
   * elsewhere; segmentDependencies counts those holders.
   */
  private static final class CommitOp extends EndTransactionOp
  {
    CommitOp(long txid)
    {
      super(txid);
    }

    void cleanup()
    {
      if (--segmentDependencies == 0)
        forget(COMMIT_FS_SIZE);
    }

    boolean write(PEngine engine)
    {
      // header(1), txid(8)
      engine.reserve(COMMIT_FS_SIZE);
      engine.putByte((byte) -123);
      engine.putLong(txid);
      return false;
    }
  }
  
  /**
   * Turns a transaction's pending state into committed state. Pending ops become CommittedOps,
   * transacted sets are overlaid onto the committed sets the way editCore overlays new writes, and
   * the commit op collects one dependency from each op and from each other segment still holding
   * records of the transaction.
   */
  private void commitCore(CommitOp commitOp, PTransaction trans)
  {
    PendingOp pendingOpList = trans.pendingOpList;
    PrepareOp prepareOp = trans.prepareOp;
    PObject enlistedObjectList = trans.enlistedObjectList;
    PObject nextObj;

    // unregister as referencing any non-root objects which are dead

    for (PObject obj = enlistedObjectList.tNext;
         obj != enlistedObjectList;
         obj = nextObj)
    {
      nextObj = obj.tNext;
      // Derooted inside the transaction after being root at enlistment: the deferred decrement
      // happens now.
      if (!obj.root && obj.holdRoot && --obj.referenceCount == 0)
        registerDeath(obj);
    }

    Slice slice = currentSlice;
    Segment segment = currentSegment;
    boolean otherSlice = false;
    Segment segmentList = END_OF_SEGMENT_LIST;

    if (prepareOp != null)
    {
      if (prepareOp.slice != slice)
      {
        Segment opSegment = prepareOp.slice.block.segment;
        if (opSegment == segment)
        {
          // if prepare op is on a different slice within the current segment,
          // then mark the current slice to be cleaned up
          slice.needsSegmentCleanup = true;
        }
        else
        {
          // if prepare op is on a different slice within a different segment,
          // then register the prepare slice to be cleaned up

          opSegment.mark = segmentList;
          segmentList = opSegment;
          commitOp.segmentDependencies = 1;
          opSegment.cleanupList.add(commitOp);
        }
      }
      // free the prepare operation
      prepareOp.forget(prepareOp.fileSize());
    }

    // turn all pending operations for enlisted objects into committed
    // operations; this must occur before objects are freed in order to reduce
    // the utilization count but guarantee that there will always be at least
    // one add marked or reference marked operation if the object has been
    // freed

    for (PObject obj = enlistedObjectList.tNext;
         obj != enlistedObjectList;
         obj = obj.tNext)
    {
      ObjectOp tos = obj.tos;
      for (ObjectOp pendingOp = tos.oNext;
           pendingOp != tos;
           pendingOp = pendingOp.oNext)
      {
        // The replacement takes the pending op's place in both lists. 8 of its bytes stop counting
        // below, 18 - 10, because CommittedOp.free releases only the 10 of a non-transacted
        // record.
        CommittedOp committedOp = new CommittedOp();

        // splice committed operation into the slice op sequence where the
        // pending operation is and remove pending operation from this sequence
        
        SliceOp sPrev = pendingOp.sPrev;
        SliceOp sNext = pendingOp.sNext;
        sPrev.sNext = committedOp;
        committedOp.sPrev = sPrev;
        committedOp.sNext = sNext;
        sNext.sPrev = committedOp;

        // splice committed operation into the object op sequence where the
        // pending operation is and remove pending operation from this sequence
        
        ObjectOp oPrev = pendingOp.oPrev;
        ObjectOp oNext = pendingOp.oNext;
        oPrev.oNext = committedOp;
        committedOp.oPrev = oPrev;
        committedOp.oNext = oNext;
        oNext.oPrev = committedOp;

        // copy over remaining necessary information and commit op extra info
        committedOp.slice = pendingOp.slice;
        committedOp.object = pendingOp.object;
        committedOp.fileSize = pendingOp.fileSize;
        
        // attach the same micro op list to the committed op
        MicroOp microOpList = pendingOp.microOpList;
        committedOp.microOpList = microOpList;
        // point all micro ops to committed op instead of pending op
        for (MicroOp microOp = microOpList.next;
             microOp != microOpList;
             microOp = microOp.next)
          microOp.op = committedOp;
        
        committedOp.commitOp = commitOp;
        commitOp.segmentDependencies++;

        // remove pending operation from the transaction's pending list

        PendingOp pOp = (PendingOp) pendingOp;
        PendingOp tPrev = pOp.tPrev;
        PendingOp tNext = pOp.tNext;
        tPrev.tNext = tNext;
        tNext.tPrev = tPrev;

        // decrease utilization on the segment of the old operation
        committedOp.slice.block.segment.decUtilization(8);
      }
    }

    // update all enlisted objects' reference sets and temporary sets to the
    // committed operations

    for (PObject obj = enlistedObjectList.tNext;
         obj != enlistedObjectList;
         obj = nextObj)
    {
      // turn pending reference operations into committed and get rid of any
      // micro operations which are no longer needed
      if (obj.trs != null)
      {
        PObject.ReferenceSet trs = obj.trs;
        PObject.ReferenceSet crs = obj.crs;

        // add all current micro ops to committed set to eliminate any overlap
        // or redundancy
        
        Iterator iter = trs.nanoOps.iterator();
        NanoOp tempNanoOp = new NanoOp();
        if (iter.hasNext())
        {
          // enumerate over set of micro ops at a single index while going over
          // the set of nano ops

          NanoOp nanoOp2 = (NanoOp) iter.next();
          while (nanoOp2 != null)
          {
            NanoOp nanoOp1 = nanoOp2;
            nanoOp2 = iter.hasNext() ? (NanoOp) iter.next() : null;
            MicroOp microOp1 = nanoOp1.microOp;
            // nanoStart1 is the first index of the current nano range
            long nanoStart1 = nanoOp1.index;
            // nanoEnd1 is the end (exclusive) of the current nano range
            long nanoEnd1 = microOp1.index + microOp1.getCount();
            if (nanoOp2 != null)
            {
              long nanoStart2 = nanoOp2.index;
              if (nanoEnd1 > nanoStart2) nanoEnd1 = nanoStart2;
            }

            tempNanoOp.index = nanoStart1;
            SortedSet headSet = crs.nanoOps.headSet(tempNanoOp);
            SortedSet tailSet = crs.nanoOps.tailSet(tempNanoOp);
            NanoOp targetNanoOp2 =
              tailSet.isEmpty() ? null : (NanoOp) tailSet.first();

            if (!headSet.isEmpty())
            {
              // enumerate over the nano ops of micro op which starts at or
              // before the start of this nano range
              NanoOp targetNanoOp1 = (NanoOp) headSet.last();
              MicroOp targetMicroOp1 = targetNanoOp1.microOp;
              long targetNanoStart1 = targetNanoOp1.index;
              long targetNanoEnd1 = targetMicroOp1.index + targetMicroOp1.getCount();
              if (targetNanoOp2 != null)
              {
                long nss2 = targetNanoOp2.index; 
                if (targetNanoEnd1 > nss2)
                  targetNanoEnd1 = nss2;
              }
              // decide if we have overlap between the current nano op and
              // one of the target micro ops in the headSet - only references
              // and byte micro ops need to consider the overlap
              if (nanoStart1 < targetNanoEnd1)
              {
                int freeAmount = 0;
                if (targetMicroOp1.getHeader() == MICROOP_REF_SPACE)
                {
                  // clean up references no longer needed since we are
                  // overlapping with the committed range.
                  PObject[] refs =
                    ((ReferencesMicroOp) targetMicroOp1).references;
                  long targetMicroStart1 = targetMicroOp1.index;
                  int idxStart =
                    (int) (nanoStart1 - targetMicroStart1);
                  int idxEnd =
                    (int) (Math.min(nanoEnd1, targetNanoEnd1) -
                    targetMicroStart1);
                  for (int i = idxStart; i < idxEnd; i++)
                  {
                    PObject target = refs[i];
                    if (target != null && --target.referenceCount == 0)
                      registerDeath(target);
                  }
                  // bytes freed = number of references overlapped times
                  // the size of a reference
                  freeAmount = (idxEnd - idxStart) * MICROOP_FS_REF;
                }
                
                // COMMENT: if we had overlap between the current nano op and
                // one of the target micro ops in the headSet and the end of
                // the target range microop is greater than the end of the
                // current nano range, then we split the micro op, freeing the
                // left segment of the micro op and create a new trailing
                // micro op.
                
                if (nanoEnd1 < targetNanoEnd1)
                {
                  // create a nano op over the trailing portion of the
                  // overlapping micro op
                  NanoOp rightRemnant = new NanoOp();
                  rightRemnant.microOp = targetMicroOp1;
                  targetMicroOp1.nanoCount++;
                  rightRemnant.index = nanoEnd1;
                  crs.nanoOps.add(rightRemnant);
                  freeAmount -= MICROOP_FS_BASE;
                }
                
                // decrease utilization on the segment of the committed
                // micro operation
                targetMicroOp1.op.slice.block.segment.decUtilization(freeAmount);
              }
            }
            // free the committed nano ops that start before the end of the
            // current nano range
            while (targetNanoOp2 != null &&
                   targetNanoOp2.index < nanoEnd1)
            {
              crs.nanoOps.remove(targetNanoOp2);
              NanoOp targetNanoOp1 = targetNanoOp2;
              targetNanoOp2 =
                tailSet.isEmpty() ? null : (NanoOp) tailSet.first();
              MicroOp targetMicroOp1 = targetNanoOp1.microOp;
              long nss1 = targetNanoOp1.index;
              long nse1 = targetMicroOp1.index + targetMicroOp1.getCount();
              if (targetNanoOp2 != null)
              {
                long nss2 = targetNanoOp2.index;
                if (nse1 > nss2)
                  nse1 = nss2;
              }
              int freeAmount = 0;
              if (targetMicroOp1.getHeader() == MICROOP_REF_SPACE)
              {
                // clean up references no longer needed since we are
                // overlapping with the committed range.
                PObject[] refs =
                  ((ReferencesMicroOp) targetMicroOp1).references;
                long targetMicroStart1 = targetMicroOp1.index;
                int idxStart =
                  (int) (nss1 - targetMicroStart1);
                int idxEnd =
                  (int) (Math.min(nanoEnd1, nse1) - targetMicroStart1);
                for (int i = idxStart; i < idxEnd; i++)
                {
                  PObject target = refs[i];
                  if (target != null && --target.referenceCount == 0)
                    registerDeath(target);
                }
                // bytes freed = number of references overlapped times the
                // size of a reference
                freeAmount = (idxEnd - idxStart) * MICROOP_FS_REF;
              }
              // if the target range extends past the end of the current nano
              // range, keep its trailing part; otherwise drop the nano op and
              // its micro op once no nano ops refer to it
              ObjectOp targetOp1 = targetMicroOp1.op;
              if (nanoEnd1 < nse1)
              {
                targetNanoOp1.index = nanoEnd1;
                crs.nanoOps.add(targetNanoOp1);
              }
              else
              {
                freeAmount += MICROOP_FS_BASE;
                if (--targetMicroOp1.nanoCount == 0)
                {
                  targetMicroOp1.prev.next = targetMicroOp1.next;
                  targetMicroOp1.next.prev = targetMicroOp1.prev;
                  MicroOp microOpList = targetOp1.microOpList;
                  if (microOpList.next == microOpList &&
                      targetOp1.oPrev.microOpList != null)
                    targetOp1.free();
                }
              }
              targetOp1.slice.block.segment.decUtilization(freeAmount);
            }
            crs.nanoOps.add(nanoOp1);
          }
        }
        obj.trs = null;
      }
      // turn the added bytes reference into the committed bytes reference
      if (obj.tbs != null)
      {
        PObject.ByteSet tbs = obj.tbs;
        PObject.ByteSet cbs = obj.cbs;

        // add all current micro ops to committed set

        Iterator iter = tbs.nanoOps.iterator();
        NanoOp tempNanoOp = new NanoOp();
        if (iter.hasNext())
        {
          NanoOp nanoOp2 = (NanoOp) iter.next();
          while (nanoOp2 != null)
          {
            NanoOp nanoOp1 = nanoOp2;
            nanoOp2 = iter.hasNext() ? (NanoOp) iter.next() : null;
            MicroOp microOp1 = nanoOp1.microOp;
            long nss1 = nanoOp1.index;
            long nse1 = microOp1.index + microOp1.getCount();
            if (nanoOp2 != null)
            {
              long nss2 = nanoOp2.index;
              if (nse1 > nss2)
                nse1 = nss2;
            }

            tempNanoOp.index = nss1;
            SortedSet headSet = cbs.nanoOps.headSet(tempNanoOp);
            SortedSet tailSet = cbs.nanoOps.tailSet(tempNanoOp);
            NanoOp targetNanoOp2 =
              tailSet.isEmpty() ? null : (NanoOp) tailSet.first();

            if (!headSet.isEmpty())
            {
              // enumerate over the nano ops of micro op which starts at or
              // before the start of this nano range
              NanoOp targetNanoOp1 = (NanoOp) headSet.last();
              MicroOp targetMicroOp1 = targetNanoOp1.microOp;
              long tnss1 = targetNanoOp1.index;
              long tnse1 = targetMicroOp1.index + targetMicroOp1.getCount();
              if (targetNanoOp2 != null)
              {
                long nss2 = targetNanoOp2.index; 
                if (tnse1 > nss2)
                  tnse1 = nss2;
              }
              // decide if we have overlap between the current nano op and one
              // of the target micro ops in the headSet - only references and
              // byte micro ops need to consider the overlap
              if (nss1 < tnse1)
              {
                int freeAmount = 0;
                if (targetMicroOp1.getHeader() == MICROOP_BYTE_SPACE)
                {
                  freeAmount = (int) (Math.min(nse1, tnse1) - nss1);
                }
                
                // COMMENT: if we had overlap between the current nano op and
                // one of the target micro ops in the headSet and the end of
                // the target range microop is greater than the end of the
                // current nano range, then we split the micro op, freeing the
                // left segment of the micro op and create a new trailing
                // micro op.
                
                if (nse1 < tnse1)
                {
                  // create a nano op over the trailing portion of the
                  // overlapping micro op
                  NanoOp rightRemnant = new NanoOp();
                  rightRemnant.microOp = targetMicroOp1;
                  targetMicroOp1.nanoCount++;
                  rightRemnant.index = nse1;
                  cbs.nanoOps.add(rightRemnant);
                  freeAmount -= MICROOP_FS_BASE;
                }
                
                // decrease utilization on the segment of the committed micro
                // operation
                targetMicroOp1.op.slice.block.segment.decUtilization(freeAmount);
              }
            }
            // free the committed nano ops that start before the end of the
            // current nano range
            while (targetNanoOp2 != null &&
                   targetNanoOp2.index < nse1)
            {
              cbs.nanoOps.remove(targetNanoOp2);
              NanoOp targetNanoOp1 = targetNanoOp2;
              targetNanoOp2 =
                tailSet.isEmpty() ? null : (NanoOp) tailSet.first();
              MicroOp targetMicroOp1 = targetNanoOp1.microOp;
              long tnss1 = targetNanoOp1.index;
              long tnse1 = targetMicroOp1.index + targetMicroOp1.getCount();
              if (targetNanoOp2 != null)
              {
                long nss2 = targetNanoOp2.index;
                if (tnse1 > nss2)
                  tnse1 = nss2;
              }
              int freeAmount = 0;
              if (targetMicroOp1.getHeader() == MICROOP_BYTE_SPACE)
              {
                freeAmount = (int) (Math.min(nse1, tnse1) - tnss1);
              }
              // if the target range extends past the end of the current nano
              // range, keep its trailing part; otherwise drop the nano op and
              // its micro op once no nano ops refer to it
              ObjectOp targetOp1 = targetMicroOp1.op;
              if (nse1 < tnse1)
              {
                targetNanoOp1.index = nse1;
                cbs.nanoOps.add(targetNanoOp1);
              }
              else
              {
                freeAmount += MICROOP_FS_BASE;
                if (--targetMicroOp1.nanoCount == 0)
                {
                  targetMicroOp1.prev.next = targetMicroOp1.next;
                  targetMicroOp1.next.prev = targetMicroOp1.prev;
                  MicroOp microOpList = targetOp1.microOpList;
                  if (microOpList.next == microOpList &&
                      targetOp1.oPrev.microOpList != null)
                    targetOp1.free();
                }
              }
              targetOp1.slice.block.segment.decUtilization(freeAmount);
            }
            cbs.nanoOps.add(nanoOp1);
          }
        }

        System.arraycopy(tbs.cache, 0, cbs.cache, 0, PObject.BYTES_CACHE_SIZE);
        obj.tbs = null;
      }

      // turn the temporary operation into a committed operation, freeing the
      // original committed operation if it is no longer needed
      ObjectOp tos = obj.tos;
      if (tos.oNext != tos)
      {
        ObjectOp cos = obj.cos;
        ObjectOp suspectOp = cos.oPrev;
        // The last committed op is freed if none of its micro ops survived the trimming above,
        // unless it is the first (the create record).
        if (suspectOp != cos)
        {
          MicroOp list = suspectOp.microOpList;
          if (list.next == list && suspectOp.oPrev.microOpList != null)
            suspectOp.free();
        }

        ObjectOp oldLast = cos.oPrev;
        ObjectOp oldFirst = tos.oNext;
        ObjectOp last = tos.oPrev;
        oldLast.oNext = oldFirst;
        oldFirst.oPrev = oldLast;
        last.oNext = cos;
        cos.oPrev = last;
      }
      obj.tos = null;

      nextObj = obj.tNext;
      obj.tPrev = obj.tNext = null;
      // Out of the transaction, root changes count again.
      obj.holdRoot = false;
    }

    // The commit op's own dependency, dropped by the cleanup call below once the others are
    // registered.
    commitOp.segmentDependencies++;
    commitOp.addTo(slice);

    processDead();

    // check to see if the pending ops need to have their containing segments
    // cleaned up before this operation can be cleaned up.
    
    for (PendingOp op = pendingOpList.tNext;
         op != pendingOpList;
         op = op.tNext)
    {
      // Pending ops still in the list were freed during the transaction and parked on their
      // slices; the commit record must also outlive their records in other segments.
      if (op.slice != slice)
      {
        Segment opSegment = op.slice.block.segment;
        if (opSegment == segment)
        {
          slice.needsSegmentCleanup = true;
        }
        else if (opSegment.mark == null)
        {
          opSegment.mark = segmentList;
          segmentList = opSegment;
          commitOp.segmentDependencies++;
          opSegment.cleanupList.add(commitOp);
        }
      }
      ObjectOp prev = op.oPrev, next = op.oNext;
      if (prev == next)
        op.slice.obsoletePendingOps = null;
      else
      {
        prev.oNext = next;
        next.oPrev = prev;
      }
    }

    for (Segment s = segmentList; s != END_OF_SEGMENT_LIST;)
    {
      // Clears the marks that kept each segment from being registered twice.
      Segment next = s.mark;
      s.mark = null;
      s = next;
    }
    // If no op or segment took a dependency, the commit record stops counting as live here.
    commitOp.cleanup();
    
    if (startingUp)
      id2transaction.remove(trans.txid);
  }

  /**
   * Flushes the open group, stops run(), prints timing statistics and wakes the caller.
   */
  private void process(ShutdownRequest request)
  {
    flush();
    open = false;

    if (stats_flush_count != 0 || stats_write_count != 0)
    {
      System.out.println("read time: " + stats_read_time +
                         " (avg = " + (((double) stats_read_time) /
                                       stats_read_count) +
                         ", max = " + stats_max_read_time + ")");
      System.out.println("read bytes: " + stats_read_bytes +
                         " (avg = " + (((double) stats_read_bytes) /
                                       stats_read_count) +
                         ", max = " + stats_max_read_bytes + ")");
      System.out.println("read count: " + stats_read_count);

      System.out.println("write time: " + stats_write_time +
                         " (avg = " + (((double) stats_write_time) /
                                       stats_write_count) +
                         ", max = " + stats_max_write_time + ")");
      System.out.println("write bytes: " + stats_write_bytes +
                         " (avg = " + (((double) stats_write_bytes) /
                                       stats_write_count) +
                         ", max = " + stats_max_write_bytes + ")");
      System.out.println("write count: " + stats_write_count);

      System.out.println("flush time: " + stats_flush_time +
                         " (avg = " + (((double) stats_flush_time) /
                                       stats_flush_count) +
                         ", max = " + stats_max_flush_time + ")");
      System.out.println("flush count: " + stats_flush_count);

      if (!DISABLE_NEW_CODE)
      {
        System.out.println("physical alloc time: " + stats_file_growth_time +
                           " (avg = " + (((double) stats_file_growth_time) /
                                         stats_file_growth_count) +
                           ", max = " + stats_max_file_growth_time + ")");
        System.out.println("physical alloc count: " +
                           stats_file_growth_count);

        System.out.println("physical dealloc time: " + stats_file_shrink_time +
                           " (avg = " + (((double) stats_file_shrink_time) /
                                         stats_file_shrink_count) +
                           ", max = " + stats_max_file_shrink_time + ")");
        System.out.println("physical dealloc count: " +
                           stats_file_shrink_count);

        System.out.println("map time: " + stats_map_time +
                           " (avg = " + (((double) stats_map_time) /
                                         stats_map_count) +
                           ", max = " + stats_max_map_time + ")");
        System.out.println("map bytes: " + stats_map_bytes +
                           " (avg = " + (((double) stats_map_bytes) /
                                         stats_map_count) +
                           ", max = " + stats_max_map_bytes + ")");
        System.out.println("map count: " + stats_map_count);
      }
    }

    synchronized (request)
    {
      request.shutdownFinished = true;
      request.notify();
    }
  }

  //Inside a group the request is queued until the group is written;
  //otherwise it completes at once.
  private void process(SyncRequest request)
  {
    if (inGroup)
    {
      request.next = null;
      // Queued on the sync list; flush() completes it after writing the group.
      if (syncListHead != null)
      {
        syncListHead.next = request;
      }
      else
        syncListTail = request;
      syncListHead = request;
    }
    else
      synchronized (request)
      {
        request.syncFinished = true;
        request.notifyAll();
      }
  }

  /**
   * Drops one reference held from outside the engine; reaching zero kills the object and writes
   * its obituary.
   */
  private void process(XRefCountHitZero request)
  {
    if (--request.obj.referenceCount == 0)
    {
      if (DISABLE_NEW_CODE)
      {
        //9 bytes: one header byte plus the object id
        reserve(OBITUARY_FS_SIZE);
        putByte((byte) 2);
        putLong(request.obj.id);
        return;
      }

      invariantHook();
      registerDeath(request.obj);
      processDead();
      writeObituaries();
      invariantHook();
    }
  }

  /**
   * One past the highest byte index written, taken over the committed and transacted sets. The
   * last nano-op's piece always runs to its micro-op's end.
   */
  private long calcBytesEnd(PObject obj)
  {
    long result = 0;
    TreeSet nanoOps = obj.cbs.nanoOps;
    if (!nanoOps.isEmpty())
    {
      NanoOp nanoOp = (NanoOp) nanoOps.last();
      MicroOp microOp = nanoOp.microOp;
      result = microOp.index + microOp.getCount();
    }
    if (obj.tbs != null)
    {
      nanoOps = obj.tbs.nanoOps;
      if (!nanoOps.isEmpty())
      {
        NanoOp nanoOp = (NanoOp) nanoOps.last();
        MicroOp microOp = nanoOp.microOp;
        long temp = microOp.index + microOp.getCount();
        if (result < temp) result = temp;
      }
    }
    return result;
  }

  /**
   * Same as calcBytesEnd for the reference space.
   */
  private long calcRefsEnd(PObject obj)
  {
    long result = 0;
    TreeSet nanoOps = obj.crs.nanoOps;
    if (!nanoOps.isEmpty())
    {
      NanoOp nanoOp = (NanoOp) nanoOps.last();
      MicroOp microOp = nanoOp.microOp;
      result = microOp.index + microOp.getCount();
    }
    if (obj.trs != null)
    {
      nanoOps = obj.trs.nanoOps;
      if (!nanoOps.isEmpty())
      {
        NanoOp nanoOp = (NanoOp) nanoOps.last();
        MicroOp microOp = nanoOp.microOp;
        long temp = microOp.index + microOp.getCount();
        if (result < temp) result = temp;
      }
    }
    return result;
  }



  /**
   * Ends startup. Unprepared transactions are rolled back, prepared ones are reported with their
   * enlisted objects, every other live object is reported as committed state, and then the replay
   * maps are dropped.
   */
  private void process(ReadStartupStateRequest request)
  {
    StartupState state = new StartupState();

    PTransaction[] t = id2transaction.getTransactions();

    if (t.length > 0)
    {
      // One RollbackRequest is reused for each unprepared transaction; each rollback writes a
      // record.
      RollbackRequest rollbackRequest = new RollbackRequest();
      for (int i=0; i<t.length; i++)
      {
        PTransaction trans = t[i];
        if (trans.prepareOp == null)
        {
          rollbackRequest.trans = trans;
          process(rollbackRequest);
        }
      }
    }

    HashSet nontransObjects = new HashSet();
    {
      PObject[] objects = id2object.getObjects();
      for (int i=0; i<objects.length; i++) nontransObjects.add(objects[i]);
    }

    // Only prepared transactions are left at this point.
    TransactedState [] transState =
      new TransactedState[(t = id2transaction.getTransactions()).length];

    int dest = 0;

    for (int src=0; src<t.length; src++)
    {
      PTransaction trans = t[src];

      if (trans.prepareOp == null) System.out.println("???");

      id2transaction.remove(trans.txid);

      TransactedState tState = new TransactedState();

      tState.trans = trans;
      tState.transInfo = tState.trans.prepareOp.transInfo;

      int count = 0;

      PObject obj = trans.enlistedObjectList.tNext;

      while (obj != trans.enlistedObjectList)
      {
        count++;
        obj = obj.tNext;
      }

      PObject[] objects = new PObject[count];
      long[] typeIds = new long[count];
      boolean[] root = new boolean[count];
      long[] bytesEnd = new long[count];
      long[] refsEnd = new long[count];

      int j = 0;

      obj = trans.enlistedObjectList.tNext;

      while (obj != trans.enlistedObjectList)
      {
        objects[j] = obj;
        typeIds[j] = obj.getType();
        root[j] = obj.root;
        bytesEnd[j] = calcBytesEnd(obj);
        refsEnd[j] = calcRefsEnd(obj);

        nontransObjects.remove(obj);

        j++;
        obj = obj.tNext;
      }

      tState.objects = objects;
      tState.typeIds = typeIds;
      tState.root = root;
      tState.bytesEnd = bytesEnd;
      tState.refsEnd = refsEnd;

      transState[dest++] = tState;
    }

    if (transState.length > dest)
    {
      TransactedState[] temp = new TransactedState[dest];
      System.arraycopy(transState, 0, temp, 0, dest);
      transState = temp;
    }

    state.transacted = transState;

    {
      int count = nontransObjects.size();

      PObject [] objects = new PObject[count];
      long[] typeIds = new long[count];
      boolean[] root = new boolean[count];
      long[] bytesEnd = new long[count];
      long[] refsEnd = new long[count];

      int j = 0;

      Iterator iter = nontransObjects.iterator();

      while (iter.hasNext())
      {
        PObject obj = (PObject) iter.next();

        objects[j] = obj;
        typeIds[j] = obj.getType();
        root[j] = obj.root;
        bytesEnd[j] = calcBytesEnd(obj);
        refsEnd[j] = calcRefsEnd(obj);

        j++;
      }

      state.objects = objects;
      state.typeIds = typeIds;
      state.root = root;
      state.bytesEnd = bytesEnd;
      state.refsEnd = refsEnd;
    }

    // The startup-only maps are released; once startingUp is false, editCore and registerDeath
    // stop maintaining them.
    id2object = null;
    type2objectSet = null;
    id2transaction = null;
    id2cryptObject = null;

    startingUp = false;

    synchronized (request)
    {
      request.state = state;
      request.notify();
    }
  }

  /**
   * Serves the first 8 bytes from the cache of the transacted set, or of the committed set, and
   * queues the rest for resolveReads. For index 4 and count 10, bytes 4 to 7 come from the cache
   * and the request continues at index 8 for 6 bytes.
   */
  private void process(ReadBytesRequest request)
  {
    long index = request.index;

    //The first 8 bytes are served from the in-memory cache
    if (index < PObject.BYTES_CACHE_SIZE)
    {
      PObject obj = request.obj;

      int count = request.count;
      int offset = request.offset;

      int end = (int) Math.min(index + count, PObject.BYTES_CACHE_SIZE);
      int cacheCount = end - (int) index;

      PObject.ByteSet bs = obj.tbs != null ? obj.tbs : obj.cbs;

      System.arraycopy(bs.cache, (int) index,
                       request.bytes, offset, cacheCount);

      if (count == cacheCount)
      {
        request.decPendingReads();
        return;
      }

      request.index = PObject.BYTES_CACHE_SIZE;
      request.count = count - cacheCount;
      request.offset = offset + cacheCount;
    }

    request.next = readRequests;
    readRequests = request;
  }

  private void process(ReadReferencesRequest request)
  {
    PObject obj = request.obj;

    long address = request.index;
    long end = address + request.count;

    int offset = request.offset;

    TreeSet tNanoOps =
      obj.trs == null ? null : obj.trs.nanoOps;
    TreeSet cNanoOps = obj.crs.nanoOps;

    NanoOp tempNanoOp = new NanoOp();

    SortedSet tailSet;
    SortedSet headSet;

    while (address < end)
    {
      tempNanoOp.index = address + 1;

      NanoOp nanoOp;

      int dst0 = offset + (int) (address - request.index);

      long tNextStart = Long.MAX_VALUE;

      if (tNanoOps != null)
      {
        tailSet = tNanoOps.tailSet(tempNanoOp);
        if (!tailSet.isEmpty()) tNextStart = ((NanoOp) tailSet.first()).index;

        headSet = tNanoOps.headSet(tempNanoOp);
        if (!headSet.isEmpty())
        {
          nanoOp = (NanoOp) headSet.last();
          MicroOp microOp = nanoOp.microOp;
          long sourceEnd = microOp.index + microOp.getCount();
          if (sourceEnd > tNextStart) sourceEnd = tNextStart;

          if (sourceEnd > address)
          {
            if (sourceEnd > end) sourceEnd = end;

            int count = (int) (sourceEnd - address);

            if (microOp.getHeader() == MICROOP_REF_SPACE)
            {
              PObject[] refs = ((ReferencesMicroOp) microOp).references;
              int src0 = (int) (address - microOp.index);
              System.arraycopy(refs, src0, request.references, dst0, count);
            }
            else
            {
              for (int i=dst0, dst1=dst0+count; i<dst1; i++)
                request.references[i] = null;
            }

            address += count;
            continue;
          }
        }
      }

      long cNextStart = Long.MAX_VALUE;

      if (cNanoOps != null)
      {
        tailSet = cNanoOps.tailSet(tempNanoOp);
        if (!tailSet.isEmpty()) cNextStart = ((NanoOp) tailSet.first()).index;

        headSet = cNanoOps.headSet(tempNanoOp);
        if (!headSet.isEmpty())
        {
          nanoOp = (NanoOp) headSet.last();
          MicroOp microOp = nanoOp.microOp;
          long sourceEnd = microOp.index + microOp.getCount();
          if (sourceEnd > cNextStart) sourceEnd = cNextStart;

          if (sourceEnd > address)
          {
            if (sourceEnd > end) sourceEnd = end;
            if (sourceEnd > tNextStart) sourceEnd = tNextStart;

            int count = (int) (sourceEnd - address);

            if (microOp.getHeader() == MICROOP_REF_SPACE)
            {
              PObject[] refs = ((ReferencesMicroOp) microOp).references;
              int src0 = (int) (address - microOp.index);

              try
              {
                System.arraycopy(refs, src0, request.references, dst0, count);
              }
              catch (Throwable t)
              {
                System.out.println(src0);
                System.out.println(dst0);
                System.out.println(count);
                System.out.println(refs.length);
                System.out.println(request.references.length);
                System.out.println(address);
                System.out.println(microOp.index);
                System.out.println(end);
                System.out.println(debug(nanoOp));
                System.out.println(debug(microOp));
                System.out.println("head set:");
                for (Iterator itr = headSet.iterator(); itr.hasNext(); )
                {
                  System.out.println("   " +
                    debug((NanoOp) itr.next()));
                }
                throw new RuntimeException(t);
              }
            }
            else
            {
              for (int i=dst0, dst1=dst0+count; i<dst1; i++)
                request.references[i] = null;
            }

            address += count;
            continue;
          }
        }
      }

      long next = end;
      if (tNextStart < next) next = tNextStart;
      if (cNextStart < next) next = cNextStart;

      int dst1 = offset + (int) (next - request.index);

      for (int i=dst0; i<dst1; i++) request.references[i] = null;

      address = next;
    }

    synchronized (request)
    {
      request.readFinished = true;
      request.notify();
    }
  }

  private void endSliceCore()
  {
    Slice slice = currentSlice;

    currentSlice = null;

    SliceOp list = slice.opList;

    if (list.sNext == list) slice.attemptMerge();
  }

  private void startGroup()
  {
    blockIndex = 0;
    inGroup = true;
  }

  private void startBlock()
  {
    wbPos = 0;

    sectorIndex = 0;

    numSlicesInCurrentBlock = 0;

    //Segments are 1 MB; each sector loses 32 bytes and the block 24 bytes
    //to headers
    long currentSegmentEnd = (currentSegment.index + 1) * SEGMENT_SIZE_L;
    int segmentBytesLeft = (int) (currentSegmentEnd - currentSegmentPos);
    int numSectorsLeft = segmentBytesLeft >> sectorSizeCode;

    blockBytesLeft =
      numSectorsLeft * (sectorSize - SECTOR_FS_FORMATTING) -
      BLOCK_FS_HEADER;

    startSector();

    putBlockStart();

    currentBlock = new Block();

    currentBlock.segment = currentSegment;

    Block list = currentSegment.blockList;

    Block prev = list.prev;

    prev.next = currentBlock;
    currentBlock.prev = prev;

    currentBlock.next = list;
    list.prev = currentBlock;

    currentSegment.decUtilization(-BLOCK_FS_HEADER);
  }

  private void startSlice(Slice s)
  {
    currentSlice = s;
    s.block = currentBlock;
    numSlicesInCurrentBlock++;

    putSliceStart(s.start, s.end);

    Slice list = currentBlock.sliceList;

    Slice prev = list.bPrev;

    prev.bNext = s;
    s.bPrev = prev;

    s.bNext = list;
    list.bPrev = s;

    currentSegment.decUtilization(-SLICE_FS_HEADER);
  }
    
    private void endBlock(boolean lastBlockInGroup)
    {
        patchSlice();
        endSliceCore();
        putBlockEnd();
        endSector();            
        patchBlock(lastBlockInGroup);
        blockNumber++;
        
        try 
        {
            long start = System.currentTimeMillis();
            byteStore.write(writeBuffer, currentSegmentPos, wbPos);
            long time = System.currentTimeMillis() - start;
            if (time > stats_max_write_time) stats_max_write_time = time;
            stats_write_time += time;
            stats_write_count++;
            if (wbPos > stats_max_write_bytes) stats_max_write_bytes = wbPos;
            stats_write_bytes += wbPos;
        }
        catch (IOException e) 
        {
            System.out.println("********** IOException **********");
            e.printStackTrace(System.out);
            error("persistence store write failed");
        }
        currentSegmentPos += wbPos;
        blockIndex++;
        blockBytesLeft = 0;
    }

    private void flush()
    {
        if (inGroup) 
        {
            endBlock(true);
            try
            {
                long start = System.currentTimeMillis();
                byteStore.flush();
                long time = System.currentTimeMillis() - start;
                if (time > stats_max_flush_time) stats_max_flush_time = time;
                stats_flush_time += time;
                stats_flush_count++;
            }
            catch (IOException e)
            {
                System.out.println("********** IOException **********");
                e.printStackTrace(System.out);
                error("persistence store flush failed");
            }
            inGroup = false;
        }

        for(SyncRequest syncRequest = syncListTail; syncRequest != null; syncRequest = (SyncRequest)syncRequest.next)
        {
            synchronized(syncRequest)
            {
                syncRequest.syncFinished = true;
                syncRequest.notifyAll();
            }
        }
        
        syncListHead = syncListTail = null;
    }
    
    private void reserve(int numBytes) 
    {
        if (numBytes > blockBytesLeft)
        {
            boolean currentSegmentAdequate = false;
            if (!inGroup && currentSegment != null)
            {
                long currentSegmentEnd = (currentSegment.index + 1) * SEGMENT_SIZE_L;
                int segmentBytesLeft = (int)(currentSegmentEnd - currentSegmentPos);
                int numSectorsLeft = segmentBytesLeft >> sectorSizeCode;
                int bytesLeft = numSectorsLeft * (sectorSize - SECTOR_FS_FORMATTING) - BLOCK_FS_HEADER;
                currentSegmentAdequate = SLICE_FS_HEADER + numBytes <= bytesLeft;
            }
            if (!currentSegmentAdequate)
            {
                for(;;)
                {
                    if (!timeToClean())
                    {
                        Segment nextSegment = getFreeSegment(1);
                        if (nextSegment != null)
                        {
                            if (inGroup) endBlock(false);
                            select(nextSegment);
                            break;
                        }
                    }
                    
                    flush();
                    maintainFreeSegments();
                }
            }
            if (!inGroup) startGroup();
            startBlock();
            sliceSpaceEnd++;
            Slice s = new Slice();
            s.start = s.end = sliceSpaceEnd;
            startSlice(s);
        }
        blockBytesLeft -= numBytes;
        currentSegment.decUtilization(-numBytes);
    }
                                        
    private long getLong(int i) 
    {
        int high = (readBuffer[i] << 24) | ((readBuffer[i + 1] & 0xff) << 16) | ((readBuffer[i + 2] & 0xff) << 8) | (readBuffer[i + 3] & 0xff);
        int low = (readBuffer[i + 4] << 24) | ((readBuffer[i + 5] & 0xff) << 16) | ((readBuffer[i + 6] & 0xff) << 8) | (readBuffer[i + 7] & 0xff);  
        return ((long)high << 32) | ((long)low & 0xffffffffL);
    }   
    
    private void putLong(int i, long value) 
    {
        int high = (int)(value >> 32);
        int low = (int)value;
        writeBuffer[i] = (byte)(high >> 24);
        writeBuffer[i + 1] = (byte)(high >> 16);
        writeBuffer[i + 2] = (byte)(high >> 8);
        writeBuffer[i + 3] = (byte)(high);
        writeBuffer[i + 4] = (byte)(low >> 24);
        writeBuffer[i + 5] = (byte)(low >> 16);
        writeBuffer[i + 6] = (byte)(low >> 8);
        writeBuffer[i + 7] = (byte)(low);
    }
    
    private int getInt(int i)
    {
        return (readBuffer[i] << 24) | ((readBuffer[i + 1] & 0xff) << 16) | ((readBuffer[i + 2] & 0xff) << 8) | (readBuffer[i + 3] & 0xff);
    }   
    
    private void putInt(int i, int value) 
    {
        writeBuffer[i] = (byte)(value >> 24);
        writeBuffer[i + 1] = (byte)(value >> 16);
        writeBuffer[i + 2] = (byte)(value >> 8);
        writeBuffer[i + 3] = (byte)(value);
    }       
    
    private int getInt24(int i)
    {
        return (readBuffer[i] << 16) | ((readBuffer[i + 1] & 0xff) << 8) | (readBuffer[i + 2] & 0xff);
    }   
    
    private void putInt24(int i, int value) 
    {
        writeBuffer[i] = (byte)(value >> 16);
        writeBuffer[i + 1] = (byte)(value >> 8);
        writeBuffer[i + 2] = (byte)value;
    }   
    
    // Sector header: block number, magic, zero byte, sector index, sector size code, store id
    private void startSector() 
    {
        wbSectorFooterPos = wbPos + sectorSize - SECTOR_FS_FOOTER;
        putLong(wbPos + SECTOR_FO_BLOCK_NUMBER, blockNumber);
        putInt24(wbPos + SECTOR_FO_MAGIC, MAGIC);
        writeBuffer[wbPos + SECTOR_FO_FILE_VERSION] = VERSION;
        putInt24(wbPos + SECTOR_FO_INDEX, sectorIndex);
        writeBuffer[wbPos + SECTOR_FO_SIZE] = (byte)sectorSizeCode; 
        putLong(wbPos + SECTOR_FO_STORE_ID, storeId);
        wbPos += SECTOR_FS_HEADER;
    }
    
    private void endSector() 
    {
        putLong(wbPos, blockNumber);
        wbPos += SECTOR_FS_FOOTER;
        sectorIndex++;
    }
    
    private void nextWriteSector() 
    {
        endSector();
        startSector();
    }
    
    private void nextReadSector() 
    {
        rbPos += SECTOR_FS_FORMATTING;
        rbSectorFooterPos += sectorSize;
    }
    
    private boolean sectorValid(int pos, long bNumber, int sIndex)
    {
        return getLong(pos + SECTOR_FO_BLOCK_NUMBER) == bNumber &&
            getInt24(pos + SECTOR_FO_MAGIC) == MAGIC &&
            readBuffer[pos + SECTOR_FO_FILE_VERSION] == VERSION &&
            getInt24(pos + SECTOR_FO_INDEX) == sIndex &&
            readBuffer[pos + SECTOR_FO_SIZE] == sectorSizeCode &&
            getLong(pos + SECTOR_FO_STORE_ID) == storeId &&
            getLong(pos + sectorSize - SECTOR_FS_FOOTER) == bNumber;
    }
    
    private int logical2raw(int rawOffset, int logicalBytes, boolean endRange) 
    {
        int sectorRelativePos = rawOffset % sectorSize;
        int sectorRelativeFooterPos = sectorSize - 8;
        
        int chunk = sectorRelativeFooterPos - sectorRelativePos;
        boolean atSectorFooterPos = true;
        if (chunk > logicalBytes)
        {
            chunk = logicalBytes;
            atSectorFooterPos = false;
        }
        
        logicalBytes -= chunk;
        rawOffset += chunk;

        if (logicalBytes > 0)
        {
            int sectorPayloadSize = sectorSize - 32;
            int numWholeSectors = logicalBytes / sectorPayloadSize;
            logicalBytes -= numWholeSectors * sectorPayloadSize;
            rawOffset += numWholeSectors * sectorSize;

            if (logicalBytes > 0)
            {
                rawOffset += 32 + logicalBytes;
                atSectorFooterPos = false;
            }
        }               
            
        if (atSectorFooterPos && !endRange)
        {
            rawOffset += 32;
        }
            
        return rawOffset;
    }
    
    private void putLong(long value) 
    {
        if (wbPos + 8 > wbSectorFooterPos)
        {
            if (wbPos != wbSectorFooterPos) 
            {
                putInt((int)(value >> 32));
                putInt((int)value);
                return;
            }
            nextWriteSector();
        }
        putLong(wbPos, value);
        wbPos += 8;
    }

    private long getLong() 
    {
        if (rbPos + 8 > rbSectorFooterPos)
        {
            if (rbPos != rbSectorFooterPos) 
            {
                int high = getInt();
                int low = getInt();
                return ((long)high << 32) | ((long)low & 0xffffffffL);
            }
            nextReadSector();
        }
        long result = getLong(rbPos);
        rbPos += 8;
        return result;
    }

    private void putInt(int value) 
    {
        if (wbPos + 4 > wbSectorFooterPos)
        {
            if (wbPos != wbSectorFooterPos) 
            {
                putByte((byte)(value >> 24));
                putByte((byte)(value >> 16));
                putByte((byte)(value >> 8));
                putByte((byte)value);
                return;
            }
            nextWriteSector();
        }
        putInt(wbPos, value);
        wbPos += 4;
    }

    private int getInt() 
    {
        if (rbPos + 4 > rbSectorFooterPos)
        {
            if (rbPos != rbSectorFooterPos)
            {
                byte byte3 = getByte();
                byte byte2 = getByte();
                byte byte1 = getByte();
                byte byte0 = getByte();
                return (byte3 << 24) | ((byte2 & 0xff) << 16) | ((byte1 & 0xff) << 8) | (byte0 & 0xff);
            }
            nextReadSector();
        }
 
        int result = getInt(rbPos);
        rbPos += 4;
        return result;
    }

    private void putBytes(byte[] bytes) 
    {
        putBytes(bytes, 0, bytes.length);
    }

    private void putBytes(byte[] bytes, int index, int left)
    {
        while (left > 0)
        {
            if (wbPos == wbSectorFooterPos) nextWriteSector();
            
            int chunk = wbSectorFooterPos - wbPos;
            if (chunk > left) chunk = left;

            System.arraycopy(bytes, index, writeBuffer, wbPos, chunk);
            wbPos += chunk;
            left -= chunk;
            index += chunk;
        }
    }
        
    private byte[] getBytes(int count)
    {
        byte[] b = new byte[count];
        int index = 0;

        while (count > 0)
        {
            if (rbPos == rbSectorFooterPos) nextReadSector();
            
            int chunk = rbSectorFooterPos - rbPos;
            if (chunk > count) chunk = count;

            System.arraycopy(readBuffer, rbPos, b, index, chunk);
            rbPos += chunk;
            count -= chunk;
            index += chunk;
        }
        return b;
    }
        
    private void putByte(byte value) 
    {
        if (wbPos == wbSectorFooterPos) nextWriteSector();
        writeBuffer[wbPos++] = value;
    }
        
    private byte getByte()
    { 
        if (rbPos == rbSectorFooterPos) nextReadSector();
        return readBuffer[rbPos++];
    }
    
    private void putSliceStart(long start, long end) 
    {
        if (wbPos + SLICE_FS_HEADER > wbSectorFooterPos)
        {
            if (wbPos != wbSectorFooterPos)
            {
                putLong(start);
                putLong(end);
                sliceSizePos = wbPos;
                putInt(0);
                blockBytesLeft -= SLICE_FS_HEADER;
                return;
            }
            nextWriteSector();
        }

        putLong(wbPos + SLICE_FO_START, start);
        putLong(wbPos + SLICE_FO_END, end);
        sliceSizePos = wbPos + SLICE_FO_SIZE;
        wbPos += SLICE_FS_HEADER;
        blockBytesLeft -= SLICE_FS_HEADER;
    }

    private void patchSlice() 
    {
        int start = sliceSizePos + 4;
        int end = wbPos;
        int numSectorBreaks = (end >> sectorSizeCode) - (start >> sectorSizeCode);
        int size = end - start - numSectorBreaks * 32;   
        int oldSectorStart = sliceSizePos & ~(sectorSize - 1);
        int oldSectorFooterPos = oldSectorStart + sectorSize - 8;
         
        if (sliceSizePos + 4 > oldSectorFooterPos)
        {
            if (sliceSizePos != oldSectorFooterPos)
            {                
                for (int i = 24; i >= 0; i -= 8)
                {
                    writeBuffer[sliceSizePos++] = (byte)(size >> i);
                    if (sliceSizePos == oldSectorFooterPos) sliceSizePos += 32;
                }
                return;
            }
            sliceSizePos += 32;
        }
        putInt(sliceSizePos, size);
    }
    
    private void putBlockStart() 
    {
        putInt(BLOCK_FO_BLOCK_INDEX, blockIndex);
        putInt(BLOCK_FO_HASH, 0);
        putInt(BLOCK_FO_INV_HASH, 0);
        writeBuffer[BLOCK_FO_HASH_FORMAT] = 0;
        wbPos += BLOCK_FS_HEADER;
    }
        
    private void putBlockEnd() 
    {
        while (wbPos != wbSectorFooterPos)
        {
            writeBuffer[wbPos++] = 0;
            blockBytesLeft--;
        }
    }
    
    private void patchBlock(boolean lastBlockInGroup) 
    {
        putInt(BLOCK_FO_FLAGS, lastBlockInGroup ? BLOCKFLAG_END_OF_GROUP : 0);
        putInt24(BLOCK_FO_SECTOR_COUNT, sectorIndex);
        putInt(BLOCK_FO_SLICE_COUNT, numSlicesInCurrentBlock);
    }

    private Segment getFreeSegment(int reserve)
    {                 
        int index = currentSegment != null ? currentSegment.index : 0;

        if (DISABLE_NEW_CODE)
        {
            int i = index + 1;
            if (i >= segmentMap.length) i = 1;    
            return new Segment(i, this);
        }
        
        if (targetFileSize == NOT_SHRINKING)
        {
            if (reserve == 0 || freeAndReady.size() > reserve)
            {
                SortedSet tail = freeAndReady.tailSet(new Segment(index + 1, null));
                if (tail.isEmpty()) return (Segment)freeAndReady.first();
                return (Segment)tail.first();
            }
        }
        else
        {
            SortedSet head = freeAndReady.headSet(new Segment(targetFileSize, null));
            if (reserve == 0 || head.size() > reserve)
            {
                Segment s = null;
                SortedSet tail = freeAndReady.tailSet(new Segment(index + 1, null));
                if (!tail.isEmpty())
                {
                    s = (Segment)tail.first();
                    if (s.index >= targetFileSize) s = null;
                }
                if (s == null) s = (Segment)freeAndReady.first();
                return s;
            }
        }
        return null;
    }
    
    private void select(Segment s)
    {
        if (DISABLE_NEW_CODE)
        {
            currentSegment = s;
            currentSegmentPos = s.index * SEGMENT_SIZE_L;
            return;
        }
        
        if (currentSegment != null && currentSegment.utilization <= utilizationThreshold) lowUtilizationCount++;
        freeAndReady.remove(s);

        currentSegment = s;
        currentSegmentPos = s.index * SEGMENT_SIZE_L;
        segmentMap[s.index] = s;
    }

    private void maintainFreeSegments()
    {
        if (DISABLE_NEW_CODE) return;
        
        cleanSegments();
        maintainByteStoreSize();
        maintainMayBeInUseBitmap();
    }
    
    private boolean timeToClean()
    {
        if (DISABLE_NEW_CODE) return false;
    
        return lowUtilizationCount >= 2097152L / utilizationThreshold;
    }

  private void cleanSegments() {
    Segment laundry = gatherLaundry();
    if (laundry == END_OF_SEGMENT_LIST) {
      return;
    }
    
    Segment target = getFreeSegment(0);
    select(target);
    
    if (laundry != END_OF_SEGMENT_LIST) {
      ArrayList committedOps = new ArrayList();
      Segment nextSegment;
      for (Segment segment = laundry; segment != END_OF_SEGMENT_LIST; segment = nextSegment) {
        nextSegment = segment.mark;
        
        for (Block block = segment.blockList.next; block != segment.blockList; block = block.next) {
          for (Slice slice = block.sliceList.bNext; slice != block.sliceList; slice = slice.bNext) {
            for (SliceOp sliceOp = slice.opList.sNext; sliceOp != slice.opList; sliceOp = sliceOp.sNext) {
              if (sliceOp instanceof CommittedOp) {
                committedOps.add(((CommittedOp) sliceOp).commitOp);
              }
            }
          }
        }
      }
      
      for (int i = 0; i < committedOps.size(); i++) {
        ((CommitOp) committedOps.get(i)).cleanup();
      }
      
      TreeSet sourceSlices = new TreeSet(sliceComparator);
      for (Segment segment = laundry; segment != END_OF_SEGMENT_LIST; segment = segment.mark) {
        for (Block block = segment.blockList.next; block != segment.blockList; block = block.next) {
          for (Slice slice = block.sliceList.bNext; slice != block.sliceList; slice = slice.bNext) {
            slice.needsSegmentCleanup = false;
            sourceSlices.add(slice);
          }
        }
      }
      
      Slice slice = (Slice) sourceSlices.last();
      while (true) {
        if (slice.opList.sNext == slice.opList) {
          emptySlices.remove(slice);
        }

        while (true) {
          SortedSet left = emptySlices.headSet(slice);
          if (left.isEmpty()) {
            break;
          }

          Slice emptySlice = (Slice) left.last();
          if (emptySlice.end + 1L == slice.start && !emptySlice.needsSegmentCleanup) {
            //compress and expand to the left
            //remove from dirty slice set while its range changes
            sourceSlices.remove(slice);
            //update range
            slice.start = emptySlice.start;
            //remove from free slice set
            emptySlices.remove(emptySlice);
            //remove from dirty slice set
            sourceSlices.remove(emptySlice);
            emptySlice.forget();
            emptySlice.subsume();
            //re-add to dirty list
            sourceSlices.add(slice);
          } else {
            break;
          }
        }

        while (true) {
          SortedSet right = emptySlices.tailSet(slice);
          if (right.isEmpty()) {
            break;
          }

          Slice emptySlice = (Slice) right.first();
          if (slice.end + 1L == emptySlice.start && !emptySlice.needsSegmentCleanup) {
            //compress and expand to the right
            //update range
            slice.end = emptySlice.end;
            //remove from free slice set
            emptySlices.remove(emptySlice);
            //remove from dirty slice set
            sourceSlices.remove(emptySlice);
            emptySlice.forget();
            emptySlice.subsume();
          } else {
            break;
          }
        }

        if (slice.opList.sNext == slice.opList) {
          emptySlices.add(slice);
        }

        SortedSet head = sourceSlices.headSet(slice);
        if (head.isEmpty()) {
          break;
        }

        slice = (Slice) head.last();
      }
      //invariant: no dirty slice in sort order earlier than slice
      
      for (Segment segment = laundry; segment != END_OF_SEGMENT_LIST; segment = nextSegment) {
        nextSegment = segment.mark;
        segment.mark = null;
        
        if (segment.utilization > 0) {
          Block list = segment.blockList;
          list.prev = list;
          list.next = list;
          segment.decUtilization(segment.utilization);
        }
      }

      Iterator first = sourceSlices.iterator();
      Iterator rest = sourceSlices.iterator();
      Slice headSlice = first.hasNext() ? (Slice) first.next() : null;
      Slice tailSlice = rest.hasNext() ? (Slice) rest.next() : null;
      PassiveWaiter waiter = new PassiveWaiter();
      while (tailSlice != null) {
        if (inGroup) {
          patchSlice();
        } else {
          startGroup();
          startBlock();
        }
        
        // merge a run of adjacent source slices into one new slice
        Slice newSlice = new Slice();
        long combinedEnd;
        while (true) {
          combinedEnd = headSlice.end;
          if (!first.hasNext()) {
            headSlice = null;
            break;
          }
          headSlice = (Slice) first.next();
          if (combinedEnd + 1L != headSlice.start) {
            break;
          }
        }
        newSlice.start = tailSlice.start;
        newSlice.end = combinedEnd;
        startSlice(newSlice);
        
        NanoOp tempNanoOp = new NanoOp();
        do {
          tailSlice.subsume();
          SliceOp list = tailSlice.opList;
          // newSlice now covers an emptied source slice's range, so it is no longer free space.
          if (tailSlice.opList.sNext == tailSlice.opList) {
            emptySlices.remove(tailSlice);
          }
          
          SliceOp sNext;
          for (SliceOp sliceOp = list.sNext; sliceOp != list; sliceOp = sNext) {
            sNext = sliceOp.sNext;
            if (!sliceOp.rewrite(this, newSlice)) {
              continue;
            }
            
            ObjectOp oldOp = (ObjectOp) sliceOp;
            PObject object = oldOp.object;
            final int fileSize = oldOp.fileSize;
            final ObjectOp op;
            final TreeSet bs;
            final TreeSet rs;
            if (oldOp instanceof CommittedOp) {
              op = new ObjectOp();
              op.object = object;
              op.microOpList = oldOp.microOpList;
              
              for (MicroOp microOp = op.microOpList.next; microOp != op.microOpList; microOp = microOp.next) {
                microOp.op = op;
              }
              
              ObjectOp prev = oldOp.oPrev;
              ObjectOp next = oldOp.oNext;
              prev.oNext = op;
              op.oPrev = prev;
              op.oNext = next;
              next.oPrev = op;
              
              if (object.cbs == null) {
                bs = null;
              } else {
                bs = object.cbs.nanoOps;
              }
              if (object.crs == null) {
                rs = null;
              } else {
                rs = object.crs.nanoOps;
              }
            } else if (oldOp instanceof PendingOp) {
              op = oldOp;
              if (object.tbs == null) {
                bs = null;
              } else {
                bs = object.tbs.nanoOps;
              }
              if (object.trs == null) {
                rs = null;
              } else {
                rs = object.trs.nanoOps;
              }
            } else {
              op = oldOp;
              if (object.cbs == null) {
                bs = null;
              } else {
                bs = object.cbs.nanoOps;
              }
              if (object.crs == null) {
                rs = null;
              } else {
                rs = object.crs.nanoOps;
              }
            }
            
            ObjectOp createOp = object.cos;
            if (createOp == null || createOp.oNext == createOp) {
              createOp = object.tos.oNext;
            } else {
              createOp = createOp.oNext;
            }
            byte recHeader = op == createOp ? RECORD_TYPE_CREATE : RECORD_TYPE_EDIT;
            if (object.tNext == null) {
              if (object.root) {
                recHeader |= RECORD_ROOT_STATUS;
              }
            } else if (op instanceof PendingOp) {
              if (object.root) {
                recHeader |= RECORD_ROOT_STATUS;
              }
            } else {
              if (object.holdRoot) {
                recHeader |= RECORD_ROOT_STATUS;
              }
            }
            
            if (op instanceof PendingOp) {
              recHeader |= RECORD_INCLUDES_TRANSACTION_ID;
            }
            putByte(recHeader);

            if (op instanceof PendingOp) {
              putLong(((PendingOp) op).txid);
              op.fileSize = TRANSACTED_OBJECTOP_FS_BASE;
            } else {
              op.fileSize = NONTRANSACTED_OBJECTOP_FS_BASE;
            }
            putLong(object.id);
            
            MicroOp microOpList = op.microOpList;
            MicroOp microOp = microOpList.next;
            while (microOp != microOpList) {
              MicroOp nextMicroOp = microOp.next;
              long microOpEnd = microOp.index + microOp.getCount();
              TreeSet nanoOps;
              if ((microOp.getHeader() & 1) == 0) {
                nanoOps = bs;
              } else {
                nanoOps = rs;
              }
              if (nanoOps == null) {
                System.out.println("hdr: " + microOp.getHeader());
                System.out.println("op: " + op);
                System.out.println("oldOp: " + oldOp);
              }
              
              tempNanoOp.index = microOp.index;
              SortedSet subs = nanoOps.tailSet(tempNanoOp);
              if (subs.isEmpty()) {
                  System.out.println(microOp.getCount());
                  System.out.println(debug(microOp));
                  System.out.println(nanoOps);
              }
              NanoOp nanoOp = (NanoOp) subs.first();
              NanoOp nextNanoOp;
              while (true) {
                tempNanoOp.index = nanoOp.index + 1L;
                long nanoEnd = microOpEnd;
                subs = nanoOps.tailSet(tempNanoOp);
                if (subs.isEmpty()) {
                  nextNanoOp = null;
                } else {
                  nextNanoOp = (NanoOp) subs.first();
                  long nextStart = nextNanoOp.index;
                  if (nanoEnd > nextStart) {
                    nanoEnd = nextStart;
                  }
                }
                
                if (nanoOp.microOp == microOp) {
                  int microOpHeader = microOp.getHeader();
                  MicroOp newMicroOp;
                  long segmentOffset = -1L;
                  if (nanoOp.index == microOp.index && nanoEnd == microOpEnd) {
                    newMicroOp = microOp;
                    if (microOpHeader == MICROOP_BYTE_SPACE) {
                      segmentOffset = ((BytesMicroOp) microOp).segmentOffset;
                    }
                  } else if (microOp.nanoCount == 1) {
                    newMicroOp = microOp;
                    long count = nanoEnd - nanoOp.index;
                    if ((microOpHeader & 2) != 0) {
                      ((FreeXMicroOp) microOp).count = count;
                    } else if (microOpHeader == MICROOP_REF_SPACE) {
                      ReferencesMicroOp refsOp = (ReferencesMicroOp) microOp;
                      PObject[] references = new PObject[(int) count];
                      int from = (int) (nanoOp.index - microOp.index);
                      System.arraycopy(refsOp.references, from, references, 0, (int) count);
                      refsOp.references = references;
                    } else {
                      BytesMicroOp bytesOp = (BytesMicroOp) microOp;
                      segmentOffset = logical2raw(bytesOp.segmentOffset, (int) (nanoOp.index - microOp.index), false);
                      bytesOp.count = (int) count;
                    }
                  } else {
                    long count = nanoEnd - nanoOp.index;
                    switch (microOpHeader) {
                      case MICROOP_REF_SPACE: {
                        ReferencesMicroOp refsOp = new ReferencesMicroOp();
                        refsOp.references = new PObject[(int) count];
                        System.arraycopy(((ReferencesMicroOp) microOp).references, (int) (nanoOp.index - microOp.index), refsOp.references, 0, (int) count);
                        newMicroOp = refsOp;
                        break;
                      }
                      case 2: {
                        FreeBytesMicroOp freeBytesOp = new FreeBytesMicroOp();
                        freeBytesOp.count = count;
                        newMicroOp = freeBytesOp;
                        break;
                      }
                      case 3: {
                        FreeReferencesMicroOp freeRefsOp = new FreeReferencesMicroOp();
                        freeRefsOp.count = count;
                        newMicroOp = freeRefsOp;
                        break;
                      }
                      default: {
                        BytesMicroOp oldBytesOp = (BytesMicroOp) microOp;
                        BytesMicroOp bytesOp = new BytesMicroOp();
                        bytesOp.count = (int) count;
                        newMicroOp = bytesOp;
                        segmentOffset = logical2raw(oldBytesOp.segmentOffset, (int) (nanoOp.index - microOp.index), false);
                        break;
                      }
                    }
                    newMicroOp.nanoCount = 1;
                    microOp.nanoCount--;
                    newMicroOp.op = microOp.op;
                    nanoOp.microOp = newMicroOp;
                    MicroOp prev = microOp.prev;
                    prev.next = newMicroOp;
                    newMicroOp.prev = prev;
                    newMicroOp.next = microOp;
                    microOp.prev = newMicroOp;
                  }
                  
                  newMicroOp.index = nanoOp.index;
                  newMicroOp.write(this);

                  // TODO:  possible rewrite of easily constructable previous scheme to simple accumulation
                  op.fileSize+= newMicroOp.fileSize();
                  
                  if (segmentOffset >= 0L) {
                    // queue a raw read of the payload directly into the write buffer
                    int size = ((BytesMicroOp) newMicroOp).count;
                    InternalReadRequest req = new InternalReadRequest();
                    req.destination = writeBuffer;
                    if (wbPos == wbSectorFooterPos) {
                      nextWriteSector();
                    }
                    req.destinationOffset = wbPos;
                    if (newMicroOp instanceof BytesMicroOp) {
                      ((BytesMicroOp) newMicroOp).segmentOffset = wbPos;
                    }
                    waiter.pendingReads++;
                    req.waiter = waiter;
                    req.size = size;
                    req.sourceFilePos = tailSlice.block.segment.index * SEGMENT_SIZE_L + segmentOffset;
                    req.id = nextInternalReadRequestId++;
                    pendingReads.add(req);
                    
                    int left = size;
                    while (left > 0) {
                      if (wbPos == wbSectorFooterPos) {
                        nextWriteSector();
                      }
                      int chunk = wbSectorFooterPos - wbPos;
                      if (chunk > left) {
                        chunk = left;
                      }
                      wbPos += chunk;
                      left -= chunk;
                    }
                  }
                }
                
                nanoOp = nextNanoOp;
                if (nanoOp == null || nanoOp.index >= microOpEnd) {
                  break;
                }
              }
              
              microOp = nextMicroOp;
            }
            
            putByte(MICROOP_END);
            
            op.addTo(currentSlice);
            currentSegment.decUtilization(-op.fileSize);
          }
          
          tailSlice = rest.hasNext() ? (Slice) rest.next() : null;
        } while (tailSlice != headSlice);
      }
      
      if (inGroup) {
        System.out.println("used: " + currentSegment.utilization);
      } else {
        System.out.println("nothing written");
      }
      
      resolveReads();
      flush();
    }
  }

  private static final class BytesMicroOp extends MicroOp {
    int count;
    int segmentOffset;
    
    byte getHeader() {
      return MICROOP_BYTE_SPACE;
    }
    
    long getCount() {
      return count;
    }
    
    int fileSize() {
      return MICROOP_FS_BASE + count;
    }
    
    void write(PEngine pEngine) {
      pEngine.putByte(MICROOP_BYTE_SPACE);
      pEngine.putLong(index);
      pEngine.putLong(count);
      // TODO must let caller know that raw read will
      // be needed here
    }
  }

  abstract static class FreeXMicroOp extends MicroOp {
    long count;
    
    long getCount() {
      return count;
    }
    
    void write(PEngine pEngine) {
      pEngine.putByte(getHeader());
      pEngine.putLong(index);
      pEngine.putLong(count);
    }
  }

  static class ObjectOp extends Op {
    ObjectOp oPrev;
    ObjectOp oNext;
    PObject object;
    MicroOp microOpList;
    int fileSize;

    ObjectOp() {
      super();
    }

    final void detachFromObject() {
      ObjectOp prev = oPrev;
      ObjectOp next = oNext;
      prev.oNext = next;
      next.oPrev = prev;
      oPrev = null;
      oNext = null;
    }

    void free() {
      detachFromObject();
      forget(fileSize, NONTRANSACTED_OBJECTOP_FS_BASE);
    }
  }

  static final class PassiveWaiter implements ReadWaiter {
    int pendingReads;
    
    public void decPendingReads() {
      pendingReads--;
    }
  }

    private void resolveReads() {
        for(ReadBytesRequest request=readRequests; request!=null; request=(ReadBytesRequest)request.next) {
            PObject obj = request.obj;
            long address = request.index;
            long end = request.index + request.count;
            int offset = request.offset;
            TreeSet tNanoOps = (obj.tbs==null)?null:obj.tbs.nanoOps;
            TreeSet cNanoOps = obj.cbs.nanoOps;
            NanoOp tempNanoOp = new NanoOp();
            while(address<end) {
                tempNanoOp.index = address+1;
                int dst0 = offset+((int)(address-request.index));

                long tNextStart = Long.MAX_VALUE;
                if(tNanoOps!=null) {
                    SortedSet tailSet = tNanoOps.tailSet(tempNanoOp);
                    if(!tailSet.isEmpty())
                        tNextStart = ((NanoOp)tailSet.first()).index;
                    SortedSet headSet = tNanoOps.headSet(tempNanoOp);
                    if(!headSet.isEmpty()) {
                        NanoOp nanoOp = (NanoOp)headSet.last();
                        MicroOp microOp = nanoOp.microOp;
                        long sourceEnd = microOp.index + microOp.getCount();
                        if(sourceEnd>tNextStart)
                            sourceEnd = tNextStart;
                        if(sourceEnd>address) {
                            if(sourceEnd>end)
                                sourceEnd = end;
                            int count = (int)(sourceEnd-address);
                            if(microOp.getHeader()==MICROOP_BYTE_SPACE) {
                                BytesMicroOp bytesMicroOp = (BytesMicroOp)microOp;
                                int src0 = (int)(address-microOp.index);
                                InternalReadRequest req = new InternalReadRequest();
                                req.destination = request.bytes;
                                req.destinationOffset = dst0;
                                ++request.pendingReads;
                                req.waiter = request;
                                req.size = count;
                                req.sourceFilePos = microOp.op.slice.block.segment.index*SEGMENT_SIZE_L+logical2raw(bytesMicroOp.segmentOffset, src0, false);
                                req.id = nextInternalReadRequestId++;
                                pendingReads.add(req);
                            }
                            else {
                                int dst1 = dst0+count;
                                for(int i=dst0; i<dst1; ++i)
                                    request.bytes[i] = 0;
                            }
                            address += count;
                            continue;
                        }
                    }
                }

                long cNextStart = Long.MAX_VALUE;
                if(cNanoOps!=null) {
                    SortedSet tailSet = cNanoOps.tailSet(tempNanoOp);
                    if(!tailSet.isEmpty())
                        cNextStart = ((NanoOp)tailSet.first()).index;
                    SortedSet headSet = cNanoOps.headSet(tempNanoOp);
                    if(!headSet.isEmpty()) {
                        NanoOp nanoOp = (NanoOp)headSet.last();
                        MicroOp microOp = nanoOp.microOp;
                        long sourceEnd = microOp.index + microOp.getCount();
                        if(sourceEnd>cNextStart)
                            sourceEnd = cNextStart;
                        if(sourceEnd>address) {
                            if(sourceEnd>end)
                                sourceEnd = end;
                            if(sourceEnd>tNextStart)
                                sourceEnd = tNextStart;
                            int count = (int)(sourceEnd-address);
                            if(microOp.getHeader()==MICROOP_BYTE_SPACE) {
                                BytesMicroOp bytesMicroOp = (BytesMicroOp)microOp;
                                int src0 = (int)(address-microOp.index);
                                InternalReadRequest req = new InternalReadRequest();
                                req.destination = request.bytes;
                                req.destinationOffset = dst0;
                                ++request.pendingReads;
                                req.waiter = request;
                                req.size = count;
                                req.sourceFilePos = microOp.op.slice.block.segment.index*SEGMENT_SIZE_L+logical2raw(bytesMicroOp.segmentOffset, src0, false);
                                req.id = nextInternalReadRequestId++;
                                pendingReads.add(req);
                            }
                            else {
                                int dst1 = dst0+count;
                                for(int i=dst0; i<dst1; ++i)
                                    request.bytes[i] = 0;
                            }
                            address += count;
                            continue;
                        }
                    }
                }

                long next = end;
                if(tNextStart<next)
                    next = tNextStart;
                if(cNextStart<next)
                    next = cNextStart;
                int dst1 = offset+((int)(next-request.index));
                for(int i=dst0; i<dst1; ++i)
                    request.bytes[i] = 0;
                address = next;
            }
            request.decPendingReads();
        }
        readRequests = null;

        Iterator headIter = pendingReads.iterator();
        Iterator tailIter = pendingReads.iterator();
        InternalReadRequest head = headIter.hasNext()?(InternalReadRequest)headIter.next():null;
        InternalReadRequest tail = tailIter.hasNext()?(InternalReadRequest)tailIter.next():null;
        while(tail!=null) {
            long segmentBase = tail.sourceFilePos&~(SEGMENT_SIZE_L-1);
            int start = (int)(tail.sourceFilePos-segmentBase);
            // merge pending reads lying close together in one segment into a single store read
            int end;
            for(;;) {
                end = logical2raw((int)(head.sourceFilePos-segmentBase), head.size, true);
                if(!headIter.hasNext()) {
                    head = null;
                    break;
                }
                head = (InternalReadRequest)headIter.next();
                if(head.sourceFilePos+head.size-segmentBase>=SEGMENT_SIZE)
                    break;
                if(head.sourceFilePos-segmentBase-end>=MAX_READ_GAP)
                    break;
            }
            try {
                long fstart = segmentBase+start;
                int fsize = end-start;
                if(fsize>SEGMENT_SIZE)
                    fsize = SEGMENT_SIZE;
                if(fsize<1)
                    fsize = 1;
                if(fstart<0)
                    fstart = 0;
                if(fstart+fsize>segmentMap.length*SEGMENT_SIZE_L)
                    fstart = segmentMap.length*SEGMENT_SIZE_L-fsize;
                long startTime = System.currentTimeMillis();
                byteStore.read(readBuffer, fstart, fsize);
                long time = System.currentTimeMillis()-startTime;
                if(time>stats_max_read_time)
                    stats_max_read_time = time;
                stats_read_time += time;
                ++stats_read_count;
                if(fsize>stats_max_read_bytes)
                    stats_max_read_bytes = fsize;
                stats_read_bytes += fsize;
            }
            catch(IOException e) {
                System.out.println("********** IOException **********");
                e.printStackTrace(System.out);
                error("persistence store read failed");
            }

            int startSectorOffset = start%sectorSize;
            for(;;) {
                int srcOffset = (int)(tail.sourceFilePos-segmentBase-start);
                if(tail.destination!=writeBuffer) {
                    int sectorOffset = (start+srcOffset)%sectorSize;
                    int chunk = sectorSize-8-sectorOffset;
                    int dstOffset = tail.destinationOffset;
                    int left = tail.size;
                    for(;;) {
                        if(chunk>left)
                            chunk = left;
                        System.arraycopy(readBuffer, srcOffset, tail.destination, dstOffset, chunk);
                        left -= chunk;
                        if(left==0)
                            break;
                        dstOffset += chunk;
                        srcOffset += chunk;
                        srcOffset += 32;
                        chunk = sectorSize-32;
                    }
                }
                else {
                    int srcSectorOffset = (start+srcOffset)%sectorSize;
                    int srcChunk = sectorSize-8-srcSectorOffset;
                    int dstOffset = tail.destinationOffset;
                    int dstSectorOffset = dstOffset%sectorSize;
                    int dstChunk = sectorSize-8-dstSectorOffset;
                    int left = tail.size;
                    do {
                        int chunk = left;
                        if(chunk>srcChunk)
                            chunk = srcChunk;
                        if(chunk>dstChunk)
                            chunk = dstChunk;
                        System.arraycopy(readBuffer, srcOffset, tail.destination, dstOffset, chunk);
                        srcOffset += chunk;
                        srcChunk -= chunk;
                        if(srcChunk==0) {
                            srcOffset += 32;
                            srcChunk = sectorSize-32;
                        }
                        dstOffset += chunk;
                        dstChunk -= chunk;
                        if(dstChunk==0) {
                            dstOffset += 32;
                            dstChunk = sectorSize-32;
                        }
                        left -= chunk;
                    } while(left>0);
                }
                tail.waiter.decPendingReads();
                tail = tailIter.hasNext()?(InternalReadRequest)tailIter.next():null;
                if(tail==head)
                    break;
            }
        }
        // pendingReads is emptied here once all groups are copied.
        pendingReads.clear();
    }

    private Segment gatherLaundry() {
        debugLaundry(null, null, null, null);
        int tentativeUtilization = 0;
        Segment segmentSet = new Segment(0, null);
        segmentSet.prev = segmentSet;
        segmentSet.next = segmentSet;
        Segment special = null;
        long maxCleanupIntegral = 0L;
        boolean specialIncluded = false;
        for(int i=1; i<segmentMap.length; ++i) {
            Segment s = segmentMap[i];
            if(s!=null && s!=currentSegment) {
                s.cleanupIntegral += s.cleanupList.size();
                if(targetFileSize==i) {
                    special = null;
                    specialIncluded = false;
                    maxCleanupIntegral = 0L;
                }
                boolean lowUtilization = s.utilization<=utilizationThreshold;
                if(s.utilization<=maxUtilization && s.cleanupIntegral>maxCleanupIntegral) {
                    special = s;
                    maxCleanupIntegral = s.cleanupIntegral;
                    specialIncluded = lowUtilization;
                }
                if(lowUtilization)
                    s.addTo(segmentSet);
            }
        }
        if(special!=null) {
            if(special.utilization>cleanupBudget+cleanupBudgetSurplus)
                special = null;
            else {
                Segment s = special;
                cleanupBudgetSurplus += (cleanupBudget-s.utilization);
                tentativeUtilization = s.utilization;
                debugLaundry(null, null, null, segmentSet);
                s.clean();
                s.remove();
                debugLaundry(null, null, null, segmentSet);
                if(!specialIncluded)
                    s.addTo(segmentSet);
            }
        }
        debugLaundry(null, null, null, segmentSet);

        TreeSet startSlices = new TreeSet(sliceComparator);
        TreeSet endSlices = new TreeSet(sliceComparator);
        for(Segment segment=segmentSet.next; segment!=segmentSet; segment=segment.next) {
            segment.bindingStrength = 0;
            Block block=segment.blockList.next;
            while(block!=segment.blockList) {
                Slice slice = block.sliceList.bNext;
                long prevEndPlus = -1;
                for(;;) {
                    if(prevEndPlus!=slice.start)
                        startSlices.add(slice);
                    long endPlus = slice.end+1;
                    Slice next = slice.bNext;
                    if(next==block.sliceList) {
                        endSlices.add(slice);
                        break;
                    }
                    if(endPlus!=next.start)
                        endSlices.add(slice);
                    prevEndPlus = endPlus;
                    slice = next;
                }
                block = block.next;
            }
        }

        debugLaundry(null, null, null, segmentSet);
        Iterator startIter = startSlices.iterator();
        Iterator endIter = endSlices.iterator();
        if(startIter.hasNext()) {
            startIter.next();
            while(startIter.hasNext()) {
                Slice end = (Slice)endIter.next();
                Slice start = (Slice)startIter.next();
                if(end.end+1==start.start &&
                    end.block.segment!=start.block.segment)
                {
                    start.block.segment.addNeighbor(end);
                    end.block.segment.addNeighbor(start);
                }
            }
        }

        Segment laundry = END_OF_SEGMENT_LIST;
        Segment candidates = new Segment(0, null);
        candidates.prev = candidates;
        candidates.next = candidates;
        Segment skippedSegments = new Segment(0, null);
        skippedSegments.prev = skippedSegments;
        skippedSegments.next = skippedSegments;

        if(special!=null) {
            special.remove();
            special.mark = laundry;
            laundry = special;
            special.bindNeighbors();
            special.processed = true;
        }

        debugLaundry(laundry, candidates, skippedSegments, segmentSet);

        for(;;) {
            Segment pick;
            int max = -1;
            int cleanup = 42;
            pick = null;
            if(candidates.next!=candidates) {
                for(Segment s=candidates.next; s!=candidates; s=s.next) {
                    if(s.bindingStrength>max ||
                        (s.bindingStrength==max && s.cleanupList.size()>cleanup))
                    {
                        max = s.bindingStrength;
                        cleanup = s.cleanupList.size();
                        pick = s;
                    }
                }
            }
            else {
                if(segmentSet.next==segmentSet) {
                    for(Segment s=skippedSegments.next; s!=skippedSegments; s=s.next) {
                        s.neighborSet = null;
                        s.processed = false;
                    }
                    debugLaundry(laundry, candidates, null, segmentSet);
                    System.out.println("tentativeUtilization: "+tentativeUtilization);
                    return laundry;
                }
                for(Segment s=segmentSet.next; s!=segmentSet; s=s.next) {
                    int size;
                    if(s.neighborSet==null)
                        size = 0;
                    else
                        size = s.neighborSet.size();
                    if(size>max ||
                        (size==max && s.cleanupList.size()>cleanup))
                    {
                        max = size;
                        cleanup = s.cleanupList.size();
                        pick = s;
                    }
                }

                pick.processed = true;
                Iterator iter;
                if(pick.neighborSet==null)
                    iter = null;
                else
                    iter = pick.neighborSet.iterator();
                if(iter!=null) {
                    while(iter.hasNext()) {
                        Slice slice = (Slice)iter.next();
                        Segment segment = slice.block.segment;
                        if(!segment.processed) {
                            segment.remove();
                            segment.addTo(candidates);
                            segment.processed = true;
                        }
                    }
                }
                debugLaundry(laundry, candidates, skippedSegments, segmentSet);
            }
            pick.remove();
            if(tentativeUtilization+pick.utilization<maxUtilization) {
                cleanupBudgetSurplus += (cleanupBudget-pick.utilization);
                tentativeUtilization += pick.utilization;
                pick.clean();
                debugLaundry(laundry, candidates, skippedSegments, segmentSet);
                pick.mark = laundry;
                laundry = pick;
                pick.bindNeighbors();
            }
            else
                pick.addTo(skippedSegments);
            debugLaundry(laundry, candidates, skippedSegments, segmentSet);
        }
    }

    static final class InternalReadRequest {
        byte[] destination;
        int destinationOffset;
        ReadWaiter waiter;
        int size;
        long sourceFilePos;
        long id;
    }


    /////////////////////////////////////////////////////////////////
    //
    // methods: dynamic byte store space management
    //
    /////////////////////////////////////////////////////////////////

    private void maintainByteStoreSize()
    {
        if (freeAndReady.size() < 2 && freeButNotReady.size() <
          MIN_LOGICAL_ALLOC)
        {
            // grow the file

            // cancel any shrink in progress
            targetFileSize = NOT_SHRINKING;
            readyToShrink = false;

            long start = System.currentTimeMillis();

            for(int i = 0; i < writeBuffer.length; i ++)
            {
                writeBuffer[i] = 0;
            }

            int oldEnd = segmentMap.length;

            int allocAmount = Math.max(MIN_PHYSICAL_SIZE - oldEnd,
              Math.max(MIN_PHYSICAL_ALLOC, MIN_LOGICAL_ALLOC -
              freeButNotReady.size()));

            int newEnd = segmentMap.length + allocAmount;

            try
            {
                byteStore.setLength(newEnd * SEGMENT_SIZE_L);

                for(int i = oldEnd; i < newEnd; i ++)
                {
                    byteStore.write(writeBuffer,
                      i * SEGMENT_SIZE_L, writeBuffer.length);
                }

                byteStore.flush();

                long time = System.currentTimeMillis() - start;

                if(time > stats_max_file_growth_time)
                {
                    stats_max_file_growth_time = time;
                }

                stats_file_growth_time += time;
                stats_file_growth_count += 1;
            }
            catch(IOException e)
            {
                System.out.println("********** IOException **********");
                e.printStackTrace(System.out);
                error("persistence store growth failed");
            }

            // The new segments become free-but-not-ready here; a failed growth above has stopped
            // the engine.
            for(int i = oldEnd; i < newEnd; i ++)
            {
                freeButNotReady.add(new Segment(i, this));
            }

            final Segment [] tempMap = new Segment[newEnd];

            System.arraycopy(segmentMap, 0, tempMap, 0, oldEnd);
            segmentMap = tempMap;
        }
        else if(targetFileSize != NOT_SHRINKING && freeAndReady.
          headSet(new Segment(targetFileSize, null)).size() < 2 &&
          freeButNotReady.headSet(new Segment(targetFileSize, null)).
            size() < MIN_LOGICAL_ALLOC)
        {
            // cancel the shrink
            targetFileSize = NOT_SHRINKING;
            readyToShrink = false;
        }
        else if(readyToShrink)
        {
            // do the shrink
            shrinkByteStore(targetFileSize * SEGMENT_SIZE_L);

            // drop the free segments at and past the new end from the free set
            freeButNotReady.tailSet(new Segment(targetFileSize, null)).clear();

            final Segment [] tempMap = new Segment[targetFileSize];

            System.arraycopy(segmentMap, 0, tempMap, 0, targetFileSize);
            segmentMap = tempMap;

            targetFileSize = NOT_SHRINKING;
            readyToShrink = false;
        }
        else
        {
            int tentativeSize = segmentMap.length / 2;
            int tentativeDealloc = segmentMap.length - tentativeSize;
            Segment temp = new Segment(tentativeSize, null);
            SortedSet fAndR = freeAndReady.headSet(temp);
            SortedSet fNotR = freeButNotReady.headSet(temp);

            if(4 * (freeAndReady.size() + freeButNotReady.size()) >= 3 *
              segmentMap.length && tentativeSize >= MIN_PHYSICAL_SIZE &&
              tentativeDealloc > MIN_PHYSICAL_DEALLOC &&
              tentativeDealloc < (2 * SEGMENT_SIZE / utilizationThreshold) &&
              (fAndR.size() >= 2 || fNotR.size() >= MIN_LOGICAL_ALLOC))
            {
                if(targetFileSize == NOT_SHRINKING)
                {
                    // plan a shrink operation
                    targetFileSize = tentativeSize;
                    needEvacuation = true;
                }
            }
            else
            {
                // cancel any shrink that's in progress
                targetFileSize = NOT_SHRINKING;
            }
        }
    }

    private void maintainMayBeInUseBitmap()
    {
        boolean needWrite = false;
        SortedSet fAndR;

        if(targetFileSize == NOT_SHRINKING)
        {
            fAndR = freeAndReady;
        }
        else
        {
            fAndR = freeButNotReady.headSet(new Segment(targetFileSize, null));
        }

        int currentIndex = (currentSegment == null) ? 0 :
          currentSegment.index;

        if(fAndR.size() < 2)
        {
            int moveCount;

            for(moveCount = MIN_LOGICAL_ALLOC; moveCount > 0;
              moveCount --)
            {
                SortedSet tail = freeButNotReady.tailSet(new Segment(
                  currentIndex, null));

                if(tail.isEmpty())
                {
                    break;
                }

                Segment s = (Segment)(tail.first());

                if(s.index >= targetFileSize)
                {
                    break;
                }

                freeButNotReady.remove(s);
                freeAndReady.add(s);
            }

            for( ; moveCount > 0; moveCount --)
            {
                Segment s = (Segment)(freeButNotReady.first());

                freeButNotReady.remove(s);
                freeAndReady.add(s);
            }

            needWrite = true;
        }

        if(targetFileSize != NOT_SHRINKING)
        {
            evacuate:
            while(true)
            {
                Segment s = (Segment)(freeAndReady.last());

                if(s.index < targetFileSize)
                {
                    for(int i = targetFileSize; i < segmentMap.length; i ++)
                    {
                        if(segmentMap[i] != null)
                        {
                            // a segment beyond the target is still in use
                            break evacuate;
                        }
                    }

                    readyToShrink = true;

                    break;
                }

                if(!freeButNotReady.isEmpty())
                {
                    Segment s2 = (Segment)(freeButNotReady.first());

                    if(s2.index < targetFileSize)
                    {
                        freeAndReady.remove(s);
                        freeButNotReady.add(s);
                        freeButNotReady.remove(s2);
                        freeAndReady.add(s2);
                        needWrite = true;

                        continue;
                    }
                }

                freeAndReady.remove(s);
                freeButNotReady.add(s);
                needWrite = true;
            }
        }

        if(freeAndReady.size() > (MIN_LOGICAL_ALLOC + MIN_LOGICAL_DEALLOC))
        {
            int moveCount;

            for(moveCount = freeAndReady.size() - MIN_LOGICAL_ALLOC;
              moveCount > 0; moveCount --)
            {
                SortedSet head = freeAndReady.headSet(new Segment(
                  currentIndex, null));

                if(head.isEmpty())
                {
                    break;
                }

                Segment s = (Segment)(head.last());

                freeAndReady.remove(s);
                freeButNotReady.add(s);
            }

            for( ; moveCount > 0; moveCount --)
            {
                Segment s = (Segment)(freeAndReady.last());

                freeAndReady.remove(s);
                freeButNotReady.add(s);
            }

            needWrite = true;
        }

        if(needWrite == true)
        {
            writeBitmap();
        }
    }

    private void writeBitmap()
    {
        long dataBlockNumber = blockNumber;

        blockNumber = bitmapBlockNumber;
        wbPos = 0;
        blockIndex = 0;
        sectorIndex = 0;

        startSector();
        putBlockStart();

        Iterator iter = freeButNotReady.iterator();
        int nextFreeButNotReady = iter.hasNext() ?
          (((Segment)(iter.next())).index) : -1;
        int bitCount = 0;
        int bitValue = 1;
        int value = 0;

        for(int i = 1; i < segmentMap.length; i ++)
        {
            if(nextFreeButNotReady == i)
            {
                nextFreeButNotReady = iter.hasNext() ?
                  (((Segment)(iter.next())).index) : -1;
            }
            else
            {
                value |= bitValue;
            }

            bitValue <<= 1;

            if(++ bitCount == 8)
            {
                if(wbPos == wbSectorFooterPos)
                {
                    nextWriteSector();
                }

                writeBuffer[wbPos ++] = (byte)value;

                bitCount = 0;
                value = 0;
                bitValue = 1;
            }
        }

        if(bitCount != 0)
        {
            if(wbPos == wbSectorFooterPos)
            {
                nextWriteSector();
            }

            writeBuffer[wbPos ++] = (byte)value;
        }

        putBlockEnd();
        endSector();

        // fill in the block header

        putInt(BLOCK_FO_FLAGS, BLOCKFLAG_END_OF_GROUP | BLOCKFLAG_BITMAP);
        putInt24(BLOCK_FO_SECTOR_COUNT, sectorIndex);
        putInt(BLOCK_FO_SLICE_COUNT, segmentMap.length - 1);

        try
        {
            long targetPos = (currentBitmap == 0) ? BITMAP1_POS : BITMAP0_POS;

            long start = System.currentTimeMillis();

            byteStore.write(writeBuffer, targetPos, wbPos);
            byteStore.flush();

            long time = System.currentTimeMillis() - start;

            if(time > stats_max_map_time)
            {
                stats_max_map_time = time;
            }

            stats_map_time += time;
            stats_map_count += 1;

            if(wbPos > stats_max_map_bytes)
            {
                stats_max_map_bytes = wbPos;
            }

            stats_map_bytes += wbPos;
        }
        catch(IOException e)
        {
            System.out.println("********** IOException **********");
            e.printStackTrace(System.out);
            error("persistence store write failed");
        }

        currentBitmap = 1 - currentBitmap;
        bitmapBlockNumber ++;

        blockNumber = dataBlockNumber;
    }

    private static int getOption(String propertyName, int defaultValue,
      int minValidValue, Integer maxValidValue)
    {
        String value = System.getProperty(propertyName);

        if(value != null)
        {
            try
            {
                int result = Integer.parseInt(value);

                if(result < minValidValue || (maxValidValue != null &&
                  result > maxValidValue.intValue()))
                {
                    System.out.println("invalid value for " + propertyName +
                      " property: " + value);
                    return defaultValue;
                }

                return result;
            }
            catch(NumberFormatException nfe)
            {
                System.out.println("invalid numeric format for " +
                  propertyName + " property: " + value);
                return defaultValue;
            }
        }

        return defaultValue;
    }

    static class MicroOp
    {
        long index;
        int nanoCount;
        MicroOp prev;
        MicroOp next;
        ObjectOp op;

        byte getHeader()
        {
            return 0;
        }

        long getCount()
        {
            return 0;
        }

        int fileSize()
        {
            return MICROOP_FS_BASE;
        }

		void split(int maxFrontSize)
        {
            // no-op by default
        }

		void write(PEngine pEngine)
        {
            // no-op by default
        }
    }

    static final class FreeReferencesMicroOp
      extends FreeXMicroOp
    {
        byte getHeader()
        {
            return 3;
        }
    }

    static final class FreeBytesMicroOp
      extends FreeXMicroOp
    {
        byte getHeader()
        {
            return 2;
        }
    }

    /////////////////////////////////////////////////////////////////
    //
    // utility methods
    //
    /////////////////////////////////////////////////////////////////

    private static String typeName(Object o)
    {
        String result = o.getClass().getName();

        result = result.substring(result.lastIndexOf('.') + 1);

        if(result.startsWith("PEngine$"))
        {
            result = result.substring(8);
        }

        return result;
    }

    private static String debugVerbose(PObject object)
    {
        if(object == null)
        {
            return "null";
        }

        return "object " + object.id + "/" + object.referenceCount +
          ": " + "root = " + object.root + ", holdRoot = " + object.
          holdRoot + ", dead = " + object.dead + ", crs: " + debug(
          (object.crs == null) ? null : (object.crs.nanoOps)) + ", trs: " +
          debug((object.trs == null) ? null : (object.trs.nanoOps)) +
          ", cbs: " + debug((object.cbs == null) ? null : (object.cbs.
          nanoOps)) + ", tbs: " + debug((object.tbs == null) ? null :
          (object.tbs.nanoOps)) + ", cos: " + debugOs(object.cos) +
          ", tos: " + debugOs(object.tos) + ((object.cbs == null) ?
          (", createOp = " + debug(object.cos)) : "");
    }

    private static String debug(TreeSet nanoOps)
    {
        String result = "";

        if(nanoOps != null)
        {
            boolean first = true;

            Iterator iter = nanoOps.iterator();

            while(iter.hasNext())
            {
                if(!first)
                {
                    result += "; ";
                }

                first = false;

                NanoOp nanoOp = (NanoOp)(iter.next());

                result += debug(nanoOp);
            }
        }

        return "{" + result + "}";
    }

    private static String debugOs(ObjectOp list)
    {
        String result = "";

        if(list != null)
        {
            boolean first = true;
            HashSet set = new HashSet();

            for(ObjectOp op = list.oNext; op != list; op = op.oNext)
            {
                if(op == null)
                {
                    result = result + " null";
                    break;
                }

                if(!first)
                {
                    result += "; ";
                }

                first = false;

                result += debug(op);

                if(set.contains(op))
                {
                    result = result + "; ...";
                    break;
                }

                set.add(op);
            }
        }

        return "{" + result + "}";
    }

    private static String debug(NanoOp nanoOp)
    {
        if(nanoOp == null)
        {
            return "null";
        }

        String result = typeName(nanoOp) + "[" + nanoOp.index + ",";

        MicroOp microOp = nanoOp.microOp;
        String computedEnd = null;

        if(microOp == null)
        {
            computedEnd = "?<microOp=null>?";
        }
        else
        {
            ObjectOp op = microOp.op;

            if(op == null)
            {
                computedEnd = "?<op=null>?";
            }
            else
            {
                PObject object = op.object;

                if(object == null)
                {
                    computedEnd = "?<object=null>?";
                }
                else
                {
                    // the set lookups below are comparatively expensive

                    int findCount = 0;
                    TreeSet nanoOps = null;
                    TreeSet otherNanoOps = null;

                    if(microOp instanceof ReferencesMicroOp ||
                      microOp instanceof FreeReferencesMicroOp)
                    {
                        if(object.crs != null && object.crs.nanoOps.
                          contains(nanoOp))
                        {
                            nanoOps = object.crs.nanoOps;

                            if(object.trs != null)
                            {
                                otherNanoOps = object.trs.nanoOps;
                            }

                            findCount ++;
                        }

                        if(object.trs != null && object.trs.nanoOps.
                          contains(nanoOp))
                        {
                            nanoOps = object.trs.nanoOps;

                            if(object.crs != null)
                            {
                                otherNanoOps = object.crs.nanoOps;
                            }

                            findCount ++;
                        }
                    }
                    else if(microOp instanceof BytesMicroOp ||
                      microOp instanceof FreeBytesMicroOp)
                    {
                        if(object.cbs != null && object.cbs.nanoOps.
                          contains(nanoOp))
                        {
                            nanoOps = object.cbs.nanoOps;

                            if(object.tbs != null)
                            {
                                otherNanoOps = object.tbs.nanoOps;
                            }

                            findCount ++;
                        }

                        if(object.tbs != null && object.tbs.nanoOps.
                          contains(nanoOp))
                        {
                            nanoOps = object.tbs.nanoOps;

                            if(object.cbs != null)
                            {
                                otherNanoOps = object.cbs.nanoOps;
                            }

                            findCount ++;
                        }
                    }
                    else
                    {
                        computedEnd = "?<" + typeName(microOp) + ">?";
                    }

                    if(computedEnd == null)
                    {
                        if(findCount == 0)
                        {
                            computedEnd = "?<matches-no-set>?";
                        }
                        else if(findCount != 1)
                        {
                            computedEnd = "?<matches-multiple-sets>?";
                        }
                        else
                        {
                            long end = microOp.index + microOp.getCount();
                            NanoOp tempNanoOp = new NanoOp();

                            for(int pass = 1; pass <= 1; pass ++)
                            {
                                if(nanoOps != null)
                                {
                                    tempNanoOp.index = nanoOp.index + 1;

                                    SortedSet tail = nanoOps.tailSet(
                                      tempNanoOp);

                                    if(!tail.isEmpty())
                                    {
                                        NanoOp nextNanoOp =
                                          (NanoOp)(tail.first());
                                        long nextStart = nextNanoOp.index;

                                        if(end > nextStart)
                                        {
                                            end = nextStart;
                                        }
                                    }
                                }

                                nanoOps = otherNanoOps;
                            }

                            computedEnd = Long.toString(end);
                        }
                    }
                }
            }
        }

        result += computedEnd;
        result += ")->";

        if(microOp == null)
        {
            return (result + "???");
        }

        return (result + debug(microOp));
    }

    private static String debugMicroOps(MicroOp list)
    {
        if(list == null)
        {
            return "   null";
        }

        String result = "   {";
        boolean first = true;

        for(MicroOp microOp = list.next; microOp != list; microOp =
          microOp.next)
        {
            if(!first)
            {
                result += "; ";
            }

            first = false;

            result += debug(microOp);
        }

        return result + "}";
    }

    private static String debug(MicroOp microOp)
    {
        return (microOp == null) ? "null" : (typeName(microOp) + "[" +
          microOp.index + "," + (microOp.index + microOp.getCount()) +
          ")/" + microOp.nanoCount + "->" + debug(microOp.op));
    }

    private static String debug(Op op)
    {
        if(op instanceof ObjectOp)
        {
            return typeName(op) + " " + Integer.toString(op.hashCode(),
              16) + "->" + debug(((ObjectOp)op).object);
        }

        return ((op == null) ? "null" : typeName(op));
    }

    public static String debug(PObject object)
    {
        return (object == null) ? "???" : Long.toString(object.id);
    }

    private static String debug(Slice slice)
    {
        String s;

        if(slice == null)
        {
            s = "null";
        }
        else if(slice.end == -1)
        {
            s = "SLICE_SUBSUMED";
        }
        else
        {
            s = "[" + slice.start + ":" + slice.end + "]";

            if(slice.opList.sNext == slice.opList)
            {
                s += "e";
            }

            if(slice.needsSegmentCleanup)
            {
                s += "*";
            }
        }

        return slice == null ? s : s + "->" + debug(slice.block.segment);
    }

    private static String debug(Segment segment)
    {
        return (segment == null) ? "???" : Integer.toString(segment.index);
    }

    private static final class Block {
        Segment segment;

        Block() {
            sliceList.bPrev = sliceList;
            sliceList.bNext = sliceList;
            sliceList.start = -2;
            sliceList.end = -2;
        }

        void forget() {
            Block p = prev;
            Block n = next;
            p.next = n;
            n.prev = p;
            segment.decUtilization(BLOCK_FS_HEADER);
        }

        final Slice sliceList = new Slice();
        Block prev;
        Block next;
    }

    private static String list2string(ArrayList a) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        boolean first = true;
        Iterator iter = a.iterator();
        while (iter.hasNext()) {
            if (!first) sb.append(", ");
            sb.append(iter.next().toString());
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    private static void assertOpExists(ObjectOp op, ObjectOp list) {
        if (list != null) {
            for (ObjectOp x = list.oNext; x != list; x = x.oNext) {
                if (x == op) return;
            }
        }
        error("**********  operation " + op + " not found in object " + op.object.id + "  **********");
    }


    private void checkAllSegmentUtilizations() {
    }

    private void checkSegmentUtilization(Segment segment) {
    }

    void checkOpListIntegrity() {
    }

    void checkOpListIntegrity(TreeSet set) {
    }


    void dumpRefs(ObjectOp objectOp) {
        for (int i = 1; i < segmentMap.length; i++) {
            Segment segment = segmentMap[i];
            if (segment == null) continue;

            Block block = segment.blockList.next;
            while (block != segment.blockList) {
                Slice slice = block.sliceList.bNext;
                while (slice != block.sliceList) {
                    SliceOp sliceOp = slice.opList.sNext;
                    while (sliceOp != slice.opList) {
                        if (sliceOp == objectOp) {
                            System.out.println("   " + slice + "->" + debug(objectOp));
                        }
                        sliceOp = sliceOp.sNext;
                    }
                    slice = slice.bNext;
                }
                block = block.next;
            }
        }
    }

    HashSet findObjects() {
        return null;
    }

    void checkObsoletePendingOpsList(ObjectOp pendingOps) {
    }

    void checkObsoletePendingOpsLists() {
    }

    void checkCosOwnership() {
    }

    void checkCosOwnershipTransitory(PObject object) {
    }

    void checkNoRef(PObject object) {
    }

    void checkObjectOpList(ObjectOp opList, PObject object) {
    }

    private void debugCollectOps(HashSet dest, TreeSet src) {
        if (src != null) {
            Iterator iter = src.iterator();
            while (iter.hasNext()) {
                NanoOp nanoOp = (NanoOp)iter.next();
                dest.add(nanoOp.microOp.op);
            }
        }
    }

    void checkObjectOpLists() {
    }

    void checkEmptySlices() {
        checkEmptySlices(null);
    }

    void checkEmptySlices(Slice keep) {
    }

    private static boolean debugContains(SortedSet set, Object object) {
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            if (iter.next().equals(object)) return true;
        }
        return false;
    }

    private void verifyOpInCrypt(ObjectOp op2) {
    }

    private void invariantHook() {
    }

    private void debugLaundry(Segment segmentSet, Segment segmentCandidates, Segment deferreds, Segment uniqueSegments) {
    }

    // Prints the message and a stack trace, then parks the calling thread forever.
    private static void error(String message) {
        System.out.println(message);
        new Throwable(message).printStackTrace(System.out);
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (Throwable t) { }
        }
    }

    private static void error() {
        new Throwable().printStackTrace(System.out);
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (Throwable t) { }
        }
    }

    private void debugOpForget(Op op) {
    }

    static String debugHex8(long n) {
        String temp = "0000000" + Long.toHexString(n);
        return temp.substring(temp.length() - 8);
    }

    static String debugHex4(int n) {
        String temp = "000" + Integer.toHexString(n);
        return temp.substring(temp.length() - 4);
    }

    static String debugHex3(int n) {
        String temp = "00" + Integer.toHexString(n);
        return temp.substring(temp.length() - 3);
    }

    static String debugHex2(byte n) {
        int bb = n & 0xFF;
        String temp = "0" + Integer.toHexString(bb);
        return temp.substring(temp.length() - 2);
    }

    void dumpFile() {
        int nSectorsPerSegment = (int)(SEGMENT_SIZE_L / sectorSize);
        long totalSegments = byteStore.getLength() / SEGMENT_SIZE_L;
        if (totalSegments * SEGMENT_SIZE_L < byteStore.getLength()) System.out.println("note: partial segment not displayed");
        boolean inBlock = false;
        long blockNumber = -1;
        int emptySectorCount = 0, expectedSectorIndex = 0;
        for (int iSegment = 0; iSegment < totalSegments; iSegment++) {
            try {
                byteStore.read(readBuffer, iSegment * SEGMENT_SIZE_L, SEGMENT_SIZE);
            } catch (IOException x) {
                x.printStackTrace(System.out);
                System.out.println("unable to read segment, quitting");
                return;
            }

            for (int iSector = 0; iSector < nSectorsPerSegment; iSector++) {
                int iByte = 0, iSectorPos = iSector * sectorSize;
                while (iByte < sectorSize && readBuffer[iSectorPos + iByte] == 0) iByte++;
                if (iByte == sectorSize) {
                    // empty sector
                    emptySectorCount++;
                    continue;
                }
                // nonempty sector
                long blockNumber0 = getLong(iSectorPos + SECTOR_FO_BLOCK_NUMBER);
                long blockNumber1 = getLong(iSectorPos + sectorSize - SECTOR_FS_FOOTER);
                int magic = getInt24(iSectorPos + SECTOR_FO_MAGIC);
                byte version = readBuffer[iSectorPos + SECTOR_FO_FILE_VERSION];
                int sectorIndex = getInt24(iSectorPos + SECTOR_FO_INDEX);
                byte sizeCode = readBuffer[iSectorPos + SECTOR_FO_SIZE];
                long sectorStoreId = getLong(iSectorPos + SECTOR_FO_STORE_ID);
                if (!inBlock && blockNumber0 != 0 && blockNumber0 == blockNumber1) {
                    inBlock = true;
                    blockNumber = blockNumber0;
                    expectedSectorIndex = 0;
                }
                long fpos = iSegment * SEGMENT_SIZE_L + iSectorPos;
                System.out.println(debugHex8(fpos + SECTOR_FO_BLOCK_NUMBER) + ": sector.blockNumber0 = " + blockNumber0 + (blockNumber0 == 0 || blockNumber0 != blockNumber1 || (inBlock && blockNumber0 != blockNumber) ? " ***" : ""));
                System.out.println(debugHex8(fpos + SECTOR_FO_MAGIC) + ": sector.magic = " + debugHex8(magic) + (magic != MAGIC ? " ***" : ""));
                System.out.println(debugHex8(fpos + SECTOR_FO_FILE_VERSION) + ": sector.version = " + version + (version != VERSION ? " ***" : ""));
                System.out.println(debugHex8(fpos + SECTOR_FO_INDEX) + ": sector.index = " + sectorIndex + (sectorIndex != expectedSectorIndex ? " ***" : ""));
                System.out.println(debugHex8(fpos + SECTOR_FO_SIZE) + ": sector.sizeCode = " + sizeCode + (sizeCode != sectorSizeCode ? " ***" : ""));
                System.out.println(debugHex8(fpos + SECTOR_FO_STORE_ID) + ": sector.storeID = " + sectorStoreId + (sectorStoreId != storeId ? " ***" : ""));
                int iSectorByteRead0 = SECTOR_FS_HEADER, iSectorByteRead1 = sectorSize - SECTOR_FS_FOOTER;
                boolean endBlock = false;
                if (inBlock){
                    if (expectedSectorIndex == 0) {
                        // read the block header
                        int blockIndex = getInt(iSectorPos + BLOCK_FO_BLOCK_INDEX);
                        int flags = getInt(iSectorPos + BLOCK_FO_FLAGS);
                        int hash = getInt(iSectorPos + BLOCK_FO_HASH);
                        int invHash = getInt(iSectorPos + BLOCK_FO_INV_HASH);
                        int sectorCount = getInt24(iSectorPos + BLOCK_FO_SECTOR_COUNT);
                        byte hashFormat = readBuffer[iSectorPos + BLOCK_FO_HASH_FORMAT];
                        int sliceCount = getInt(iSectorPos + BLOCK_FO_SLICE_COUNT);
                        System.out.println(debugHex8(fpos + BLOCK_FO_BLOCK_INDEX) + ": block.index = " + blockIndex);
                        System.out.println(debugHex8(fpos + BLOCK_FO_FLAGS) + ": block.flags = " + flags);
                        System.out.println(debugHex8(fpos + BLOCK_FO_HASH) + ": block.hash = " + hash);
                        System.out.println(debugHex8(fpos + BLOCK_FO_INV_HASH) + ": block.invHash = " + invHash);
                        System.out.println(debugHex8(fpos + BLOCK_FO_SECTOR_COUNT) + ": block.sectorCount = " + sectorCount);
                        System.out.println(debugHex8(fpos + BLOCK_FO_HASH_FORMAT) + ": block.hashFormat = " + hashFormat);
                        System.out.println(debugHex8(fpos + BLOCK_FO_SLICE_COUNT) + ": block.sliceCount = " + sliceCount);
                        iSectorByteRead0 += BLOCK_FS_HEADER;

                        if ((flags & 1) != 0) {
                            // last sector of block
                            endBlock = true;
                        }
                    }
                }
                // print nonzero bytes
                for (iByte = iSectorByteRead0; iByte < iSectorByteRead1; iByte++) {
                    byte b = readBuffer[iSectorPos + iByte];
                    if (b != 0) System.out.println(debugHex8(fpos + iByte) + ": data[" + (iByte - iSectorByteRead0) + "] = " + debugHex2(b));
                }
                System.out.println(debugHex8(fpos + sectorSize - SECTOR_FS_FOOTER) + ": sector.blockNumber1 = " + blockNumber1 + (blockNumber1 == 0 || blockNumber0 != blockNumber1 || (inBlock && blockNumber1 != blockNumber) ? " ***" : ""));
                expectedSectorIndex++;
                if (endBlock) inBlock = false;
            }
        }
    }

    private boolean debugLogEnabled(long logStartRelPos) {
        long filePos = logStartRelPos + rbPos;
        if (filePos >= 0 && filePos <= Long.MAX_VALUE) {
            debugLogSegmentPos = logStartRelPos;
            debugLogReadPos = rbPos;
            debugLogEndOfSector = rbSectorFooterPos;
            return true;
        }
        return false;
    }

    private void debugLogReturn() {
        rbPos = debugLogReadPos;
        rbSectorFooterPos = debugLogEndOfSector;
    }

    private byte[] debugLogRaw(int count) {
        int rbPosOrig = rbPos;
        int rbSectorFooterPosOrig= rbSectorFooterPos;
        if (count > 1024) {System.out.println("*** first 1024 bytes of " + count + " ***"); count = 1024;}
        byte[] result = new byte[count];
        int iTarget = 0;
        boolean addressOut = false;
        outer:
        while (true) {
            if (rbPos == rbSectorFooterPos) nextReadSector();
            if (addressOut) System.out.println();
            System.out.print(debugHex8(debugLogSegmentPos + rbPos));
            addressOut = true;
            for (int iBlock = 1; iBlock <= 4; iBlock++) {
                if (rbPos == rbSectorFooterPos) continue outer;
                System.out.print("  ");
                for (int i = 1; i <= 4; i++) {
                    byte b = readBuffer[rbPos++];
                    System.out.print(debugHex2(b));
                    result[iTarget++] = b;
                    if (--count == 0) {
                        rbPos = rbPosOrig;
                        rbSectorFooterPos = rbSectorFooterPosOrig;
                        return result;
                    }
                    if (rbPos == rbSectorFooterPos) continue outer;
                }
            }
            System.out.println();
        }
    }

    private long debugLogLong(String name) {
        byte[] debugLogLongMSB = debugLogRaw(8);
        int b0 = debugLogLongMSB[0], b1 = debugLogLongMSB[1], b2 = debugLogLongMSB[2], b3 = debugLogLongMSB[3];
        int b4 = debugLogLongMSB[4], b5 = debugLogLongMSB[5], b6 = debugLogLongMSB[6], b7 = debugLogLongMSB[7];
        int highBits = (b0 << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
        int lowBits = (b4 << 24) | ((b5 & 0xff) << 16) | ((b6 & 0xff) << 8) | (b7 & 0xff);
        long result = (((long)highBits) << 32) | (lowBits & 0xffffffffL);
        long check = getLong();
        if (check != result) error();
        System.out.println("  " + name + " = " + result);
        return result;
    }

    private int debugLogInt(String name) {
        byte[] bytes = debugLogRaw(4);
        int b0 = bytes[0], b1 = bytes[1], b2 = bytes[2], b3 = bytes[3];
        int result = (b0 << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
        long check = getInt();
        if (check != result) error();
        System.out.println("  " + name + " = " + result);
        return result;
    }

    private byte debugLogByte(String name) {
        byte[] bytes = debugLogRaw(1);
        byte result = bytes[0];
        byte check = getByte();
        if (check != result) error();
        System.out.println("  " + name + " = " + result);
        return result;
    }

    private byte[] debugLogBytes(int cb) {
        if (cb == 0) {
            System.out.println("debugLogBytes(0) ???");
            return new byte[0];
        }
        debugLogRaw(cb);
        byte[] check = getBytes(cb);
        System.out.println();
        return check;
    }

    private void debugWriteAlign() {
    }

  private static final class ShutdownRequest
    extends Request
  {
    boolean shutdownFinished;

    void process(PEngine engine)
    {
      engine.process(this);
    }
  }

  static final class XRefCountHitZero
    extends Request
  {
    PObject obj;

    void process(PEngine engine)
    {
      engine.process(this);
    }
  }

  abstract static class TransactedRequest
    extends Request
  {
    PTransaction trans;
  }

  static final class PrepareRequest
    extends TransactedRequest
  {
    byte[] transInfo;

    void process(PEngine engine)
    {
      engine.process(this);
    }
  }


  static final class RollbackRequest
    extends TransactedRequest
  {
    void process(PEngine engine)
    {
      engine.process(this);
    }
  }

  private interface ReadWaiter
  {
    public void decPendingReads();
  }

  abstract static class ReadRequest
    extends Request
  {
    PObject obj;
    long index;
    int count;
    int offset;
  }

  static final class ReadReferencesRequest
    extends ReadRequest
    implements PObject.FutureReferences
  {
    PObject[] references;
    boolean readFinished;

    void process(PEngine engine)
    {
      engine.process(this);
    }

    public synchronized PObject[] get()
    {
      while (!readFinished)
        Time.wait(this);

      return references;
    }
  }

  private static abstract class Op
    extends SliceOp
  {
    Slice slice;

    boolean rewrite(PEngine engine, Slice newSlice)
    {
      boolean isUplink = write(engine);

      if (!isUplink)
        addTo(newSlice);

      return isUplink;
    }

    boolean write(PEngine engine)
    {
      return true;
    }
    
    final void addTo(Slice newSlice)
    {
      slice = newSlice;
      SliceOp n = slice.opList;
      SliceOp p = n.sPrev;
      p.sNext = this;
      sPrev = p;
      sNext = n;
      n.sPrev = this;
    }
    
    final void forget(int count)
    {
      forget(count, count);
    }

    final void forget(int fileSize, int utilSize)
    {
      slice.block.segment.decUtilization(utilSize);
      SliceOp p = sPrev;
      SliceOp n = sNext;
      p.sNext = n;
      n.sPrev = p;

      // the slice's op list is now empty
      if (n==p && slice != slice.block.segment.pEngine.currentSlice)
      {
        slice.attemptMerge();
      }
    }
  }


  static class PendingOp
    extends ObjectOp
  {
    PendingOp tPrev;
    PendingOp tNext;

    long txid;
    boolean dependencyProcessed;

    void addTo(PTransaction trans)
    {
      PendingOp list = trans.pendingOpList;
      PendingOp prev = list.tPrev;
      prev.tNext = this;
      tPrev = prev;
      tNext = list;
      list.tPrev = this;
    }

    void free()
    {
      detachFromObject();
      if (dependencyProcessed)
      {
        // detach from PTransaction
        PendingOp p = tPrev;
        PendingOp n = tNext;
        p.tNext = n;
        n.tPrev = p;
      }
      else if (slice.obsoletePendingOps==null)
      {
        ObjectOp list = new ObjectOp();
        list.oPrev = this;
        list.oNext = this;
        oPrev = list;
        oNext = list;

        slice.obsoletePendingOps = list;
      }
      else
      {
        ObjectOp list = slice.obsoletePendingOps;
        ObjectOp prev = list.oPrev;
        prev.oNext = this;
        oPrev = prev;
        oNext = list;
        list.oPrev = this;
      }

      forget(fileSize, TRANSACTED_OBJECTOP_FS_BASE);
    }
  }


  private static final class ObituaryOp
    extends SegmentCleanupListenerOp
  {
    final long objectID;

    ObituaryOp(long objectID)
    {
      this.objectID = objectID;
    }

    void cleanup()
    {
      forget(OBITUARY_FS_SIZE);
    }

    boolean write(PEngine engine)
    {
      engine.reserve(OBITUARY_FS_SIZE);

      engine.putByte((byte) 2);
      engine.putLong(objectID);
      
      return false;
    }
  }

  private abstract static class EndTransactionOp
     extends SegmentCleanupListenerOp
  {
    final long txid; 
    int segmentDependencies;

    EndTransactionOp(long txid)
    {
      this.txid = txid;
    }
  }


  private abstract static class SegmentCleanupListenerOp
     extends Op
  {
    abstract void cleanup();
  }

  /**
   * A range of file positions within a block, holding the ops written there.
   */
  private static final class Slice
  {
    long start;
    long end;

    boolean needsSegmentCleanup;
    
    // freed PendingOps whose transaction dependency was not processed yet
    ObjectOp obsoletePendingOps;
    
    SliceOp crypt;

    final SliceOp opList = new SliceOp();

    Block block;
    Slice bPrev;
    Slice bNext;

    Slice()
    {
      opList.sPrev = opList;
      opList.sNext = opList;
    }

    void subsume()
    {
      if (obsoletePendingOps!=null)
      {
        ObjectOp list = obsoletePendingOps;
        
        ObjectOp item = list.oNext;
        while (item!=list)
        {
          PendingOp p = ((PendingOp)item).tPrev;
          PendingOp n = ((PendingOp)item).tNext;
          p.tNext = n;
          n.tPrev = p;
          
          item = item.oNext;
        }
      }
      
      end = -1;
    }
    
    void attemptMerge()
    {
      final int PREV = 1;
      final int NEXT = 2;

      Segment segment = block.segment;
      Slice window1 = null; 
      Slice window2 = null;
      int merge = 0;

      Slice currentSlice = block.segment.pEngine.currentSlice;

       if (this != currentSlice)
       {
         // --------------------------------------------------------------
         // Look at the slices before and after this one, possibly in the
         // neighbouring blocks, and check that they adjoin this one in the
         // file; the following slice must not be the current slice.
         // --------------------------------------------------------------

         window1 = bPrev;

         if (! ((window1==block.sliceList) && (block.prev==segment.blockList)) )
         {
           if (window1==block.sliceList)
             window1 = block.prev.sliceList.bPrev;

           if (window1.end+1 == start)
             merge |= PREV;
         }
            
         window2 = bNext;
                
         if (! ((window2==block.sliceList) && (block.next==segment.blockList)) )
         {
           if (window2==block.sliceList)
             window2 = block.next.sliceList.bNext;

           if ((end==window2.start-1) && (window2!=currentSlice))
             merge |= NEXT;
         }

         // --------------------------------------------------------------
         // If both neighbours still hold ops, merge only with the
         // previous one.
         // --------------------------------------------------------------
         if ((merge==(PREV|NEXT)) && 
             (window1.opList.sNext!=window1.opList) && 
             (window2.opList.sNext!=window2.opList))
         {
           merge = PREV;
         }
       }
        
       switch (merge)
       {
         case PREV:
           window1.end = end;
           mergeWith(window1);
           break;
           
         case NEXT:
           if (window2.opList.sNext==window2.opList)
           {
             segment.pEngine.emptySlices.remove(window2);
             window2.start = start;
             segment.pEngine.emptySlices.add(window2);
           }
           else
           {
             window2.start = start;
           }
           
           mergeWith(window2);
           break;
           
         case (PREV|NEXT):
           if (window2.opList.sNext==window2.opList)
           {
             segment.pEngine.emptySlices.remove(window2);
             window1.end = window2.end;
             mergeWith(window1);
             window2.mergeWith(window1);
           }
           else
           {
             segment.pEngine.emptySlices.remove(window1);
             window2.start = window1.start;
             mergeWith(window2);
             window1.mergeWith(window2);
           }
           break;

         default:
           segment.pEngine.emptySlices.add(this);
           break;
       }
    }

    // Hands this slice's obsolete pending ops and crypt ops over to the
    // target slice, then unlinks this slice from its block.
    private void mergeWith(Slice target)
    {
      if (needsSegmentCleanup)
        target.needsSegmentCleanup = true;

      if (obsoletePendingOps!=null)
      {
        // the count only serves to report lists that look stuck
        int count=0;

        ObjectOp list = obsoletePendingOps;
        
        ObjectOp item = list.oNext;
        while (item!=list)
        {
          item.slice = target;
          item = item.oNext;
          
          count++;
          if (count % 1000 == 0)
            System.out.println("stuck: " + debugOs(obsoletePendingOps));           
        }
        
        if (count > 1000)
          System.out.println(count);

        if (target.obsoletePendingOps==null)
        {
          target.obsoletePendingOps = obsoletePendingOps;
        }
        else
        {
          // transplant
          ObjectOp list2 = target.obsoletePendingOps;
          ObjectOp p2 = list2.oPrev;
          ObjectOp f = list.oNext;
          ObjectOp l2 = list.oPrev;
          p2.oNext = f;
          f.oPrev = p2;
          l2.oNext = list2;
          list2.oPrev = l2;
        }
      }

      if (crypt!=null)
      {
        SliceOp first = crypt;
        SliceOp op = first;
        
        do
        {
          ((Op)op).slice = target;
          op = op.sNext;
        } while (op!=first);

        if (target.crypt==null)
        {
          target.crypt = crypt;
        }
        else
        {
          // transplant
          SliceOp list2 = target.crypt;
          SliceOp p2 = list2.sPrev;
          SliceOp f = crypt;
          SliceOp l2 = f.sPrev;
          p2.sNext = f;
          f.sPrev = p2;
          l2.sNext = list2;
          list2.sPrev = l2;
        }
      }

      forget();
    }

    void addForgotten(int count)
    {
      block.segment.decUtilization(count);
    }

    void forget()
    {
      Slice p = bPrev;
      Slice n = bNext;
      p.bNext = n;
      n.bPrev = p;

      block.segment.decUtilization(SLICE_FS_HEADER);
      
      if (p==n)
        block.forget();
    }
  }

  private static final class Segment
  {
    final int index;      // number in map
    final PEngine pEngine;

    int utilization;
    int bindingStrength;

    ArrayList cleanupList = new ArrayList();
    long cleanupIntegral;

    Segment mark;

    Segment prev;
    Segment next;

    ArrayList neighborSet;
    
    boolean processed;

    final Block blockList;

    Segment(int index, PEngine pEngine)
    {
      blockList = new Block();
      this.index = index;
      this.pEngine = pEngine;
      blockList.prev = blockList;
      blockList.next = blockList;
    }

    // Remembers a slice whose segment gets its 'bindingStrength'
    // raised by bindNeighbors.
    void addNeighbor(Slice slice)
    {
      if (neighborSet==null)
        neighborSet = new ArrayList();

      neighborSet.add(slice);
    }

    void bindNeighbors()
    {
      if (neighborSet!=null)
      {
        for (int i=0; i<neighborSet.size(); i++)
        {
          Slice slice = (Slice)neighborSet.get(i);
          Segment segment = slice.block.segment;
          segment.bindingStrength++;
        }

        neighborSet = null;  // gc
      }
    }

    void addTo(Segment segment)
    {
      Segment prev = segment.prev;
      prev.next = this;
      this.prev = prev;
      this.next = segment;
      segment.prev = this;
    }

    void remove()
    {
      Segment p = prev;
      Segment n = next;
      if (p!=null)
      {
        p.next = n;
        n.prev = p;
        next = null;
        prev = null;
      }
    }

    void decUtilization(int count)
    {
      final int empty = 0;
      final int low = 1;
      final int high = 2;

      int before = (utilization > pEngine.utilizationThreshold) ? high : low;
      utilization -= count;

      if (this == pEngine.currentSegment)
        return;

      int after = 
          (utilization > pEngine.utilizationThreshold) ? high :
          (utilization == 0) ? empty : low;

      if (before != after)
      {
        if (before == low)
          --pEngine.lowUtilizationCount;

        switch (after)
        {
        case empty:
          clean();
          cleanupList = new ArrayList();
          cleanupIntegral = 0;
          pEngine.freeAndReady.add(this);
          pEngine.segmentMap[this.index] = null;
          break;
          
        case low:
          ++pEngine.lowUtilizationCount;
          break;
          
        case high:
          // nothing
          break;
          
        default:
          // can't happen
          break;
        }
      }
    }

    void clean()
    {
      for (int i=0; i<cleanupList.size(); i++)
      {
        SegmentCleanupListenerOp op =
          (SegmentCleanupListenerOp)cleanupList.get(i);
        
        op.cleanup();
      }
      cleanupList.clear();
      cleanupIntegral = 0;
    }
  }

  //---------------------------------------------------------------------
  // Service / Recovery state...
  //---------------------------------------------------------------------

  private static class StartupSliceComparator
    implements Comparator
  {
    /**
     * Orders startup slices by start.
     */
    public int compare(Object a, Object b)
    {
      long temp = ((StartupSlice)a).start - ((StartupSlice)b).start;

      if (temp < 0)
        return -1;
      else if (temp > 0)
        return 1;
      else
        return 0;
    }
  }

  private static class StartupBlockComparator
    implements Comparator
  {
    /**
     * Compare two startupBlocks.
     */
    public int compare(Object a, Object b)
    {
      long temp = ((StartupBlock)a).number - ((StartupBlock)b).number;

      if (temp < 0)
        return -1;
      else if (temp > 0)
        return 1;
      else
        return 0;
    }
  }

  public static class StartupCommon
  {
    public PObject[] objects;
    public long[] typeIds;
    public boolean[] root;
    public long[] bytesEnd;
    public long[] refsEnd;
  }

  public static final class TransactedState
       extends StartupCommon
  {
    public PTransaction trans;
    public byte[] transInfo;
  }

  private static final class StartupBlock
  {
    long filePos;
    long number;
    int index;
    int sectorCount;
    boolean endOfSyncGroup;
    StartupSlice[] slices;
    Block block;
  }

  private static class StartupSlice
  {
    long start;
    long end;

    int size;

    long filePos;

    StartupBlock block;
  }

}
