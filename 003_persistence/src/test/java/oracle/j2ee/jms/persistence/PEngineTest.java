/*
 * Runs the persistence engine against a file on disk and checks what survives a restart. Each test
 * boots a PEngine over a FileStore on a daemon thread of its own, then creates, writes and deroots
 * PObjects, often inside PTransactions, and syncs. It then shuts the engine down and boots a new
 * one over the same file to inspect its startup state. The fields crashed, failFlushes, readsLeft,
 * failWritesFrom and failWritesBelow are shared between the test and every store it opens, so a
 * test can make the store lose or reject I/O at a chosen point. After a restart, objects are found
 * by an 8-byte big-endian type number that each test puts at the start of their bytes (see bytes,
 * find and type).
 */
package oracle.j2ee.jms.persistence;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.j2ee.jms.hostServices.ByteStore;

import org.junit.After;
import org.junit.Test;

public class PEngineTest {

    /**
     * Faults of the stores made here: once crashed, writes and flushes reach nothing; reads past
     * readsLeft, writes at failWritesFrom and above or below failWritesBelow, and flushes once
     * failFlushes is set, throw.
     */
    volatile boolean crashed, failFlushes;
    /**
     * Counts down on every read. With readsLeft = 1 the first read passes and the second throws;
     * Integer.MAX_VALUE leaves reads unlimited in practice.
     */
    volatile int readsLeft = Integer.MAX_VALUE;
    /**
     * Writes pass only at offsets in [failWritesBelow, failWritesFrom), so the defaults of 0 and
     * Long.MAX_VALUE let every non-negative offset through. For example, failWritesFrom = 1 << 20
     * rejects any write that starts at or past 1 MiB.
     */
    volatile long failWritesFrom = Long.MAX_VALUE, failWritesBelow;

    /** A ByteStore over a temporary file, with the faults above. */
    class FileStore extends ByteStore {
        final RandomAccessFile file;
        FileStore(File f) throws IOException { file = new RandomAccessFile(f, "rw"); }
        public long getLength() {
            // ByteStore.getLength declares no IOException, so a failure of file.length() is
            // rethrown unchecked.
            try { return file.length(); } catch (IOException e) { throw new RuntimeException(e); }
        }
        public void setLength(long length) throws IOException { file.setLength(length); }
        public void read(byte[] data, long offset, int length) throws IOException {
            // The post-decrement tests the old value, so the read is refused once no reads were
            // left, and the counter keeps falling below zero after that.
            if (readsLeft-- <= 0) throw new IOException("read failed");
            file.seek(offset);
            file.readFully(data, 0, length);
        }
        public void write(byte[] data, long offset, int length) throws IOException {
            // The offset check comes before the crash check, so a crashed store still reports
            // writes outside the allowed range as failed.
            if (offset >= failWritesFrom || offset < failWritesBelow) throw new IOException("write failed");
            // A crashed store returns from a write without touching the file, so the caller sees
            // success while the file keeps its old content.
            if (crashed) return;
            file.seek(offset);
            file.write(data, 0, length);
        }
        public void flush() throws IOException {
            if (failFlushes) throw new IOException("flush failed");
            // getFD().sync() forces the file's content to the device, which is what
            // ByteStore.flush promises; a crashed store skips it and still returns normally.
            if (!crashed) file.getFD().sync();
        }
        public void close() throws IOException { file.close(); }
    }

    File file;
    FileStore store;
    PEngine engine;
    Thread thread;
    /**
     * Passed to the PEngine constructor at each boot; one test lowers it to 64 before its first
     * start.
     */
    int sectorSize = 512;

    PEngine.StartupState start() throws IOException {
        boot();
        return engine.getStartupState();
    }

    void boot() throws IOException {
        // createTempFile reserves a unique name, and deleting it right away lets the "rw"
        // RandomAccessFile recreate it empty, so the first engine starts on a store of length 0. A
        // test sets file to null to get a second, new file.
        if (file == null) {
            file = File.createTempFile("pengine", ".dat");
            file.delete();
        }
        store = new FileStore(file);
        engine = new PEngine(store, sectorSize);
        // The engine is run as a Runnable on this thread, and a daemon thread cannot keep the JVM
        // alive when a test leaves an engine blocked or running.
        thread = new Thread(engine);
        thread.setDaemon(true);
        thread.start();
    }

