package oracle.j2ee.jms.persistence;

import java.io.IOException;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.j2ee.jms.hostServices.ByteStore;
import oracle.j2ee.jms.util.Time;

/*==================================================================*/
/*                           PEngine                                */
/*==================================================================*/

public final class PEngine implements Runnable
{
    // Stats
    private long stats_flush_time                  = 0;
    private long stats_max_flush_time              = 0;
    private long stats_flush_count                 = 0;
    private long stats_write_time                  = 0;
    private long stats_max_write_time              = 0;
    private long stats_write_bytes                 = 0;
    private long stats_max_write_bytes             = 0;
    private long stats_write_count                 = 0;
    
    private SyncRequest syncListHead;
    private SyncRequest syncListTail;
    
    private final ByteStore byteStore;
    
    private int blockBytesLeft;
    
    private final long storeId;
    private long blockNumber = 1;
    private long sliceSpaceEnd;
    private int blockIndex, numSlicesInCurrentBlock;

    /**
     * The buffer is one segment long, so a block never spans segments.
     */
    private final byte[] writeBuffer = new byte[1048576];
    private final byte[] readBuffer = new byte[1048576];
    private final int sectorSize;
    private final int sectorSizeCode;
    private int sectorIndex;
    private int rbPos;
    private int wbPos;
    private int wbSectorFooterPos, rbSectorFooterPos;
    private int sliceSizePos;
    
    private int targetFileSize = Integer.MAX_VALUE;

    private final TreeSet freeAndReady = new TreeSet(segmentComparator);
    private int lowUtilizationCount;    
    private Segment[] segmentMap; 
    private Segment currentSegment;
    private long currentSegmentPos;

    private boolean inGroup;

    final long utilizationThreshold;

    private static final boolean DISABLE_NEW_CODE;
    
    public static final class SyncRequest extends Request
    {
        boolean syncFinished;
        
        void process(PEngine e)
        {
            e.process(this);
        }
        
        public synchronized void waitOnSync() 
        {
            // The loop rechecks the flag, so a wakeup before the flush completes keeps waiting.
            while (!syncFinished)
            {
                Time.wait(this);
            }
        }
    }
    
    /**
     * Order matters. The slice size is patched before padding, and patchBlock runs after endSector
     * so that sectorIndex counts the final sector. blockNumber is bumped after the headers already
     * hold the old value.
     */
    private void endBlock(boolean lastBlockInGroup)
    {
        patchSlice();
        endSliceCore();
        putBlockEnd();
        endSector();            
        patchBlock(lastBlockInGroup);
        blockNumber++;
        
        try 
        {
            long start = System.currentTimeMillis();
            // Writes from offset 0, because block header fields are patched at fixed buffer
            // offsets 24 to 47.
            byteStore.write(writeBuffer, currentSegmentPos, wbPos);
            long time = System.currentTimeMillis() - start;
            if (time > stats_max_write_time) stats_max_write_time = time;
            stats_write_time += time;
            stats_write_count++;
            if (wbPos > stats_max_write_bytes) stats_max_write_bytes = wbPos;
            stats_write_bytes += wbPos;
        }
        catch (IOException e) 
        {
            System.out.println("********** IOException **********");
            e.printStackTrace(System.out);
        }
        currentSegmentPos += wbPos;
        blockIndex++;
        blockBytesLeft = 0;
    }

    private void flush()
    {
        if (inGroup) 
        {
            endBlock(true);
            try
            {
                long start = System.currentTimeMillis();
                byteStore.flush();
                long time = System.currentTimeMillis() - start;
                if (time > stats_max_flush_time) stats_max_flush_time = time;
                stats_flush_time += time;
                stats_flush_count++;
            }
            catch (IOException e)
            {
                System.out.println("********** IOException **********");
                e.printStackTrace(System.out);
            }
            inGroup = false;
        }

        // Every waiter is released after each flush, even when no group was open. Notifying under
        // the request's own lock pairs with waitOnSync, so the flag change is not missed.
        for(SyncRequest syncRequest = syncListTail; syncRequest != null; syncRequest = (SyncRequest)syncRequest.next)
        {
            synchronized(syncRequest)
            {
                syncRequest.syncFinished = true;
                syncRequest.notifyAll();
            }
        }
        
        syncListHead = syncListTail = null;
    }
    
