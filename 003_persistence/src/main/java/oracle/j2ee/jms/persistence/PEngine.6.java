package oracle.j2ee.jms.persistence;
import java.util.Iterator;
import java.util.SortedSet;

public final class PEngine implements Runnable
{
  /**
   * Terminates the segment list built through Segment.mark. It is not null because a null mark
   * means the segment is not on the list yet.
   */
  private static final Segment END_OF_SEGMENT_LIST =
    new Segment(-1, null);

  boolean startingUp;
  LongMap id2transaction;
  private Segment currentSegment;
  private Slice currentSlice;

  private static final class NanoOp
  {
    MicroOp microOp;
    long index;
  }

  private static final class CommitOp extends EndTransactionOp
  {
    CommitOp(long txid)
    {
      super(txid);
    }

    void cleanup()
    {
      // A commit record is forgotten, releasing its 9 bytes, only when the last segment or
      // committed op that depends on it is released.
      if (--segmentDependencies == 0)
        forget(9);
    }

    boolean write(PEngine peng)
    {
      // header(1), txid(8)
      peng.reserve(9);
      peng.putByte((byte) -123);
      peng.putLong(txid);
      return false;
    }
  }

  static final class PrepareOp extends Op
  {
    PTransaction trans;
    byte[] transInfo;

    /**
     * The size must match what write emits. For example, 20 bytes of info give 33 bytes; null info
     * still takes 13, with a length of 0.
     */
    int fileSize()
    {
      // header(1), txid(8), info length(4), info
      int size = 13;
      if (transInfo != null)
        size += transInfo.length;
      return size;
    }

    boolean write(PEngine peng)
    {
      peng.reserve(fileSize());
      peng.putByte((byte) -124);
      peng.putLong(trans.txid);
      if (transInfo != null)
      {
        peng.putInt(transInfo.length);
        peng.putBytes(transInfo);
      }
      else
        peng.putInt(0);
      return false;
    }
  }

  private static class CommittedOp extends ObjectOp
  {
    CommitOp commitOp;

    /**
     * A committed op in the same slice as its commit releases the dependency at once. In another
     * slice of the same segment, it first marks that slice for segment cleanup. In another
     * segment, the commit waits on that segment's cleanup list.
     */
    void free()
    {
      detachFromObject();
      Slice commitOpSlice = commitOp.slice;
      if (commitOpSlice == slice)
        commitOp.cleanup();
      else
      {
        Segment segment = slice.block.segment;
        if (commitOpSlice.block.segment == segment)
        {
          commitOpSlice.needsSegmentCleanup = true;
          commitOp.cleanup();
        }
        else segment.cleanupList.add(commitOp);
      }
      forget(fileSize, 10);
    }
  }

  static final class ReferencesMicroOp extends MicroOp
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

    /**
     * For example, 3 references take 17 + 24 = 41 bytes. Null references are written as id 0.
     */
    int fileSize()
    {
      // header(1), index(8), count(8) references(8)
      return 17 + 8 * references.length;
    }

    void split(int maxFrontSize)
    {
      throw new RuntimeException
        ("medium/large reference spaces not implemented");
    }

