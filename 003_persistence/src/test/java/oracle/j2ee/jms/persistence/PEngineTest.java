package oracle.j2ee.jms.persistence;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import oracle.j2ee.jms.hostServices.ByteStore;

import org.junit.After;
import org.junit.Test;

public class PEngineTest {

    /** A ByteStore over a temporary file. */
    static class FileStore extends ByteStore {
        final RandomAccessFile file;
        FileStore(File f) throws IOException { file = new RandomAccessFile(f, "rw"); }
        public long getLength() {
            try { return file.length(); } catch (IOException e) { throw new RuntimeException(e); }
        }
        public void setLength(long length) throws IOException { file.setLength(length); }
        public void read(byte[] data, long offset, int length) throws IOException {
            file.seek(offset);
            file.readFully(data, 0, length);
        }
        public void write(byte[] data, long offset, int length) throws IOException {
            file.seek(offset);
            file.write(data, 0, length);
        }
        public void flush() throws IOException { file.getFD().sync(); }
        public void close() throws IOException { file.close(); }
    }

    File file;
    FileStore store;
    PEngine engine;
    Thread thread;
    int sectorSize = 512;

    PEngine.StartupState start() throws IOException {
        boot();
        return engine.getStartupState();
    }

    void boot() throws IOException {
        if (file == null) {
            file = File.createTempFile("pengine", ".dat");
            file.delete();
        }
        store = new FileStore(file);
        engine = new PEngine(store, sectorSize);
        thread = new Thread(engine);
        thread.setDaemon(true);
        thread.start();
    }

    PEngine.StartupState restart() throws Exception {
        engine.shutdown();
        thread.join();
        store.close();
        return start();
    }

    @After
    public void tearDown() throws Exception {
        if (engine != null && thread.isAlive()) {
            engine.shutdown();
            thread.join(5000);
        }
        if (store != null) store.close();
        if (file != null) file.delete();
    }

    static byte[] bytes(long type, String s) {
        byte[] b = new byte[8 + s.length()];
        for (int i = 0; i < 8; i++) b[i] = (byte) (type >> (56 - 8 * i));
        System.arraycopy(s.getBytes(), 0, b, 8, s.length());
        return b;
    }

    static int find(PEngine.StartupCommon state, long type) {
        for (int i = 0; i < state.objects.length; i++) {
            if (state.typeIds[i] == type) return i;
        }
        return -1;
    }

    static String text(PObject o, int from, long end) {
        return new String(o.readBytes(from, (int) end - from));
    }

    @Test(timeout = 60000)
    public void rootObjectsComeBackAfterRestart() throws Exception {
        start();
        PObject leaf = PObject.createPObject(null, bytes(7, "leaf"), null, false, false, engine);
        PObject root = PObject.createPObject(new PObject[] {leaf, null}, bytes(8, "root"), null, true, false, engine);
        root.writeBytes(12, "!".getBytes(), null);
        engine.sync();
        PEngine.StartupState state = restart();
        int r = find(state, 8);
        assertTrue(r >= 0);
        assertTrue(state.root[r]);
        PObject root2 = state.objects[r];
        assertEquals("root!", text(root2, 8, state.bytesEnd[r]));
        assertEquals(2, state.refsEnd[r]);
        PObject[] refs = root2.readReferences(0, 2);
        assertNull(refs[1]);
        assertEquals("leaf", new String(refs[0].readBytes(8, 4)));
        int l = find(state, 7);
        assertFalse(state.root[l]);
    }

    @Test(timeout = 60000)
    public void objectDyingOnFreshStoreBeforeStartupState() throws Exception {
        boot();
        PObject.createPObject(null, bytes(9, "gone"), null, true, false, engine).deroot(null);
        PEngine.StartupState state = engine.getStartupState();
        assertEquals(-1, find(state, 9));
        PObject.createPObject(null, bytes(10, "kept"), null, true, false, engine);
        assertEquals(0, find(restart(), 10) >= 0 ? 0 : -1);
    }
}
