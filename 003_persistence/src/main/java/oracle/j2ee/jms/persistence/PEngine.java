package oracle.j2ee.jms.persistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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

    private static final int SEGMENT_SHIFT = 20;
    private static final int SEGMENT_SIZE = 1 << SEGMENT_SHIFT;         // 1 MB

    /**
     * pos & SEGMENT_MASK gives the offset within a segment and pos >> SEGMENT_SHIFT the segment
     * index. For 0x250010 that is segment 2, offset 0x10.
     */
    private static final int SEGMENT_MASK = SEGMENT_SIZE - 1;
    /**
     * The long copy keeps segment-index products in 64 bits, since 2048 segments of 1 MB already
     * exceed Integer.MAX_VALUE.
     */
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

        public int compare(Object o1, Object o2) {
            Segment s1 = (Segment) o1, s2 = (Segment) o2;
            // Equal utilization falls back to index, so distinct segments with the same
            // utilization are not collapsed as duplicates in a TreeSet.
            int result = s1.utilization - s2.utilization;
            if (result == 0) {
                result = s1.index - s2.index;
            }
            return result;
        }

    };

    static private class SegmentComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            // Ordering is by index only, so a TreeSet using this holds at most one segment per
            // index.
            return ((Segment)o1).index - ((Segment)o2).index;
        }

    };

    static private class SliceComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            // The long difference is reduced to its sign, because a cast to int could truncate it.
            long temp = ((Slice)o1).start - ((Slice)o2).start;
            if (temp < 0L) return -1; else if (temp > 0L) return 1; else return 0;
        }

    };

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
         * Every value must be a PObject, otherwise the cast throws ClassCastException. An empty
         * map gives an empty array.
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
         * Every value must be a PTransaction, otherwise the cast throws ClassCastException.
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
            // The id tie-break lets two reads from the same file position both stay in the
            // pendingReads set.
            long temp = ((InternalReadRequest)o1).sourceFilePos - ((InternalReadRequest)o2).sourceFilePos;
            if (temp < 0L) return -1; else if (temp > 0L) return 1;
            temp = ((InternalReadRequest)o1).id - ((InternalReadRequest)o2).id;
            if (temp < 0L) return -1; else if (temp > 0L) return 1;
            return 0;
        }

    };

    private static class NanoOpComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            long temp = ((NanoOp)o1).index - ((NanoOp)o2).index;
            if (temp < 0L) return -1; else if (temp > 0L) return 1; else return 0;
        }
    };

    private static class CleanRangeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            long temp = ((CleanRange)o1).start - ((CleanRange)o2).start;
            if (temp < 0L) return -1; else if (temp > 0L) return 1; else return 0;
        }
    };


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // STARTUP INFO
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static final class StartupState extends StartupCommon {
        public TransactedState[] transacted;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // REQUESTS/OPS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    abstract static class Request {
        Request next;
        abstract void process(PEngine engine);
    }

    static final class ObjectRequest
        extends Request {

        void process(PEngine engine) {engine.process(this);}

        PTransaction trans;
        long autoTxid;
        PObject obj;
        final MicroOp microOpList = new MicroOp();
        boolean create, createWithXref, root;

    }

    static final class ReadBytesRequest
        extends ReadRequest
        implements PObject.FutureBytes, ReadWaiter {

        void process(PEngine engine) {engine.process(this);}

        byte[] bytes;
        int pendingReads;

        public synchronized byte[] get() {
            while (pendingReads != 0) Time.wait(this);
            return bytes;
        }

        /**
         * Only the decrement that reaches zero takes the lock and notifies, so get() wakes once,
         * when every read has finished.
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

    static final class CommitRequest
        extends TransactedRequest {

        void process(PEngine engine) {engine.process(this);}

    }

    static final class PrepareOp
        extends Op {

        PrepareOp() {}

        PTransaction trans;
        byte[] transInfo;

        int fileSize() {
            // Fixed part is 1 + 8 + 4 = 13 bytes.
            int temp = RECORD_FS_HEADER + RECORD_FS_TRANSACTION_ID + RECORD_FS_TRANSINFO_COUNT;
            if (transInfo != null) temp += transInfo.length;
            return temp;
        }

        /**
         * The reserve must equal the bytes put below: header 1, txid 8, count 4, then the info. A
         * 20-byte transInfo gives 33.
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

    public static final class SyncRequest
        extends Request {

        void process(PEngine engine) {engine.process(this);}

        boolean syncFinished;

        /**
         * This returns only after syncFinished is true, which means the writes submitted before
         * this request have been synced.
         */
        public synchronized void waitOnSync() {
            while (! syncFinished) Time.wait(this);
        }

    }

    private static final class ReadStartupStateRequest
        extends Request {

        void process(PEngine engine) {engine.process(this);}

        StartupState state;

    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // GENERAL VARIABLES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final long LARGEST_ID_ID = 1;
    private static final long LARGEST_RESERVED_ID = 1;

    private final Object id_lock = new Object();
    private long id_half_alloc = 128; // next allocation is 256
    private long id_next = 2; // next object ID to be issued
    private long id_end = LARGEST_ID_ID; // small enough to trigger effectively at startup
    private long id_trigger = LARGEST_ID_ID; // small enough to trigger immediately at startup
    private SyncRequest id_syncRequest;
    private PObject id_object;
    private final byte[] id_bytes = new byte[16];

    private final Object requestQueueLock = new Object();
    private boolean requestQueueOpen;
    private Request requestQueueHead, requestQueueTail;

    private SyncRequest syncListHead;
    private SyncRequest syncListTail;

    private final ByteStore byteStore;

    final TreeSet cleanRanges = new TreeSet(new CleanRangeComparator());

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
     * The OR of 0..7 is 7, so the type occupies the low three bits of the header byte. Value 3 is
     * unused.
     */
    private static final byte RECORD_TYPE_MASK = RECORD_TYPE_CREATE | RECORD_TYPE_EDIT | RECORD_TYPE_OBITUARY | RECORD_TYPE_PREPARE | RECORD_TYPE_COMMIT | RECORD_TYPE_ROLLBACK | RECORD_TYPE_ALIGN;
    /**
     * Bits 3..5 (0x38) are reserved, bit 6 marks root status and bit 7 (0x80 as a signed byte)
     * marks a following transaction ID.
     */
    private static final byte RECORD_RESERVED_BITS = 56;
    private static final byte RECORD_ROOT_STATUS = 64;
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
    private static final int ROLLBACK_FS_SIZE = RECORD_FS_HEADER + RECORD_FS_TRANSACTION_ID;
    private static final int OBITUARY_FS_SIZE = RECORD_FS_HEADER + RECORD_FS_OBJECT_ID;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MICROOP FORMAT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final byte MICROOP_BYTE_SPACE = 0;
    private static final byte MICROOP_REF_SPACE = 1;
    private static final byte MICROOP_FREE = 2;
    // space for 1 more value
    private static final byte MICROOP_END = 4;
    /**
     * As a signed byte this is 0xF8, bits 3..7, leaving the low three bits for the micro-op type.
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
    private static final int NONTRANSACTED_OBJECTOP_FS_BASE = 10;
    /**
     * This is 8 bytes more than the nontransacted base, the size of RECORD_FS_TRANSACTION_ID.
     */
    private static final int TRANSACTED_OBJECTOP_FS_BASE = 18;
    private final CommitRequest commitAutoTrans = new CommitRequest();
    private final ObjectRequest objectSubRequest = new ObjectRequest();


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // OBJECT MANAGEMENT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final boolean TRACE_WRITES = false;
    private static final Segment END_OF_SEGMENT_LIST = new Segment(-1, null);
    private static PObject END_OF_OBJECT_LIST = new PObject();

    /**
     * The list starts at the shared sentinel rather than null, so an empty morgue is
     * END_OF_OBJECT_LIST.
     */
    private PObject morgue = END_OF_OBJECT_LIST;
    private PObject crypt = null;

    boolean startingUp;
    LongMap id2transaction;
    LongMap id2object;
    LongMap type2objectSet;
    LongMap id2cryptObject;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // STATUS SUPPORT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static PrepareOp USER_DEBUG_TRANSACTION_ENDED = new PrepareOp();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DISK MANAGEMENT / INITIALIZATION
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private int blockBytesLeft;
    private final long storeId;
    private long blockNumber = 1;
    private long sliceSpaceEnd;
    private int blockIndex;
    private int numSlicesInCurrentBlock;
    /**
     * Each buffer holds exactly one segment, 1 MB.
     */
    private final byte[] writeBuffer = new byte[SEGMENT_SIZE];
    private final byte[] readBuffer = new byte[SEGMENT_SIZE];

    private static final int MAGIC                = 0x3FE1F8;
    private static final int VERSION              = 0;

    private static final int SECTOR_FS_BLOCK_NUMBER = 8;
    private static final int SECTOR_FS_MAGIC = 3;
    private static final int SECTOR_FS_FILE_VERSION = 1;
    private static final int SECTOR_FS_INDEX = 3;
    private static final int SECTOR_FS_SIZE = 1;
    private static final int SECTOR_FS_STORE_ID = 8;

    private static final int SECTOR_FO_BLOCK_NUMBER = 0;
    private static final int SECTOR_FO_MAGIC = SECTOR_FO_BLOCK_NUMBER + SECTOR_FS_BLOCK_NUMBER;
    private static final int SECTOR_FO_FILE_VERSION = SECTOR_FO_MAGIC + SECTOR_FS_MAGIC;
    private static final int SECTOR_FO_INDEX = SECTOR_FO_FILE_VERSION + SECTOR_FS_FILE_VERSION;
    private static final int SECTOR_FO_SIZE = SECTOR_FO_INDEX + SECTOR_FS_INDEX;
    private static final int SECTOR_FO_STORE_ID = SECTOR_FO_SIZE + SECTOR_FS_SIZE;
    /**
     * The offsets are block number 0, magic 8, version 11, index 12, size 15 and store ID 16,
     * giving a 24-byte header. MAGIC must fit in its 3 bytes.
     */
    private static final int SECTOR_FS_HEADER = SECTOR_FO_STORE_ID + SECTOR_FS_STORE_ID;

    private static final int SECTOR_FS_FOOTER = 8;
    private static final int SECTOR_FS_FORMATTING = 32;

    private final int sectorSize, sectorSizeCode;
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
    private static final int SLICE_FS_END = 8;
    private static final int SLICE_FS_SIZE = 4;

    // slice destination offsets
    private static final int SLICE_FO_START = 0;
    private static final int SLICE_FO_END = 8;
    private static final int SLICE_FO_SIZE = 16;

    // file source
    private static final int SLICE_FS_HEADER = SLICE_FS_START + SLICE_FS_END + SLICE_FS_SIZE;

    private int sliceSizePos;

    private static final byte HASH_NONE = 0;
    private static final byte HASH_CRC32 = 1;
    private static final byte HASH_ADLER32 = 2;

    private static final int BLOCKFLAG_END_OF_GROUP = 1;
    private static final int BLOCKFLAG_BITMAP = 2;
    /**
     * This covers every bit other than the two defined flags.
     */
    private static final int BLOCKFLAG_UNUSED_BITS = ~(BLOCKFLAG_END_OF_GROUP | BLOCKFLAG_BITMAP);

    // block source offsets (filesystem)
    private static final int BLOCK_FS_BLOCK_INDEX = 4;
    private static final int BLOCK_FS_FLAGS = 4;
    private static final int BLOCK_FS_HASH = 4;
    private static final int BLOCK_FS_INV_HASH = 4;
    /**
     * As an unsigned 3-byte field this holds at most 16,777,215 sectors.
     */
    private static final int BLOCK_FS_SECTOR_COUNT = 3; // unsigned
    private static final int BLOCK_FS_HASH_FORMAT = 1; // unsigned
    private static final int BLOCK_FS_SLICE_COUNT = 4; // unsigned

    // block destination offsets
    private static final int BLOCK_FO_BLOCK_INDEX = SECTOR_FS_HEADER;
    private static final int BLOCK_FO_FLAGS = BLOCK_FO_BLOCK_INDEX + BLOCK_FS_BLOCK_INDEX;
    private static final int BLOCK_FO_HASH = BLOCK_FO_FLAGS + BLOCK_FS_FLAGS;
    private static final int BLOCK_FO_INV_HASH = BLOCK_FO_HASH + BLOCK_FS_HASH;
    private static final int BLOCK_FO_SECTOR_COUNT = BLOCK_FO_INV_HASH + BLOCK_FS_INV_HASH;
    private static final int BLOCK_FO_HASH_FORMAT = BLOCK_FO_SECTOR_COUNT + BLOCK_FS_SECTOR_COUNT;
    private static final int BLOCK_FO_SLICE_COUNT = BLOCK_FO_HASH_FORMAT + BLOCK_FS_HASH_FORMAT;

    // file source
    private static final int BLOCK_FS_HEADER = BLOCK_FS_BLOCK_INDEX + BLOCK_FS_FLAGS + BLOCK_FS_HASH + BLOCK_FS_INV_HASH + BLOCK_FS_SECTOR_COUNT + BLOCK_FS_HASH_FORMAT + BLOCK_FS_SLICE_COUNT;

    private static final long SLICE_SUBSUMED = -1;
    private static final int OBJECT_OP_REWRITE = -1;

    static final NanoOpComparator nanoOpComparator = new NanoOpComparator();

    private static final TreeSet pendingReads = new TreeSet(new InternalReadRequestComparator());
    private long nextInternalReadRequestId;
    private ReadBytesRequest readRequests;

    /**
     * Any real file size is below this value, so it works as the no-target marker.
     */
    private static final int NOT_SHRINKING = Integer.MAX_VALUE;
    private int targetFileSize = NOT_SHRINKING;
    private boolean readyToShrink;
    private boolean needEvacuation;

    /**
     * 524288 and 786432 are 512 KB and 768 KB. Both lie within the first SEGMENT_SIZE bytes, below
     * FIRST_SEGMENT.
     */
    private static final long BITMAP0_POS = 524288L;
    private static final long BITMAP1_POS = 786432L;
    int currentBitmap;
    long bitmapBlockNumber = 1;

    private static final SliceComparator sliceComparator = new SliceComparator();
    private final TreeSet emptySlices = new TreeSet(sliceComparator);

    private static final SegmentComparator segmentComparator = new SegmentComparator();
    private static final SegmentUtilizationComparator segmentUtilizationComparator = new SegmentUtilizationComparator();
    private final TreeSet freeAndReady = new TreeSet(segmentComparator);
    private final TreeSet freeButNotReady = new TreeSet(segmentComparator);
    private final ArrayList lockedSegments = new ArrayList();
    private int lowUtilizationCount;

    private Segment[] segmentMap;
    private Segment currentSegment;
    private long currentSegmentPos;
    private boolean inGroup;
    private Block currentBlock;
    private Slice currentSlice;
    private int cleanupBudgetSurplus;

    final long maxUtilization;
    final long utilizationThreshold;
    final long cleanupBudget;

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
        int utilizationPercent, cleanupBudgetPercent,
            minLogicalAlloc, minPhysicalAlloc, minLogicalDealloc, minPhysicalDealloc, minPhysicalSize;
        utilizationPercent = 10;
        cleanupBudgetPercent = 15;
        minLogicalAlloc = 16;
        minPhysicalAlloc = 16;
        // Dealloc thresholds default to twice the alloc ones, 32 against 16, and the minimum
        // physical size defaults to the physical dealloc value.
        minLogicalDealloc = minLogicalAlloc * 2;
        minPhysicalDealloc = minPhysicalAlloc * 2;
        minPhysicalSize = minPhysicalDealloc;

        // The percent options are given bounds of 1 and 100.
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
     * IDs are never issued past a value already synced to disk. The first call finds id_next 2 >
     * id_trigger 1, so id_trigger becomes 129 and 257 is persisted. It then waits for that sync,
     * sets id_end to 257 and doubles id_half_alloc to 256. At id_next 130 the next write of 769
     * starts early, and only id_next 258 waits for it.
     */
    public long newId() {
        synchronized (id_lock) {
            // The trigger sits half an allotment before the end, so the sync usually finishes
            // before any caller has to block at the end check below.
            if (id_next > id_trigger) {
                // we've exceeded a threshold on the number of available IDs

                // move the trigger to half of the current allotment past the current end...
                id_trigger = id_end + id_half_alloc;
                // ... and persist an end that lies a further half allotment beyond it
                long target_end = id_trigger + id_half_alloc;
                // convert to 8 bytes and store in the persistent integer object
                int high = (int)(target_end >> 32);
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
                    id_object = PObject.createPObject(null, id_bytes, null, true, false, this, LARGEST_RESERVED_ID);
                } else {
                    // the object exists already, overwrite the prior threshold
                    byte[] temp_bytes = new byte[8];
                    // Only bytes 8..15 are rewritten, at offset 8, so the stored object keeps its
                    // length and only the end value changes.
                    for (int i = 0; i < 8; ++i) {temp_bytes[i] = id_bytes[8 + i];}
                    id_object.writeBytes(8L, temp_bytes, null);
                }
                // synchronize our write of the object now (so that we can generate IDs from the new allotment)
                id_syncRequest = new SyncRequest();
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
            return id_next++;
        }
    }

    public StartupState getStartupState() {
        ReadStartupStateRequest request = new ReadStartupStateRequest();
        submit(request);
        synchronized(request) {
            while (request.state == null) Time.wait(request);
            return request.state;
        }
    }

    /**
     * New requests are linked after requestQueueHead, and requestQueueTail is set only when the
     * queue was empty. The notify fires only on the empty-to-non-empty transition, and it wakes
     * one waiter.
     */
    public void submit(Request request) {
        // This clears any link left from an earlier submission of the same object, so it can't
        // chain in stale requests.
        request.next = null;
        synchronized (requestQueueLock) {
            if (requestQueueHead != null) {
                requestQueueHead.next = request;
            } else {
                requestQueueTail = request;
                requestQueueLock.notify(); // ok to do this inside lock
            }
            requestQueueHead = request;
        }
    }

}