    void write(PEngine peng)
    {
      peng.putByte((byte) 1);
      peng.putLong(index);
      peng.putLong(references.length);
      for (int i = 0; i < references.length; i++)
      {
        PObject ref = references[i];
        if (ref != null)
          peng.putLong(ref.id);
        else
          peng.putLong(0);
      }
    }
  }

  static class MicroOp
  {
    long index;
    int nanoCount;
    MicroOp prev, next;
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
      // header(1), index(8), count(8)
      return 17;
    }
    
    void split(int maxFrontSize) {}
    
    void write(PEngine peng) {}
  }

  static class ObjectOp extends Op
  {
    ObjectOp oPrev, oNext;
    PObject object;
    MicroOp microOpList;
    int fileSize;

    /**
     * Assumes the op is linked into a circular object sequence with non-null neighbours.
     * Afterwards both links are null.
     */
    final void detachFromObject()
    {
      ObjectOp prev = oPrev, next = oNext;
      prev.oNext = next;
      next.oPrev = prev;
      oPrev = oNext = null;
    }

    void free()
    {
      detachFromObject();
      forget(fileSize, 10);
    }
  }

  private static class SliceOp
  {
    SliceOp sPrev, sNext;

    boolean rewrite(PEngine peng, Slice slice)
    {
      return false;
    }
  }
  
  /**
   * Order matters. Pending ops become committed ops before the committed sets are trimmed, so a
   * freed object keeps at least one marked op. Dead objects are processed only after the commit
   * record is added. Segment dependencies are counted before the final cleanup releases the extra
   * hold.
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
      // Only non-root objects that hold a root reference are released here. An object whose count
      // reaches zero is queued and handled by processDead.
      if (!obj.root && obj.holdRoot && --obj.referenceCount == 0)
        registerDeath(obj);
    }

    Slice slice = currentSlice;
    Segment segment = currentSegment;
    boolean otherSlice = false;
    // Segments whose cleanup must precede forgetting the commit record are chained through their
    // mark fields. The marks are reset before this method returns.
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
          // This is the first segment added and the first dependency counted, so no duplicate
          // check is needed.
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
        // The loop still advances through pendingOp.oNext after the splice, because only the
        // neighbours' links are rewritten and pendingOp keeps its own.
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
        // Each committed op holds one dependency on the commit record. CommittedOp.free releases
        // it.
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
        // Only the index of this probe is set before each headSet/tailSet lookup.
        NanoOp tempNanoOp = new NanoOp();
        if (iter.hasNext())
        {
          // enumerate over set of micro ops at a single index while going over
          // the set of nano ops

          NanoOp nanoOp2 = (NanoOp) iter.next();
          while (nanoOp2 != null)
          {
            NanoOp nanoOp1 = nanoOp2;
            // Look one nano op ahead so that the current range ends at the earlier of its micro
            // op's end and the next nano op's start.
            nanoOp2 = iter.hasNext() ? (NanoOp) iter.next() : null;
            MicroOp microOp1 = nanoOp1.microOp;
            // nanoStart1 is the first index of the current nano range
            long nanoStart1 = nanoOp1.index;
            // nanoEnd1 is the end (exclusive) of the current nano range
            long nanoEnd1 = nanoStart1 + microOp1.getCount();
            if (nanoOp2 != null)
            {
              long nanoStart2 = nanoOp2.index;
              if (nanoEnd1 > nanoStart2) nanoEnd1 = nanoStart2;
            }

            tempNanoOp.index = nanoStart1;
            // headSet holds committed nano ops that start strictly before nanoStart1. tailSet
            // holds those at or after it, so an equal start is handled in the while loop. Both are
            // live views of crs.nanoOps.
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
              long targetNanoEnd1 = targetNanoStart1 + targetMicroOp1.getCount();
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
                if (targetMicroOp1.getHeader() == 1)
                {
                  // clean up references no longer needed since we are
                  // overlapping with the committed range.
                  PObject[] refs =
                    ((ReferencesMicroOp) targetMicroOp1).references;
                  long targetMicroStart1 = targetMicroOp1.index;
                  // Offsets are relative to the micro op's own index. For example, with micro
                  // index 100, range 104..110 releases refs[4..9] and frees 6 * 8 = 48 bytes.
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
                  freeAmount = (idxEnd - idxStart) * 8;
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
                  // The new trailing nano op costs 17 bytes, so freeAmount can end up negative.
                  freeAmount -= 17;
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
              // It must be removed before its index changes, because its position in the sorted
              // set depends on the index. Since tailSet is a view, first() then yields the next
              // remaining op.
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
              if (targetMicroOp1.getHeader() == 1)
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
                freeAmount = (idxEnd - idxStart) * 8;
              }
              // if the target range extends past the end of the current nano
              // range, keep its trailing part; otherwise drop the nano op and
              // its micro op once no nano ops refer to it
              ObjectOp targetOp1 = targetMicroOp1.op;
              if (nanoEnd1 < nse1)
              {
                // The same nano op is reinserted over the trailing part of its range, starting at
                // the end of the new range.
                targetNanoOp1.index = nanoEnd1;
                crs.nanoOps.add(targetNanoOp1);
              }
              else
              {
                // The nano op is dropped entirely, freeing its 17 bytes. Its micro op is unlinked
                // only when no nano op still points to it.
                freeAmount += 17;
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
            // Added only after overlapping committed nano ops are trimmed or removed, so no two
            // entries share a start index.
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
            // For example, a micro op at index 4 with count 10 ends at 14. If the next nano op
            // starts at 12, this range ends at 12.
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
                if (targetMicroOp1.getHeader() == 0)
                {
                  // Byte micro ops free one byte per overlapped index. For example, range 4..12
                  // over a target ending at 9 frees 5 bytes.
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
                  freeAmount -= 17;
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
              if (targetMicroOp1.getHeader() == 0)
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
                freeAmount += 17;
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

        // Only the first 8 cache entries are carried over.
        System.arraycopy(tbs.cache, 0, cbs.cache, 0, 8);
        obj.tbs = null;
      }

      // turn the temporary operation into a committed operation, freeing the
      // original committed operation if it is no longer needed
      ObjectOp tos = obj.tos;
      if (tos.oNext != tos)
      {
        ObjectOp cos = obj.cos;
        ObjectOp suspectOp = cos.oPrev;
        // The last committed op is freed if none of its micro ops survived the trimming above.
        if (suspectOp != cos)
        {
          MicroOp list = suspectOp.microOpList;
          if (list.next == list)
            suspectOp.free();
        }

        // This re-reads cos.oPrev because suspectOp may have just been unlinked. The temporary ops
        // are then appended after the committed sequence, and the tos sentinel is dropped.
        ObjectOp oldLast = cos.oPrev;
        ObjectOp oldFirst = tos.oNext;
        ObjectOp last = tos.oPrev;
        oldLast.oNext = oldFirst;
        oldFirst.oPrev = oldLast;
        last.oNext = cos;
        cos.oPrev = last;
      }
      obj.tos = null;

      // Read before clearing the links, because the loop advances through nextObj.
      nextObj = obj.tNext;
      obj.tPrev = obj.tNext = null;
    }

    // An extra dependency keeps the count from reaching zero while later segments are still being
    // registered. cleanup at the end releases it.
    commitOp.segmentDependencies++;
    commitOp.addTo(slice);

    processDead();

    // check to see if the pending ops need to have their containing segments
    // cleaned up before this operation can be cleaned up.
    
    for (PendingOp op = pendingOpList.tNext;
         op != pendingOpList;
         op = op.tNext)
    {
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

    // Marks are cleared so that later commits see these segments as unlisted again.
    for (Segment s = segmentList; s != END_OF_SEGMENT_LIST;)
    {
      Segment next = s.mark;
      s.mark = null;
      s = next;
    }
    commitOp.cleanup();
    
    // During startup the transaction is also dropped from the txid map.
    if (startingUp)
      id2transaction.remove(trans.txid);
  }
}
