package oracle.j2ee.jms.persistence;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import oracle.j2ee.jms.hostServices.ByteStore;
import oracle.j2ee.jms.util.Time;

public final class
PEngine
implements Runnable
{
  private final Object requestQueueLock = new Object();
  private boolean requestQueueOpen;
  private Request requestQueueHead;
  private Request requestQueueTail;

  private final ByteStore byteStore;

  final TreeSet cleanRanges = new TreeSet(new CleanRangeComparator());

  LongMap id2transaction;
  LongMap id2object;
  LongMap id2cryptObject;

  private final long storeId;
  private long sliceSpaceEnd;

  /**
   * Each buffer holds exactly one 1 MiB segment.
   */
  private final byte[] writeBuffer = new byte[1048576];
  private final byte[] readBuffer = new byte[1048576];

  private final int sectorSize;
  private final int sectorSizeCode;

  private int rbPos;
  private int rbSectorFooterPos;

  int currentBitmap;
  long bitmapBlockNumber = 1L;

  private final TreeSet freeAndReady = new TreeSet(segmentComparator);
  private final TreeSet freeButNotReady = new TreeSet(segmentComparator);
  private int lowUtilizationCount;
  private Segment[] segmentMap;

  private Segment currentSegment;
  private Block currentBlock;
  private Slice currentSlice;

  final long maxUtilization;
  final long utilizationThreshold;
  final long cleanupBudget;

  private static final int UTILIZATION_THRESHOLD_PERCENT;
  private static final int CLEANUP_BUDGET_PERCENT;

  private void fileCorrupt() { 
    error("todo: say file is too corrupt to continue"); 
  }

  public PEngine(ByteStore byteStore, int sectorSize) {
    this.byteStore = byteStore;
    this.sectorSize = sectorSize;
    // Each sector gives 32 bytes to overhead. For example, sectorSize 512 gives 2048 sectors of
    // 480 bytes, which is 983040.
    maxUtilization = 1048576
      / sectorSize
      * (sectorSize - 32);
    // The +50 rounds the percentage to the nearest byte instead of down.
    utilizationThreshold = (int)((UTILIZATION_THRESHOLD_PERCENT * maxUtilization + 50L) / 100L);
    cleanupBudget = (int)((CLEANUP_BUDGET_PERCENT * maxUtilization + 50L) / 100L);
    storeId = 0;
    
    // determine sectorSizeCode
    int temp;
    // sectorSizeCode is the smallest exponent of at least 1 whose power of two reaches sectorSize:
    // 512 gives 9, and 600 rounds up to 10.
    for (temp = 1; sectorSize > (1<<temp); temp++) {}
    sectorSizeCode = (byte)temp;
    requestQueueOpen = true;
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
     * Every value must be a PObject, or the cast throws. getTransactions() has the same rule for
     * PTransaction.
     */
    PObject[] getObjects() {
      PObject[] result = new PObject[map.size()];

      int i = 0;
      for (Iterator iter = map.values().iterator(); iter.hasNext();) {
        result[i++] = (PObject)iter.next();
      }

      return result;
    }

    PTransaction[] getTransactions() {
      PTransaction[] result = new PTransaction[map.size()];

      int i = 0;
      for (Iterator iter = map.values().iterator(); iter.hasNext();) {
        result[i++] = (PTransaction)iter.next();
      }

      return result;
    }
  }

  static final class FreeReferencesMicroOp 
  extends FreeXMicroOp {
    byte getHeader() { return 3; }
  }



  static final class FreeBytesMicroOp 
  extends FreeXMicroOp {
    byte getHeader() { return 2; }
  }





  static final class BytesMicroOpRequest 
  extends MicroOp {
    byte[] bytes;
    int segmentOffset;
    int offset;
    int count;
    BytesMicroOpRequest() { }

    BytesMicroOpRequest(byte[] bytes) {
      this.bytes = bytes;
      count = bytes.length;
    }

    byte getHeader() { return 0; }

    long getCount() {
      return count;
    }

    // header byte, index and count, followed by the bytes
    int fileSize() {
      return 1 + 8 + 8 + count;
    }

    void split(int maxFrontSize) {
      // The front keeps maxFrontSize minus the 17-byte header (header byte, index, count) as
      // payload. The back shares the same array, with index and offset advanced by that amount.
      // For example, maxFrontSize 100 and count 200 give a front of 83 and a back of 117.
      // maxFrontSize must lie between 17 and fileSize(), or one part gets a count of zero or less.
      int frontCount = maxFrontSize - 17;
      BytesMicroOpRequest back = new BytesMicroOpRequest();
      back.index = index + frontCount;
      back.bytes = bytes;
      back.offset = offset + frontCount;
      back.count = count - frontCount;
      back.next = next;
      back.prev = this;
      next = back;
      count = frontCount;
    }
  }



  static final class ReferencesMicroOp 
  extends MicroOp {
    PObject[] references;

    byte getHeader() {
      return 1;
    }

    long getCount() {
      return references.length;
    }

    // header byte, index and count, followed by one id per reference
    int fileSize() {
      return 1 + 8 + 8 + 8 * references.length;
    }

    void split(int maxFrontSize) {
      throw new RuntimeException("medium/large reference spaces not implemented");
    }

    void write(PEngine pEngine)
    {
      pEngine.putByte((byte)1);

      pEngine.putLong(index);
      pEngine.putLong(references.length);

      // A null reference is written as id 0, which startup reads back as null.
      for (int i = 0; i < references.length; i++) {
        PObject ref = references[i];
        if (ref != null) {
          pEngine.putLong(ref.id);
        } else {
          pEngine.putLong(0);
        }
      }
    }
  }






  /**
  ** Orders the startup slices according to their start offset.
  */
  private static class StartupSliceComparator
  implements Comparator {
    public int compare(Object o1, Object o2) {
      // The sign of the long difference is compared, since casting it to int could lose the sign.
      long temp = ((StartupSlice)o1).start - ((StartupSlice)o2).start;
      if (temp < 0)
        return -1;
      else if (temp > 0)
        return 1;
      else
        return 0;
    }
  }

  private static class StartupSlice {
    long start;
    long end;
    int size;
    long filePos;
    StartupBlock block;
  } 


  private final Object id_lock = new Object();
  private long id_next = 2;
  private long id_end = 1;
  private long id_trigger = 1;
  private PObject id_object;

  private final byte[] id_bytes = new byte[16];

  public static final class SyncRequest
  extends Request {
    boolean syncFinished;

    void process(PEngine e) {
      e.process(this);
    }

    public synchronized void waitOnSync() {
      while (!syncFinished) {
        Time.wait(this);
      }
    }
  }

  private static final class ShutdownRequest
  extends Request {
    boolean shutdownFinished;

    void process(PEngine e) {
      e.process(this);
    }
  }

  public void sync() {
    SyncRequest request = new SyncRequest();
    synchronized (requestQueueLock) {
      // The head is the newest request and the tail the oldest. If the newest pending request is
      // already a sync, it runs after everything queued before this call, so both callers can wait
      // on it.
      if (requestQueueHead != null) {
        // a pending sync request at the head can be shared
        if (requestQueueHead instanceof SyncRequest) {
          request = (SyncRequest)requestQueueHead;
        } else {
          requestQueueHead.next = request;
        }
      } else {
        // The worker is notified only when the queue goes from empty to non-empty.
        requestQueueTail = request;
        requestQueueLock.notify();
      }
      requestQueueHead = request;
    }
    // The wait happens outside requestQueueLock so other callers can keep queuing.
    synchronized (request) {
      while (!request.syncFinished) {
        Time.wait(request);
      }
    }
  }

  public void shutdown() {
    ShutdownRequest request = new ShutdownRequest();
    submit(request);
    synchronized (request) {
      while (!request.shutdownFinished) {
        Time.wait(request);
      }
    }
  }

  private void startup() {
    try {
      byteStore.read(readBuffer, 0L, 1048576);
    } catch (IOException e) {
      System.out.println("********** IOException **********");
      e.printStackTrace(System.out);
    }

    // two bitmap copies are kept; use the valid one with the higher block number
    boolean bitmap0Valid = bitmapValid(524288);
    boolean bitmap1Valid = bitmapValid(786432);
    long blockNumber0 = getLong(524288);
    long blockNumber1 = getLong(786432);
    // When both copies are valid with equal block numbers, neither branch is taken and the whole
    // store is rescanned.
    if (bitmap0Valid && (!bitmap1Valid || blockNumber0 > blockNumber1)) {
      currentBitmap = 0;
      // The next bitmap write uses one more than the loaded copy's block number.
      bitmapBlockNumber = blockNumber0 + 1L;
      loadBitmap(524288);
    } else if (bitmap1Valid && (!bitmap0Valid || blockNumber1 > blockNumber0)) {
      currentBitmap = 1;
      bitmapBlockNumber = blockNumber1 + 1L;
      loadBitmap(786432);
    } else {
      // Integer division drops a trailing partial segment, which is reported but never scanned.
      int segmentCount = (int)(byteStore.getLength() / 1048576L);
      if (segmentCount * 1048576L != byteStore.getLength()) {
        new Throwable("todo: say unable to determine if partial segment contains critical data")
          .printStackTrace(System.out);
      }
      System.out.println("todo: say need to scan entire persistence store, startup may be slower than usual");
      segmentMap = new Segment[segmentCount];
      freeButNotReady.clear();
      currentBitmap = 1;
      bitmapBlockNumber = 1L;
    }

    TreeSet slices = new TreeSet(new StartupSliceComparator());
    startupPass1(slices);
    if (!slices.isEmpty()) {
      // The space end is the end of the slice with the highest start.
      StartupSlice slice = (StartupSlice)slices.last();
      sliceSpaceEnd = slice.end;
    }
    startupPass2(slices);
    invariantHook();
  }

  private void startupPass2(TreeSet slices) {
    long loadedSegment = -1L;
    id2cryptObject = new LongMap();

    Iterator iter = slices.iterator();
    while (iter.hasNext()) {
      StartupSlice slice = (StartupSlice)iter.next();
      currentSlice = new Slice();
      currentSlice.start = slice.start;
      currentSlice.end = slice.end;

      currentBlock = slice.block.block;
      if (currentBlock == null) {
        currentBlock = new Block();
        slice.block.block = currentBlock;
        int sIndex = (int)(slice.filePos >> 20);
        currentSegment = segmentMap[sIndex];
        if (currentSegment == null) {
          currentSegment = new Segment(sIndex, this);
          segmentMap[sIndex] = currentSegment;
        }
        // Each segment's block list and each block's slice list is circular, around a sentinel
        // node.
        Block blockList = currentSegment.blockList;
        Block oldLastBlock = blockList.prev;
        oldLastBlock.next = currentBlock;
        currentBlock.prev = oldLastBlock;
        currentBlock.next = blockList;
        blockList.prev = currentBlock;
        // The negative arguments add the 24-byte block header and, below, the 20-byte slice header
        // to the segment's utilization.
        currentSegment.decUtilization(-24);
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
      currentSegment.decUtilization(-20);
      currentSlice.block = currentBlock;

      // A slice's data starts 20 bytes after its file position; the segment is the 1 MiB-aligned
      // base of that point. For example, filePos 0x100FF0 gives 0x101004, so segmentPos is
      // 0x100000 and rbPos is 0x1004. Slices come in start order, so a segment is reread only when
      // the next slice lies in a different one.
      long segmentPos = (slice.filePos + 20L) & ~0xfffffL;
      if (segmentPos != loadedSegment) {
        try {
          byteStore.read(readBuffer, segmentPos, 1048576);
        } catch (IOException e) {
          System.out.println("********** IOException **********");
          e.printStackTrace(System.out);
        }
        loadedSegment = segmentPos;
      }
      rbPos = (int)((slice.filePos + 20L) & 0xfffffL);
      // The last 8 bytes of each sector are its footer. For example, sectorSize 512 and rbPos 4100
      // give 4600.
      rbSectorFooterPos = (rbPos / sectorSize + 1) * sectorSize - 8;
      int sliceEndPos = logical2raw(rbPos, slice.size, true);

      sliceLoop:
      while (rbPos < sliceEndPos) {
        int header = getByte();
        switch (header) {
          case -124: {
            // prepare
            invariantHook();
            long txid = getLong();
            int size = getInt();
            PTransaction trans = (PTransaction)id2transaction.get(txid);
            if (trans == null) {
              trans = new PTransaction(txid);
              id2transaction.put(txid, trans);
            }
            PrepareOp prepareOp = new PrepareOp();
            trans.prepareOp = prepareOp;
            prepareOp.trans = trans;
            prepareOp.transInfo = getBytes(size);
            // 13 bytes of header, txid and size, plus the transaction info.
            currentSegment.decUtilization(-(13 + prepareOp.transInfo.length));
            prepareOp.addTo(currentSlice);
            invariantHook();
            continue;
          }
          case -123: {
            // commit
            invariantHook();
            long txid = getLong();
            PTransaction trans = (PTransaction)id2transaction.get(txid);
            // An unknown transaction id makes the record count for nothing toward utilization.
            if (trans != null) {
              currentSegment.decUtilization(-9);
              CommitOp commitOp = new CommitOp(trans.txid);
              commitCore(commitOp, trans);
            }
            invariantHook();
            continue;
          }
          case -122: {
            // rollback
            invariantHook();
            long txid = getLong();
            PTransaction trans = (PTransaction)id2transaction.get(txid);
            if (trans != null) {
              currentSegment.decUtilization(-9);
              rollbackCore(trans);
            }
            invariantHook();
            continue;
          }
          case 2: {
            // obituary
            invariantHook();
            long objectid = getLong();
            PObject obj = (PObject)id2object.get(objectid);
            if (obj != null) {
              registerDeath(obj);
              processDead();
            } else {
              // A dead object may still be in id2cryptObject. An id found in neither map is
              // skipped without counting its 9 bytes.
              obj = (PObject)id2cryptObject.get(objectid);
              if (obj == null) {
                continue;
              }
            }
            id2cryptObject.remove(objectid);
            currentSegment.decUtilization(-9);
            obituaryCore(obj);
            invariantHook();
            continue;
          }
          default: {
            // object op: low bits give the type, 0x40 marks a root, the sign bit a transaction id
            invariantHook();
            int type = header & 7;
            // Only types 0 (create) and 1 (edit) are valid, and bits 0x38 must be clear.
            if (type != 0 && type != 1 || (header & 0x38) != 0) {
              fileCorrupt();
            }
            ObjectRequest request = new ObjectRequest();
            request.create = type == 0;
            request.createWithXref = true;
            request.root = (header & 0x40) != 0;
            long txid = 0L;
            // A negative header byte means a transaction id comes before the object id.
            if ((header & ~0x7f) != 0) {
              txid = getLong();
            }
            long objectid = getLong();
            PObject obj = (PObject)id2object.get(objectid);
            if (obj == null) {
              if (!request.create) {
                // edit of an unknown object: skip its micro ops
                while (true) {
                  int opHeader = getByte();
                  if (opHeader == 4) {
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
                  switch (opHeader) {
                    case 0: {
                      if (count > 1048576L) {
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
                    case 1:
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
            if ((header & ~0x7f) != 0) {
              PTransaction trans = (PTransaction)id2transaction.get(txid);
              if (trans == null) {
                trans = new PTransaction(txid);
                id2transaction.put(txid, trans);
              }
              request.trans = trans;
            }

            ObjectOp op;
            if (request.trans == null) {
              op = new ObjectOp();
            } else {
              PendingOp pendingOp = new PendingOp();
              pendingOp.txid = txid;
              op = pendingOp;
            }

            MicroOp list = new MicroOp();
            list.prev = list;
            list.next = list;
            // Counts the header byte, the object id and the terminator byte: 10, plus 8 more when
            // a transaction id is present.
            currentSegment.decUtilization(request.trans == null ? -10 : -18);
            while (true) {
              int opHeader = getByte();
              if (opHeader == 4) {
                // end of the op
                currentSegment.decUtilization(-op.fileSize);
                op.object = obj;
                op.microOpList = list;
                op.addTo(currentSlice);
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
                case 0: {
                  if (count > 1048576L) {
                    System.out.println(new StringBuffer().append("index: ").append(index)
                      .toString());
                    System.out.println(new StringBuffer().append("count: ").append(count)
                      .toString());
                    System.out.println(new StringBuffer().append("file offset: ")
                      .append(segmentPos + rbPos).toString());
                    fileCorrupt();
                  }
                  BytesMicroOpRequest temp = new BytesMicroOpRequest();
                  // If the reader sits on a sector footer, it moves past it first, so
                  // segmentOffset records where the bytes really begin.
                  if (rbPos == rbSectorFooterPos) {
                    nextReadSector();
                  }
                  temp.segmentOffset = rbPos;
                  temp.count = (int)count;
                  temp.bytes = getBytes(temp.count);
                  microOp = temp;
                  break;
                }
                case 1: {
                  if (count > 131072L) {
                    fileCorrupt();
                  }
                  ReferencesMicroOp temp = new ReferencesMicroOp();
                  PObject[] refs = new PObject[(int)count];
                  for (int i = 0; i < refs.length; i++) {
                    long refId = getLong();
                    if (refId != 0L) {
                      // A reference must name an object already loaded from an earlier record; any
                      // other id is treated as corruption.
                      PObject ref = (PObject)id2object.get(refId);
                      if (ref == null) {
                        System.out.println(refId);
                        fileCorrupt();
                      }
                      refs[i] = ref;
                    }
                  }
                  temp.references = refs;
                  microOp = temp;
                  break;
                }
                case 2: {
                  FreeBytesMicroOp temp = new FreeBytesMicroOp();
                  temp.count = count;
                  microOp = temp;
                  break;
                }
                default: {
                  FreeReferencesMicroOp temp = new FreeReferencesMicroOp();
                  temp.count = count;
                  microOp = temp;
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
              op.fileSize += microOp.fileSize();
            }
          }
        }
      }
      endSliceCore();
    }

    PObject[] objects = id2object.getObjects();
    for (int i = 0; i < objects.length; i++) {
      PObject obj = objects[i];
      // Every loaded object gives up one reference. Any that reaches zero has no referrer and is
      // registered dead.
      if (--obj.referenceCount == 0) {
        registerDeath(obj);
        processDead();
      }
    }
    invariantHook();

    currentSegment = null;
    // Index 0 is skipped because segment 0 holds the two bitmap copies. An unused segment becomes
    // free and ready unless the comparator finds it already waiting in freeButNotReady.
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
      Arrays.fill(writeBuffer, (byte)0);
      Iterator iter1 = cleanRanges.iterator();
      while (true) {
        CleanRange range = (CleanRange)iter1.next();
        try {
          // Each range is overwritten from the zeroed write buffer, so no range may exceed 1 MiB.
          // The store is flushed once, after the last range.
          byteStore.write(writeBuffer, range.start, (int)(range.end - range.start));
          if (!iter1.hasNext()) {
            byteStore.flush();
            break;
          }
        } catch (IOException e) {
          System.out.println("********** IOException **********");
          e.printStackTrace(System.out);
        }
      }
    }
    writeObituaries();
    invariantHook();

    // object 1 holds the id allocation state; bytes 8..15 are the end of the reserved range
    id_object = (PObject)id2object.get(1L);
    if (id_object != null) {
      ReadBytesRequest request = new ReadBytesRequest();
      request.obj = id_object;
      request.count = 16;
      request.bytes = id_bytes;
      // Processed inline before the id lock is taken: the value is decoded big-endian, and the low
      // word is masked so its sign bit does not spread into the high word. For example, bytes 00
      // 00 00 01 00 00 00 00 give id_end 4294967296.
      process(request);
      resolveReads();
      synchronized (id_lock) {
        int high = id_bytes[8] << 24 | (id_bytes[9] & 0xff) << 16 | (id_bytes[10] & 0xff) << 8
          | id_bytes[11] & 0xff;
        int low = id_bytes[12] << 24 | (id_bytes[13] & 0xff) << 16 | (id_bytes[14] & 0xff) << 8
          | id_bytes[15] & 0xff;
        id_end = (long)high << 32 | low & 0xffffffffL;
        // Allocation resumes past the whole saved range, so no id up to id_end is handed out again
        // after a restart.
        id_next = id_end + 1L;
        id_trigger = id_end;
      }
    }
  }

  boolean bitmapValid(int pos) {
    // Each bitmap copy occupies 256 KiB starting at pos.
    if (!blockValid(pos, pos + 262144, 0, true)) {
      return false;
    }
    int bitCount = getInt(pos + 44);
    int sectorCount = getInt24(pos + 40);
    // The block's 24-byte header is taken from its usable sector space. For example, 512 sectors
    // of 512 bytes allow 512 * 480 - 24 = 245736 bytes, or 1965888 bits.
    int blockDataSize = sectorCount * (sectorSize - 32) - 24;
    return bitCount <= blockDataSize * 8;
  }

}