    PEngine.StartupState restart() throws Exception {
        // The engine is shut down and its thread joined before the store is closed, so the old
        // engine no longer touches the file when a new FileStore and engine open it.
        engine.shutdown();
        thread.join();
        store.close();
        return start();
    }

    /** The engine thread is a daemon; a dead engine would never answer a shutdown. */
    @After
    public void tearDown() throws Exception {
        // Only the latest store and file are cleaned up, so a test that opens a second file closes
        // and deletes the first one itself.
        if (store != null) store.close();
        if (file != null) file.delete();
    }

    /**
     * Builds the bytes of an object as the type in 8 big-endian bytes followed by s. For example,
     * bytes(7, "leaf") gives 12 bytes: seven zeros, then 7, then the letters. s.length() counts
     * chars, which matches getBytes for the single-byte text used here.
     */
    static byte[] bytes(long type, String s) {
        byte[] b = new byte[8 + s.length()];
        // Byte i takes the bits from 56 - 8i downward, so b[0] holds the highest byte of type and
        // b[7] the lowest.
        for (int i = 0; i < 8; i++) b[i] = (byte) (type >> (56 - 8 * i));
        System.arraycopy(s.getBytes(), 0, b, 8, s.length());
        return b;
    }

    /**
     * Searches the startup state's parallel arrays linearly and returns the first index whose type
     * id matches, or -1 when none does; the tests pass the type they wrote with bytes.
     */
    static int find(PEngine.StartupCommon state, long type) {
        for (int i = 0; i < state.objects.length; i++) {
            if (state.typeIds[i] == type) return i;
        }
        return -1;
    }

    /**
     * Returns bytes [from, end) of o as text; end is a long to match bytesEnd and is narrowed to
     * int.
     */
    static String text(PObject o, int from, long end) {
        return new String(o.readBytes(from, (int) end - from));
    }

    @Test(timeout = 60000)
    public void rootObjectsComeBackAfterRestart() throws Exception {
        start();
        // The leaf is not a root and is kept only through the root's first reference.
        PObject leaf = PObject.createPObject(null, bytes(7, "leaf"), null, false, false, engine);
        PObject root = PObject.createPObject(new PObject[] {leaf, null}, bytes(8, "root"), null, true, false, engine);
        // The root's bytes are 8 type bytes plus "root", 12 in all, so a write at offset 12
        // appends "!".
        root.writeBytes(12, "!".getBytes(), null);
        // This object is derooted before the sync and must be absent after the restart.
        PObject.createPObject(null, bytes(6, "gone"), null, true, false, engine).deroot(null);
        engine.sync();
        PEngine.StartupState state = restart();
        int r = find(state, 8);
        assertTrue(r >= 0);
        assertTrue(state.root[r]);
        PObject root2 = state.objects[r];
        assertEquals("root!", text(root2, 8, state.bytesEnd[r]));
        // The second reference was written as null and must still count toward refsEnd = 2.
        assertEquals(2, state.refsEnd[r]);
        PObject[] refs = root2.readReferences(0, 2);
        assertNull(refs[1]);
        assertEquals("leaf", new String(refs[0].readBytes(8, 4)));
        int l = find(state, 7);
        assertFalse(state.root[l]);
        assertEquals(-1, find(state, 6));
    }

    @Test(timeout = 60000)
    public void objectDyingOnAFreshStoreBeforeStartupState() throws Exception {
        boot();
        // No sync or restart happens here: the object is created and derooted on a fresh store,
        // and the startup state must not list it.
        PObject.createPObject(null, bytes(9, "gone"), null, true, false, engine).deroot(null);
        PEngine.StartupState state = engine.getStartupState();
        assertEquals(-1, find(state, 9));
    }

    PObject leaf(long type) {
        return PObject.createPObject(null, bytes(type, "x"), null, false, false, engine);
    }

    static long type(PObject o) {
        // Inverse of bytes: ByteBuffer reads big-endian by default, so the first 8 bytes give back
        // the type.
        return java.nio.ByteBuffer.wrap(o.readBytes(0, 8)).getLong();
    }

