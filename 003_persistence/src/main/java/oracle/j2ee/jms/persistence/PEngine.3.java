package oracle.j2ee.jms.persistence;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.j2ee.jms.hostServices.ByteStore;
import oracle.j2ee.jms.util.Time;

public final class PEngine implements Runnable {
    private static final int BLOCK_SIZE = 1024 * 1024;
    private static final int SLOP = 256;
    private static final int MAX_PAYLOAD_SIZE = BLOCK_SIZE / 8;
    
    private long stats_file_shrink_time;
    private long stats_max_file_shrink_time;
    private long stats_file_shrink_count;
    private final Object requestQueueLock = new Object();
    private Request requestQueueHead;
    private Request requestQueueTail;
    private SyncRequest syncListHead;
    private final ByteStore byteStore;
    final TreeSet cleanRanges = new TreeSet(new CleanRangeComparator());
    boolean open;
    
    private static class CleanRange {
	long start;
	long end;
    }
    static class MicroOp {
        long index;
        int nanoCount;
        MicroOp prev;
        MicroOp next;
        ObjectOp op;
        byte getHeader() {
            return 0;
        }
        long getCount() {
            return 0;
        }
        int fileSize() {
            return 17;
        }
        void split(int maxFrontSize) {
        }
        void write(PEngine pEngine) {
        }
    }
    static class ObjectOp extends Op {
        ObjectOp oPrev;
        ObjectOp oNext;
        PObject object;
        MicroOp microOpList;
        int fileSize;
        void free() {
            detachFromObject();
            forget(fileSize, 10);
        }
        final void detachFromObject() {
            // This unlinks the op from a circular list, so both links must be set. They are
            // cleared afterwards, so a second call throws NullPointerException.
            ObjectOp prev = oPrev;
            ObjectOp next = oNext;
            prev.oNext = next;
            next.oPrev = prev;
            oPrev = null;
            oNext = null;
        }
    }
    private static final class CommitOp extends EndTransactionOp {
        CommitOp(long txid) {
            super(txid);
        }
        void cleanup() {
            // The 9 bytes forgotten once the last dependency goes match what write puts out: one
            // tag byte and the 8-byte txid.
            if (--segmentDependencies == 0) {
                forget(9);
            }
        }
        boolean write(PEngine pEngine) {
            pEngine.reserve(9);
            pEngine.putByte((byte) 0x85);
            pEngine.putLong(txid);
            return false;
        }
    }
    private static class CommittedOp extends ObjectOp {
        CommitOp commitOp;
        void free() {
            detachFromObject();
            {
                // Freeing an op written under an automatic commit releases one dependency on that
                // commit record. If the commit sits in another slice of the same segment, its
                // slice is marked for cleanup. If it sits in another segment, the release is
                // deferred to this op's segment cleanupList.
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
            forget(fileSize, 10);
        }
    }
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
         * Every value must be a PObject, or a ClassCastException is thrown. Array order follows
         * HashMap iteration, which is unspecified.
         */
        PObject[] getObjects() {
            PObject[] result = new PObject[map.size()];
            int i = 0;
            for (Iterator iter = map.values().iterator(); iter.hasNext(); ) {
                result[i++] = (PObject) iter.next();
            }
            return result;
        }
        PTransaction[] getTransactions() {
            PTransaction[] result = new PTransaction[map.size()];
            int i = 0;
            for (Iterator iter = map.values().iterator(); iter.hasNext(); ) {
                result[i++] = (PTransaction) iter.next();
            }
            return result;
        }
    }
    /**
     * The mapping of ids to resident transactions.
     */
    LongMap id2transaction;
    /**
     * The mapping of ids to resident objects.
     */
    LongMap id2object;
    /**
     * The mapping of type ordinals to live objects.
     */
    LongMap type2objectSet;
    private long blockNumber = 1;
    private final byte[] writeBuffer = new byte[BLOCK_SIZE];
    private final byte[] readBuffer = new byte[BLOCK_SIZE];
    private final int sectorSize;
    