    private void reserve(int numBytes) 
    {
        if (numBytes > blockBytesLeft)
        {
            boolean currentSegmentAdequate = false;
            // While a group is open, its block is still unwritten in writeBuffer, so it is never
            // extended in place. Overflow always closes it and moves to a fresh segment.
            if (!inGroup && currentSegment != null)
            {
                long currentSegmentEnd = (currentSegment.index + 1) * 1048576L;
                int segmentBytesLeft = (int)(currentSegmentEnd - currentSegmentPos);
                int numSectorsLeft = segmentBytesLeft >> sectorSizeCode;
                // Payload is 32 bytes short of each sector, and 24 more go to the block header. A
                // slice header costs 20. Example with 4096-byte sectors and 8192 bytes left: 2 *
                // 4064 - 24 = 8104, so numBytes up to 8084 still fits.
                int bytesLeft = numSectorsLeft * (sectorSize - 32) - 24;
                currentSegmentAdequate = 20 + numBytes <= bytesLeft;
            }
            if (!currentSegmentAdequate)
            {
                // Takes a new segment only if one is available beyond the one held back. Otherwise
                // it completes the open group, cleans, and retries until a segment appears.
                for(;;)
                {
                    if (!timeToClean())
                    {
                        Segment nextSegment = getFreeSegment(1);
                        if (nextSegment != null)
                        {
                            if (inGroup) endBlock(false);
                            select(nextSegment);
                            break;
                        }
                    }
                    
                    flush();
                    maintainFreeSegments();
                }
            }
            if (!inGroup) startGroup();
            startBlock();
            sliceSpaceEnd++;
            Slice s = new Slice();
            s.start = s.end = sliceSpaceEnd;
            startSlice(s);
        }
        // Setting blockBytesLeft to 0 in endBlock forces this path on the next reserve.
        blockBytesLeft -= numBytes;
        currentSegment.decUtilization(-numBytes);
    }
                                        
    private long getLong(int i) 
    {
        int high = (readBuffer[i] << 24) | ((readBuffer[i + 1] & 0xff) << 16) | ((readBuffer[i + 2] & 0xff) << 8) | (readBuffer[i + 3] & 0xff);
        // low is masked when combined so its sign does not spill into the high word.
        int low = (readBuffer[i + 4] << 24) | ((readBuffer[i + 5] & 0xff) << 16) | ((readBuffer[i + 6] & 0xff) << 8) | (readBuffer[i + 7] & 0xff);  
        return ((long)high << 32) | ((long)low & 0xffffffffL);
    }   
    
    private void putLong(int i, long value) 
    {
        int high = (int)(value >> 32);
        int low = (int)value;
        writeBuffer[i] = (byte)(high >> 24);
        writeBuffer[i + 1] = (byte)(high >> 16);
        writeBuffer[i + 2] = (byte)(high >> 8);
        writeBuffer[i + 3] = (byte)(high);
        writeBuffer[i + 4] = (byte)(low >> 24);
        writeBuffer[i + 5] = (byte)(low >> 16);
        writeBuffer[i + 6] = (byte)(low >> 8);
        writeBuffer[i + 7] = (byte)(low);
    }
    
    private int getInt(int i)
    {
        return (readBuffer[i] << 24) | ((readBuffer[i + 1] & 0xff) << 16) | ((readBuffer[i + 2] & 0xff) << 8) | (readBuffer[i + 3] & 0xff);
    }   
    
    private void putInt(int i, int value) 
    {
        writeBuffer[i] = (byte)(value >> 24);
        writeBuffer[i + 1] = (byte)(value >> 16);
        writeBuffer[i + 2] = (byte)(value >> 8);
        writeBuffer[i + 3] = (byte)(value);
    }       
    