    @Test(timeout = 60000)
    public void committedWorkIsKeptRolledBackIsNotPreparedComesBack() throws Exception {
        start();
        PObject[] refs = new PObject[20];
        for (int i = 0; i < 20; i++) refs[i] = leaf(100 + i);
        PObject holder = PObject.createPObject(refs, bytes(11, "h"), null, true, false, engine);
        PTransaction t = new PTransaction(engine);
        // Within t, ten new references replace indices 0-9, and then three more replace 0-2 again,
        // so the later write must win for the overlap.
        holder.writeReferences(0, new PObject[] {leaf(200), leaf(201), leaf(202), leaf(203), leaf(204),
                                                 leaf(205), leaf(206), leaf(207), leaf(208), leaf(209)}, t);
        holder.writeReferences(0, new PObject[] {leaf(300), leaf(301), leaf(302)}, t);
        t.commit(engine);
        PTransaction c = new PTransaction(engine);
        // c writes past the current end (20), so the holder grows to 22 references.
        holder.writeReferences(20, new PObject[] {leaf(320), leaf(321)}, c);
        PObject.createPObject(null, bytes(12, "c"), c, true, false, engine);
        c.commit(engine);
        PTransaction r = new PTransaction(engine);
        PObject.createPObject(null, bytes(13, "r"), r, true, false, engine);
        // r is rolled back, so neither object 13 nor the "R" over the holder's text may come back.
        holder.writeBytes(8, "R".getBytes(), r);
        r.rollback(engine);
        PTransaction p = new PTransaction(engine);
        // p is prepared and never committed before the restart, so object 14 is not among the live
        // objects.
        PObject.createPObject(null, bytes(14, "p"), p, true, false, engine);
        p.prepare(engine, "xid".getBytes());
        engine.sync();

        PEngine.StartupState state = restart();
        assertTrue(find(state, 12) >= 0);
        assertEquals(-1, find(state, 13));
        assertEquals(-1, find(state, 14));
        int h = find(state, 11);
        assertEquals("h", text(state.objects[h], 8, state.bytesEnd[h]));
        PObject[] now = state.objects[h].readReferences(0, 22);
        for (int i = 0; i < 22; i++) {
            // Expected types per index: 0-2 and 20-21 are 300+i (300..302 from t, 320 and 321 from
            // c), 3-9 are 200+i from t's first write, and 10-19 keep 100+i from the create.
            assertEquals(i < 3 || i >= 20 ? 300 + i : i < 10 ? 200 + i : 100 + i, type(now[i]));
        }
        // Only p was left prepared, so there is exactly one transacted entry; its object's type is
        // listed there, and committing it makes the next restart find object 14.
        assertEquals(1, state.transacted.length);
        PEngine.TransactedState prepared = state.transacted[0];
        assertEquals("xid", new String(prepared.transInfo));
        assertEquals(14, prepared.typeIds[0]);
        prepared.trans.commit(engine);
        assertTrue(find(restart(), 14) >= 0);
    }

    @Test(timeout = 60000)
    public void writeOver128KReadsBackWhole() throws Exception {
        start();
        byte[] big = new byte[300000];
        // The fill varies with position, so a chunk placed at the wrong offset would not compare
        // equal.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31 + i / 977);
        // The first 8 bytes become type 15 so find can locate the object; bytes(15, "") is exactly
        // those 8 bytes.
        System.arraycopy(bytes(15, ""), 0, big, 0, 8);
        // The object starts as just its 8 type bytes, and a single 300000-byte write then replaces
        // and extends it.
        PObject o = PObject.createPObject(null, new byte[] {0, 0, 0, 0, 0, 0, 0, 15}, null, true, false, engine);
        o.writeBytes(0, big, null);
        engine.sync();
        assertArrayEquals(big, o.readBytes(0, big.length));
        PEngine.StartupState state = restart();
        int i = find(state, 15);
        // bytesEnd must equal the full length written, and the content must match both before and
        // after the restart.
        assertEquals(big.length, state.bytesEnd[i]);
        assertArrayEquals(big, state.objects[i].readBytes(0, big.length));
    }

