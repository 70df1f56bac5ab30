package oracle.j2ee.jms.persistence;
import java.util.HashSet;
import java.util.SortedSet;

public final class PEngine implements Runnable {

  /**
   * A nano-op covers a micro-op from index up to its end or the next nano-op's index, whichever is
   * first; several nano-ops can share one micro-op, counted in nanoCount.
   */
  private static final class NanoOp {
    MicroOp microOp;
    long index;
  }

  final static class BytesMicroOpRequest extends MicroOp {
    byte[] bytes;
    int segmentOffset;
    int offset;
    int count;

    BytesMicroOpRequest() {
    }

    BytesMicroOpRequest(byte[] bytes) {
      this.bytes = bytes;
      count = bytes.length;
    }

    byte getHeader() {
      return 0;
    }

    long getCount() {
      return count;
    }

    /**
     * One header byte plus 8-byte index and count, then the data.
     */
    int fileSize() {
      return 17 + count;
    }

    void split(int maxFrontSize) {
      // The front keeps what fits after its 17-byte header. Example: maxFrontSize 100 keeps 83
      // bytes and the back starts at index + 83 and offset + 83.
      int frontCount = maxFrontSize - 17;

      BytesMicroOpRequest back = new BytesMicroOpRequest();
      back.index = index + frontCount;
      back.bytes = bytes;
      back.offset = offset + frontCount;
      back.count = count - frontCount;
      // The back is linked right after the front in the same micro-op list.
      back.next = next;
      back.prev = this;
      next = back;

      count = frontCount;
    }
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

    int fileSize() {
      return 17 + count;
    }

    void write(PEngine pEngine) {
      pEngine.putByte((byte) 0);
      pEngine.putLong(index);
      pEngine.putLong(count);
    }
  }

  final static class ReferencesMicroOp extends MicroOp {
    PObject[] references;

    byte getHeader() {
      return 1;
    }

    long getCount() {
      return references.length;
    }

    /**
     * Each reference is stored as an 8-byte id.
     */
    int fileSize() {
      return 17 + 8 * references.length;
    }

    void split(int maxFrontSize) {
      throw new RuntimeException("medium/large reference spaces not implemented");
    }

    void write(PEngine pEngine) {
      pEngine.putByte((byte) 1);
      pEngine.putLong(index);
      pEngine.putLong(references.length);

      for (int i = 0; i < references.length; i++) {
        PObject ref = references[i];
        if (ref != null) {
          pEngine.putLong(ref.id);
        } else {
          // A null reference is stored as id 0.
          pEngine.putLong(0);
        }
      }
    }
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

  static final class PrepareOp extends Op {
    PTransaction trans;
    byte[] transInfo;

    /**
     * 1 header byte, 8-byte txid and 4-byte length; a 20-byte transInfo gives 33.
     */
    int fileSize() {
      int size = 13;
      if (transInfo != null) {
        size += transInfo.length;
      }
      return size;
    }

    boolean write(PEngine pEngine) {
      pEngine.reserve(fileSize());
      pEngine.putByte((byte) -124);
      pEngine.putLong(trans.txid);
      if (transInfo != null) {
        // A null transInfo is written as length 0.
        pEngine.putInt(transInfo.length);
        pEngine.putBytes(transInfo);
      } else {
        pEngine.putInt(0);
      }
      return false;
    }
  }

  static class ObjectOp extends Op {
    ObjectOp oPrev;
    ObjectOp oNext;
    PObject object;
    MicroOp microOpList;
    int fileSize;

