package oracle.j2ee.jms.persistence;

import java.io.IOException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.j2ee.jms.hostServices.ByteStore;
import oracle.j2ee.jms.util.Time;

public final class PEngine implements Runnable {

    private long stats_read_time;
    private long stats_max_read_time;
    private long stats_read_bytes;
    private long stats_max_read_bytes;
    private long stats_read_count;

    private final ByteStore byteStore;

    private static final Segment END_OF_SEGMENT_LIST = new Segment(-1, null);

    /**
     * Each buffer holds exactly one 1 MiB segment, and store reads are clamped to that size.
     */
    private final byte[] writeBuffer = new byte[1048576];

    private final byte[] readBuffer = new byte[1048576];

    private final int sectorSize;

    private static final TreeSet pendingReads = new TreeSet(new InternalReadRequestComparator());
    private long nextInternalReadRequestId;

    private ReadBytesRequest readRequests;

    private int targetFileSize = Integer.MAX_VALUE;

    private static final SliceComparator sliceComparator = new SliceComparator();

    private Segment[] segmentMap;

    private Segment currentSegment;

    private int cleanupBudgetSurplus;

    final long maxUtilization;
    final long utilizationThreshold;
    final long cleanupBudget;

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
                // Searching with address+1 makes an op that starts exactly at address fall into
                // headSet, whose bound is exclusive. headSet.last() is then the op covering or
                // preceding address.
                tempNanoOp.index = address+1;
                int dst0 = offset+((int)(address-request.index));