    @Test(timeout = 120000)
    public void objectsWrittenOverWholeOutliveTheCleaningOfTheirCreateRecord() throws Exception {
        start();
        byte[] a = new byte[100000], b = new byte[100000];
        System.arraycopy(bytes(16, ""), 0, a, 0, 8);
        System.arraycopy(bytes(17, ""), 0, b, 0, 8);
        PObject oa = PObject.createPObject(null, bytes(16, "a"), null, true, false, engine);
        PObject ob = PObject.createPObject(null, bytes(17, "b"), null, true, false, engine);
        // Each round rewrites all 100000 bytes of both objects, a directly and b through a
        // committed transaction, so 20,000,000 bytes of superseded data pile up over the objects'
        // first records.
        for (int i = 0; i < 100; i++) {
            oa.writeBytes(0, a, null);
            PTransaction t = new PTransaction(engine);
            ob.writeBytes(0, b, t);
            t.commit(engine);
        }
        engine.sync();
        PEngine.StartupState state = restart();
        assertTrue(find(state, 16) >= 0 && find(state, 17) >= 0);
    }

    @Test(timeout = 120000)
    public void smallSectorsAndABitmapOverOneSector() throws Exception {
        // 64-byte sectors instead of the default 512; with 100 objects of 300000 bytes (30,000,000
        // bytes), the store spans far more sectors.
        sectorSize = 64;
        start();
        for (int i = 0; i < 100; i++) {
            byte[] big = new byte[300000];
            System.arraycopy(bytes(1000 + i, ""), 0, big, 0, 8);
            PObject.createPObject(null, big, null, true, false, engine);
        }
        engine.sync();
        PEngine.StartupState state = restart();
        for (int i = 0; i < 100; i++) {
            assertEquals(300000, state.bytesEnd[find(state, 1000 + i)]);
        }
    }

    @Test(timeout = 60000)
    public void cleanedBlockWithSliceHeadersAcrossSectorFootersLoads() throws Exception {
        start();
        PObject big = null;
        String pad = new String(new char[150]).replace('\0', 'p');
        for (int i = 0; i < 60; i++) {
            // Pad length is 1 + i*37 % 150; for example, i = 1 gives 38 and i = 5 gives 36. The
            // varying sizes shift where each small record falls within sectors.
            PObject.createPObject(null, bytes(100 + i, pad.substring(0, 1 + i * 37 % 150)), null, true, false, engine);
            // The previous big object dies unless i % 4 == 0, so dead 300000-byte objects sit
            // between the small ones for the engine to clean.
            if (big != null && i % 4 != 0) big.deroot(null);
            big = PObject.createPObject(null, new byte[300000], null, true, false, engine);
            engine.sync();
        }
        PEngine.StartupState state = restart();
        for (int i = 0; i < 60; i++) {
            int j = find(state, 100 + i);
            assertTrue("object " + i, j >= 0);
            assertEquals(pad.substring(0, 1 + i * 37 % 150), text(state.objects[j], 8, state.bytesEnd[j]));
        }
    }

    @Test(timeout = 60000)
    public void recordOfADeadObjectNamingAnObjectCleanedAwayLoads() throws Exception {
        start();
        PObject x = PObject.createPObject(null, bytes(18, "x"), null, true, false, engine);
        engine.sync();
        // Four dead big objects are written between x and m, so x's record and m's record lie
        // apart in the store.
        for (int i = 0; i < 4; i++) PObject.createPObject(null, new byte[300000], null, true, false, engine).deroot(null);
        byte[] kept = new byte[300000];
        System.arraycopy(bytes(20, ""), 0, kept, 0, 8);
        PObject m = PObject.createPObject(new PObject[] {x}, bytes(19, "m"), null, true, false, engine);
        PObject.createPObject(null, kept, null, true, false, engine);
        engine.sync();
        // m, the only holder of a reference to x, dies before x does; the 50 synced rounds that
        // follow give the engine dead data to clean.
        m.deroot(null);
        x.deroot(null);
        for (int i = 0; i < 50; i++) {
            PObject.createPObject(null, new byte[300000], null, true, false, engine).deroot(null);
            engine.sync();
        }
        PEngine.StartupState state = restart();
        assertEquals(-1, find(state, 19));
        // The kept object, created in the same sync as m, must come back whole.
        assertEquals(300000, state.bytesEnd[find(state, 20)]);
    }