    private int getInt24(int i)
    {
        return (readBuffer[i] << 16) | ((readBuffer[i + 1] & 0xff) << 8) | (readBuffer[i + 2] & 0xff);
    }   
    
    private void putInt24(int i, int value) 
    {
        writeBuffer[i] = (byte)(value >> 16);
        writeBuffer[i + 1] = (byte)(value >> 8);
        writeBuffer[i + 2] = (byte)value;
    }   
    
    // Sector header: block number, magic, zero byte, sector index, sector size code, store id
    private void startSector() 
    {
        // The footer is the last 8 bytes of the sector. The header written below is 24 bytes,
        // leaving sectorSize - 32 bytes of payload.
        wbSectorFooterPos = wbPos + sectorSize - 8;
        putLong(wbPos + 0, blockNumber);
        putInt24(wbPos + 8, 4186616);
        writeBuffer[wbPos + 11] = 0;
        putInt24(wbPos + 12, sectorIndex);
        writeBuffer[wbPos + 15] = (byte)sectorSizeCode; 
        putLong(wbPos + 16, storeId);
        wbPos += 24;
    }
    
    private void endSector() 
    {
        putLong(wbPos, blockNumber);
        wbPos += 8;
        sectorIndex++;
    }
    
    private void nextWriteSector() 
    {
        endSector();
        startSector();
    }
    
    private void nextReadSector() 
    {
        // Only valid when rbPos sits on a footer. It skips the 8-byte footer and the next 24-byte
        // header.
        rbPos += 32;
        rbSectorFooterPos += sectorSize;
    }
    
    /**
     * Header fields and the footer must both match. A sector whose tail still holds an older block
     * number is rejected.
     */
    private boolean sectorValid(int pos, long bNumber, int sIndex)
    {
        return getLong(pos + 0) == bNumber &&
            getInt24(pos + 8) == 4186616 &&
            readBuffer[pos + 11] == 0 &&
            getInt24(pos + 12) == sIndex &&
            readBuffer[pos + 15] == sectorSizeCode &&
            getLong(pos + 16) == storeId &&
            getLong(pos + sectorSize - 8) == bNumber;
    }
    
    /**
     * Maps a count of payload bytes starting at raw buffer offset rawOffset to the raw offset
     * where they end, skipping the 32 bytes of footer plus header at each sector break. With
     * 4096-byte sectors, rawOffset 4000 and 200 bytes: 88 fill up to the footer at 4088, and the
     * other 112 land at 4088 + 32 + 112 = 4232. An end lying exactly on a footer stays there when
     * endRange is set; otherwise it moves past the next header.
     */
    private int logical2raw(int rawOffset, int logicalBytes, boolean endRange) 
    {
        int sectorRelativePos = rawOffset % sectorSize;
        int sectorRelativeFooterPos = sectorSize - 8;
        
        int chunk = sectorRelativeFooterPos - sectorRelativePos;
        boolean atSectorFooterPos = true;
        if (chunk > logicalBytes)
        {
            chunk = logicalBytes;
            atSectorFooterPos = false;
        }
        
        logicalBytes -= chunk;
        rawOffset += chunk;

        if (logicalBytes > 0)
        {
            int sectorPayloadSize = sectorSize - 32;
            int numWholeSectors = logicalBytes / sectorPayloadSize;
            logicalBytes -= numWholeSectors * sectorPayloadSize;
            rawOffset += numWholeSectors * sectorSize;

            if (logicalBytes > 0)
            {
                rawOffset += 32 + logicalBytes;
                atSectorFooterPos = false;
            }
        }               
            
        if (atSectorFooterPos && !endRange)
        {
            rawOffset += 32;
        }
            
        return rawOffset;
    }
    
    private void putLong(long value) 
    {
        // A long that would cross the footer falls back to two ints, and those fall back to single
        // bytes, so values straddle sector breaks byte by byte. The getters mirror this exactly.
        if (wbPos + 8 > wbSectorFooterPos)
        {
            if (wbPos != wbSectorFooterPos) 
            {
                putInt((int)(value >> 32));
                putInt((int)value);
                return;
            }
            nextWriteSector();
        }
        putLong(wbPos, value);
        wbPos += 8;
    }