                // Ops in tbs take precedence. A covering tbs op is used first, and a cbs run below
                // is cut short at tNextStart so the tbs op wins from there.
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
                        // A run ends at the op's own end or where the next op begins, whichever
                        // comes first. If that is at or before address, the op does not cover it.
                        if(sourceEnd>tNextStart)
                            sourceEnd = tNextStart;
                        if(sourceEnd>address) {
                            if(sourceEnd>end)
                                sourceEnd = end;
                            int count = (int)(sourceEnd-address);
                            // Only header 0 ops have stored bytes, and only they are queued as
                            // store reads. Any other op reads back as zeros.
                            if(microOp.getHeader()==0) {
                                BytesMicroOp bytesMicroOp = (BytesMicroOp)microOp;
                                int src0 = (int)(address-microOp.index);
                                InternalReadRequest req = new InternalReadRequest();
                                req.destination = request.bytes;
                                req.destinationOffset = dst0;
                                // Raised before the read is queued, so the request cannot report
                                // complete before this copy runs.
                                ++request.pendingReads;
                                req.waiter = request;
                                req.size = count;
                                // File position is the segment index times the 1 MiB segment size,
                                // plus the raw offset inside that segment. Segment 3 with raw
                                // offset 100 gives 3145828.
                                req.sourceFilePos = microOp.op.slice.block.segment.index*1048576L+logical2raw(bytesMicroOp.segmentOffset, src0, false);
                                // Every queued read gets a distinct, increasing id.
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
                            if(microOp.getHeader()==0) {
                                BytesMicroOp bytesMicroOp = (BytesMicroOp)microOp;
                                int src0 = (int)(address-microOp.index);
                                InternalReadRequest req = new InternalReadRequest();
                                req.destination = request.bytes;
                                req.destinationOffset = dst0;
                                ++request.pendingReads;
                                req.waiter = request;
                                req.size = count;
                                req.sourceFilePos = microOp.op.slice.block.segment.index*1048576L+logical2raw(bytesMicroOp.segmentOffset, src0, false);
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

                // No op covers address, so the gap up to the next op start in either set, or to
                // the request end, reads as zeros.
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
            // get() waits for pendingReads to reach zero. This decrement comes only after every
            // internal read for the request has been queued, and each of those decrements again
            // once its bytes are copied.
            request.decPendingReads();
        }
        readRequests = null;

        Iterator headIter = pendingReads.iterator();
        Iterator tailIter = pendingReads.iterator();
        InternalReadRequest head = headIter.hasNext()?(InternalReadRequest)headIter.next():null;
        InternalReadRequest tail = tailIter.hasNext()?(InternalReadRequest)tailIter.next():null;
        while(tail!=null) {
            // Rounds down to the 1 MiB segment start. A sourceFilePos of 3145828 gives segmentBase
            // 3145728 and start 100.
            long segmentBase = tail.sourceFilePos&~(1048576L-1);
            int start = (int)(tail.sourceFilePos-segmentBase);
            // merge pending reads lying close together in one segment into a single store read
            int end;
            // The group grows while the next request lies in the same 1 MiB segment, stays below
            // its end, and starts less than 128 KiB past the raw end of the previous request. On
            // exit, end is the raw end of the last request taken, and head is the first request of
            // the next group, or null.
            for(;;) {
                end = logical2raw((int)(head.sourceFilePos-segmentBase), head.size, true);
                if(!headIter.hasNext()) {
                    head = null;
                    break;
                }
                head = (InternalReadRequest)headIter.next();
                if(head.sourceFilePos+head.size-segmentBase>=1048576)
                    break;
                if(head.sourceFilePos-segmentBase-end>=128*1024)
                    break;
            }
            try {
                long fstart = segmentBase+start;
                // Clamped so the read fits readBuffer, reads at least one byte and does not reach
                // past the last segment in segmentMap.
                int fsize = end-start;
                if(fsize>1048576)
                    fsize = 1048576;
                if(fsize<1)
                    fsize = 1;
                if(fstart<0)
                    fstart = 0;
                if(fstart+fsize>segmentMap.length*1048576L)
                    fstart = segmentMap.length*1048576L-fsize;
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
            }

            int startSectorOffset = start%sectorSize;
            for(;;) {
                int srcOffset = (int)(tail.sourceFilePos-segmentBase-start);
                if(tail.destination!=writeBuffer) {
                    int sectorOffset = (start+srcOffset)%sectorSize;
                    // Each sector holds data only between offset 24 and sectorSize-8. The first
                    // chunk runs up to that trailer. Then 32 bytes (8 trailer plus 24 header) are
                    // skipped, and every later chunk is sectorSize-32 long. With sectorSize 512, a
                    // read starting at sector offset 100 copies 404 bytes, skips 32, then copies
                    // up to 480 per sector.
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
                    // A writeBuffer destination has the same sector layout as the file. Each copy
                    // is therefore cut at whichever sector boundary comes first, source or
                    // destination, and each side skips its own 32 bytes.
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
                // Copying stops at head, the first request this store read does not cover; it
                // starts the next group.
                if(tail==head)
                    break;
            }
        }
        // pendingReads is static, so every PEngine shares it. It is emptied here once all groups
        // are copied.
        pendingReads.clear();
    }

    /**
     * Picks segments to clean and returns them chained through mark, ending at END_OF_SEGMENT_LIST
     * rather than null. Segment 0 and currentSegment are never considered.
     */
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
                // cleanupIntegral grows by the cleanup list size on every call, so a segment left
                // uncleaned ranks higher the longer it waits.
                s.cleanupIntegral += s.cleanupList.size();
                // Reaching targetFileSize drops any earlier pick, so special comes only from
                // segments at or past that index. With the default Integer.MAX_VALUE this never
                // happens.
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
            // Special is cleaned only if its utilization fits cleanupBudget plus the carried
            // surplus. The surplus then changes by cleanupBudget minus that utilization and can go
            // negative.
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
        // A slice starts a run when it does not begin right after the previous slice in its block.
        // It ends a run when the next slice does not begin right after it, or when it is last in
        // the block.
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
        // The first start is skipped so each run end pairs with the start of the run after it.
        // When the two are contiguous but lie in different segments, each segment records the
        // other as a neighbour.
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

        // Neighbours of segments already chosen are taken first, strongest binding first, with
        // ties going to the larger cleanup list. When no candidates remain, the segment with the
        // most neighbours is taken from segmentSet, and its unprocessed neighbours become
        // candidates.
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
                // Every segment is now either laundered or skipped. Skipped ones get their
                // neighbour set and processed flag reset before returning.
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
            // Each pass removes the pick from candidates or segmentSet, so the loop ends once both
            // are empty.
            pick.remove();
            // A segment that would bring the total to maxUtilization or above is skipped rather
            // than ending the search, so a smaller segment found later can still fit.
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

    private static final class NanoOp {
        MicroOp microOp;
        long index;
    }

    private static final class Block {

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
            segment.decUtilization(24);
        }

        final Slice sliceList = new Slice();

        Block prev;
        Block next;

        Segment segment;

    }

    static class MicroOp {

        byte getHeader() {
            return 0;
        }

        long getCount() {
            return 0;
        }

        int fileSize() {
            return 17;
        }

        long index;
        int nanoCount;

        MicroOp prev;
        MicroOp next;

        ObjectOp op;

        void split(int maxFrontSize) {
        }

        void write(PEngine pEngine) {
        }

    }

    private static final class BytesMicroOp extends MicroOp {

        byte getHeader() {
            return 0;
        }

        long getCount() {
            return count;
        }

        /**
         * The header is 1 byte plus two longs, 17 bytes, followed by count bytes of data. A
         * 100-byte op takes 117.
         */
        int fileSize() {
            return 17+count;
        }

        void write(PEngine engine) {
            engine.putByte((byte)0);
            engine.putLong(index);
            engine.putLong(count);
        }

        int count;
        int segmentOffset;

    }

    static final class InternalReadRequest {
        byte[] destination;
        int destinationOffset;
        ReadWaiter waiter;
        int size;
        long sourceFilePos;
        long id;
    }

    static final class ReadBytesRequest extends ReadRequest implements PObject.FutureBytes, ReadWaiter {

        /**
         * Loops because a wait can return before the count reaches zero.
         */
        public synchronized byte[] get() {
            while(pendingReads!=0)
                Time.wait(this);
            return bytes;
        }

        void process(PEngine pEngine) {
            pEngine.process(this);
        }

        /**
         * Only the decrement that brings the count to zero takes the lock and wakes get().
         */
        public void decPendingReads() {
            if(pendingReads==1)
                synchronized(this) {
                    --pendingReads;
                    notify();
                }
            else
                --pendingReads;
        }

        byte[] bytes;
        int pendingReads;

    }

}