    /**
     * Rounds of a small root object and a 1 MB one, each synced; a 1 MB object dies in the next
     * round, every third one ten rounds later, so the engine cleans segments. With transactions,
     * each small object is written in one (committed or rolled back) and every other one is
     * derooted outside it. The restart must give back exactly the live small objects.
     */
    void cleaningRounds(int rounds, boolean transactions) throws Exception {
        start();
        PObject[] big = new PObject[rounds];
        for (int i = 0; i < rounds; i++) {
            PObject small = PObject.createPObject(null, bytes(100 + i, "s"), null, true, false, engine);
            if (transactions) {
                PTransaction t = new PTransaction(engine);
                small.writeBytes(8, "t".getBytes(), t);
                // Rounds with i % 4 of 0 or 1 commit and those with 2 or 3 roll back; for example,
                // round 3 rolls back and is also derooted below.
                if (i % 4 < 2) t.commit(engine); else t.rollback(engine);
                // Odd rounds deroot the small object outside its transaction; the check at the end
                // expects exactly the even rounds to live, whatever their transaction's outcome.
                if (i % 2 == 1) small.deroot(null);
            }
            engine.sync();
            // The previous round's big object dies now unless (i - 1) % 3 == 0. For example,
            // big[1] dies at i = 2, while big[0] is kept and dies at i = 10 through the next line.
            if (i >= 1 && (i - 1) % 3 != 0) big[i - 1].deroot(null);
            // Big objects kept by the line above die ten rounds after their creation; for example,
            // big[3] dies at i = 13.
            if (i >= 10 && (i - 10) % 3 == 0) big[i - 10].deroot(null);
            // 1030000 bytes per round, so 70 rounds write 72,100,000 bytes of which few stay live.
            big[i] = PObject.createPObject(null, new byte[1030000], null, true, false, engine);
            engine.sync();
        }
        PEngine.StartupState state = restart();
        for (int i = 0; i < rounds; i++) {
            // Without transactions every small object must come back; with them, only the even
            // rounds.
            assertEquals("object " + i, !transactions || i % 2 == 0, find(state, 100 + i) >= 0);
        }
    }

    @Test(timeout = 60000)
    public void storeCompactedByCleaningRestartsWithItsLiveObjects() throws Exception {
        cleaningRounds(70, false);
    }

    @Test(timeout = 60000)
    public void rootObjectDerootedAfterItsTransactionStaysDeadThroughCleaning() throws Exception {
        cleaningRounds(30, true);
    }

    @Test(timeout = 60000)
    public void referencesSurviveCleaningThatSplitsTheirRecord() throws Exception {
        start();
        PObject[] refs = new PObject[6];
        for (int i = 0; i < 6; i++) refs[i] = leaf(400 + i);
        // The holder's six references come from its create record, and index 2 is then overwritten
        // by a separate write, so its references live in two records.
        PObject holder = PObject.createPObject(refs, bytes(21, "h"), null, true, false, engine);
        holder.writeReferences(2, new PObject[] {leaf(410)}, null);
        engine.sync();
        for (int i = 0; i < 50; i++) {
            PObject.createPObject(null, new byte[300000], null, true, false, engine).deroot(null);
            engine.sync();
        }
        PEngine.StartupState state = restart();
        PObject[] now = state.objects[find(state, 21)].readReferences(0, 6);
        // After the cleaning, index 2 must give 410 and the other indices 400+i.
        for (int i = 0; i < 6; i++) assertEquals(i == 2 ? 410 : 400 + i, type(now[i]));
    }

    /** A crash in the middle of a sync group over two segments; the engine is left behind. */
    @Test(timeout = 60000)
    public void storeRestartsTwiceAfterACrashInASyncGroup() throws Exception {
        start();
        PObject.createPObject(null, bytes(22, "a"), null, true, false, engine);
        engine.sync();
        PObject big = null;
        // Three 400000-byte objects make the pending sync large.
        for (int i = 0; i < 3; i++) big = PObject.createPObject(null, new byte[400000], null, true, false, engine);
        big.readBytes(8, 1);
        // With crashed set, the sync's writes and flushes return without touching the file, while
        // the file holds only what the first sync left.
        crashed = true;
        engine.sync();
        // The old engine thread is left behind on a closed store; crashed is shared by all stores,
        // so it is cleared before the new one opens the same file.
        store.close();
        crashed = false;
        start();
        PObject.createPObject(null, bytes(23, "b"), null, true, false, engine);
        // The second restart checks that the recovered store also takes a new object and starts
        // again with both.
        PEngine.StartupState state = restart();
        assertTrue(find(state, 22) >= 0 && find(state, 23) >= 0);
    }

