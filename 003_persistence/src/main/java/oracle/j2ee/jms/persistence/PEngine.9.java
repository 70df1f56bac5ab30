package oracle.j2ee.jms.persistence;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public final class PEngine implements Runnable{

  private final static Segment END_OF_SEGMENT_LIST = new Segment(-1, null);
  /**
   * One MiB, the same segment size used to compute file positions.
   */
  private final byte[] writeBuffer = new byte[1048576];

  private int wbSectorFooterPos;
  private int wbPos;

  /**
   * Static, so it is shared by every PEngine instance.
   */
  private final static TreeSet pendingReads = new TreeSet(new InternalReadRequestComparator());
  private long nextInternalReadRequestId;
  private final static SliceComparator sliceComparator = new SliceComparator();
  private final TreeSet emptySlices = new TreeSet(sliceComparator);

  private Segment currentSegment;

  private boolean inGroup;
  private Slice currentSlice;

  /**
   * Rewrites the live ops of the segments chained through mark into a fresh segment. The chain
   * ends at END_OF_SEGMENT_LIST.
   */
  private void cleanSegments() {
    Segment laundry = gatherLaundry();
    if (laundry == END_OF_SEGMENT_LIST) {
      return;
    }
    
    Segment target = getFreeSegment(0);
    select(target);
    
    if (laundry != END_OF_SEGMENT_LIST) {
      // Collected in full before any cleanup runs, so the walk over the op lists ends before
      // cleanup() is called.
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
            // Cleared so that empty slices inside the laundry segments can take part in the merges
            // below.
            slice.needsSegmentCleanup = false;
            sourceSlices.add(slice);
          }
        }
      }
      
      // Walks sourceSlices from last to first in sort order, merging each slice with adjacent
      // empty slices on both sides.
      Slice slice = (Slice) sourceSlices.last();
      while (true) {
        // Taken out of emptySlices first because tailSet(slice) includes slice itself, so the
        // right-merge loop would otherwise find the slice as its own neighbour. It goes back in
        // below if it is still empty.
        if (slice.opList.sNext == slice.opList) {
          emptySlices.remove(slice);
        }

        while (true) {
          SortedSet left = emptySlices.headSet(slice);
          if (left.isEmpty()) {
            break;
          }

          Slice emptySlice = (Slice) left.last();
          // Merges only exactly adjacent ranges. For example, empty 0..99 and slice 100..199
          // become 0..199. Empty slices still flagged for segment cleanup are left alone.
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

      // first runs ahead to find where a run of adjacent slices ends (headSlice). rest walks the
      // slices of that run (tailSlice) until it reaches headSlice.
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
        // For example, slices 0..9, 10..19 and 25..30 give a first run 0..19, and headSlice stops
        // at 25..30.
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
          if (tailSlice.opList.sNext == tailSlice.opList) {
            emptySlices.add(tailSlice);
          }
          
          SliceOp sNext;
          for (SliceOp sliceOp = list.sNext; sliceOp != list; sliceOp = sNext) {
            sNext = sliceOp.sNext;
            // A false result means the op is not copied into the new slice.
            if (!sliceOp.rewrite(this, newSlice)) {
              continue;
            }
            
            ObjectOp oldOp = (ObjectOp) sliceOp;
            PObject object = oldOp.object;
            final int fileSize = oldOp.fileSize;
            final ObjectOp op;
            final TreeSet bs;
            final TreeSet rs;
            // A committed op is replaced by a plain ObjectOp at the same place in the object's op
            // chain. Its micro ops are re-pointed at the replacement. Pending ops read the tbs/trs
            // piece sets, all others read cbs/crs.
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
            
            // The create op is the first op after the cos head, or the first after tos when cos is
            // null or empty.
            ObjectOp createOp = object.cos;
            if (createOp == null || createOp.oNext == createOp) {
              createOp = object.tos.oNext;
            } else {
              createOp = createOp.oNext;
            }
            // Header bits: 0 for the create op and 1 otherwise, 64 for the root flag, 128 for a
            // pending op.
            byte recHeader = op == createOp ? (byte) 0 : 1;
            if (object.tNext == null) {
              if (object.root) {
                recHeader |= 64;
              }
            } else if (op instanceof PendingOp) {
              if (object.root) {
                recHeader |= 64;
              }
            } else {
              if (object.holdRoot) {
                recHeader |= 64;
              }
            }
            
            if (op instanceof PendingOp) {
              recHeader |= 128;
            }
            putByte(recHeader);

            // Base record size: header byte 1 + id 8 + end byte 4 (1) = 10. A pending op adds 8
            // for the txid, giving 18.
            if (op instanceof PendingOp) {
              putLong(((PendingOp) op).txid);
              op.fileSize = 18;
            } else {
              op.fileSize = 10;
            }
            putLong(object.id);
            
            MicroOp microOpList = op.microOpList;
            MicroOp microOp = microOpList.next;
            while (microOp != microOpList) {
              MicroOp nextMicroOp = microOp.next;
              long microOpEnd = microOp.index + microOp.getCount();
              TreeSet nanoOps;
              // Header bit 0 set (1, 3) means a references op; clear (0, 2) means a bytes op.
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
              
              // tempNanoOp is a probe keyed by index. tailSet gives the first piece at or after
              // the micro op's start.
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
                // Each piece ends where the next piece starts, or at the micro op's end. For
                // example, micro op 100 count 50 with pieces at 100 and 120 gives 100..120, count
                // 20.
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
                
                // Only pieces still owned by this micro op are written.
                if (nanoOp.microOp == microOp) {
                  int microOpHeader = microOp.getHeader();
                  MicroOp newMicroOp;
                  long segmentOffset = -1L;
                  // The whole micro op survives and is reused unchanged.
                  if (nanoOp.index == microOp.index && nanoEnd == microOpEnd) {
                    newMicroOp = microOp;
                    if (microOpHeader == 0) {
                      segmentOffset = ((BytesMicroOp) microOp).segmentOffset;
                    }
                  } else if (microOp.nanoCount == 1) {
                    newMicroOp = microOp;
                    long count = nanoEnd - nanoOp.index;
                    if ((microOpHeader & 2) != 0) {
                      ((FreeXMicroOp) microOp).count = count;
                    } else if (microOpHeader == 1) {
                      ReferencesMicroOp refsOp = (ReferencesMicroOp) microOp;
                      PObject[] references = new PObject[(int) count];
                      // Offset of the piece within the original reference array.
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
                      case 1: {
                        ReferencesMicroOp refsOp = new ReferencesMicroOp();
                        refsOp.references = new PObject[(int) count];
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
                  
                  // Only bytes ops set segmentOffset; -1 means there is no payload to copy.
                  if (segmentOffset >= 0L) {
                    // queue a raw read of the payload directly into the write buffer
                    int size = ((BytesMicroOp) newMicroOp).count;
                    InternalReadRequest req = new InternalReadRequest();
                    req.destination = writeBuffer;
                    // Skips a sector footer before recording the destination, so the offset points
                    // at payload space.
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
                    // Absolute file position: for segment 3 and offset 4096, 3 * 1048576 + 4096 =
                    // 3149824.
                    req.sourceFilePos = tailSlice.block.segment.index * 1048576L + segmentOffset;
                    req.id = nextInternalReadRequestId++;
                    pendingReads.add(req);
                    
                    // Reserves the payload's space in writeBuffer, stepping over sector footers.
                    // The queued read fills it later.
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
            
            putByte((byte) 4);
            
            op.addTo(currentSlice);
            // A negative argument raises the new segment's utilization by the record size.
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
      
      // The queued reads target reserved space in writeBuffer, so they are resolved before the
      // flush.
      resolveReads();
      flush();
    }
  }
  
  static class MicroOp {
    long index;
    long getCount() {
      return 0L;
    }
    byte getHeader() {
      return 0;
    }

    /**
     * 17 bytes: header 1 + index 8 + count 8.
     */
    int fileSize() {
      return 17;
    }

    int nanoCount;
    MicroOp prev;
    MicroOp next;
    ObjectOp op;
    
    void split(int frontSize) {}
    
    void write(PEngine pEngine) {
      
      // TODO just make this abstract
    }
  }

  /**
   * A piece of a micro op starting at index.
   */
  private static final class NanoOp {
    MicroOp microOp;
    long index;
  }

  private static final class BytesMicroOp extends MicroOp {
    int count;
    int segmentOffset;
    
    byte getHeader() {
      return 0;
    }
    
    long getCount() {
      return count;
    }
    
    /**
     * Header, index and count, plus the payload bytes.
     */
    int fileSize() {
      return 17 + count;
    }
    
    void write(PEngine pEngine) {
      pEngine.putByte((byte) 0);
      pEngine.putLong(index);
      pEngine.putLong(count);
      // TODO must let caller know that raw read will
      // be needed here
    }
  }

  static final class ReferencesMicroOp extends MicroOp {
    PObject[] references;
    
    byte getHeader() {
      return 1;
    }
    
    long getCount() {
      return references.length;
    }
    
    int fileSize() {
      // Eight bytes per reference id.
      return 17 + 8 * references.length;
    }
    
    void split(int frontSize) {
      // TODO implement with small/large references subclasses
      throw new RuntimeException("medium/large reference spaces not implemented");
    }
    
    void write(PEngine pEngine) {
      pEngine.putByte((byte) 1);
      pEngine.putLong(index);
      pEngine.putLong(references.length);
      for (int i = 0; i < references.length; i++) {
        PObject reference = references[i];
        if (reference != null) {
          pEngine.putLong(reference.id);
        } else {
          // A null reference is written as id 0.
          pEngine.putLong(0L);
        }
      }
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

  static final class FreeBytesMicroOp extends FreeXMicroOp {
    byte getHeader() {
      return 2;
    }
  }

  static final class FreeReferencesMicroOp extends FreeXMicroOp {
    byte getHeader() {
      return 3;
    }
  }

  private static final class CommitOp extends EndTransactionOp {
    CommitOp(long txid) {
      super(txid);
    }

    /**
     * The record is forgotten only when its last segment dependency is released.
     */
    void cleanup() {
      if (--segmentDependencies == 0) {
        forget(9);
      }
    }

    boolean write(PEngine pEngine) {
      // record: header byte followed by the transaction id
      pEngine.reserve(9);
      pEngine.putByte((byte) -123);
      pEngine.putLong(txid);
      return false;
    }
  }

  private static class CommittedOp extends ObjectOp {
    CommitOp commitOp;

    /**
     * The commit record is released at once when it shares the slice or segment. Otherwise it is
     * queued on this op's segment cleanupList.
     */
    void free() {
      detachFromObject();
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
      forget(fileSize, 10);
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

    /**
     * Unlinks this op from the object's circular op chain. Both links must be non-null, and they
     * are cleared afterwards.
     */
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
      forget(fileSize, 10);
    }
  }

  private static class SliceOp {
    SliceOp sPrev;
    SliceOp sNext;

    boolean rewrite(PEngine pEngine, Slice slice) {
      return false;
    }
  }

  /**
   * Counts reads still outstanding for this waiter.
   */
  static final class PassiveWaiter implements ReadWaiter {
    int pendingReads;
    
    public void decPendingReads() {
      pendingReads--;
    }
  }
  
  static final class InternalReadRequest {
    long id;
    byte[] destination;
    int destinationOffset;
    int size;
    long sourceFilePos;
    ReadWaiter waiter;
  }

}
