package oracle.j2ee.jms.persistence;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import oracle.j2ee.jms.util.Time;

public final class PEngine implements Runnable
{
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

  private SyncRequest syncListHead;
  private SyncRequest syncListTail;

  boolean open;
  boolean startingUp;

  LongMap id2transaction;
  LongMap id2object;
  LongMap type2objectSet;
  LongMap id2cryptObject;

  private int blockBytesLeft;
  private int blockIndex;
  private int numSlicesInCurrentBlock;
  private final int sectorSize;
  private final int sectorSizeCode;
  private int sectorIndex;
  private int wbPos;

  private ReadBytesRequest readRequests;

  private Segment currentSegment;
  private long currentSegmentPos;

  private boolean inGroup;

  private Block currentBlock;
  private Slice currentSlice;

  private static final boolean DISABLE_NEW_CODE;

  private static final class NanoOp
  {
    MicroOp microOp;
    long index;
  }

  static class MicroOp
  {
    long index;
    int nanoCount;
    MicroOp prev;
    MicroOp next;
    ObjectOp op;
    byte getHeader() { return 0; }
    long getCount() { return 0; }
    /**
     * The base size of 17 covers one header byte plus two longs.
     */
    int fileSize() { return 17; }
    void write(PEngine engine) {}
    void split(int maxFrontSize) { }
  }