    @Test(timeout = 60000)
    public void twoEnginesReadAtTheSameTime() throws Exception {
        start();
        FileStore firstStore = store;
        File firstFile = file;
        final PObject a = PObject.createPObject(null, bytes(24, "aaaa"), null, true, false, engine);
        engine.sync();
        // With file set to null, start creates a second temporary file; the first store and file
        // are kept and closed here by hand, since tearDown only handles the latest.
        file = null;
        start();
        PObject b = PObject.createPObject(null, bytes(25, "bbbb"), null, true, false, engine);
        engine.sync();
        final String[] wrong = new String[1];
        Thread other = new Thread() {
            public void run() {
                // A failed assertion on this thread would not fail the test, so the wrong text is
                // stored in wrong[0] and checked after the join.
                for (int i = 0; i < 5000; i++) if (!text(a, 8, 12).equals("aaaa")) wrong[0] = text(a, 8, 12);
            }
        };
        other.start();
        for (int i = 0; i < 5000; i++) assertEquals("bbbb", text(b, 8, 12));
        other.join();
        assertNull(wrong[0]);
        firstStore.close();
        firstFile.delete();
    }

    /** Whether r, run on a thread of its own, ends within two seconds. */
    static boolean ends(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        // The thread is left running as a daemon if it has not ended, so true means the call
        // returned or threw within two seconds.
        t.join(2000);
        return !t.isAlive();
    }

    /** A sync whose block write or flush fails, or a read whose store read fails, does not end. */
    @Test(timeout = 60000)
    public void storeErrorsAreNotReportedAsDone() throws Exception {
        for (int k = 0; k < 3; k++) {
            // Each case gets a new file and engine, because the engine under a failing store stays
            // blocked.
            file = null;
            start();
            PObject o = PObject.createPObject(null, bytes(26, "o"), null, true, false, engine);
            engine.sync();
            PObject.createPObject(null, bytes(27, "p"), null, true, false, engine);
            // Case 0 refuses writes at or past 1 MiB and case 1 fails every flush, both seen
            // through a sync of the unsynced object 27; case 2 fails the next read, seen through a
            // read of o.
            failWritesFrom = k == 0 ? 1 << 20 : Long.MAX_VALUE;
            failFlushes = k == 1;
            readsLeft = k == 2 ? 0 : Integer.MAX_VALUE;
            assertFalse("case " + k, ends(k < 2 ? () -> engine.sync() : () -> o.readBytes(8, 1)));
            store.close();
            file.delete();
            // The fault fields are shared by every store, so they are reset before the next case
            // boots.
            failWritesFrom = Long.MAX_VALUE;
            failFlushes = false;
            readsLeft = Integer.MAX_VALUE;
        }
    }

    /**
     * A startup does not end where its scan of a segment fails to read it, or where growing a
     * fresh store or writing its bitmap fails.
     */
    @Test(timeout = 60000)
    public void startupWithAFailingStoreDoesNotEnd() throws Exception {
        start();
        PObject.createPObject(null, bytes(28, "a"), null, true, false, engine);
        engine.shutdown();
        thread.join();
        store.close();
        // readsLeft = 1 lets one read through and fails the next while the new engine starts over
        // the store that holds object 28.
        readsLeft = 1;
        boot();
        assertFalse(ends(() -> engine.getStartupState()));
        readsLeft = Integer.MAX_VALUE;
        for (int k = 0; k < 2; k++) {
            // The blocked engine's store from the previous step is closed and its file deleted, so
            // the next boot opens an empty file.
            store.close();
            file.delete();
            // Case 0 refuses writes at or past 1 MiB and case 1 refuses writes below it, each
            // while a fresh store is being set up.
            failWritesFrom = k == 0 ? 1 << 20 : Long.MAX_VALUE;
            failWritesBelow = k == 1 ? 1 << 20 : 0;
            boot();
            assertFalse("case " + k, ends(() -> engine.getStartupState()));
        }
    }
}
