package oracle.j2ee.jms.persistence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.j2ee.jms.hostServices.ByteStore;

public final class PEngine implements Runnable {
    private final ByteStore byteStore;
    private final long storeId;
    private int blockIndex;
    /**
     * 1048576 bytes, one full segment, so dumpFile reads each segment in a single call.
     */
    private final byte[] readBuffer = new byte[1048576];
    private final int sectorSize;
    private final int sectorSizeCode;
    private int sectorIndex;
    private int rbPos;
    private int rbSectorFooterPos;
    private Segment[] segmentMap;
    private long debugLogSegmentPos;
    private int debugLogReadPos;
    private int debugLogEndOfSector;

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

        // header byte + index + count
        int fileSize() {
            // The size matches write(): putByte, then two putLong calls, 1 + 8 + 8 bytes.
            return 17;
        }

        void split(int maxFrontSize) {
        }

        void write(PEngine engine) {
        }
    }

    static class ObjectOp extends Op {
        ObjectOp oPrev;
        ObjectOp oNext;
        PObject object;
        MicroOp microOpList;
        int fileSize;

        final void detachFromObject() {
            // The op must be on a circular list, so neither neighbour is null. The links are
            // cleared afterwards so a stale op cannot be unlinked twice.
            ObjectOp prev = oPrev;
            ObjectOp next = oNext;
            prev.oNext = next;
            next.oPrev = prev;
            oPrev = null;
            oNext = null;
        }

        @Override
        void free() {
            // The op is unlinked from its object before its file size is forgotten.
            detachFromObject();
            forget(fileSize, 10);
        }
    }

    private static class SliceOp {
        SliceOp sPrev;
        SliceOp sNext;

        boolean rewrite(PEngine engine, Slice src) {
            return false;
        }
    }

    private static final class Block {
        Segment segment;

        Block() {
            // The sentinel slice points to itself, so an empty block's slice list is the sentinel
            // alone. Start and end of -2 mark it apart from real slices.
            sliceList.bPrev = sliceList;
            sliceList.bNext = sliceList;
            sliceList.start = -2;
            sliceList.end = -2;
        }

        void forget() {
            // Unlinks this block from its circular list, then takes 24 off its segment's
            // utilization.
            Block p = prev;
            Block n = next;
            p.next = n;
            n.prev = p;
            segment.decUtilization(24);
        }

        final Slice sliceList = new Slice();
        Block prev;
        Block next;
    }

    private interface ReadWaiter {
        void decPendingReads();
    }

    private static String list2string(ArrayList a) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        boolean first = true;
        Iterator iter = a.iterator();
        while (iter.hasNext()) {
            if (!first) sb.append(", ");
            sb.append(iter.next().toString());
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    private static void assertOpExists(ObjectOp op, ObjectOp list) {
        if (list != null) {
            // list is a sentinel: the walk starts at its successor and stops on returning to it. A
            // null list always ends in error().
            for (ObjectOp x = list.oNext; x != list; x = x.oNext) {
                if (x == op) return;
            }
        }
        error("**********  operation " + op + " not found in object " + op.object.id + "  **********");
    }


    private void checkAllSegmentUtilizations() {
    }

    private void checkSegmentUtilization(Segment segment) {
    }

    void checkOpListIntegrity() {
    }

    void checkOpListIntegrity(TreeSet set) {
    }


    void dumpRefs(ObjectOp objectOp) {
        // Slot 0 of segmentMap is never examined, and empty slots are skipped.
        for (int i = 1; i < segmentMap.length; i++) {
            Segment segment = segmentMap[i];
            if (segment == null) continue;

            // Segments, blocks, slices and slice ops are each circular lists headed by a sentinel,
            // so every walk stops on coming back to its head.
            Block block = segment.blockList.next;
            while (block != segment.blockList) {
                Slice slice = block.sliceList.bNext;
                while (slice != block.sliceList) {
                    SliceOp sliceOp = slice.opList.sNext;
                    while (sliceOp != slice.opList) {
                        if (sliceOp == objectOp) {
                            System.out.println("   " + slice + "->" + debug(objectOp));
                        }
                        sliceOp = sliceOp.sNext;
                    }
                    slice = slice.bNext;
                }
                block = block.next;
            }
        }
    }

    HashSet findObjects() {
        return null;
    }

    void checkObsoletePendingOpsList(ObjectOp pendingOps) {
    }

    void checkObsoletePendingOpsLists() {
    }

    void checkCosOwnership() {
    }

    void checkCosOwnershipTransitory(PObject object) {
    }

    void checkNoRef(PObject object) {
    }

    void checkObjectOpList(ObjectOp opList, PObject object) {
    }

    private void debugCollectOps(HashSet dest, TreeSet src) {
        if (src != null) {
            Iterator iter = src.iterator();
            while (iter.hasNext()) {
                NanoOp nanoOp = (NanoOp)iter.next();
                // Several nano ops can belong to one micro op's ObjectOp; the destination set
                // keeps each op once.
                dest.add(nanoOp.microOp.op);
            }
        }
    }

    void checkObjectOpLists() {
    }

    void checkEmptySlices() {
        checkEmptySlices(null);
    }

    void checkEmptySlices(Slice keep) {
    }

    private static boolean debugContains(SortedSet set, Object object) {
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            if (iter.next().equals(object)) return true;
        }
        return false;
    }

    private void verifyOpInCrypt(ObjectOp op2) {
    }

    private void invariantHook() {
    }

    private void debugLaundry(Segment segmentSet, Segment segmentCandidates, Segment deferreds, Segment uniqueSegments) {
    }

    // Prints the message and a stack trace, then parks the calling thread forever.
    private static void error(String message) {
        System.out.println(message);
        new Throwable(message).printStackTrace(System.out);
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (Throwable t) { }
        }
    }

    private static void error() {
        new Throwable().printStackTrace(System.out);
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (Throwable t) { }
        }
    }

    private void debugOpForget(Op op) {
    }

    static String debugHex8(long n) {
        // Zeros are prepended and the last 8 characters kept, so 0x1a prints as 0000001a and
        // values wider than 8 hex digits lose their high digits.
        String temp = "0000000" + Long.toHexString(n);
        return temp.substring(temp.length() - 8);
    }

    static String debugHex4(int n) {
        String temp = "000" + Integer.toHexString(n);
        return temp.substring(temp.length() - 4);
    }

    static String debugHex3(int n) {
        String temp = "00" + Integer.toHexString(n);
        return temp.substring(temp.length() - 3);
    }

    static String debugHex2(byte n) {
        // Masking stops sign extension, so -1 prints as ff rather than ffffffff.
        int bb = n & 0xFF;
        String temp = "0" + Integer.toHexString(bb);
        return temp.substring(temp.length() - 2);
    }

    void dumpFile() {
        // readBuffer holds exactly one 1 MiB segment. With a 4096-byte sector size that is 256
        // sectors per segment.
        int nSectorsPerSegment = (int)(1048576L / sectorSize);
        long totalSegments = byteStore.getLength() / 1048576L;
        // Integer division drops a trailing partial segment, so its sectors are never printed.
        if (totalSegments * 1048576L < byteStore.getLength()) System.out.println("note: partial segment not displayed");
        boolean inBlock = false;
        long blockNumber = -1;
        int emptySectorCount = 0, expectedSectorIndex = 0;
        for (int iSegment = 0; iSegment < totalSegments; iSegment++) {
            try {
                byteStore.read(readBuffer, iSegment * 1048576L, 1048576);
            } catch (IOException x) {
                x.printStackTrace(System.out);
                System.out.println("unable to read segment, quitting");
                return;
            }

            for (int iSector = 0; iSector < nSectorsPerSegment; iSector++) {
                int iByte = 0, iSectorPos = iSector * sectorSize;
                while (iByte < sectorSize && readBuffer[iSectorPos + iByte] == 0) iByte++;
                if (iByte == sectorSize) {
                    // empty sector
                    emptySectorCount++;
                    continue;
                }
                // nonempty sector
                long blockNumber0 = getLong(iSectorPos + 0);
                long blockNumber1 = getLong(iSectorPos + sectorSize - 8);
                int magic = getInt24(iSectorPos + 8);
                byte version = readBuffer[iSectorPos + 11];
                int sectorIndex = getInt24(iSectorPos + 12);
                byte sizeCode = readBuffer[iSectorPos + 15];
                long xstoreId = getLong(iSectorPos + 16);
                // A block starts at a nonzero block number repeated identically in the first and
                // last eight bytes of a sector. It ends only when a block header has flag bit 1
                // set.
                if (!inBlock && blockNumber0 != 0 && blockNumber0 == blockNumber1) {
                    inBlock = true;
                    blockNumber = blockNumber0;
                    expectedSectorIndex = 0;
                }
                long fpos = iSegment * 1048576L + iSectorPos;
                // A trailing " ***" marks any field that disagrees with what is expected at that
                // point.
                System.out.println(debugHex8(fpos + 0) + ": sector.blockNumber0 = " + blockNumber0 + (blockNumber0 == 0 || blockNumber0 != blockNumber1 || (inBlock && blockNumber0 != blockNumber) ? " ***" : ""));
                System.out.println(debugHex8(fpos + 8) + ": sector.magic = " + debugHex3(magic) + (magic != 4186616 ? " ***" : ""));
                System.out.println(debugHex8(fpos + 11) + ": sector.version = " + version + (version != 0 ? " ***" : ""));
                System.out.println(debugHex8(fpos + 12) + ": sector.index = " + sectorIndex + (sectorIndex != expectedSectorIndex ? " ***" : ""));
                System.out.println(debugHex8(fpos + 15) + ": sector.sizeCode = " + sizeCode + (sizeCode != sectorSizeCode ? " ***" : ""));
                System.out.println(debugHex8(fpos + 16) + ": sector.storeID = " + xstoreId + (xstoreId != storeId ? " ***" : ""));
                int iSectorByteRead0 = 24, iSectorByteRead1 = sectorSize - 8;
                boolean endBlock = false;
                if (inBlock){
                    if (expectedSectorIndex == 0) {
                        // read the block header
                        int blockIndex = getInt(iSectorPos + 24);
                        int flags = getInt(iSectorPos + 28);
                        int hash = getInt(iSectorPos + 32);
                        int invHash = getInt(iSectorPos + 36);
                        int sectorCount = getInt24(iSectorPos + 40);
                        byte hashFormat = readBuffer[iSectorPos + 43];
                        int sliceCount = getInt(iSectorPos + 44);
                        System.out.println(debugHex8(fpos + 24) + ": block.index = " + blockIndex);
                        System.out.println(debugHex8(fpos + 28) + ": block.flags = " + flags);
                        System.out.println(debugHex8(fpos + 32) + ": block.hash = " + hash);
                        System.out.println(debugHex8(fpos + 36) + ": block.invHash = " + invHash);
                        System.out.println(debugHex8(fpos + 40) + ": block.sectorCount = " + sectorCount);
                        System.out.println(debugHex8(fpos + 43) + ": block.hashFormat = " + hashFormat);
                        System.out.println(debugHex8(fpos + 44) + ": block.sliceCount = " + sliceCount);
                        iSectorByteRead0 += 24;

                        if ((flags & 1) != 0) {
                            // last sector of block
                            endBlock = true;
                        }
                    }
                }
                // print nonzero bytes
                for (iByte = iSectorByteRead0; iByte < iSectorByteRead1; iByte++) {
                    byte b = readBuffer[iSectorPos + iByte];
                    if (b != 0) System.out.println(debugHex8(fpos + iByte) + ": data[" + (iByte - iSectorByteRead0) + "] = " + debugHex2(b));
                }
                System.out.println(debugHex8(fpos + sectorSize - 8) + ": sector.blockNumber1 = " + blockNumber1 + (blockNumber1 == 0 || blockNumber0 != blockNumber1 || (inBlock && blockNumber1 != blockNumber) ? " ***" : ""));
                expectedSectorIndex++;
                if (endBlock) inBlock = false;
            }
        }
    }

    private boolean debugLogEnabled(long logStartRelPos) {
        long filePos = logStartRelPos + rbPos;
        if (filePos >= 0 && filePos <= Long.MAX_VALUE) {
            // Saves the read positions so debugLogReturn can put them back after logging.
            debugLogSegmentPos = logStartRelPos;
            debugLogReadPos = rbPos;
            debugLogEndOfSector = rbSectorFooterPos;
            return true;
        }
        return false;
    }

    private void debugLogReturn() {
        rbPos = debugLogReadPos;
        rbSectorFooterPos = debugLogEndOfSector;
    }

    private byte[] debugLogRaw(int count) {
        int rbPosOrig = rbPos;
        int rbSectorFooterPosOrig= rbSectorFooterPos;
        // Only the first 1024 bytes are printed and returned, but the caller's own read still
        // consumes the full length.
        if (count > 1024) {System.out.println("*** first 1024 bytes of " + count + " ***"); count = 1024;}
        byte[] result = new byte[count];
        int iTarget = 0;
        boolean addressOut = false;
        outer:
        while (true) {
            // The sector footer is never shown as data: reaching it moves reading to the next
            // sector before anything is printed.
            if (rbPos == rbSectorFooterPos) nextReadSector();
            if (addressOut) System.out.println();
            System.out.print(debugHex8(debugLogSegmentPos + rbPos));
            addressOut = true;
            for (int iBlock = 1; iBlock <= 4; iBlock++) {
                if (rbPos == rbSectorFooterPos) continue outer;
                System.out.print("  ");
                for (int i = 1; i <= 4; i++) {
                    byte b = readBuffer[rbPos++];
                    System.out.print(debugHex2(b));
                    result[iTarget++] = b;
                    if (--count == 0) {
                        // Both read positions are restored, so the getLong, getInt, getByte or
                        // getBytes call that follows reads the very bytes just printed.
                        rbPos = rbPosOrig;
                        rbSectorFooterPos = rbSectorFooterPosOrig;
                        return result;
                    }
                    if (rbPos == rbSectorFooterPos) continue outer;
                }
            }
            System.out.println();
        }
    }

    private long debugLogLong(String name) {
        byte[] debugLogLongMSB = debugLogRaw(8);
        int b0 = debugLogLongMSB[0], b1 = debugLogLongMSB[1], b2 = debugLogLongMSB[2], b3 = debugLogLongMSB[3];
        int b4 = debugLogLongMSB[4], b5 = debugLogLongMSB[5], b6 = debugLogLongMSB[6], b7 = debugLogLongMSB[7];
        // b0 is not masked because shifting it left by 24 discards its sign-extended bits.
        // Example: bytes 00 00 00 01 00 00 00 02 give 4294967298.
        int highBits = (b0 << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
        int lowBits = (b4 << 24) | ((b5 & 0xff) << 16) | ((b6 & 0xff) << 8) | (b7 & 0xff);
        long result = (((long)highBits) << 32) | (lowBits & 0xffffffffL);
        // The big-endian decode above is checked against the engine's own reader; any mismatch
        // parks the thread in error().
        long check = getLong();
        if (check != result) error();
        System.out.println("  " + name + " = " + result);
        return result;
    }

    private int debugLogInt(String name) {
        byte[] bytes = debugLogRaw(4);
        int b0 = bytes[0], b1 = bytes[1], b2 = bytes[2], b3 = bytes[3];
        int result = (b0 << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
        long check = getInt();
        if (check != result) error();
        System.out.println("  " + name + " = " + result);
        return result;
    }

    private byte debugLogByte(String name) {
        byte[] bytes = debugLogRaw(1);
        byte result = bytes[0];
        byte check = getByte();
        if (check != result) error();
        System.out.println("  " + name + " = " + result);
        return result;
    }

    private byte[] debugLogBytes(int cb) {
        // debugLogRaw returns only when its decremented count reaches zero, so a zero length is
        // answered here and never passed on.
        if (cb == 0) {
            System.out.println("debugLogBytes(0) ???");
            return new byte[0];
        }
        debugLogRaw(cb);
        byte[] check = getBytes(cb);
        System.out.println();
        return check;
    }

    private void debugWriteAlign() {
    }

    private static class SegmentUtilizationComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Segment s1 = (Segment)o1;
            Segment s2 = (Segment)o2;
            int result = s1.utilization - s2.utilization;
            // Equal utilization is broken by index so a TreeSet keeps distinct segments that have
            // the same utilization.
            if (result == 0) result = s1.index - s2.index;
            return result;
        }
    }

    private static class SegmentComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((Segment)o1).index - ((Segment)o2).index;
        }
    }

    private static class SliceComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // The long difference is reduced to its sign instead of being cast to int, which could
            // flip the sign for distant starts.
            long n = ((Slice)o1).start - ((Slice)o2).start;
            if (n < 0) return -1;
            if (n > 0) return 1;
            return 0;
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

        PObject[] getObjects() {
            // Every value must be a PObject, or the cast throws. The array is sized from the map,
            // so it is filled exactly.
            PObject[] result = new PObject[map.size()];
            int i = 0;
            Iterator iter = map.values().iterator();
            while (iter.hasNext()){
                result[i++] = (PObject)iter.next();
            }
            return result;
        }

        PTransaction[] getTransactions() {
            PTransaction[] result = new PTransaction[map.size()];
            int i = 0;
            Iterator iter = map.values().iterator();
            while (iter.hasNext()) {
                result[i++] = (PTransaction)iter.next();
            }
            return result;
        }
    }

    static final class InternalReadRequest {
        byte[] destination;
        int destinationOffset;
        ReadWaiter waiter;
        int size;
        long sourceFilePos;
        long id;
    }

    private static class InternalReadRequestComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            long n = ((PEngine.InternalReadRequest)o1).sourceFilePos - ((PEngine.InternalReadRequest)o2).sourceFilePos;
            if (n < 0) return -1;
            if (n > 0) return 1;
            // Requests at the same file position are ordered by id so a sorted set keeps both.
            n = ((PEngine.InternalReadRequest)o1).id - ((PEngine.InternalReadRequest)o2).id;
            if (n < 0) return -1;
            if (n > 0) return 1;
            return 0;
        }
    }

    static final class PassiveWaiter implements ReadWaiter {
        int pendingReads;

        public void decPendingReads() {
            pendingReads--;
        }
    }

    private static class NanoOpComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            long n = ((NanoOp)o1).index - ((NanoOp)o2).index;
            if (n < 0) return -1;
            if (n > 0) return 1;
            return 0;
        }
    }

    private static final class NanoOp {
        MicroOp microOp;
        long index;
    }

    static final class FreeReferencesMicroOp extends FreeXMicroOp {
        byte getHeader() {return 3;}
    }

    static final class FreeBytesMicroOp extends FreeXMicroOp {
        byte getHeader() {return 2;}
    }

    abstract static class FreeXMicroOp extends MicroOp {
        long count;

        long getCount() {return count;}

        void write(PEngine engine) {
            engine.putByte(getHeader());
            engine.putLong(index);
            engine.putLong(count);
        }
    }

    static final class BytesMicroOpRequest extends MicroOp {
        byte[] bytes;
        int segmentOffset;
        int offset;
        int count;

        BytesMicroOpRequest() {}

        BytesMicroOpRequest(byte[] bytes) {
            this.bytes = bytes;
            count = bytes.length;
        }

        byte getHeader() {return 0;}

        long getCount() {return count;}

        int fileSize() {return 17 + count;}

        // Keeps as many bytes as fit in cbMaxFront (after the 17-byte header) and moves the rest into a new op linked after this one.
        void split(int cbMaxFront) {
            // Worked example: count 100 and cbMaxFront 57 leave 40 bytes here; the new op gets
            // index + 40, offset + 40 and count 60, sharing the same byte array. cbMaxFront must
            // exceed 17 and be below fileSize(), or one side gets a zero or negative count.
            int cbFront = cbMaxFront - 17;
            BytesMicroOpRequest back = new BytesMicroOpRequest();
            back.index = index + cbFront;
            back.bytes = bytes;
            back.offset = offset + cbFront;
            back.count = count - cbFront;
            back.next = next;
            back.prev = this;
            next = back;
            count = cbFront;
        }
    }

    private static final class BytesMicroOp extends MicroOp {
        int count;
        int segmentOffset;

        byte getHeader() {return 0;}

        long getCount() {return count;}

        int fileSize() {return 17 + count;}

        void write(PEngine engine) {
            // The 17 bytes written here are the header only; the count payload bytes counted in
            // fileSize() are not written by this method.
            engine.putByte((byte) 0);
            engine.putLong(index);
            engine.putLong(count);
        }
    }
}
