/*
 * A temporary queue that is identified only by a connection id and a destination id. Custom
 * serialization writes just those two longs.
 */
package oracle.j2ee.jms;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class TempQueue extends TempQueueBase implements Serializable {

	TempQueue(long connectionID,long destinationID){
		this.connectionID=connectionID;
		this.destinationID=destinationID;
	}

	//For serialization:

	private void writeObject(ObjectOutputStream out)
	throws IOException {
	  out.writeLong(connectionID);
	  out.writeLong(destinationID);
	}

	/**
	 * Reads in the same order writeObject wrote: connection id, then destination id.
	 */
	private void readObject(ObjectInputStream in)
	throws java.io.IOException, java.lang.ClassNotFoundException {
	  connectionID=in.readLong();
	  destinationID=in.readLong();
	}
}