    private final CommitRequest commitAutoTrans = new CommitRequest();
    static final class ObjectRequest extends Request {
        PTransaction trans;
        long autoTxid;
        PObject obj;
        final MicroOp microOpList = new MicroOp();
        boolean create;
        boolean createWithXref;
        boolean root;
        void process(PEngine pEngine) {
            pEngine.process(this);
        }
    }
    private final ObjectRequest objectSubRequest = new ObjectRequest();
    abstract static class Request {
	Request next;
	abstract void process(PEngine pEngine);
    }
    boolean startingUp;
    private static class StartupSlice {
	long start;
        long end;
        int size;
	long filePos;
	StartupBlock block;
    }
    private static class StartupBlock {
        long filePos;
	long number;
	int index;
	int sectorCount;
        boolean endOfSyncGroup;
	StartupSlice[] slices;
        Block block;
    }
    private static class StartupBlockComparator implements Comparator {
	public int compare(Object o1, Object o2) {
	    // This compares the sign of the long difference instead of casting it to int. Blocks with
	    // equal numbers compare equal, so the set keeps at most one block per number.
	    long temp = ((StartupBlock) o1).number - ((StartupBlock) o2).number;
	    if (temp < 0) return -1;
	    if (temp > 0) return 1;
	    return 0;
	}
    }
    /**
     * The start location of read data into the read buffer.
     */
    private int rbPos;
    private int rbSectorFooterPos;
    private ReadBytesRequest readRequests;
    private final TreeSet freeButNotReady = new TreeSet(segmentComparator);
    private Segment[] segmentMap;
    private Slice currentSlice;
    private static final boolean DISABLE_NEW_CODE;

