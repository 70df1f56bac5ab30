package oracle.j2ee.jms.persistence;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;
import oracle.j2ee.jms.util.Time;

/**
 * The JMS persistence engine.
 */
public final class PEngine
   implements Runnable
{
  //---------------------------------------------------------------------
  // PEngine internal classes and methods...
  //---------------------------------------------------------------------

  /**
   * A request handed to the engine; requests are chained through 'next'.
   */
  abstract static class Request
  {
    Request next;
    
    abstract void process(PEngine engine);
  }

  /**
   * Request that a caller can wait on until the engine has synced.
   */
  public static final class SyncRequest
    extends Request
  {
    boolean syncFinished;

    void process(PEngine engine)
    {
      engine.process(this);
    }

    /**
     * Wait for the Engine to sync.
     */
    public synchronized void waitOnSync()
    {
      while (!syncFinished)
	Time.wait(this);
    }
  }

  /**
   * Reads the engine's startup state.
   */
  private static final class ReadStartupStateRequest
    extends Request
  {
    StartupState state;

    void process(PEngine engine)
    {
      engine.process(this);
    }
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


  static final class CommitRequest
    extends TransactedRequest
  {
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

  static final class ReadBytesRequest
    extends ReadRequest
    implements PObject.FutureBytes, ReadWaiter
  {
    byte[] bytes;

    int pendingReads;

    void process(PEngine engine)
    {
      engine.process(this);
    }

    public synchronized byte[] get()
    {
      while (pendingReads!=0)
        Time.wait(this);

      return bytes;
    }

    public void decPendingReads()
    {
      // Only the last decrement, from 1 to 0, takes the lock and wakes the thread blocked in
      // get(); earlier decrements only count down.
      if (pendingReads==1)
      {
        synchronized (this)
        {
          pendingReads--;
          notify();
        }
      }
      else
      {
        pendingReads--;
      }
    }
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


  static final class ObjectRequest
    extends Request
  {
    PTransaction trans;
    long autoTxid;
    PObject obj;
    
    final MicroOp microOpList;
    boolean create;
    boolean createWithXref;
    boolean root;
    
    ObjectRequest()
    {
      // Each request owns its own micro-op list head.
      microOpList = new MicroOp();
    }

    void process(PEngine engine)
    {
      engine.process(this);
    }
  }

  private static abstract class Op
    extends SliceOp
  {
    Slice slice;

    /**
     * Base write returns true, which means uplink; that op is not re-added. Ops whose write
     * returns false are appended to newSlice.
     */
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
    
    /**
     * Inserts just before the sentinel, that is, at the tail of the slice's circular op list.
     */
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

    /**
     * Only utilSize lowers the segment's utilization. Once unlinked, n==p means only the sentinel
     * is left, so the emptied slice tries to merge unless it is the current slice.
     */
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

    /**
     * Appends at the tail, just before the transaction's sentinel.
     */
    void addTo(PTransaction trans)
    {
      PendingOp list = trans.pendingOpList;
      PendingOp prev = list.tPrev;
      prev.tNext = this;
      tPrev = prev;
      tNext = list;
      list.tPrev = this;
    }

    /**
     * A freed op whose transaction dependency is already processed leaves the transaction list
     * now. Otherwise it is parked on its slice's obsoletePendingOps ring. That ring is built
     * lazily with its own sentinel and reuses the oPrev/oNext links that detachFromObject just
     * cleared.
     */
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

      forget(fileSize, 18);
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
      forget(9);
    }

    boolean write(PEngine engine)
    {
      // 9 bytes: a 1-byte tag plus the 8-byte object id, matching forget(9) in cleanup().
      engine.reserve(9);

      engine.putByte((byte) 2);
      engine.putLong(objectID);
      
      return false;
    }
  }


  private static final class RollbackOp
        extends EndTransactionOp
  {
    RollbackOp(long txid)
    {
      super(txid);
    }

    void cleanup()
    {
      // Released only when the last segment depending on it cleans up.
      if (--segmentDependencies==0)
      {
        forget(9);
      }
    }

    boolean write(PEngine engine)
    {
      engine.reserve(9);

      engine.putByte((byte) -122);
      engine.putLong(txid);

      return false;
    }
  }


  private static final class CommitOp
      extends EndTransactionOp
  {
    CommitOp(long txid)
    {
      super(txid);
    }

    void cleanup()
    {
      if (--segmentDependencies==0)
      {
        forget(9);
      }
    }

    boolean write(PEngine engine)
    {
      engine.reserve(9);

      engine.putByte((byte) -123);
      engine.putLong(txid);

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

  static final class PrepareOp
       extends Op
  {
    PTransaction trans;
    byte[] transInfo;

    int fileSize()
    {
      // 1 tag + 8 txid + 4 length. For example, 20 bytes of transInfo gives 33. A null transInfo
      // is written as length 0, the same as an empty array.
      int size = 13;

      if (transInfo!=null)
        size += transInfo.length;

      return size;
    }

    boolean write(PEngine engine)
    {
      engine.reserve(fileSize());

      engine.putByte((byte) -124);
      
      engine.putLong(trans.txid);

      if (transInfo!=null)
      {
        engine.putInt(transInfo.length);
        engine.putBytes(transInfo);
      }
      else
      {
        engine.putInt(0);
      }
      
      return false;
    }
  }


  private abstract static class SegmentCleanupListenerOp
     extends Op
  {
    abstract void cleanup();
  }


  private static class CommittedOp
       extends ObjectOp
  {
    CommitOp commitOp;
    
    /**
     * Three cases. If the commit op is in the same slice, it is released at once. If it is in
     * another slice of the same segment, that slice is flagged for segment cleanup and the op is
     * released. Otherwise release waits in this segment's cleanupList until the segment empties.
     */
    void free()
    {
      detachFromObject();
      
      Slice commitOpSlice = commitOp.slice;
      if (commitOpSlice==slice)
      {
        commitOp.cleanup();
      }
      else
      {
        Segment segment = slice.block.segment;
        if (commitOpSlice.block.segment==segment)
        {
          commitOpSlice.needsSegmentCleanup = true;
          commitOp.cleanup();
        }
        else
          segment.cleanupList.add(commitOp);
      }

      forget(fileSize, 10);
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

    final void detachFromObject()
    {
      ObjectOp p = oPrev;
      ObjectOp n = oNext;
      p.oNext = n;
      n.oPrev = p;
      oPrev = null;
      oNext = null;
    }

    void free()
    {
      detachFromObject();
    
      forget(fileSize, 10);
    }
  }

  static class MicroOp
  {
    MicroOp prev;
    MicroOp next;
    ObjectOp op;

    long index;
    int nanoCount;

    byte getHeader()
    {
      return 0;
    }

    long getCount()
    {
      return 0;
    }

    /**
     * 1 header byte + 8 index + 8 count.
     */
    int fileSize()
    {
      return 17;
    }

    void split(int amount)
    {
    }

    void write(PEngine engine)
    {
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
      // Adds 8 bytes per reference; 3 references give 17 + 24 = 41.
      return 17 + (references.length * 8);
    }

    void split(int maxFrontSize)
    {
      throw new RuntimeException("medium/large reference spaces not implemented");
    }

    void write(PEngine engine)
    {
      engine.putByte((byte) 1);
      engine.putLong(index);

      engine.putLong(references.length);

      for (int i=0; i<references.length; i++)
      {
        PObject ref = references[i];

        // A null reference is written as id 0.
        if (ref!=null)
          engine.putLong(ref.id);
        else
          engine.putLong(0);
      }
    }
  }

  private static class SliceOp
  {
    SliceOp sPrev;
    SliceOp sNext;

    boolean rewrite(PEngine engine, Slice newSlice)
    {
      return false;
    }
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

    /**
     * opList is a self-linked sentinel; the slice has no ops exactly when opList.sNext == opList.
     */
    Slice()
    {
      opList.sPrev = opList;
      opList.sNext = opList;
    }

    /**
     * Unlinks each parked op from its transaction's pending list. end = -1 then marks the slice as
     * subsumed.
     */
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
          
          item = ((ObjectOp)item).oNext;
        }
      }
      
      end = -1;
    }
    
    /**
     * Called once this slice's op list is empty. It joins the slice with empty or adjoining
     * neighbours so freed ranges coalesce.
     */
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

         // When bPrev is the block's sentinel, this is the block's first slice. If the block is
         // also the segment's first, there is no previous neighbour. Otherwise it is the last
         // slice of the previous block.
         if (! ((window1==block.sliceList) && (block.prev==segment.blockList)) )
         {
           if (window1==block.sliceList)
             window1 = block.prev.sliceList.bPrev;

           // Ends are inclusive, so adjacency means end+1 == start. For example, window1 99
           // adjoins this slice at 100.
           if (window1.end+1 == start)
             merge |= PREV;
         }
            
         window2 = bNext;
                
         if (! ((window2==block.sliceList) && (block.next==segment.blockList)) )
         {
           if (window2==block.sliceList)
             window2 = block.next.sliceList.bNext;

           // The current slice is never merged into.
           if ((end==window2.start-1) && (window2!=currentSlice))
             merge |= NEXT;
         }

         // --------------------------------------------------------------
         // If both neighbours still hold ops, merge only with the
         // previous one.
         // --------------------------------------------------------------
         if ((merge==(PREV|NEXT)) && 
             (((Slice)window1).opList.sNext!=((Slice)window1).opList) && 
             (((Slice)window2).opList.sNext!=((Slice)window2).opList))
         {
           merge = PREV;
         }
       }
        
       // Merge outcome: PREV grows window1 to cover this slice, NEXT pulls window2's start back to
       // ours, and both joins all three. With no merge, this emptied slice goes into emptySlices.
       switch (merge)
       {
         case PREV:
           window1.end = end;
           mergeWith(window1);
           break;
           
         case NEXT:
           // An empty window2 is in the sorted emptySlices set. A TreeSet finds elements through
           // its comparator, so the slice comes out before its start moves and goes back in
           // afterwards.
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
           
         // Both-non-empty was reduced to PREV above, so here at least one neighbour is empty. The
         // empty one is dropped from emptySlices and the other one absorbs all three.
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

    /**
     * Unlinks this slice and frees its 20 units of utilization. If only the block's sentinel
     * remains, the block is forgotten too (24 units).
     */
    void forget()
    {
      Slice p = bPrev;
      Slice n = bNext;
      p.bNext = n;
      n.bPrev = p;

      block.segment.decUtilization(20);
      
      if (p==n)
        block.forget();
    }
  }

  private static final class Block
  {
    final Slice sliceList = new Slice();
    Segment segment;
    Block prev;
    Block next;

    Block()
    {
      sliceList.bPrev = sliceList;
      sliceList.bNext = sliceList;
      sliceList.start = -2L;
      sliceList.end = -2L;
    }

    void forget()
    {
      Block p = prev;
      Block n = next;
      p.next = n;
      n.prev = p;

      segment.decUtilization(24);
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

    /**
     * Each recorded slice raises its segment's bindingStrength once, so a segment recorded twice
     * is raised twice. The set is dropped afterwards.
     */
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

    /**
     * A null prev means the segment is not linked, so a second remove does nothing.
     */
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

    /**
     * before is only ever high or low, never empty. The current segment's utilization still drops,
     * but its state and counts are left alone.
     */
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

      // lowUtilizationCount counts non-current segments above zero and at or below
      // utilizationThreshold. Leaving low decrements it and entering low increments it.
      if (before != after)
      {
        if (before == low)
          --pEngine.lowUtilizationCount;

        switch (after)
        {
        // An emptied segment runs its cleanup listeners and starts with a fresh list. It moves to
        // freeAndReady and leaves segmentMap.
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
      // Listeners run in the order they were added; the list is emptied afterwards.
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

  private static class CleanRange
  {
    long start;
    long end;
  }

   private static class CleanRangeComparator
     implements Comparator
   {
    /**
     * Orders clean ranges by start.
     */
    public int compare(Object a, Object b)
    {
      long temp = ((CleanRange)a).start - ((CleanRange)b).start;

      if (temp < 0)
        return -1;
      else if (temp > 0)
        return 1;
      else
        return 0;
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

  public static final class StartupState
       extends StartupCommon
  {
    public TransactedState[] transacted;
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

  //---------------------------------------------------------------------
  // PEngine state ...
  //---------------------------------------------------------------------

  private PObject crypt;
  
  /**
   * Slices whose op list is empty and that could not merge.
   */
  private final TreeSet emptySlices = new TreeSet<>(PEngine.sliceComparator);

  private int lowUtilizationCount;

  private final TreeSet freeAndReady = new TreeSet<>(PEngine.segmentComparator);

  private Segment[] segmentMap;
  
  private Segment currentSegment;

  final long utilizationThreshold;

  private Slice currentSlice;
}
