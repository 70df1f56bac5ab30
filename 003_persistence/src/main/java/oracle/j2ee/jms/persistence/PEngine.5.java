package oracle.j2ee.jms.persistence;
import java.util.Iterator;

public final class PEngine implements Runnable
{
	private static final class NanoOp
	{
		MicroOp microOp;
		long index;
	}

	private static final class BytesMicroOp
		extends MicroOp
	{
		int count;
		int segmentOffset;  //op offset from segment head

		byte getHeader()
		{
			return 0;
		}

		long getCount()
		{
			return (long) this.count;
		}

		int fileSize()
		{
			// Header: 1 tag byte, 8-byte index and 8-byte count, plus one byte per payload byte.
			// For example, count 40 gives 57.
			return 17 + this.count;
		}

		void write(PEngine engine)
		{
			engine.putByte((byte) 0);
			engine.putLong(this.index);
			engine.putLong((long) this.count);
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
			return (long) this.references.length;
		}

		int fileSize()
		{
			// 17-byte header plus 8 bytes per reference id. For example, 3 references give 41.
			return 17 + 8*this.references.length;
		}

		void split(int maxFrontSize)
		{
			//TODO: Split this microop.
			throw new RuntimeException("medium/large reference spaces not implemented");
		}

		void write(PEngine engine)
		{
			engine.putByte((byte) 1);
			engine.putLong(this.index);
			engine.putLong((long) this.references.length);
			for (int i = 0; i < this.references.length; ++i)
			{
				PObject r = this.references[i];
				if (r != null)
				{
					engine.putLong(r.id);
				}
				else
				{
					// A null reference is stored as id 0, so the count and size stay fixed.
					engine.putLong(0L);
				}
			}
		}
	}

	static class MicroOp
	{
		long index; //absolute from the beginning of the object
		int nanoCount;
		MicroOp prev; //sibling list with unique op
		MicroOp next; //sibling list with unique op
		ObjectOp op;
		
		byte getHeader()
		{
			return 0;
		}

		long getCount()
		{
			return 0;
		}

		int fileSize()
		{
			return 17;
		}

		void split(int maxFrontSize)
		{
		}

		void write(PEngine engine)
		{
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
			this.forget(9);
		}

		boolean write(PEngine engine)
		{
			engine.reserve(9);
			engine.putByte((byte) 2);
			engine.putLong(this.objectID);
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
			// The record stays counted until every segment that depends on it has been cleaned up.
			--this.segmentDependencies;
			if (this.segmentDependencies == 0)
			{
				this.forget(9);
			}
		}

		boolean write(PEngine engine)
		{
			engine.reserve(9);
			engine.putByte((byte) -122);
			engine.putLong(this.txid);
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
			--this.segmentDependencies;
			if (this.segmentDependencies == 0)
			{
				this.forget(9);
			}
		}

		boolean write(PEngine engine)
		{
			engine.reserve(9);
			engine.putByte((byte) -123);
			engine.putLong(this.txid);
			return false;
		}
	}