    /**
     * The op must be linked; both neighbours are dereferenced.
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

  static final class ObjectRequest extends Request {
    PTransaction trans;
    long autoTxid;
    PObject obj;
    final MicroOp microOpList = new MicroOp();
    boolean create;
    boolean createWithXref;
    boolean root;

    void process(PEngine e) {
      e.process(this);
    }
  }

  static final class PrepareRequest extends TransactedRequest {
    byte[] transInfo;

    void process(PEngine e) {
      e.process(this);
    }
  }

  private void editCore(ObjectRequest request, ObjectOp opList) {
    PObject obj = request.obj;
    PTransaction trans = request.trans;

    // A null tNext means the object is in no list; the dead object's tNext points into the morgue,
    // so it is not enlisted again.
    if (trans != null && obj.tNext == null) {
      PObject list = trans.enlistedObjectList;
      PObject prev = list.tPrev;
      prev.tNext = obj;
      obj.tPrev = prev;
      obj.tNext = list;
      list.tPrev = obj;
      // holdRoot keeps the root flag seen when the object joined the transaction; while it is set,
      // root changes do not touch referenceCount.
      obj.holdRoot = obj.root;
    }
    if (request.create) {
      obj.holdRoot = false;
      // One reference for being a root and one for the cross-reference.
      int referenceCount = 0;
      if (request.root) {
        referenceCount++;
      }
      if (request.createWithXref) {
        referenceCount++;
      }
      obj.referenceCount = referenceCount;
    } else {
      if (!obj.holdRoot) {
        if (request.root != obj.root) {
          if (request.root) {
            obj.referenceCount++;
          } else if (--obj.referenceCount == 0) {
            for (ObjectOp op = opList.oNext; op != opList; op = op.oNext) {
              int utilSize;
              if (trans == null) {
                utilSize = 10;
              } else {
                utilSize = 18;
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

    // New references are counted before overwritten ones are released below, so a reference that
    // is both dropped and rewritten in this request never reaches zero and is not registered dead.
    for (ObjectOp op = opList.oNext; op != opList; op = op.oNext) {
      for (MicroOp microOp = op.microOpList.next; microOp != op.microOpList; microOp = microOp.next) {
        if (microOp.getHeader() == 1) {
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

    // Transacted edits go into per-transaction sets created on first use; os is a circular head
    // that starts pointing at itself.
    if (trans != null) {
      os = obj.tos;
      if (os == null) {
        os = new ObjectOp();
        os.oPrev = os;
        os.oNext = os;
        obj.tos = os;
        obj.trs = new PObject.ReferenceSet();
        obj.tbs = new PObject.ByteSet();
      }
      rs = obj.trs;
      bs = obj.tbs;
      for (ObjectOp op = opList.oNext; op != opList; op = op.oNext) {
        // In a transaction every op in opList must be a PendingOp.
        PendingOp pendingOp = (PendingOp) op;
        pendingOp.addTo(trans);
      }
    } else {
      os =  obj.cos;
      rs = obj.crs;
      bs = obj.cbs;
    }

    for (ObjectOp op = opList.oNext; op != opList; op = op.oNext) {
      for (MicroOp sourceMicroOp = op.microOpList.next; sourceMicroOp != op.microOpList; sourceMicroOp = sourceMicroOp.next) {
        NanoOp sourceNanoOp = new NanoOp();
        sourceNanoOp.microOp = sourceMicroOp;
        sourceNanoOp.index = sourceMicroOp.index;
        sourceMicroOp.nanoCount = 1;

        long sourceAddress = sourceMicroOp.index;
        long sourceEnd = sourceAddress + sourceMicroOp.getCount();

        NanoOp targetNanoOp2;
        if ((sourceMicroOp.getHeader() & 1) != 0) { /* references nano-op */
          NanoOp tempNanoOp = new NanoOp();
          tempNanoOp.index = sourceAddress;

          SortedSet headSet = rs.nanoOps.headSet(tempNanoOp);
          SortedSet tailSet = rs.nanoOps.tailSet(tempNanoOp);
          targetNanoOp2 = tailSet.isEmpty() ? null : (NanoOp) tailSet.first();

          if (!headSet.isEmpty()) {
            // The last nano-op starting before sourceAddress; only the part of it from
            // sourceAddress to min(sourceEnd, targetEnd) is overwritten. Example: target at 10
            // with 6 refs, source 12..14: refs[2] and refs[3] are released, 16 bytes freed.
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
              if (targetMicroOp1.getHeader() == 1) {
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
                freeAmount = (end - start) * 8;
              }
              // Each nano-op is charged a 17-byte header, so a remnant adds one; in the example
              // above 16 - 17 gives -1.
              if (sourceEnd < targetEnd) { // we need to split this micro-op
                NanoOp rightRemnant = new NanoOp();
                rightRemnant.microOp = targetMicroOp1;
                targetMicroOp1.nanoCount++;
                rightRemnant.index = sourceEnd;
                rs.nanoOps.add(rightRemnant);
                freeAmount -= 17;
              }
              targetMicroOp1.op.slice.block.segment.decUtilization(freeAmount);
            }
          }

