package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.j2ee.jms.util.Codec;

final class TextMessageImpl extends MessageImpl implements TextMessage {

	public void setText(String string) throws JMSException {
		// Writable only in BODY_READ_WRITE. clearBody sets that state, and a decoded body sets
		// BODY_READ_ONLY.
		if ((flags&BODY_MASK)!= BODY_READ_WRITE) {
			throw messageNotWriteable();
		}
		data = string;
	}

	public String getText() throws JMSException {
		return data;
	}

	public void clearBody() throws JMSException {
		flags=flags &~ BODY_MASK | BODY_READ_WRITE;
		data = null;
	}

	boolean getBody(byte[] b,int i,int end) {
		// An empty body decodes as null text; a decoded body is read-only either way.
		if(i==end){
			data = null;
			flags=flags &~ BODY_MASK | BODY_READ_ONLY;
			return true;
		}
		Codec.GetTarget target=new Codec.GetTarget();
		// Decoding fails unless the string fills the whole range up to end.
		if(Codec.getString(b,i,end,target) && target.size==end-i){
			data=target.stringValue;
			flags=flags &~ BODY_MASK | BODY_READ_ONLY;
			return true;
		}else return false;
	}

	int putBody(byte[] b,int i) {
		// Null text takes zero bytes, and getBody reads that back as null.
		return data==null?0:Codec.putString(b,i,data);
	}

	int sizeofBody() {
		return data==null?0:Codec.sizeofString(data);
	}

	void makeSendCloneBody(MessageImpl clone) {
		TextMessageImpl c=(TextMessageImpl)clone;
		c.data=data;
	}

	MessageImpl newInstance() {
		return new TextMessageImpl();
	}

	// Other methods:

	private String data;

	TextMessageImpl(){
		flags|=TEXT_MESSAGE_TYPE;
	}
}