	static final class PrepareOp
		extends Op
	{
		PTransaction trans;
		byte[] transInfo;

		int fileSize()
		{
			// 1 tag byte, 8-byte txid and 4-byte length, followed by the info bytes. Null info
			// writes length 0, the same size as an empty array.
			int n = 13;
			if (this.transInfo != null)
				n += this.transInfo.length;
			return n;
		}

		boolean write(PEngine engine)
		{
			engine.reserve(this.fileSize());
			engine.putByte((byte) -124);
			engine.putLong(this.trans.txid);
			if (this.transInfo != null)
			{
				engine.putInt(this.transInfo.length);
				engine.putBytes(this.transInfo);
			}
			else
			{
				engine.putInt(0);
			}
			return false;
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

		/**
		 * This unlinks from the object's op ring. The op must be attached, because oPrev and oNext
		 * are nulled afterwards.
		 */
		final void detachFromObject()
		{
			ObjectOp prev = this.oPrev;
			ObjectOp next = this.oNext;
			prev.oNext = next;
			next.oPrev = prev;
			this.oPrev = null;
			this.oNext = null;
		}
		
		void free()
		{
			//TODO: Cleanup the micro-ops.
			this.detachFromObject();
			this.forget(this.fileSize, 10);
		}
	}
	
	private static class SliceOp
	{
		SliceOp sPrev; //sibling list (of slice)
		SliceOp sNext; //sibling list (of slice)
		
		boolean rewrite(PEngine engine, Slice slice)
		{
			return false;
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
	
	static final class CommitRequest
		extends TransactedRequest
	{
		void process(PEngine engine)
		{
			engine.process(this);
		}
	}

        private static final boolean DISABLE_NEW_CODE;
	
	private static final Segment END_OF_SEGMENT_LIST = new Segment(-1, null);
	private static PObject END_OF_OBJECT_LIST = new PObject();
	
	private PObject morgue = END_OF_OBJECT_LIST;
	private PObject crypt = null;
	
	boolean startingUp;
	LongMap id2transaction;
	LongMap id2cryptObject;
	
	private Segment currentSegment;
	private Slice currentSlice;
	
	private void decRefs(PObject.ReferenceSet rs)
	{
		Iterator iter = rs.nanoOps.iterator();
    		
		if (!iter.hasNext())
		{
			return;
		}
    	
		NanoOp nanoOp2 = (NanoOp) iter.next();
		for (;;)
		{
			NanoOp nanoOp1 = nanoOp2;
			
    			if (iter.hasNext())
			{
    				nanoOp2 = (NanoOp) iter.next();
    			}
    			else
    			{
    				nanoOp2 = null;
    			}
			MicroOp microOp1 = nanoOp1.microOp;
			if (microOp1 instanceof ReferencesMicroOp)
			{
				ReferencesMicroOp refsOp = (ReferencesMicroOp) microOp1;
				PObject[] refs = refsOp.references;
    				int end = refs.length;
    				if (nanoOp2 != null)
    				{
    					// A nano op covers the micro op's entries from its own index up to the
    					// next nano op's index, clipped to the array. For example, micro index 100
    					// with 10 refs, nano at 103 and next at 106, gives refs[3..5].
    					long nextStart = nanoOp2.index - microOp1.index;
    					if (end > nextStart)
    					{
    						end = (int) nextStart;
    					}
    				}
    				int start = (int) (nanoOp1.index - microOp1.index);
    				for (int i = start; i < end; ++i)
    				{
    					PObject obj = refs[i];
    					if (obj != null)
    					{
    						if (--obj.referenceCount == 0)
    						{
    							this.registerDeath(obj);
    						}
    					}
    				}
			}
    		
    			if (nanoOp2 == null)
    			{
     				return;
    			}
		}
	}
    
	private void freeRefOps(PObject.ReferenceSet rs)
	{
    		Iterator iter = rs.nanoOps.iterator();
    		if (!iter.hasNext())
    		{
    			return;
    		}

    		NanoOp nanoOp1 = (NanoOp) iter.next();
    		while (nanoOp1 != null)
    		{
			MicroOp microOp1 = nanoOp1.microOp;
			NanoOp nanoOp2;
    			if (iter.hasNext())
			{
    				nanoOp2 = (NanoOp) iter.next();
    			}
    			else
    			{
    				nanoOp2 = null;
    			}
			int size = 17;
			if (microOp1 instanceof ReferencesMicroOp)
			{
				ReferencesMicroOp refsOp = (ReferencesMicroOp) microOp1;
				int end = refsOp.references.length;
    				if (nanoOp2 != null)
    				{
    					long n = nanoOp2.index - microOp1.index;
    					if (end > n)
					{
						end = (int) n;
					}
    				}
				int start = (int) (nanoOp1.index - microOp1.index);
				// Each covered reference adds 8 bytes to the 17-byte header. For example, 3
				// references free 41 bytes of segment utilization.
				size += 8L*(end - start);
			}
			ObjectOp object = microOp1.op;
			Segment segment =  object.slice.block.segment;
			segment.decUtilization(size);
			--microOp1.nanoCount;
			// Once no nano op uses the micro op, it is unlinked from its sibling ring. If prev ==
			// next, the ring is down to one node and the owning object op is freed.
			if (microOp1.nanoCount == 0)
			{
				MicroOp prev = microOp1.prev;
				MicroOp next = microOp1.next;
				prev.next = next;
				next.prev = prev;
				if (prev == next)
				{
					object.free();
				}
			}
    			nanoOp1 = nanoOp2;
    		}
	}

    	private void freeByteOps(PObject.ByteSet bs)
    	{
    		Iterator iter = bs.nanoOps.iterator();
    		if (!iter.hasNext())
    		{
    			return;
    		}
    		
    		NanoOp nanoOp1 = (NanoOp) iter.next();
    		while (nanoOp1 != null)
    		{
    			MicroOp microOp1 = nanoOp1.microOp;
    			NanoOp nanoOp2;
    			if (iter.hasNext())
    			{
    				nanoOp2 = (NanoOp) iter.next();
    			}
    			else
    			{
    				nanoOp2 = null;
    			}
			int size = 17;
			if (microOp1 instanceof BytesMicroOp)
    			{
				BytesMicroOp bytesOp = (BytesMicroOp) microOp1;
    				int end = bytesOp.count;
    				if (nanoOp2 != null)
    				{
    					long n = nanoOp2.index - microOp1.index;
    					if (end > n)
    					{
    						end = (int) n;
    					}
    				}
				int start = (int) (nanoOp1.index - microOp1.index);
    				// Each covered payload byte adds one byte to the 17-byte header. For example,
    				// start 2 and end 12 free 27 bytes.
    				size += end - start;
    			}
    			ObjectOp object = microOp1.op;
    			Segment segment = object.slice.block.segment;
    			segment.decUtilization(size);
    			--microOp1.nanoCount;
    			if (microOp1.nanoCount == 0)
    			{
    				MicroOp prev = microOp1.prev;
    				MicroOp next = microOp1.next;
    				prev.next = next;
    				next.prev = prev;
    				if (prev == next)
    				{
    				     object.free();
    				}
    	    		}
    			nanoOp1 = nanoOp2;
    		}
    	}
	
	private void processDead()
	{
		while (this.morgue != END_OF_OBJECT_LIST)
		{
			PObject obj = this.morgue;
			// The object is popped before its ops are released. The list ends at the
			// END_OF_OBJECT_LIST sentinel, not null.
			this.morgue = obj.tNext;
			// The op that represents the object in the crypt: the first completed op if there is one,
			// otherwise the first transacted op.
			ObjectOp cos = obj.cos;
			// Chosen before the free calls below, which detach ops from the object's rings.
			ObjectOp oop = (cos != null && cos.oNext != cos ? cos.oNext : obj.tos.oNext);

			PObject.ReferenceSet crs = obj.crs;
			this.decRefs(crs);
    			this.freeRefOps(crs);
			obj.crs = null;

			PObject.ReferenceSet trs = obj.trs;
			if (trs != null)
			{
				this.decRefs(trs);
				this.freeRefOps(trs);
	    			obj.trs = null;
			}

			PObject.ByteSet cbs = obj.cbs;
			this.freeByteOps(cbs);
    			obj.cbs = null;

			PObject.ByteSet tbs = obj.tbs;
			if (tbs != null)
			{
				this.freeByteOps(tbs);
    				obj.tbs = null;
			}

			if (cos.oPrev != cos)
			{
				ObjectOp objectOp = cos.oPrev;
				objectOp.free();
			}

			ObjectOp tos = obj.tos;
			if ((tos != null) && (tos.oPrev != tos))
			{
				ObjectOp objectOp = tos.oPrev;
				objectOp.free();
			}

		// Append that op to its slice's crypt list and the object to the engine's crypt list.
    			obj.cos = oop;
    			Slice slice = oop.slice;
    			SliceOp op1 = slice.crypt;
    			if (op1 == null)
    			{
				slice.crypt = oop;
				oop.sPrev = oop;
				oop.sNext = oop;
    			}
    			else
    			{
				SliceOp op0 = op1.sPrev;
				op0.sNext = oop;
				oop.sPrev = op0;
				oop.sNext = op1;
				op1.sPrev = oop;
    			}
    	    		// crypt is a circular list through tPrev/tNext. Appending means inserting just
    	    		// before the head.
    	    		if (this.crypt == null)
			{
    				obj.tPrev = obj;
    				obj.tNext = obj;
    				this.crypt = obj;
			}
			else
			{
				PObject obj0 = this.crypt.tPrev;
    				obj0.tNext = obj;
    				obj.tPrev = obj0;
    				obj.tNext = this.crypt;
    				this.crypt.tPrev = obj;
			}
    			if (this.startingUp)
    			{
    					if (id2cryptObject == null)
    						System.out.println("id2cryptObject is null");
    					if (obj == null)
    						System.out.println("obj is null");
    					this.id2cryptObject.put(obj.id, obj);
    			}
		}
	}

	private void obituaryCore(PObject obj)
	{
		ObjectOp cos = obj.cos;
		Slice cosSlice = cos.slice;
		// end != -1 is the same test writeObituaries uses before writing the 9-byte obituary
		// record, and those 9 bytes are accounted here.
		if (cosSlice.end != -1)
		{
			ObituaryOp op = null;
			Slice slice = this.currentSlice;
			if (cosSlice != slice)
			{
				Segment segment = cosSlice.block.segment;
				if (segment != this.currentSegment)
				{
					// The slice sits in another segment, so the obituary is queued on that
					// segment's cleanup list. ObituaryOp.cleanup forgets the 9 bytes there.
					op = new ObituaryOp(obj.id);
					segment.cleanupList.add(op);
					op.addTo(slice);
				}
				else
				{
					slice.needsSegmentCleanup = true;
				}
			}
			// The obituary is in the current slice, or in the current segment, so its 9 bytes are
			// counted as forgotten in the current slice now.
			if (op == null)
			{
				slice.addForgotten(9);
			}
		}
		SliceOp prev = cos.sPrev;
		SliceOp next = cos.sNext;
		prev.sNext = next;
		next.sPrev = prev;
		Slice slice = cos.slice;
		// When the head is removed, the head moves to the successor, or becomes null if it was the
		// only element.
		if (slice.crypt == cos)
		{
			if (next == cos)
			{
				slice.crypt = null;
			}
			else
			{
				slice.crypt = next;
			}
		}
		PObject prevObj = obj.tPrev;
		PObject nextObj = obj.tNext;
		prevObj.tNext = nextObj;
		nextObj.tPrev = prevObj;
		if (this.crypt == obj)
		{
			if (nextObj == obj)
			{
				this.crypt = null;
			}
			else
			{
				this.crypt = nextObj;
			}
		}
	}

	private void writeObituaries()
	{
		// Each pass ends in obituaryCore, which unlinks obj from crypt, so the loop runs until the
		// list is empty.
		while (this.crypt != null)
		{
			PObject obj = this.crypt;
			ObjectOp cos = obj.cos;
			if (cos.slice.end != -1)
			{
				this.reserve(9);
				this.putByte((byte) 2);
				this.putLong(obj.id);
			}
			this.obituaryCore(obj);
		}
	}
	private void process(RollbackRequest request)
	{
    		if (DISABLE_NEW_CODE)
    		{
			this.reserve(9);
			this.putByte((byte) -122);
			this.putLong(request.trans.txid);
			return;
    		}
    		this.invariantHook();
		PTransaction trans = request.trans;
		PendingOp opList = trans.pendingOpList;
		// With no prepare and no pending ops, nothing is written and no state changes.
		if ((trans.prepareOp == null) && (opList.tNext == opList))
		{
			return;
		}
		// Record layout: 1 tag byte plus the 8-byte txid, which gives 9 reserved bytes.
		this.reserve(9);
		this.putByte((byte) -122);
		this.putLong(trans.txid);

		this.rollbackCore(trans);
			
		// Objects killed by the rollback go through processDead into crypt, and their obituaries
		// are written after the rollback record.
		this.writeObituaries();
		this.invariantHook();
	}

	private void rollbackCore(PTransaction trans)
	{
		PendingOp opList = trans.pendingOpList;
		PrepareOp prepareOp = trans.prepareOp;
		PObject sentinel = trans.enlistedObjectList;
		PObject obj = sentinel.tNext;
		PObject nextObj;
		while (obj != sentinel)
		{
			nextObj = obj.tNext;				
			// Undo root changes: a root without holdRoot loses the reference the flag held, and
			// holdRoot on a non-root brings the root flag back.
			if (obj.root)
			{
				if (!obj.holdRoot)
				{
					if (--obj.referenceCount == 0)
					{
						this.registerDeath(obj);
					}
				}
			}
			else if (obj.holdRoot)
			{
				obj.root = true;
				obj.holdRoot = false;
			}
			obj = nextObj;
		}
		
		Slice ownerSlice = this.currentSlice;
		Segment ownerSegment = this.currentSegment;
		RollbackOp rollback = null;
		Segment segmentListHead = END_OF_SEGMENT_LIST;

		if (prepareOp != null)
		{
			if (prepareOp.slice != ownerSlice)
			{
				Segment segment = prepareOp.slice.block.segment;
				if (segment == ownerSegment)
				{
					ownerSlice.needsSegmentCleanup = true;
				}
				else
				{
					rollback = new RollbackOp(trans.txid);
					// The prepare's segment is linked first. Its mark becomes non-null here, so
					// the pending-op loop skips it.
					segment.mark = segmentListHead;
					segmentListHead = segment;
					// One dependency per foreign segment. RollbackOp.cleanup forgets its 9 bytes
					// only when the last of these segments has been cleaned.
					rollback.segmentDependencies = 1;
					segment.cleanupList.add(rollback);
				}
			}
			prepareOp.forget(prepareOp.fileSize());
		}

		PendingOp op = opList.tNext;
		while (op != opList)
		{
			if (op.slice != ownerSlice)
			{
				Segment segment = op.slice.block.segment;
				if (segment == ownerSegment)
				{
					ownerSlice.needsSegmentCleanup = true;
				}
				else
				{
					// segment.mark doubles as an intrusive list of the segments already holding
					// this rollback, so each foreign segment gets the op and one dependency only
					// once. This needs every mark to be null on entry, which the reset loop
					// further down restores.
					if (segment.mark == null)
					{
						if (rollback == null)
						{
							rollback = new RollbackOp(trans.txid);
						}
						segment.mark = segmentListHead;
						segmentListHead = segment;
						++rollback.segmentDependencies;
						segment.cleanupList.add(rollback);
					}
				}
			}
			op.dependencyProcessed = true;
 			op = op.tNext;
		}
		
		obj = sentinel.tNext;
		while (obj != sentinel)
		{
			ObjectOp cos = obj.cos;
			// An empty committed-op ring means the object has no committed state, so rolling back
			// the transaction kills it.
			if (cos.oNext == cos)
			{
				// tNext also links the morgue (see processDead), so the successor is read before
				// registerDeath.
				nextObj = obj.tNext;
				this.registerDeath(obj);
			}
			else
			{
				if (obj.tbs != null)
				{
					this.freeByteOps(obj.tbs);
					obj.tbs = null;
				}
				
				if (obj.trs != null)
				{
					this.decRefs(obj.trs);
					this.freeRefOps(obj.trs);
	    				obj.trs = null;
				}
				
	    			ObjectOp oop = obj.tos.oPrev;
				if (oop != obj.tos)
				{
					oop.free();
				}				
				obj.tos = null;
					
				nextObj = obj.tNext;
				obj.tPrev = null;
				obj.tNext = null;
			}
			obj = nextObj;
		}

		this.processDead();

		op = opList.tNext;
		while (op != opList)
		{
			ObjectOp prev = op.oPrev;
			ObjectOp next = op.oNext;
			if (prev == next)
			{
				op.slice.obsoletePendingOps = null;
			}
			else
			{
				prev.oNext = next;
				next.oPrev = prev;
			}
 			op = op.tNext;
		}
		// With no foreign segment waiting, the 9-byte rollback record is counted as forgotten in
		// the owner slice right away.
		if (rollback == null)
		{
			ownerSlice.addForgotten(9);
		}
		else
		{
			// The marks are cleared so that the next rollback again sees null in every segment.
			Segment segment = segmentListHead;
			while (segment != END_OF_SEGMENT_LIST)
			{
				Segment tail = segment.mark;
				segment.mark = null;
				segment = tail;
			}
			rollback.addTo(ownerSlice);
		}
		
		// The transaction map is only kept up to date during startup.
		if (this.startingUp)
		{
			this.id2transaction.remove(trans.txid);
		}
	}

	private void write(CommitRequest request)
	{
		this.reserve(9);
		this.putByte((byte) -123);
		this.putLong(request.trans.txid);
	}
    	
    	private void process(CommitRequest request)
    	{
    		if (DISABLE_NEW_CODE)
    		{
    			this.write(request);
    			return;
    		}
    		
	    	this.invariantHook();
		PTransaction trans = request.trans;
		PendingOp opList = trans.pendingOpList;
		// Same early exit as rollback: an empty transaction writes no record.
		if ((trans.prepareOp == null) && (opList.tNext == opList))
		{
			// The transaction made no persistent state changes.
			return;
		}
			
		// Construct the commit operation:
		CommitOp commitOp = new CommitOp(trans.txid);
		// The commit record is written before commitCore; obituaries follow it.
		commitOp.write(this);
			
		this.commitCore(commitOp, request.trans);
		this.writeObituaries();
		this.invariantHook();
	}

}
