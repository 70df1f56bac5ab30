package oracle.j2ee.jms.persistence;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.j2ee.jms.hostServices.ByteStore;

/**
 * Manages a byte store laid out as 1048576-byte segments. Free segments are split into two sets,
 * and an on-store bitmap records which segments may hold data.
 */
public final class PEngine
  implements Runnable
{
    /////////////////////////////////////////////////////////////////
    //
    // statistics
    //
    /////////////////////////////////////////////////////////////////

    private long stats_file_growth_time;
    /**
     * Timing statistics are wall-clock milliseconds taken with System.currentTimeMillis().
     */
    private long stats_max_file_growth_time;
    private long stats_file_growth_count;

    private long stats_map_time;
    private long stats_max_map_time;
    private long stats_map_bytes;
    private long stats_max_map_bytes;
    private long stats_map_count;

    /////////////////////////////////////////////////////////////////
    //
    // members related to in-store representation
    //
    /////////////////////////////////////////////////////////////////

    private final ByteStore byteStore;
    private long blockNumber = 1;
    private int blockIndex;
    /**
     * The buffer is one segment long, so growing the store writes it once per new segment at
     * offset i * 1048576.
     */
    private final byte[] writeBuffer = new byte[1048576];
    private int sectorIndex;
    private int wbPos;
    private int wbSectorFooterPos;
    /**
     * Integer.MAX_VALUE means no shrink is planned. Any other value is the planned segment count
     * after shrinking.
     */
    private int targetFileSize = Integer.MAX_VALUE; // shrinking occurs when
    // the byte store is larger than this (in segments)
    private boolean readyToShrink;
    private boolean needEvacuation;

    int currentBitmap;
    long bitmapBlockNumber = 1;


    /////////////////////////////////////////////////////////////////
    //
    // members related to in-memory representation
    //
    /////////////////////////////////////////////////////////////////

    final long utilizationThreshold;
    /**
     * Free segments whose bitmap bit is already set, so they can be used without first rewriting
     * the bitmap.
     */
    private final TreeSet freeAndReady = new TreeSet(segmentComparator);
    /**
     * Free segments whose bitmap bit is clear. Both sets are ordered by segment index.
     */
    private final TreeSet freeButNotReady = new TreeSet(segmentComparator);
    private Segment[] segmentMap;
    private Segment currentSegment;

    // segment-count limits for growing and shrinking the byte store
    private static final int MIN_LOGICAL_ALLOC;
    private static final int MIN_LOGICAL_DEALLOC;
    private static final int MIN_PHYSICAL_ALLOC;
    private static final int MIN_PHYSICAL_DEALLOC;
    private static final int MIN_PHYSICAL_SIZE;


    /////////////////////////////////////////////////////////////////
    //
    // methods: dynamic byte store space management
    //
    /////////////////////////////////////////////////////////////////

    private void maintainByteStoreSize()
    {
        // Grow only when both free pools are short: fewer than 2 ready segments and fewer than
        // MIN_LOGICAL_ALLOC not-ready ones.
        if (freeAndReady.size() < 2 && freeButNotReady.size() <
          MIN_LOGICAL_ALLOC)
        {
            // grow the file

            // cancel any shrink in progress
            targetFileSize = Integer.MAX_VALUE;
            readyToShrink = false;

            long start = System.currentTimeMillis();

            // The new segments are filled from this buffer, so it must be all zeros first. This
            // discards whatever the buffer held.
            for(int i = 0; i < writeBuffer.length; i ++)
            {
                writeBuffer[i] = 0;
            }

            int oldEnd = segmentMap.length;

            // Takes the largest of three amounts. For example, with MIN_PHYSICAL_SIZE 16, 10
            // existing segments, MIN_PHYSICAL_ALLOC 4, MIN_LOGICAL_ALLOC 8 and 1 free segment,
            // this is max(6, max(4, 7)) = 7.
            int allocAmount = Math.max(MIN_PHYSICAL_SIZE - oldEnd,
              Math.max(MIN_PHYSICAL_ALLOC, MIN_LOGICAL_ALLOC -
              freeButNotReady.size()));

            int newEnd = segmentMap.length + allocAmount;

            try
            {
                byteStore.setLength(newEnd * 1048576L);

                for(int i = oldEnd; i < newEnd; i ++)
                {
                    byteStore.write(writeBuffer,
                      i * 1048576L, writeBuffer.length);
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
            }

            // The new segments become free-but-not-ready here whether or not the store writes
            // above succeeded.
            for(int i = oldEnd; i < newEnd; i ++)
            {
                freeButNotReady.add(new Segment(i, this));
            }

            final Segment [] tempMap = new Segment[newEnd];

            System.arraycopy(segmentMap, 0, tempMap, 0, oldEnd);
            segmentMap = tempMap;
        }
        else if(targetFileSize != Integer.MAX_VALUE && freeButNotReady.
          headSet(new Segment(targetFileSize, null)).size() < 2 &&
          freeButNotReady.headSet(new Segment(targetFileSize, null)).
            size() < MIN_LOGICAL_ALLOC)
        {
            // cancel the shrink
            targetFileSize = Integer.MAX_VALUE;
            readyToShrink = false;
        }
        else if(readyToShrink)
        {
            // do the shrink
            shrinkByteStore(targetFileSize * 1048576L);

            // drop the highest free segments from the free set
            for(int i = 0; i < MIN_PHYSICAL_DEALLOC; i ++)
            {
                freeButNotReady.remove(freeButNotReady.last());
            }

            // Keeps only the first targetFileSize entries of the map, matching the truncated
            // store.
            final Segment [] tempMap = new Segment[targetFileSize];

            System.arraycopy(segmentMap, 0, tempMap, 0, targetFileSize);
            segmentMap = tempMap;

            targetFileSize = Integer.MAX_VALUE;
            readyToShrink = false;
        }
        else
        {
            // A shrink always aims at half the current segment count.
            int tentativeSize = segmentMap.length / 2;
            int tentativeDealloc = segmentMap.length - tentativeSize;
            Segment temp = new Segment(tentativeSize, null);
            SortedSet fAndR = freeAndReady.headSet(temp);
            SortedSet fNotR = freeButNotReady.headSet(temp);

            // Plan a shrink only if all of these hold: at least 3/4 of segments are free (64
            // segments need 48 free), the half is still at least MIN_PHYSICAL_SIZE, and the amount
            // to drop is above MIN_PHYSICAL_DEALLOC but below 2 * 1048576 / utilizationThreshold
            // (a threshold of 65536 allows fewer than 32). The lower half must also have enough
            // free segments.
            if(4 * (freeAndReady.size() + freeButNotReady.size()) >= 3 *
              segmentMap.length && tentativeSize >= MIN_PHYSICAL_SIZE &&
              tentativeDealloc > MIN_PHYSICAL_DEALLOC &&
              tentativeDealloc < (2 * 1048576 / utilizationThreshold) &&
              (fAndR.size() >= 2 || fNotR.size() >= MIN_LOGICAL_ALLOC))
            {
                // An already planned target is kept rather than replaced.
                if(targetFileSize == Integer.MAX_VALUE)
                {
                    // plan a shrink operation
                    targetFileSize = tentativeSize;
                    needEvacuation = true;
                }
            }
            else
            {
                // cancel any shrink that's in progress
                targetFileSize = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Rebalances the two free sets and rewrites the bitmap only if either set changed.
     */
    private void maintainMayBeInUseBitmap()
    {
        boolean needWrite = false;
        SortedSet fAndR;

        // While a shrink is planned, the count is taken from free-but-not-ready segments below the
        // target instead.
        if(targetFileSize == Integer.MAX_VALUE)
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

            // Refills ready segments by taking up to MIN_LOGICAL_ALLOC not-ready ones, first at or
            // after the current segment and never at or beyond the shrink target.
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

            // Any count still left is taken from the lowest-indexed not-ready segments.
            for( ; moveCount > 0; moveCount --)
            {
                Segment s = (Segment)(freeButNotReady.first());

                freeButNotReady.remove(s);
                freeAndReady.add(s);
            }

            needWrite = true;
        }

        if(targetFileSize != Integer.MAX_VALUE)
        {
            // While the highest ready segment lies at or beyond the target, swap it for the lowest
            // not-ready segment below the target. If there is none, just demote it.
            evacuate:
            while(true)
            {
                Segment s = (Segment)(freeAndReady.last());

                if(s.index < targetFileSize)
                {
                    // The shrink becomes ready only when every map slot from the target upward is
                    // empty.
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

        // Excess ready segments are trimmed back to MIN_LOGICAL_ALLOC. For example, with ALLOC 4,
        // DEALLOC 4 and 10 ready, 6 are demoted. Those just below the current segment go first,
        // then the highest.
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
        // The bitmap uses its own block numbering, so the data block number is saved here and
        // restored at the end.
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

        // One bit per segment from index 1 upward, least significant bit first, 8 per byte. A bit
        // is set unless the segment is free-but-not-ready. This relies on the iterator returning
        // indices in ascending order.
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
                // Moves to the next sector before the byte would overwrite the sector footer.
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

        // Flushes a partial last byte. For example, 10 segments give 9 bits and so 2 bytes.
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

        putInt(28, 3);
        putInt24(40, sectorIndex);
        // Records the bit count, which is the segment count minus one because segment 0 has no
        // bit.
        putInt(44, segmentMap.length - 1);

        try
        {
            // The bitmap alternates between offsets 786432 and 524288, so the other slot still
            // holds the previous bitmap while this one is written.
            long targetPos = (currentBitmap == 0) ? (3L << 18) : (2L << 18);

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
        }

        currentBitmap = 1 - currentBitmap;
        // Each written copy carries a higher block number than the one before.
        bitmapBlockNumber ++;

        blockNumber = dataBlockNumber;
    }

    /**
     * Returns defaultValue when the property is missing, not an int, or out of range. A null
     * maxValidValue means there is no upper bound.
     */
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

    private final static class NanoOp
    {
        long index;
        MicroOp microOp;
    }

    static class MicroOp
    {
        long index;
        int nanoCount;
        MicroOp prev;
        MicroOp next;
        ObjectOp op;

        /**
         * The header byte here must match the first byte that write emits for the same type.
         */
        byte getHeader()
        {
            return 0;
        }

        long getCount()
        {
            return 0;
        }

        /**
         * 17 bytes: a 1-byte header, an 8-byte index and an 8-byte count, as written by the
         * subclasses.
         */
        int fileSize()
        {
            return 17;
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

    private static final class BytesMicroOp
      extends MicroOp
    {
        int count;
        int segmentOffset;

        byte getHeader()
        {
            return 0;
        }

        long getCount()
        {
            return count;
        }

        int fileSize()
        {
            // The size includes count payload bytes on top of the 17-byte record.
            return 17 + count;
        }

		void write(PEngine pEngine)
        {
            pEngine.putByte((byte)0);
            pEngine.putLong(index);
            pEngine.putLong(count);
        }
    }

    static final class ReferencesMicroOp
      extends MicroOp
    {
        PObject[] references;

        byte getHeader()
        {
            return 1;
        }

        long getCount()
        {
            return references.length;
        }

        int fileSize()
        {
            // Each reference takes 8 bytes, holding its id, or 0 for a null reference.
            return 17 + 8 * references.length;
        }

		void split(int maxFrontSize)
        {
            throw new RuntimeException("medium/large reference spaces not "
              + "implemented");
        }

		void write(PEngine pEngine)
        {
            pEngine.putByte((byte)1);
            pEngine.putLong(index);
            pEngine.putLong(references.length);

            for(int i = 0; i < references.length; i ++)
            {
                PObject ref = references[i];

                if (ref != null) {
		            pEngine.putLong(ref.id);
                }
                else {
		            pEngine.putLong(0L); // null reference
                }
            }
        }
    }

    static class ObjectOp
      extends Op
    {
        ObjectOp oPrev;
        ObjectOp oNext;
        PObject object;
        MicroOp microOpList;
        int fileSize;

        /**
         * The op sits in a circular doubly linked list. Both links must be non-null, so detaching
         * twice fails.
         */
        final void detachFromObject()
        {
            ObjectOp prev = oPrev;
            ObjectOp next = oNext;

            prev.oNext = next;
            next.oPrev = prev;

            oPrev = null;
            oNext = null;
        }

        void free()
        {
            detachFromObject();
            forget(fileSize, 10);
        }
    }

    /////////////////////////////////////////////////////////////////
    //
    // utility methods
    //
    /////////////////////////////////////////////////////////////////

    private static String typeName(Object o)
    {
        // Strips the package and the "PEngine$" prefix (8 characters). For example,
        // oracle.j2ee.jms.persistence.PEngine$BytesMicroOp becomes BytesMicroOp.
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

            // list is a sentinel head. The walk stops on a null link, and the set stops it on a
            // cycle that never returns to the head.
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

                    // The nano op must be found in exactly one of the current or pending sets
                    // matching its micro op kind.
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
                            // The end is the micro op end, cut short by the next nano op in the
                            // same set. For example, index 100 with count 50 gives 150, but a next
                            // nano op at 120 gives 120.
                            long end = microOp.index + microOp.getCount();
                            NanoOp tempNanoOp = new NanoOp();

                            for(int pass = 1; pass <= 1; pass ++)
                            {
                                if(nanoOps != null)
                                {
                                    tempNanoOp.index = nanoOp.index + 1;

                                    SortedSet tail = nanoOps.tailSet(
                                      (Object)tempNanoOp);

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

        // list is a sentinel, so the walk starts at list.next and stops on returning to it.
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

            // "e" means the slice's op list is empty, because the sentinel points to itself. "*"
            // means segment cleanup is pending.
            if(slice.opList.sNext == slice.opList)
            {
                s += "e";
            }

            if(slice.needsSegmentCleanup)
            {
                s += "*";
            }
        }

        return s + "->" + debug(slice.block.segment);
    }

    private static String debug(Segment segment)
    {
        return (segment == null) ? "???" : Integer.toString(segment.index);
    }
}
