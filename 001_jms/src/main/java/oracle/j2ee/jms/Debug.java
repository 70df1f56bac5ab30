/*
 * Records where registered objects were created and reports how many are still alive, grouped by
 * class and by identical creation stack. registerCreation stores a fresh Throwable on the object's
 * ID and keys it in registry under a weak Reference, so registration does not keep the object
 * alive and emptyQueue later purges entries for collected objects. dumpOriginStats replays each
 * stored trace through a PStream, which records printed text as StreamItem lists inside a Stream;
 * equality and hashing over those items make identical traces the same map key for counting. All
 * registry access happens under its own lock.
 */
package oracle.j2ee.jms;

import java.io.PrintStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class Debug {
	
	/**
	 * methods
	 */
	
	private static void emptyQueue()
	{
		// Drains references whose objects the collector has cleared and removes their registry
		// entries; both callers hold the registry lock.
		for(;;) {
			Reference ref = (Reference) referenceQueue.poll();
			if(ref == null) return;
			registry.remove(ref);
		}
	}
	
	static void gc()
	{
		// Ten collection requests with 100 ms pauses, about a second in all, give the collector
		// repeated chances to clear weak references; an interrupt only cuts a pause short.
		for (int i = 1; i <= 10; i++) {
			System.gc();
			try { Thread.sleep(100); }
			catch (InterruptedException ignored) { }
		}
	}
	
	static void registerCreation(Object o, ID id)
	{
		Reference ref;
		
		// The Throwable is never thrown; its stack trace captures the caller's creation point,
		// kept both on the ID for dumpOrigin and in the registry.
		id.origin = new Throwable();
		
		// Weak, so registering does not keep o alive; once o is collected the reference reaches
		// referenceQueue and the next emptyQueue drops the entry.
		ref = new Reference(o, id, referenceQueue);

		synchronized(registry) {
			emptyQueue();
			registry.put(ref, id.origin);
		}
	}
	
	static void dumpOrigin(Object o, ID id)
	{
		Throwable t = id.origin;
		System.out.println("creation point of: " + o);
		// An ID never passed to registerCreation has no origin.
		if(t == null) {
			System.out.println("   ???");
		} else {
			System.out.println("   " + t);
			t.printStackTrace(System.out);
		}
	}
	
	static void dumpOriginStats()
	{
		System.gc();
		
		HashMap class2map = new HashMap();
		synchronized(registry) {
			
			emptyQueue();
			
			Iterator iter = registry.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Reference ref = (Reference)entry.getKey();
				Throwable t = (Throwable)entry.getValue();
				Object o = ref.get();

				// Cleared but not yet enqueued; it is not counted now and emptyQueue removes it on
				// a later call.
				if(o == null) {
					// just ignore it since it'll be removed next time around
				}
				else {
					// get className
					
					String className = o.getClass().getName();
					
					HashMap stack2count = (HashMap) class2map.get(className);
					if(stack2count == null) {
						stack2count = new HashMap();
						class2map.put(className, stack2count);
					}
					
					// add count
					
					PStream pStream = new PStream();
					// Printing into a PStream turns the trace into a Stream of items, so identical
					// traces are equal map keys and share one count; e.g. three live objects of
					// one class created at the same place print one block with count = 3.
					t.printStackTrace(pStream);
					Stream stream = pStream.getStream();
					Integer count = (Integer) stack2count.get(stream);
					if(count == null)
						count = new Integer(0);
					
					count = new Integer(count.intValue() + 1);
					stack2count.put(stream, count);
				}
			}
		}

		// Printing happens outside the lock, from the snapshot built above.
		Iterator iter = class2map.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String className = (String) entry.getKey();
			
			System.out.println("*******************************************************");
			System.out.println("class: " + className);
			System.out.println("*******************************************************");
			
			HashMap stack2count = (HashMap) entry.getValue();
			Iterator iter2 = stack2count.entrySet().iterator();
			while(iter2.hasNext()) {
				Map.Entry entry2 = (Map.Entry) iter2.next();
				
				Stream stream = (Stream) entry2.getKey();
				Integer count = (Integer) entry2.getValue();

				System.out.println("-----------------------");
				System.out.println("   count = " + count);
				System.out.println("-----------------------");
				stream.sendTo(System.out);
			}
		}
	}

	static class ID {
		long id;
		Throwable origin;
		
		ID() {
			synchronized(ID.class) {
				// Numbers start at 1 and increase under the class lock, so each ID gets a distinct
				// value.
				id = ++nextID;
			}
		}
		
		// data
		
		static long nextID;
	}
	
	private static class Reference extends WeakReference {
		public int hashCode()
		{
			// Equality and hashing use only the ID number, never the referent, so an entry stays
			// findable after its object is cleared; the hash is the low 32 bits of that number.
			return (int) id;
		}
		public boolean equals(Object obj)
		{
			if(!(obj instanceof Reference)) return false;
			Reference ref = (Reference)obj;
			return id == ref.id;
		}
		
		Reference(Object o, ID id, ReferenceQueue queue)
		{
			super(o, queue);
			this.id = id.id;
		}
		
		// data
		
		private long id;
	}
	
	private static class Stream {
		public int hashCode()
		{
			return hash;
		}
		public boolean equals(Object obj)
		{
			if(!(obj instanceof Stream)) return false;
			Stream stream = (Stream) obj;
			
			StreamItem item1 = head;
			StreamItem item2 = stream.head;
			
			// Walks both item lists in step: both ending together means equal, one ending first
			// means unequal.
			while((item1 == null) == (item2 == null)) {
				if(item1 == null) return true;
				if(!item1.equals(item2)) return false;
				item1 = item1.next;
				item2 = item2.next;
			}
			
			return false;
		}
		
		void append(StreamItem item)
		{
			item.next = null;
			if(tail == null) {
				head = item;
				tail = item;
			}
			else
			{
				tail.next = item;
				tail = item;
			}
			
			// Equivalent to hash*129 + itemHash, so order matters; e.g. items hashing 5 then 3
			// give 5 and then 5 + 640 + 3 = 648.
			hash += (hash << 7) + item.hashCode();
		}
		
		void sendTo(PrintStream dest)
		{
			StreamItem item = head;
			while(item != null) {
				item.sendTo(dest);
				item = item.next;
			}
		}
		
		void newLine()
		{
			append(StreamItem.newLine());
		}
		
		// data
		
		StreamItem head;
		StreamItem tail;
		int hash;
	}
	
	/**
	 * The print and println overloads append a StreamItem to stream instead of emitting bytes, so
	 * the text of a stack trace is captured as comparable items.
	 */
	private static final class PStream extends PrintStream {
		public boolean checkError() { return false; }
		public void close() {}
		public void flush() {}
		public void print(boolean x) { stream.append(new StreamItem(x)); }
		public void print(char x) { stream.append(new StreamItem(x)); }
		public void print(char[] x) { stream.append(new StreamItem(x)); }
		public void print(double x) { stream.append(new StreamItem(x)); }
		public void print(float x) { stream.append(new StreamItem(x)); }
		public void print(int x) { stream.append(new StreamItem(x)); }
		public void print(long x) { stream.append(new StreamItem(x)); }
		public void print(Object x) { stream.append(new StreamItem(x)); }
		public void print(String x) { stream.append(new StreamItem(x)); }
		public void println() { stream.append(StreamItem.newLine()); }
		public void println(boolean x) { stream.append(new StreamItem(x)); stream.newLine(); }
		public void println(char x) { stream.append(new StreamItem(x)); stream.newLine(); }
		public void println(char[] x) { stream.append(new StreamItem(x)); stream.newLine(); }
		public void println(double x) { stream.append(new StreamItem(x)); stream.newLine(); }
		public void println(float x) { stream.append(new StreamItem(x)); stream.newLine(); }
		public void println(int x) { stream.append(new StreamItem(x)); stream.newLine(); }
		public void println(long x) { stream.append(new StreamItem(x)); stream.newLine(); }
		public void println(Object x) { stream.append(new StreamItem(x)); stream.newLine(); }
		public void println(String x) { stream.append(new StreamItem(x)); stream.newLine(); }
		protected void setError() {}
		public void write(byte buf[], int off, int len)
		{
			// Raw byte output cannot be turned into items, so it is refused.
			System.out.println("not handled");
			throw new RuntimeException();
		}
		public void write(int b)
		{
			System.out.println("not handled");
			throw new RuntimeException();
		}

		// methods

		PStream() { super(System.out); }

		Stream getStream() { return stream; }

		private final Stream stream = new Stream();
	}
	
	private static class StreamItem {
		// types
		
		static final int T_NEWLINE		=  -1;
		
		static final int T_BOOLEAN		=	0;
		static final int T_CHAR			=	1;
		static final int T_CHAR_ARRAY	=	2;
		static final int T_DOUBLE		=	3;
		static final int T_FLOAT		=	4;
		static final int T_INT			=	5;
		static final int T_LONG			=	6;
		static final int T_OBJECT		=	7;
		static final int T_STRING		=	8;
		
		// methods: ctor
		
		StreamItem(boolean x) { type = T_BOOLEAN;		value = new Boolean(x); }
		StreamItem(char x) { type = T_CHAR;		value = new Character(x); }
		/**
		 * Arrays are copied and objects stored as their toString text, so later changes to the
		 * argument do not alter a captured trace.
		 */
		StreamItem(char[] x) { type = T_CHAR_ARRAY;		if(x == null) value = null; else {value = new char[x.length]; System.arraycopy(x, 0, value, 0, x.length);} }
		StreamItem(double x) { type = T_DOUBLE;		value = new Double(x); }
		StreamItem(float x) { type = T_FLOAT;		value = new Float(x); }
		StreamItem(int x) { type = T_INT;	value = new Integer(x); }
		StreamItem(long x) { type = T_LONG;		value = new Long(x); }
		StreamItem(Object x) { type = T_OBJECT;		if(x == null) value = null; else value = x.toString(); }
		StreamItem(String x) { type = T_STRING;		value = x; }
		
		// methods
		
		void sendTo(PrintStream dest)
		{
			switch(type) {
				case T_BOOLEAN:		dest.print(((Boolean)value).booleanValue());	break;
				case T_CHAR:		dest.print(((Character)value).charValue());		break;
				case T_CHAR_ARRAY:	dest.print((char[]) value);						break;
				case T_DOUBLE:		dest.print(((Double)value).doubleValue());		break;
				case T_FLOAT:		dest.print(((Float)value).floatValue());		break;
				case T_INT:			dest.print(((Integer)value).intValue());		break;
				case T_LONG:		dest.print(((Long)value).longValue());			break;
				case T_STRING:		dest.print((String) value);						break;
				case T_NEWLINE:		dest.println();									break;
				// Objects were reduced to text at construction, so they print as strings.
				case T_OBJECT:		dest.print((String) value);						break;
			}
		}
		
		// interface: Object
		
		public int				hashCode()
		{
			// Newlines carry no value, so they all hash to -1 and compare equal to each other.
			if(type == T_NEWLINE) return T_NEWLINE;
			else return (value == null) ? 0 : value.hashCode();
		}
		public boolean			equals(Object obj)
		{
			if(!(obj instanceof StreamItem)) return false;
			StreamItem item = (StreamItem) obj;
			if(type != item.type) return false;
			if(type == T_NEWLINE) return true;
			return value.equals(item.value);
		}
				
		// data
		
		private final int type;
		private final Object value;
		
		StreamItem next;

		private StreamItem() { type = T_NEWLINE; value = null; }

		static	StreamItem		newLine() { return new StreamItem(); }
	}
	
	/**
	 * data
	 */
	private static ReferenceQueue referenceQueue = new ReferenceQueue();
	/**
	 * Maps each weak Reference to its creation Throwable; guarded by synchronizing on the map
	 * itself.
	 */
	private static HashMap registry = new HashMap();
}