          while (targetNanoOp2 != null && targetNanoOp2.index < sourceEnd) { // deal with nanoOps that start within this and prune the list of them
            rs.nanoOps.remove(targetNanoOp2);
            NanoOp targetNanoOp1 = targetNanoOp2;
            // tailSet is a live view, so after the removal above its first element is the next
            // nano-op.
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
            if (targetMicroOp1.getHeader() == 1) {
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
              freeAmount = (end - start) * 8;
            }
            ObjectOp targetOp1 = targetMicroOp1.op;
            if (sourceEnd < targetEnd) { // we need to truncate this micro-op
              // The sets are ordered by index, so the nano-op must be out of the set before its
              // index changes and be re-added after; a truncated nano-op starts at sourceEnd,
              // which ends the loop.
              targetNanoOp1.index = sourceEnd;
              rs.nanoOps.add(targetNanoOp1);
            } else {
              // A fully covered nano-op frees its header as well as its data.
              freeAmount += 17;
              if (--targetMicroOp1.nanoCount == 0) { // if this micro-op is not referenced any more, destroy it
                MicroOp prev = targetMicroOp1.prev;
                MicroOp next = targetMicroOp1.next;
                prev.next = next;
                next.prev = prev;
                MicroOp microOpList = targetOp1.microOpList;
                // The list head built in this method has no micro-op list, so an op left empty
                // directly after a head is not freed here.
                if (microOpList.next == microOpList && targetOp1.oPrev.microOpList != null) {
                  targetOp1.free();
                }
              }
            }
            targetOp1.slice.block.segment.decUtilization(freeAmount);
          } // while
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
              if (targetMicroOp1.getHeader() == 0) {
                freeAmount = (int)(Math.min(sourceEnd, targetEnd) - sourceAddress);
              }
              if (sourceEnd < targetEnd) { // we need to split this micro-op
                NanoOp rightRemnant = new NanoOp();
                rightRemnant.microOp = targetMicroOp1;
                targetMicroOp1.nanoCount++;
                rightRemnant.index = sourceEnd;
                bs.nanoOps.add(rightRemnant);
                freeAmount -= 17;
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
            if (targetMicroOp1.getHeader() == 0) {
              freeAmount = (int)(Math.min(sourceEnd, targetEnd) - targetAddress);
            }
            ObjectOp targetOp1 = targetMicroOp1.op;
            if (sourceEnd < targetEnd) { // we need to truncate this micro-op
              targetNanoOp1.index = sourceEnd;
              bs.nanoOps.add(targetNanoOp1);
            } else {
              freeAmount += 17;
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
          if (sourceMicroOp.getHeader() == 0) {
            BytesMicroOpRequest bytesRequest = (BytesMicroOpRequest) sourceMicroOp;
            // the first 8 bytes are mirrored in the byte set's cache
            if (sourceAddress < 8L) {
              // Example: source at 5 with 10 bytes copies 3 bytes into cache[5..7].
              int start = (int)sourceAddress;
              int end = (int)Math.min(sourceEnd, 8L);
              System.arraycopy(bytesRequest.bytes, bytesRequest.offset, bs.cache, start, end - start);
            }

            // The request is replaced in place by a BytesMicroOp that keeps only segmentOffset,
            // index and count, so the stored state does not hold the byte array.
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
    // freed.
    ObjectOp suspectOp = os.oPrev;
    if (suspectOp != os) {
      MicroOp list = suspectOp.microOpList;
      if (list.next == list) {
        suspectOp.free();
      }
    }
    ObjectOp oldLast = os.oPrev;
    ObjectOp oldFirst = opList.oNext;
    ObjectOp last = opList.oPrev;
    oldLast.oNext = oldFirst;
    oldFirst.oPrev = oldLast;
    last.oNext = os;
    os.oPrev = last;

    processDead();

    // During start-up every edited object is indexed by its type.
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
    // Prints segment index * 1048576 + wbPos in hex.
    System.out.print(Long.toHexString(currentSegment.index * 1048576L + wbPos) + ": ");
  }

  private void write(ObjectRequest request, int size) {
    // Header 0 creates, 1 updates.
    byte recHeader = request.create ? (byte) 0 : (byte) 1;
    // 0x40 marks a root object, the high bit a transacted record
    if (request.root) {
      recHeader |= 0x40;
    }
    // The narrowing compound assignment leaves 0x80, so a transacted root update is 0xC1.
    if (request.trans != null) {
      recHeader |= 0xffffff80;
    }
    reserve(size);
    putByte(recHeader);

    // The byte is sign-extended, so this is true exactly when the transacted bit is set and the
    // txid follows.
    if ((recHeader & ~0x7f) != 0) {
      putLong(request.trans.txid);
    }

    putLong(request.obj.id);

    for (MicroOp microOp = request.microOpList.next; microOp != request.microOpList; microOp = microOp.next) {
      byte microOpHeader = microOp.getHeader();
      putByte(microOpHeader);
      putLong(microOp.index);
      putLong(microOp.getCount());
      if (microOpHeader == 0) {
        BytesMicroOpRequest bytesMicroOpRequest = (BytesMicroOpRequest) microOp;
        // Moving past a sector footer first makes segmentOffset point at where the bytes actually
        // start.
        if (wbPos == wbSectorFooterPos) {
          nextWriteSector();
        }
        // Offset within the segment, whose base is index * 1048576. Example: segment 3 at absolute
        // 3 * 1048576 + 200 gives 200.
        bytesMicroOpRequest.segmentOffset =
          (int)(currentSegmentPos + wbPos - (currentSegment.index * 1048576L));
        putBytes(bytesMicroOpRequest.bytes);
      } else if (microOpHeader == 1) {
        PObject[] refs = ((ReferencesMicroOp)microOp).references;
        for (int i = 0; i < refs.length; i++) {
          PObject ref = refs[i];
          if (ref != null) {
            putLong(ref.id);
          } else {
            putLong(0);
          }
        }
      }
    }

    // Every object record ends with a byte 4.
    putByte((byte) 4);
  }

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
    // A transaction with no pending ops writes no prepare record.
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

  private PObject morgue = END_OF_OBJECT_LIST;

  private void registerDeath(PObject obj) {
    // Marking dead first makes repeated deaths of one object a no-op.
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
    // tNext is reused as the morgue link, tPrev is cleared.
    obj.tNext = morgue;
    morgue = obj;
  }

  boolean startingUp;

  LongMap id2object;
  LongMap type2objectSet;

  private int wbPos;
  private int wbSectorFooterPos;
  private Segment currentSegment;
  private long currentSegmentPos;
  private Slice currentSlice;

  private static final boolean DISABLE_NEW_CODE;
}