    private long getLong() 
    {
        if (rbPos + 8 > rbSectorFooterPos)
        {
            if (rbPos != rbSectorFooterPos) 
            {
                int high = getInt();
                int low = getInt();
                return ((long)high << 32) | ((long)low & 0xffffffffL);
            }
            nextReadSector();
        }
        long result = getLong(rbPos);
        rbPos += 8;
        return result;
    }

    private void putInt(int value) 
    {
        if (wbPos + 4 > wbSectorFooterPos)
        {
            if (wbPos != wbSectorFooterPos) 
            {
                putByte((byte)(value >> 24));
                putByte((byte)(value >> 16));
                putByte((byte)(value >> 8));
                putByte((byte)value);
                return;
            }
            nextWriteSector();
        }
        putInt(wbPos, value);
        wbPos += 4;
    }

    private int getInt() 
    {
        if (rbPos + 4 > rbSectorFooterPos)
        {
            if (rbPos != rbSectorFooterPos)
            {
                byte byte3 = getByte();
                byte byte2 = getByte();
                byte byte1 = getByte();
                byte byte0 = getByte();
                return (byte3 << 24) | ((byte2 & 0xff) << 16) | ((byte1 & 0xff) << 8) | (byte0 & 0xff);
            }
            nextReadSector();
        }
 
        int result = getInt(rbPos);
        rbPos += 4;
        return result;
    }

    private void putBytes(byte[] bytes) 
    {
        int left = bytes.length;
        int index = 0;

        while (left > 0)
        {
            if (wbPos == wbSectorFooterPos) nextWriteSector();
            
            int chunk = wbSectorFooterPos - wbPos;
            if (chunk > left) chunk = left;

            System.arraycopy(bytes, index, writeBuffer, wbPos, chunk);
            wbPos += chunk;
            left -= chunk;
            index += chunk;
        }
    }
        
    private byte[] getBytes(int count)
    {
        byte[] b = new byte[count];
        int index = 0;

        while (count > 0)
        {
            if (rbPos == rbSectorFooterPos) nextReadSector();
            
            int chunk = rbSectorFooterPos - rbPos;
            if (chunk > count) chunk = count;

            System.arraycopy(readBuffer, rbPos, b, index, chunk);
            rbPos += chunk;
            count -= chunk;
            index += chunk;
        }
        return b;
    }
        
    private void putByte(byte value) 
    {
        if (wbPos == wbSectorFooterPos) nextWriteSector();
        writeBuffer[wbPos++] = value;
    }
        
    private byte getByte()
    { 
        if (rbPos == rbSectorFooterPos) nextReadSector();
        return readBuffer[rbPos++];
    }
    
    private void putSliceStart(long start, long end) 
    {
        if (wbPos + 20 > wbSectorFooterPos)
        {
            if (wbPos != wbSectorFooterPos)
            {
                putLong(start);
                putLong(end);
                sliceSizePos = wbPos;
                putInt(0);
                return;
            }
            nextWriteSector();
        }

        // Fast path only when all 20 bytes (start, end and size) fit before the footer. The size
        // is zero until patchSlice fills it in.
        putLong(wbPos + 0, start);
        putLong(wbPos + 8, end);
        sliceSizePos = wbPos + 16;
        wbPos += 20;
        blockBytesLeft -= 20;
    }