    /**
     * The bitmap holds one bit per segment, low bit first. A set bit means the segment may be in
     * use; a clear bit puts it in freeButNotReady. Entry 0 of segmentMap has no bit.
     */
    void loadBitmap(int pos) {
        int numBits = getInt(pos + 44);
        pos += 48;
        segmentMap = new Segment[1 + numBits];
        int endOfBitmapSector = sectorSize - 8;
        int bitCount = 0;
        int bitValue = 1;
        int value = 0;
        int lastMayBeInUse = -1;
        for (int i = 1; i < segmentMap.length; ++i) {
            if (bitCount == 0) {
                // skip the sector footer and the next sector's header
                if (pos == endOfBitmapSector) {
                    // 8 footer bytes plus 24 header bytes.
                    pos += 32;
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
        // A store of exactly one block per map entry, for example 5 MiB for 4 bits, needs no
        // trimming.
        if (byteStore.getLength() == BLOCK_SIZE * (long) segmentMap.length) {
            return;
        }
        if (lastMayBeInUse == -1) {
            recreateByteStore();
            return;
        }
        // For example, a last in-use segment of 3 gives a minEnd of 4 MiB, covering segment 0 and
        // segments 1 to 3. A longer store is cut back, and free segments past that point are
        // dropped.
        long minEnd = (long) (lastMayBeInUse + 1) * (long)BLOCK_SIZE;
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
    private boolean blockValid(int pos, int end, int bIndex, boolean bitmapBlock) {
        long bNumber = getLong(pos + 0);
        if (bNumber == 0) return false;
        if (!sectorValid(pos, bNumber, 0)) return false;
        {
            // A block cannot list more slices than a block has sectors, for example 2048 when
            // sectors are 512 bytes.
            int sliceCount = getInt(pos + 44);
            if (sliceCount > BLOCK_SIZE / sectorSize) {
                return false;
            }
        }
        {
            // Only the two low flag bits may be set. A bitmap block needs both, and any other
            // block must have bit 1 clear. Byte 43 is the high byte of the int holding the 24-bit
            // sector count, so it must be zero.
            int flags = getInt(pos + 28);
            if ((getInt(pos + 24) != bIndex) ||
                ((flags & ~3) != 0) ||
                ((bitmapBlock? (flags & 3) != 3 : (flags & 2) != 0)) ||
                (getInt(pos + 32) != 0) ||
                (getInt(pos + 36) != 0) ||
                readBuffer[pos + 43] != 0) {
                return false;
            }
        }
        {
            // Each following sector must carry the same block number and its own index within the
            // block.
            int sectorCount = getInt24(pos + 40);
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
    private void addCleanSector(long pos) {
        addCleanRange(pos, pos + sectorSize);
    }
    private void addCleanRange(long start, long end) {
        CleanRange cr = new CleanRange();
	// Probing with start + 1 puts a range that begins exactly at start into the head set, so that
	// range can be found and extended.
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
	SortedSet tail = cleanRanges.tailSet(cr);
	if (!tail.isEmpty()) {
	    CleanRange crOld = (CleanRange) tail.first();
	    // The same boundary rule applies to the following range: it is joined only if it does not
	    // itself begin a segment.
	    if (crOld.start <= end &&
                (crOld.start % BLOCK_SIZE) != 0) {
		// The start is the sort key, so the range is taken out before its start changes and added
		// back afterwards. Changing it in place would leave the set misordered.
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
    private boolean syncGroupValid(StartupBlock lastBlock, TreeSet blocks) {
        if (!lastBlock.endOfSyncGroup) {
            return false;
        }
        StartupBlock block = lastBlock;
        // This walks back from the last block. Each earlier block must have a number and an index
        // one lower and must not close a group, down to index 0. For example, a group ending at
        // block 42 with index 2 needs block 41 with index 1 and block 40 with index 0.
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
    private void startupPass1(TreeSet slices) {
        TreeSet blocks = new TreeSet(new StartupBlockComparator());
        {
            // The free segments are walked in step with i, in ascending index, so they are skipped
            // without being read.
            Iterator iter = freeButNotReady.iterator();
            int nextFreeButNotReady = iter.hasNext() ? ((Segment) iter.next()).index : -1;
            // Data segments start at index 1; segment 0 is not scanned here.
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
                    }
                }
                long segmentStart = i * (long) BLOCK_SIZE;
                final int sectorsPerSegment = BLOCK_SIZE / sectorSize;
                for (int sector = 0; sector < sectorsPerSegment; ) {
                    int pos = sector * sectorSize;
                    int bIndex = getInt(pos + 24);
                    if (!blockValid(pos, BLOCK_SIZE, bIndex, false)) {
                        long blockNumber1 = getLong(pos + 0);
                        long blockNumber2 = getLong(pos + sectorSize - 8);
                        // An invalid sector with a nonzero block number in its header or footer is
                        // recorded as reusable. An all-zero sector is not recorded.
                        if (blockNumber1 != 0 || blockNumber2 != 0) {
                            addCleanSector(segmentStart + pos);
                        }
                        ++sector;
                        continue;
                    }
                    long blockNumber = getLong(pos + 0);
                    int sectorCount = getInt24(pos + 40);
                    {
                        int flags = getInt(pos + 28);
                        StartupBlock block = new StartupBlock();
                        block.filePos = pos;
                        block.number = blockNumber;
                        block.index = bIndex;
                        block.sectorCount = sectorCount;
                        block.endOfSyncGroup = (flags & 1) != 0;
                        // Two valid blocks with the same number cannot both be kept, so this is
                        // treated as a corrupt file.
                        if (blocks.contains(block)) {
                            fileCorrupt();
                        }
                        {
                            int sliceCount = getInt(pos + 44);
                            block.slices = new StartupSlice[sliceCount];
                            // Slice headers begin after the 48-byte block header. Each is read as
                            // start, end and size, and logical2raw then moves past that slice's
                            // data.
                            rbPos = pos + 24 + 24;
                            rbSectorFooterPos = pos + sectorSize - 8;
                            for (int j = 0; j < sliceCount; ++j) {
                                StartupSlice slice = new StartupSlice();
                                slice.filePos = segmentStart + rbPos;
                                slice.start = getLong();
                                slice.end = getLong();
                                slice.size = getInt();
                                slice.block = block;
                                block.slices[j] = slice;
                                rbPos = logical2raw(rbPos, slice.size, false);
                            }
                        }
                        blocks.add(block);
                        // This skips every sector of the block. blockValid has already checked
                        // that the block ends within the segment.
                        sector += sectorCount;
                    }
                }
            }
        }
        if (blocks.isEmpty()) return;
        {
            StartupBlock lastBlock = (StartupBlock) blocks.last();
            if (syncGroupValid(lastBlock, blocks)) {
                blockNumber = lastBlock.number + 1;
            } else {
                // An incomplete last sync group runs from lastBlock.number - lastBlock.index up to
                // lastBlock.number. For example, a last block numbered 42 with index 2 discards
                // blocks 40 to 42, and their sectors become reusable.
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
                // If the discarded group started at block 1, nothing older exists and blockNumber
                // stays 1. Otherwise the group just before must end right before it and be
                // complete.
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
        // Blocks are visited in ascending number, so a slice from a newer block replaces older
        // slices it fully covers. An older slice that only partly overlaps it is a corrupt file.
        for (Iterator iter = blocks.iterator(); iter.hasNext(); ) {
            StartupBlock block = (StartupBlock) iter.next();
            for (int i = 0; i < block.slices.length; ++i) {
                StartupSlice slice = block.slices[i];
                if (slice.start > slice.end) {
                    fileCorrupt();
                }
                {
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
            // The surviving slices must cover 1, 2, 3 and onward without gaps. For example, [1,5]
            // then [6,9] is accepted, but [1,5] then [7,9] is not.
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
    private void recreateByteStore() {
        if (byteStore.getLength() > 0) {
            System.out.println("todo: say file contains no data, recreating file");
        }
        segmentMap = new Segment[1];
        maintainByteStoreSize();
        maintainMayBeInUseBitmap();
	open = true;
    }
    private void shrinkByteStore(long newSize) {
	long start = System.currentTimeMillis();
        // Zeros are written over the tail before truncating. If the tail survives, it holds no
        // valid block at the next startup, because blockValid rejects block number 0.
        Arrays.fill(writeBuffer, (byte) 0);
	try {
	    long oldSize = byteStore.getLength();
	    for (long pos = newSize; pos < oldSize; pos += BLOCK_SIZE) {
		// The last write is shortened when the old length is not a multiple of BLOCK_SIZE.
		byteStore.write(writeBuffer, pos, (int) Math.min((long)BLOCK_SIZE, oldSize - pos));
            }
	    byteStore.flush();
	    byteStore.setLength(newSize);
	    // Statistics change only when the shrink completes without an IOException.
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
	try {
	    Request workQueue = null;
	    {
		startingUp = true;
		id2transaction = new LongMap();
		id2object = new LongMap();
		type2objectSet = new LongMap();
		// A store shorter than one block is rebuilt instead of loaded.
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
                    // With a sync or reads pending, the thread must not block; it only takes
                    // whatever has already been queued.
                    boolean waitingForSync = (syncListHead != null);
		    synchronized (requestQueueLock) {
                        if (!waitingForSync &&
                            readRequests == null) {
                            while (requestQueueHead == null) {
                                Time.wait(requestQueueLock);
                            }
                        }
			// The whole queue is detached under the lock and run outside it, so new requests can
			// be queued while these are processed.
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
			// The queue is checked again before flushing, so a flush happens only when no requests
			// are waiting.
			continue;
		    } else if (waitingForSync) {
			flush();
		    }
                }
                if (readRequests != null) {
                    resolveReads();
                }
	    }
	} catch (Throwable t) {
	    // Any Throwable ends the engine thread. It is reported, and the loop does not restart.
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
            long size = request.trans == null ? 10 : 18;
            for (MicroOp microOp = request.microOpList.next; microOp != request.microOpList; microOp = microOp.next) {
                size += microOp.fileSize();
            }
            write(request, (int) size);
            return;
        }
	invariantHook();
	PObject obj = request.obj;
        PTransaction trans = request.trans;
	ObjectOp opList = new ObjectOp();
        // The fixed overhead is 10 bytes, plus 8 more when a transaction is attached; each micro
        // op adds its own fileSize.
        long size = trans == null ? 10 : 18;
        for (MicroOp microOp = request.microOpList.next; microOp != request.microOpList; microOp = microOp.next) {
	    size += microOp.fileSize();
        }
	if (size <= MAX_PAYLOAD_SIZE) {
            write(request, (int) size);
            ObjectOp op;
            {
                if (trans == null) {
                    op = new ObjectOp();
                } else {
                    PendingOp obj0 = new PendingOp();
                    obj0.txid = trans.txid;
                    op = obj0;
                }
                op.object = obj;
                op.fileSize = (int) size;
                op.addTo(currentSlice);
            }
            {
                // The micro ops move from the request's sentinel to a new sentinel owned by the
                // op, and each one is pointed back at that op.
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
            // opList is the sentinel of a circular list; on this path it holds just the one op
            // before it goes to editCore.
            opList.oPrev = op;
            opList.oNext = op;
            op.oPrev = opList;
            op.oNext = opList;
            editCore(request, opList);
        } else {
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
                objectSubRequest.root = true;
                {
                    MicroOp subList = objectSubRequest.microOpList;
                    subList.prev = subList;
                    subList.next = subList;
                }
                MicroOp microOp = request.microOpList.next;
                while (microOp != request.microOpList) {
                    // Every chunk pays 18 bytes because it always carries a transaction, either
                    // the caller's or the automatic one.
                    size = 18;
                    for (;;) {
                        long newSize = size + microOp.fileSize();
                        if (newSize > MAX_PAYLOAD_SIZE) {
                            long bytesLeft = MAX_PAYLOAD_SIZE - size;
                            // A chunk starts at 18 bytes, leaving 131054 of the 131072-byte
                            // payload, so the first op of every chunk is always split rather than
                            // carried over. A chunk is closed only once fewer than SLOP (256)
                            // bytes remain, and the op then goes to the next chunk.
                            if (bytesLeft < SLOP) {
                                break;
                            }
                            // Cuts the op's front part down to at most bytesLeft bytes. Its size
                            // is measured again afterwards, so the chunk stays within
                            // MAX_PAYLOAD_SIZE.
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
                                // Only the last chunk takes the request's root flag; earlier
                                // chunks are written with root set to true.
                                objectSubRequest.root = request.root;
                                break;
                            }
                        }
                    }
                    write(objectSubRequest, (int) size);
                    ObjectOp op;
                    {
                        if (trans != null) {
                            PendingOp obj0 = new PendingOp();
                            obj0.txid = trans.txid;
                            op = obj0;
                        } else {
                            CommittedOp committedOp = new CommittedOp();
                            committedOp.commitOp = commitOp;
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
                        }
                    }
                    {
                        ObjectOp prev = opList.oPrev;
                        prev.oNext = op;
                        op.oPrev = prev;
                        op.oNext = opList;
                        opList.oPrev = op;
                    }
                    // Only the first chunk carries the request's create flag.
                    objectSubRequest.create = false;
                }
                editCore(request, opList);
                // The automatic transaction is committed only after every chunk has been written,
                // linked into opList and passed to editCore.
                if (autoTrans != null) {
                    commitAutoTrans.trans = autoTrans;
                    process(commitAutoTrans);
                }
            }
        }
	writeObituaries();
	invariantHook();
    }
}