  static final class ReferencesMicroOp
     extends MicroOp
  {
    PObject [] references;

    byte getHeader() { return 1; }
    long getCount() { return references.length; }
    /**
     * 17 bytes hold the header byte, the index and the count, and each reference adds an 8-byte
     * id. For example, 3 references give 41 bytes.
     */
    int fileSize() { return 17 + 8 * references.length; }

    void split(int maxFrontSize)
    {
      //!!! Just throw a run-time exception for the moment.
      //    Implement this eventually!!!
      throw new RuntimeException(
        "medium/large reference spaces not implemented");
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
        engine.putLong(ref != null ? ref.id : 0L);
      }
    }
  }

  private static class SliceOp
  {
    SliceOp sPrev;
    SliceOp sNext;

    boolean rewrite(PEngine engine, Slice slice)
    {
      return false;
    }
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

  final static class ReadBytesRequest
    extends ReadRequest
    implements PObject.FutureBytes, ReadWaiter
  {
    byte[] bytes;
    int pendingReads;

    void process(PEngine e) { e.process(this); }

    /**
     * Blocks until every pending read for this request has finished.
     */
    public synchronized byte[] get()
    {
      while (pendingReads != 0) Time.wait(this);
      return bytes;
    }

    public void decPendingReads()
    {
      // Only the final decrement takes the lock and notifies, because get() waits only for
      // pendingReads to reach zero.
      if (pendingReads == 1)
      {
        synchronized (this)
        {
          pendingReads--;
          this.notify();
        }
      }
      else pendingReads--;
    }
  }

  static final class ReadReferencesRequest
    extends ReadRequest
    implements PObject.FutureReferences
  {
    PObject[] references;
    boolean readFinished;

    void process(PEngine e) { e.process(this); }

    public synchronized PObject[] get()
    {
      while (!readFinished) Time.wait(this);
      return references;
    }
  }

  final static class RollbackRequest
    extends TransactedRequest
  {
    void process(PEngine e) { e.process(this); }
  }

  public final static class SyncRequest
    extends Request
  {
    boolean syncFinished;

    void process(PEngine e) { e.process(this); }

    public synchronized void waitOnSync()
    {
      while (!syncFinished) Time.wait(this);
    }
  }

  static final class XRefCountHitZero
    extends Request
  {
    PObject obj;

    void process(PEngine e) { e.process(this); }
  }

  private static final class ShutdownRequest
    extends Request
  {
    boolean shutdownFinished;

    void process(PEngine e) { e.process(this); }
  }

  private static final class ReadStartupStateRequest
    extends Request
  {
    StartupState state;

    void process(PEngine e) { e.process(this); }
  }

  private void process(ShutdownRequest request)
  {
    flush();
    open = false;

    // Stats print only after some flush or write. The averages use double division, so a zero
    // count prints NaN or Infinity rather than throwing.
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

    // The waiter is released only after the flush and the stats output.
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
    // While a group is open, the request waits in the sync list instead of completing. New
    // requests are linked after syncListHead and then become the head, while syncListTail keeps
    // the first one queued.
    if (inGroup)
    {
      request.next = null;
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

  private void process(XRefCountHitZero request)
  {
    // Work happens only when this decrement brings the count to exactly zero.
    if (--request.obj.referenceCount == 0)
    {
      if (DISABLE_NEW_CODE)
      {
        //9 bytes: one header byte plus the object id
        reserve(9);
        putByte((byte) 2);
        putLong(request.obj.id);
        return;
      }

      // The invariant hook runs both before and after the death processing.
      invariantHook();
      registerDeath(request.obj);
      processDead();
      writeObituaries();
      invariantHook();
    }
  }

  /**
   * Returns the larger end (index + count) of the last op in the committed and transacted sets, or
   * 0 when both sets are empty. For example, a last op at index 16 with count 4 gives 20.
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



  private void process(ReadStartupStateRequest request)
  {
    StartupState state = new StartupState();

    PTransaction[] t = id2transaction.getTransactions();

    // Transactions that never reached prepare are rolled back before any state is collected. One
    // request object is reused for all of them.
    if (t.length > 0)
    {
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

    // The transaction list is fetched again so that it reflects the map after those rollbacks.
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

      // enlistedObjectList is a sentinel of a circular list. It is walked once to size the arrays
      // and once to fill them.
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

        // Any object enlisted in a transaction is reported under that transaction, not among the
        // plain objects.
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

    // The lookup maps are released once startup state has been handed out, and startingUp is
    // cleared.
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

  private void process(ReadBytesRequest request)
  {
    long index = request.index;

    //The first 8 bytes are served from the in-memory cache
    if (index < 8)
    {
      PObject obj = request.obj;

      int count = request.count;
      int offset = request.offset;

      // The cache span ends at 8. For example, index 5 and count 10 give end 8 and cacheCount 3,
      // and the rest continues from index 8 with count 7 and offset + 3.
      int end = (int) Math.min((long) (index + count), 8L);
      int cacheCount = end - (int) index;

      // The transacted byte set, when present, takes precedence over the committed one.
      PObject.ByteSet bs = obj.tbs != null ? obj.tbs : obj.cbs;

      System.arraycopy(bs.cache, (int) index,
                       request.bytes, offset, cacheCount);

      if (count == cacheCount)
      {
        request.decPendingReads();
        return;
      }

      request.index = 8;
      request.count = count - cacheCount;
      request.offset = offset + cacheCount;
    }

    // Reads that go past the cache are pushed onto the front of readRequests, so that list is last
    // in, first out.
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
      // Using address + 1 as the probe makes headSet hold ops starting at or before address and
      // tailSet hold ops starting after it, as long as the sets are ordered by index. So
      // headSet.last() is the op that may cover address, and tailSet.first() is where the next op
      // takes over.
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
          // The covering run is cut at the next transacted op's start, so a later op overrides an
          // earlier one from its own index on.
          if (sourceEnd > tNextStart) sourceEnd = tNextStart;

          if (sourceEnd > address)
          {
            if (sourceEnd > end) sourceEnd = end;

            int count = (int) (sourceEnd - address);

            // Only header 1 carries stored references; any other op over this range yields nulls.
            if (microOp.getHeader() == 1)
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
            // A committed run is also cut at the next transacted op, so transacted data wins
            // wherever both exist.
            if (sourceEnd > tNextStart) sourceEnd = tNextStart;

            int count = (int) (sourceEnd - address);

            if (microOp.getHeader() == 1)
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

      // No op covers address, so the gap up to the nearest next op start (or end) reads as null
      // references.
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

    // The op list is empty when its sentinel points to itself, and only then is a merge attempted.
    if (list.sNext == list) slice.attemptMerge();
  }

  private void startGroup()
  {
    // Each group restarts block numbering at 0.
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
    long currentSegmentEnd = (currentSegment.index + 1) * 1048576L;
    // Segments are 1,048,576 bytes. For example, 8192 bytes left with a shift of 9 gives 16
    // sectors, and 16 * (512 - 32) - 24 = 7656 usable bytes.
    int segmentBytesLeft = (int) (currentSegmentEnd - currentSegmentPos);
    int numSectorsLeft = segmentBytesLeft >> sectorSizeCode;

    blockBytesLeft =
      numSectorsLeft * (sectorSize - 32) -
      24;

    startSector();

    putBlockStart();

    currentBlock = new Block();

    currentBlock.segment = currentSegment;

    Block list = currentSegment.blockList;

    Block prev = list.prev;

    // Appends the block just before the sentinel, which places it last in the segment's circular
    // list.
    prev.next = currentBlock;
    currentBlock.prev = prev;

    currentBlock.next = list;
    list.prev = currentBlock;

    // Accounts for the 24-byte block header, passed as a negative amount.
    currentSegment.decUtilization(-24);
  }

  private void startSlice(Slice s)
  {
    currentSlice = s;
    s.block = currentBlock;
    numSlicesInCurrentBlock++;

    putSliceStart(s.start, s.end);

    Slice list = currentBlock.sliceList;

    Slice prev = list.bPrev;

    // Appends the slice just before the sentinel of the block's circular slice list.
    prev.bNext = s;
    s.bPrev = prev;

    s.bNext = list;
    list.bPrev = s;

    // Accounts for the 20-byte slice header, passed as a negative amount.
    currentSegment.decUtilization(-20);
  }
}