    private void patchSlice() 
    {
        int start = sliceSizePos + 4;
        int end = wbPos;
        // Sector arithmetic by shift and mask assumes sectorSize == 1 << sectorSizeCode. Each
        // sector boundary between start and end removes 32 non-payload bytes from the counted
        // slice size.
        int numSectorBreaks = (end >> sectorSizeCode) - (start >> sectorSizeCode);
        int size = end - start - numSectorBreaks * 32;   
        int oldSectorStart = sliceSizePos & ~(sectorSize - 1);
        int oldSectorFooterPos = oldSectorStart + sectorSize - 8;
         
        // The size field may straddle a footer, so its bytes are written one at a time, hopping 32
        // bytes at the footer. If the field began exactly on the footer, putInt moved it past the
        // next header, so the patch moves with it.
        if (sliceSizePos + 4 > oldSectorFooterPos)
        {
            if (sliceSizePos != oldSectorFooterPos)
            {                
                for (int i = 24; i >= 0; i -= 8)
                {
                    writeBuffer[sliceSizePos++] = (byte)(size >> i);
                    if (sliceSizePos == oldSectorFooterPos) sliceSizePos += 32;
                }
                return;
            }
            sliceSizePos += 32;
        }
        putInt(sliceSizePos, size);
    }
    
    private void putBlockStart() 
    {
        putInt(24, blockIndex);
        putInt(32, 0);
        putInt(36, 0);
        writeBuffer[43] = 0;
        wbPos += 24;
    }
        
    private void putBlockEnd() 
    {
        // Pads with zeros up to the footer so every block ends on a sector boundary. The padding
        // is charged to blockBytesLeft.
        while (wbPos != wbSectorFooterPos)
        {
            writeBuffer[wbPos++] = 0;
            blockBytesLeft--;
        }
    }
    
    private void patchBlock(boolean lastBlockInGroup) 
    {
        putInt(28, lastBlockInGroup ? 1 : 0);
        putInt24(40, sectorIndex);
        putInt(44, numSlicesInCurrentBlock);
    }

    private Segment getFreeSegment(int reserve)
    {                 
        int index = currentSegment != null ? currentSegment.index : 0;

        // This path cycles indexes 1 to segmentMap.length - 1, so segment 0 is never handed out.
        if (DISABLE_NEW_CODE)
        {
            int i = index + 1;
            if (i >= segmentMap.length) i = 1;    
            return new Segment(i, this);
        }
        
        // Searches for the first free segment after the current one and wraps to the lowest. A
        // segment is handed out only while more than reserve segments remain free. With a target
        // file size, only segments whose index is below it count.
        if (targetFileSize == Integer.MAX_VALUE)
        {
            if (reserve == 0 || freeAndReady.size() > reserve)
            {
                SortedSet tail = freeAndReady.tailSet(new Segment(index + 1, null));
                if (tail.isEmpty()) return (Segment)freeAndReady.first();
                return (Segment)tail.first();
            }
        }
        else
        {
            SortedSet head = freeAndReady.headSet(new Segment(targetFileSize, null));
            if (reserve == 0 || head.size() > reserve)
            {
                Segment s = null;
                SortedSet tail = freeAndReady.tailSet(new Segment(index + 1, null));
                if (!tail.isEmpty())
                {
                    s = (Segment)tail.first();
                    if (s.index >= targetFileSize) s = null;
                }
                if (s == null) s = (Segment)freeAndReady.first();
                return s;
            }
        }
        return null;
    }
    
    private void select(Segment s)
    {
        if (DISABLE_NEW_CODE)
        {
            currentSegment = s;
            currentSegmentPos = s.index * 1048576L;
            return;
        }
        
        // The segment being left is counted as low-utilization before the switch. timeToClean
        // compares against this count.
        if (currentSegment != null && currentSegment.utilization <= utilizationThreshold) lowUtilizationCount++;
        freeAndReady.remove(s);

        currentSegment = s;
        currentSegmentPos = s.index * 1048576L;
        segmentMap[s.index] = s;
    }

    private void maintainFreeSegments()
    {
        if (DISABLE_NEW_CODE) return;
        
        cleanSegments();
        maintainByteStoreSize();
        maintainMayBeInUseBitmap();
    }
    
    private boolean timeToClean()
    {
        if (DISABLE_NEW_CODE) return false;
    
        // utilizationThreshold must be nonzero. With a threshold of 524288, cleaning starts after
        // 4 low-utilization segments.
        return lowUtilizationCount >= 2097152L / utilizationThreshold;
    }
}
