/*
 * Client side of a socket protocol that carries JMS connection, session, producer, consumer,
 * browser, listener and XA operations to a server and returns its results. The constructor opens
 * the socket and object streams, and registerConnection must succeed next, because its reply
 * becomes the connectionToken that later connection-level requests send. Every request method
 * writes an int opcode from the constants below, then tokens and arguments, flushes, and calls
 * verifyResponse, which reads a status string and rethrows a serialized server exception when the
 * status starts with ERROR; any further reply data is read after it. Replies hand back tokens for
 * sessions, producers, consumers, browsers, listeners and XA resources, which callers pass into
 * later requests. The request methods are synchronized, so the shared streams carry one request
 * and its reply at a time.
 */
package oracle.j2ee.jms;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageListener;
import javax.jms.MessageNotReadableException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import oracle.j2ee.jms.util.Codec;

public class TCP0RemoteConnection
{
    /**
     * Size in bytes given to the socket's send buffer in initializeTCPConnection.
     */
    public static final int BUFSIZE             = 8192;
    /**
     * Status strings at the start of each reply: a reply whose status starts with ERROR is
     * followed by a serialized exception, and a status of NULL tells receive, nextElement and the
     * listener checks that no message or exception follows.
     */
    public static final String OK               = "OK";
    public static final String ERROR            = "ERROR";
    public static final String NULL             = "NULL";

    /**
     * Kind codes passed as the object argument of close, createSession, commit,
     * getMessageSelector, getQueue, getTopic and createBrowser; close compares its argument
     * against CONNECTION.
     */
    public static final int BROWSER                          = 50;
    public static final int CONNECTION                       = 51;
    public static final int QUEUE_CONNECTION                 = 52;
    public static final int TOPIC_CONNECTION                 = 53;
    public static final int XA_CONNECTION                    = 54;
    public static final int XA_QUEUE_CONNECTION              = 55;
    public static final int XA_TOPIC_CONNECTION              = 56;
    public static final int CONSUMER                         = 57;
    public static final int PRODUCER                         = 58;
    public static final int SESSION                          = 59;
    public static final int XASESSION                        = 60;
    public static final int QUEUE_SESSION                    = 61;

    /**
     * Opcodes: each request begins with one of these ints. The fields that follow depend on the
     * opcode and go in the order the matching method below writes them.
     */
    public static final int REGISTER_CONNECTION		       	 = 100;
    public static final int GET_CLIENT_ID 	       	         = 110;
    public static final int SET_CLIENT_ID 	       	         = 120;
    public static final int START_CONNECTION   		         = 130;
    public static final int STOP_CONNECTION    		         = 140;
    public static final int SET_EXCEPTION_LISTENER           = 142;
    public static final int CHECK_EXCEPTION_LISTENER         = 143;
    public static final int GET_META_DATA                    = 145;
    public static final int CLOSE         		             = 150;

    /* The following Constants are for the session */

    public static final int CREATE_SESSION                   = 1000;
    public static final int GET_SESSION                      = 1005;
    public static final int COMMIT      		             = 1020;
    public static final int GET_ACKNOWLEDGE_MODE    		 = 1030;
    public static final int GET_MESSAGE_LISTENER  		     = 1040;
    public static final int GET_TRANSACTED                   = 1050;
    public static final int ACKNOWLEDGE                      = 1055;
    public static final int RECOVER                          = 1060;
    public static final int ROLLBACK       		             = 1070;
    public static final int SET_MESSAGE_LISTENER  		     = 1080;
    public static final int UNSUBSCRIBE  		             = 1090;
    public static final int GET_XA_RESOURCE                  = 1095;
    public static final int CREATE_PRODUCER                  = 1100;
    public static final int CREATE_CONSUMER                  = 1120;
    public static final int CREATE_QUEUE                     = 1125;
    public static final int CREATE_TOPIC                     = 1130;
    public static final int CREATE_TEMPORARY_QUEUE           = 1135;
    public static final int CREATE_TEMPORARY_TOPIC           = 1140;
    public static final int DELETE_TEMPORARY_QUEUE           = 1145;
    public static final int DELETE_TEMPORARY_TOPIC           = 1150;

    /* The following Constants are for the Producer */

    public static final int GET_QUEUE                        = 2000;
    public static final int GET_TOPIC                        = 2004;
    public static final int GET_NO_LOCAL                     = 2008;
    public static final int CREATE_SENDER                    = 2010;
    public static final int CREATE_RECEIVER                  = 2015;
    public static final int CREATE_BROWSER                   = 2018;
    public static final int CREATE_PUBLISHER                 = 2020;
    public static final int CREATE_SUBSCRIBER                = 2025;

    public static final int GET_DELIVERY_MODE                = 2030;
    public static final int GET_DESTINATION                  = 2040;
    public static final int GET_DISABLE_MESSAGE_ID           = 2050;
    public static final int GET_DISABLE_MESSAGE_TIMESTAMP    = 2060;
    public static final int GET_PRIORITY                     = 2070;
    public static final int GET_TIME_TO_LIVE                 = 2080;
    public static final int SET_DELIVERY_MODE                = 2090;
    public static final int SET_DESTINATION                  = 2100;
    public static final int SET_DISABLE_MESSAGE_ID           = 2110;
    public static final int SET_DISABLE_MESSAGE_TIMESTAMP    = 2120;
    public static final int SET_PRIORITY                     = 2135;
    public static final int SET_TIME_TO_LIVE                 = 2140;


    /* The following Constants are for consumers, browsers and message listeners */

    public static final int GET_MESSAGE_SELECTOR             = 3000;
    public static final int GET_ENUMERATION                  = 3005;
    public static final int HAS_MORE_ELEMENTS                = 3007;
    public static final int NEXT_ELEMENT                     = 3008;
    public static final int SEND                             = 3010;
    public static final int RECEIVE                          = 3015;
    public static final int CHECK_MESSAGE_LISTENER           = 3020;
    public static final int STOP_MESSAGE_LISTENER            = 3025;

    /* The following Constants are for the XAResource */

    public static final int IS_SAME_RM                       = 4000;
    public static final int RM_START                         = 4005;
    public static final int SET_TRANSACTION_TIMEOUT          = 4010;
    public static final int RM_ROLLBACK                      = 4015;
    public static final int RM_RECOVER                       = 4020;
    public static final int RM_PREPARE                       = 4025;
    public static final int GET_TRANSACTION_TIMEOUT          = 4030;
    public static final int FORGET                       = 4035;
    public static final int END                       = 4040;
    public static final int RM_COMMIT                       = 4045;

    /* The following is for maintaining the connection */


    String connectionToken;
    /**
     * Set true only after both object streams exist, and set false at the start of
     * shutdownConnection; throwJMSException reads it to report failures on a closed connection as
     * javax.jms.IllegalStateException.
     */
    private boolean connectionOpen = false;
    /**
     * Both streams are shared by every request method, and the methods' synchronization keeps one
     * thread's request and reply from interleaving with another's.
     */
    private ObjectInputStream oinp;
    private ObjectOutputStream oout;
    private int port;
    private Socket socket = null;
    private InetAddress addr;

    /**
     * Connects at once, but the object is ready for connection-level requests only after
     * registerConnection has stored connectionToken.
     */
    public TCP0RemoteConnection(InetAddress addr, int port) throws JMSException
    {
        this.addr = addr;
        this.port = port;

        initializeTCPConnection();
     }

    private void initializeTCPConnection() throws JMSException
    {
        try
        {
            // If this line throws, socket stays null, so the catch below skips shutdownConnection
            // and only wraps the cause.
            socket = new Socket(addr, port);

            // The receive buffer keeps the system's size: one of BUFSIZE, set after connecting,
            // gives a window below a loopback segment, and a large reply then comes ~64 KB a second.
            socket.setSendBufferSize(BUFSIZE);
            // a request's block header and data go as they are flushed, not after a delayed ack
            socket.setTcpNoDelay(true);

            // The ObjectInputStream constructor reads the stream header the server writes, so this
            // call waits until the server has created its output stream; the client's own header
            // goes out when oout is created next.
            oinp = new ObjectInputStream(socket.getInputStream());
            oout = new ObjectOutputStream(socket.getOutputStream());
            connectionOpen = true;
        }
        catch (Exception ex)
        {
            // connectionOpen is false on every path into this catch, so throwJMSException reports
            // any setup failure as a javax.jms.IllegalStateException with the message connection
            // closed and the cause linked.
            if (socket != null)
            {
                shutdownConnection();
            }
            throwJMSException("initializeTCPConnection",ex);
        }
    }

    /**
     * Clears connectionOpen first, so a failure while closing, and any later request failure on
     * the closed streams, is reported as connection closed. The nested finally still closes the
     * input stream and socket when closing the output stream throws, and that IOException then
     * reaches the catch below.
     */
    synchronized void shutdownConnection() throws JMSException
    {
        try
        {
            connectionOpen = false;
            // A failed connect may leave either stream null; the socket is closed in any case.
            try
            {
                if (oout != null)
                    oout.close();
            }
            finally
            {
                if (oinp != null)
                    oinp.close();
                socket.close();
            }
        }
        catch(IOException ioex)
        {
            throwJMSException("shutdownConnection",ioex);
        }
    }

    /**
     * Always throws, so a caller's fallback return after its catch blocks is never reached on
     * failure. On an open connection it keeps the IllegalStateException kind of the cause,
     * replaces the message with msg and links ex; for example an EOFException while reading a
     * reply becomes JMSException("verifyResponse") with the EOFException linked.
     */
    private void throwJMSException(String msg, Exception ex) throws JMSException
    {
       if (connectionOpen == false)
       {
           javax.jms.IllegalStateException isex = new javax.jms.IllegalStateException("connection closed");
           isex.setLinkedException(ex);
           throw isex;
       }
       JMSException jmsex = null;
       if (ex != null)
       {
          if (ex instanceof javax.jms.IllegalStateException)
          {
             jmsex = new javax.jms.IllegalStateException(msg);
          }
          else
             jmsex = new JMSException(msg);
       }
       else
          jmsex = new JMSException(msg);
       jmsex.setLinkedException(ex);
       throw jmsex;
    }

    /**
     * Null until registerConnection succeeds.
     */
    String getConnectionToken()
    {
        return connectionToken;
    }

    boolean isOpen()
    {
        return connectionOpen;
    }

    InetAddress getAddr()
    {
        return addr;
    }

    int getPort()
    {
        return port;
    }

    /**
     * writeUTF cannot send null, so optional strings go out as the empty string; unfold maps them
     * back on replies.
     */
    public static  String fold(String v){
	return v == null ? "" : v;
    }

    /**
     * Maps null, empty and whitespace-only text to null and otherwise returns v untrimmed: "  "
     * gives null, while " a " stays " a ".
     */
    public static String unfold(String v){
	return isNull(v) || isNull(v.trim()) ? null : v;
    }

    /**
     * Only null and the empty string count here; whitespace does not, which is why unfold also
     * tests the trimmed value.
     */
    public static boolean isNull(String v){
	return v == null || v.equals("");
    }

    /**
     * Reads the status string that starts every reply and returns it, so callers use it as a new
     * token or compare it with NULL. JMS exceptions sent after an ERROR status are rethrown as
     * sent, keeping their subtype. When callShutdown is true the finally block closes the
     * connection after the reply, even when the reply was an error.
     */
    private String verifyResponse(boolean callShutdown) throws JMSException
    {
        String response = null;
        try
        {
            // startsWith rather than equals, so any status carrying the ERROR prefix counts as a
            // failure.
            if ((response=oinp.readUTF()).startsWith(ERROR))
            {
                Exception ex = (Exception)oinp.readObject();
                if (ex instanceof javax.jms.IllegalStateException)
                {
                		throw (javax.jms.IllegalStateException)ex;
                }
                if (ex instanceof InvalidDestinationException)
                {
                    throw (InvalidDestinationException)ex;
                }
                if (ex instanceof InvalidSelectorException)
                {
                    throw (InvalidSelectorException)ex;
                }
                if (ex instanceof JMSException)
                {
                    throw (JMSException)ex;
                }
                // A non-JMS exception is not linked; only its message text reaches the caller.
                throw new JMSException(ex.getMessage());
            }

        }
        catch(IOException ioex)
        {
            // This runs before the finally block, while connectionOpen may still be true, so an
            // I/O error here gives a plain JMSException even when callShutdown then closes the
            // connection.
            throwJMSException("verifyResponse",ioex);
        }
        catch(ClassNotFoundException cnfex)
        {
            throwJMSException("verifyResponse",cnfex);
        }
        finally
        {
           if (callShutdown == true)
                shutdownConnection();
        }
        return response;
    }

    /**
     * Registers without credentials; fold sends both as empty strings.
     */
    synchronized String registerConnection(ConnectionFactoryBase cf, String command)
       throws JMSException
    {
       return registerConnection(cf, command, null, null);
    }

    /**
     * The reply status becomes connectionToken, which getClientID, setClientID, startConnection,
     * stopConnection, getMetaData, createSession and setExceptionListener send, so this must
     * succeed before any of them is called.
     */
    synchronized String registerConnection(ConnectionFactoryBase cf,
					   String command,
					   String userName,
					   String password)
	throws JMSException
    {
        try
        {
            oout.writeInt(REGISTER_CONNECTION);
            oout.writeUTF(command);
            // The factory travels by Java serialization, so it and every field it serializes must
            // be serializable, or writeObject throws an IOException that is reported as a
            // JMSException.
            oout.writeObject(cf);
	    oout.writeUTF(fold(userName));
	    oout.writeUTF(fold(password));
            oout.flush();

            connectionToken = verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("registerConnection",ioex);
        }
        return connectionToken;
    }

    /**
     * The client ID arrives as a string after the status; empty or blank text is returned as null
     * through unfold.
     */
    synchronized String getClientID() throws JMSException
    {
        String clientID = null;
        try
        {
            oout.writeInt(GET_CLIENT_ID);
            oout.writeUTF(connectionToken);
            oout.flush();
            verifyResponse(false);
            clientID = unfold(oinp.readUTF());
        }
        catch(IOException ioex)
        {
            throwJMSException("getClientID ",ioex);
        }
        return clientID;
    }

    /**
     * A null clientID goes out as the empty string.
     */
    synchronized void setClientID(String clientID) throws JMSException
    {
        try
        {
            oout.writeInt(SET_CLIENT_ID);
            oout.writeUTF(connectionToken);
            oout.writeUTF(fold(clientID));
            oout.flush();
            verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("setClientID",ioex);
        }
    }

    /**
     * Only the connection token is sent; success is any status without the ERROR prefix.
     */
    synchronized void startConnection() throws JMSException
    {
        try
        {
            oout.writeInt(START_CONNECTION);
            oout.writeUTF(connectionToken);
            oout.flush();
            verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("startConnection",ioex);
        }
    }

    synchronized void stopConnection() throws JMSException
    {
        try
        {
            oout.writeInt(STOP_CONNECTION);
            oout.writeUTF(connectionToken);
            oout.flush();
            verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("stopConnection",ioex);
        }
    }

    /**
     * One request closes any kind of object, chosen by the kind code and its token. Only when
     * object is CONNECTION does verifyResponse shut the socket and streams after reading the
     * reply, so later requests on this instance fail as connection closed.
     */
    synchronized void close(String token, int object) throws JMSException
    {

        try
        {
            oout.writeInt(CLOSE);
            oout.writeUTF(token);
            oout.writeInt(object);
            oout.flush();
            verifyResponse((object == CONNECTION));
        }
        catch(IOException ioex)
        {
            throwJMSException("close "+object,ioex);
        }
    }

    /**
     * After the status the reply carries seven fields in fixed order: JMS major and minor version
     * as ints, provider name and JMS version as strings, provider major and minor version as ints,
     * and provider version as a string, then a serialized ArrayList of JMSX property names; the
     * reads must keep that order.
     */
    synchronized TCP0ConnectionMetaDataImpl getMetaData() throws JMSException
    {
        TCP0ConnectionMetaDataImpl result = null;
        try
        {
            oout.writeInt(GET_META_DATA);
            oout.writeUTF(connectionToken);
            oout.flush();

            verifyResponse(false);
            int jmsMajorVersion         = oinp.readInt();
            int jmsMinorVersion         = oinp.readInt();
            String jmsProviderName      = oinp. readUTF();
            String jmsVersion           = oinp.readUTF();
            int providerMajorVersion    = oinp.readInt();
            int providerMinorVersion    = oinp.readInt();
            String providerVersion      = oinp.readUTF();

            ArrayList jmsxprops = (ArrayList)oinp.readObject();
            // toArray copies the names, so the enumeration walks a fixed snapshot of the list.
            JMSXEnumeration jmsxPropertyNames = new JMSXEnumeration(jmsxprops.toArray());
            result = new TCP0ConnectionMetaDataImpl(
                                                     jmsMajorVersion,
                                                     jmsMinorVersion,
                                                     jmsProviderName,
                                                     jmsVersion,
                                                     jmsxPropertyNames,
                                                     providerMajorVersion,
                                                     providerMinorVersion,
                                                     providerVersion);

        }
        catch(IOException ioex)
        {
            throwJMSException("getMetaData ",ioex);
        }
        catch(ClassNotFoundException cnfex)
        {
            throwJMSException("createQueue",cnfex);
        }
        return result;
    }

    /**
     * Sends transacted as false and acknowledge mode 0.
     */
    synchronized String createSession(String method, int object) throws JMSException
    {
        return createSession(method, object, false, 0);
    }
    /**
     * object is a kind code and method a name string passed to the server; the status becomes the
     * session token that requests such as commit, createProducer and createConsumer send.
     */
    synchronized String createSession(String method, int object, boolean transacted, int acknowledgement) throws JMSException
    {
        String newSessionToken = null;
        try
        {
            oout.writeInt(CREATE_SESSION);
            oout.writeUTF(connectionToken);
            oout.writeInt(object);
            oout.writeUTF(method);
            oout.writeBoolean(transacted);
            oout.writeInt(acknowledgement);
            oout.flush();
            newSessionToken = verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("createXAQueueSession",ioex);
        }
        return newSessionToken;
    }

    /**
     * The catch of Exception also takes the JMSException verifyResponse throws for an ERROR reply,
     * so server errors reach the caller rewrapped under the message acknowledge with the original
     * linked, unlike most methods here.
     */
    synchronized void acknowledge(String sessionToken) throws JMSException
    {
        try
        {
		oout.writeInt(ACKNOWLEDGE);
		oout.writeUTF(sessionToken);
		oout.flush();
		verifyResponse(false);
		return;
	}
        catch(IOException ioex)
        {
            throwJMSException("acknowledge",ioex);
        }
	catch(Exception ex)
        {
            throwJMSException("acknowledge",ex);
        }
    }


    /**
     * Sends an existing session token and a method name, and returns the status as a token.
     */
    synchronized String getSession(String method, String sessionToken) throws JMSException
    {
        String getSessionToken = null;
        try
        {
            oout.writeInt(GET_SESSION);
            oout.writeUTF(sessionToken);
            oout.writeUTF(method);
            oout.flush();

            getSessionToken = verifyResponse(false);

        }
        catch(IOException ioex)
        {
            throwJMSException("getSession",ioex);
        }
        return getSessionToken;
    }

    /**
     * Carries a kind code along with the session token.
     */
    synchronized void commit(String sessionToken, int object) throws JMSException
    {
        try
        {
            oout.writeInt(COMMIT);
            oout.writeUTF(sessionToken);
            oout.writeInt(object);
            oout.flush();

            verifyResponse(false);

        }
        catch(IOException ioex)
        {
            throwJMSException("commit",ioex);
        }
    }

    /**
     * The destination goes by Java serialization; a null one is written as a null reference, which
     * writeObject permits. The status is the producer token used by the getters, setters and send.
     */
    synchronized String createProducer(String sessionToken, Destination destination) throws JMSException
    {
        String newProducerToken = null;
        try
        {
            oout.writeInt(CREATE_PRODUCER);
            oout.writeUTF(sessionToken);
            oout.writeObject(destination);
            oout.flush();

            newProducerToken = verifyResponse(false);

        }
        catch(IOException ioex)
        {
            throwJMSException("createProducer",ioex);
        }
        return newProducerToken;
    }

    /**
     * Field order after the opcode is session token, method, destination, selector, noLocal, and a
     * null selector goes out empty. The status is the consumer token that receive,
     * getMessageSelector, getNoLocal and setMessageListener take.
     */
    synchronized String createConsumer(String method, String sessionToken, Destination destination, String messageSelector, boolean noLocal)
            throws JMSException
    {
        String newConsumerToken = null;
        try
        {
            oout.writeInt(CREATE_CONSUMER);
            oout.writeUTF(sessionToken);
            oout.writeUTF(method);
            oout.writeObject(destination);
            oout.writeUTF(fold(messageSelector));
            oout.writeBoolean(noLocal);
            oout.flush();

            newConsumerToken = verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("createConsumer",ioex);
        }
        return newConsumerToken;
    }

    /**
     * After the status the server sends the queue as a serialized object, so its class must be
     * loadable here, or the ClassNotFoundException is reported as a JMSException.
     */
    synchronized Queue createQueue(String sessionToken, String name) throws JMSException
    {
        Queue queue=null;
       try
       {
           oout.writeInt(CREATE_QUEUE);
           oout.writeUTF(sessionToken);
	     oout.writeUTF(name);
           oout.flush();

           verifyResponse(false);
           queue = (Queue)oinp.readObject();
       }
       catch(IOException ioex)
       {
           throwJMSException("createQueue",ioex);
       }
       catch(ClassNotFoundException cnfex)
       {
           throwJMSException("createQueue",cnfex);
       }
       return queue;
    }

    /**
     * Mirrors createQueue, with a serialized Topic in the reply.
     */
    synchronized Topic createTopic(String sessionToken, String name) throws JMSException
    {
        Topic topic=null;
       try
       {
           oout.writeInt(CREATE_TOPIC);
           oout.writeUTF(sessionToken);
	    oout.writeUTF(name);
           oout.flush();

           verifyResponse(false);
           topic = (Topic)oinp.readObject();
       }
       catch(IOException ioex)
       {
           throwJMSException("createTopic",ioex);
       }
       catch(ClassNotFoundException cnfex)
       {
           throwJMSException("createTopic",cnfex);
       }
       return topic;
    }

    /**
     * Only the queue's name comes back; it is wrapped in a PermQueue and passed, together with
     * this connection, to TCP0TempQueueImpl.
     */
    synchronized TemporaryQueue createTemporaryQueue(String sessionToken) throws JMSException
    {
       try
       {
           oout.writeInt(CREATE_TEMPORARY_QUEUE);
           oout.writeUTF(sessionToken);
           oout.flush();
           verifyResponse(false);
	    String name = oinp.readUTF();
	    PermQueue tqueue = new PermQueue(name);
	    return new TCP0TempQueueImpl(this,tqueue);
       }
       catch(IOException ioex)
       {
           throwJMSException("createTemporaryQueue",ioex);
       }
       return null;
    }

    /**
     * Mirrors createTemporaryQueue for topics, except that the stack trace is printed before the
     * failure is wrapped.
     */
    synchronized TemporaryTopic createTemporaryTopic(String sessionToken) throws JMSException
    {
       try
       {
           oout.writeInt(CREATE_TEMPORARY_TOPIC);
           oout.writeUTF(sessionToken);
           oout.flush();
           verifyResponse(false);
	    String name = oinp.readUTF();
	    PermTopic topic = new PermTopic(name);
	    return new TCP0TempTopicImpl(this,topic);
       }
       catch(IOException ioex)
       {
           ioex.printStackTrace();
           throwJMSException("createTemporaryTopic",ioex);
       }
       return null;
    }

    /**
     * The queue is named alone, with no session or connection token in the request.
     */
    synchronized void deleteTemporaryQueue(String name) throws JMSException
    {
       try
       {
           oout.writeInt(DELETE_TEMPORARY_QUEUE);
           oout.writeUTF(name);
           oout.flush();

           verifyResponse(false);
       }
       catch(IOException ioex)
       {
           throwJMSException("deleteTemporaryQueue",ioex);
       }
    }

    /**
     * Same request form as deleteTemporaryQueue, for topics.
     */
    synchronized void deleteTemporaryTopic(String name) throws JMSException
    {
       try
       {
           oout.writeInt(DELETE_TEMPORARY_TOPIC);
           oout.writeUTF(name);
           oout.flush();

           verifyResponse(false);
       }
       catch(IOException ioex)
       {
           throwJMSException("deleteTemporaryTopic",ioex);
       }
    }

    /**
     * The mode is the int the server sends after the status.
     */
    synchronized int getAcknowledgeMode(String sessionToken) throws JMSException
    {
        int result = 0;
       try
       {
           oout.writeInt(GET_ACKNOWLEDGE_MODE);
           oout.writeUTF(sessionToken);
           oout.flush();

           verifyResponse(false);
           result = oinp.readInt();
       }
       catch(IOException ioex)
       {
           throwJMSException("getAcknowledgeMode",ioex);
       }
       return result;
    }

    synchronized boolean getTransacted(String sessionToken) throws JMSException
    {
        boolean result = false;
       try
       {
           oout.writeInt(GET_TRANSACTED);
           oout.writeUTF(sessionToken);
           oout.flush();

           verifyResponse(false);
           result= oinp.readBoolean();
       }
       catch(IOException ioex)
       {
           throwJMSException("getTransacted",ioex);
       }
       return result;
    }

    synchronized void recover(String sessionToken) throws JMSException
    {
        try
        {
            oout.writeInt(RECOVER);
            oout.writeUTF(sessionToken);
            oout.flush();
            verifyResponse(false);
            return;
        }
        catch(IOException ioex)
        {
            throwJMSException("recover",ioex);
        }
    }

    /**
     * Unlike commit, no kind code is sent, only the session token.
     */
    synchronized void rollback(String sessionToken) throws JMSException
    {
        try
        {
            oout.writeInt(ROLLBACK);
            oout.writeUTF(sessionToken);
            oout.flush();
            verifyResponse(false);
            return;
        }
        catch(IOException ioex)
        {
            throwJMSException("rollback",ioex);
        }
    }

    /**
     * name identifies the subscription; unlike in createSubscriber it is not folded, so it must
     * not be null.
     */
    synchronized void unsubscribe(String sessionToken, String name) throws JMSException
    {
        try
        {
            oout.writeInt(UNSUBSCRIBE);
            oout.writeUTF(sessionToken);
            oout.writeUTF(name);
            oout.flush();
            verifyResponse(false);
            return;
        }
        catch(IOException ioex)
        {
            throwJMSException("unsubscribe",ioex);
        }
    }

    /**
     * The status is the resource token that the XA methods below take as rmToken.
     */
    synchronized  String getXAResource(String sessionToken) throws JMSException
    {
        String result = null;
        try
        {
            oout.writeInt(GET_XA_RESOURCE);
            oout.writeUTF(sessionToken);
            oout.flush();
            result=verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("getXAResource",ioex);
        }
        return result;
    }

    /**
     * Producer getters and setters share one form: opcode, producer token and, for setters, the
     * new value; getters then read one typed value after the status.
     */
    synchronized int getDeliveryMode(String producerToken) throws JMSException
    {
        int deliveryMode = 0;
        try
        {
            oout.writeInt(GET_DELIVERY_MODE);
            oout.writeUTF(producerToken);
            oout.flush();
            verifyResponse(false);
            deliveryMode = oinp.readInt();
        }
        catch(IOException ioex)
        {
            throwJMSException("getDeliveryMode",ioex);
        }
        return deliveryMode;
    }

    /**
     * Reads the destination as a serialized object, unlike getQueue and getTopic, which receive
     * only a name.
     */
    synchronized Destination getDestination(String producerToken) throws JMSException
    {
        Destination destination = null;
        try
        {
            oout.writeInt(GET_DESTINATION);
            oout.writeUTF(producerToken);
            oout.flush();
            verifyResponse(false);
            destination = (Destination)oinp.readObject();
        }
        catch(IOException ioex)
        {
            throwJMSException("getDeliveryMode",ioex);
        }
        catch(ClassNotFoundException cnfex)
        {
            throwJMSException("getDeliveryMode",cnfex);
        }
        return destination;
    }

    synchronized  boolean getDisableMessageID(String producerToken) throws JMSException
    {
        boolean disableMsgID = false;
        try
        {
            oout.writeInt(GET_DISABLE_MESSAGE_ID);
            oout.writeUTF(producerToken);
            oout.flush();
            verifyResponse(false);
            disableMsgID = oinp.readBoolean();
        }
        catch(IOException ioex)
        {
            throwJMSException("getDisableMessageID",ioex);
        }
        return disableMsgID;
    }

    synchronized boolean getDisableMessageTimestamp(String producerToken) throws JMSException
    {
        boolean disableMsgTS = false;
        try
        {
            oout.writeInt(GET_DISABLE_MESSAGE_TIMESTAMP);
            oout.writeUTF(producerToken);
            oout.flush();
            verifyResponse(false);
            disableMsgTS = oinp.readBoolean();
        }
        catch(IOException ioex)
        {
            throwJMSException("getDisableMessageTimestamp",ioex);
        }
        return disableMsgTS;
    }

    synchronized int getPriority(String producerToken) throws JMSException
    {
        int priority = 0;
        try
        {
            oout.writeInt(GET_PRIORITY);
            oout.writeUTF(producerToken);
            oout.flush();
            verifyResponse(false);
            priority = oinp.readInt();
        }
        catch(IOException ioex)
        {
            throwJMSException("getDisableMessageTimestamp",ioex);
        }
        return priority;
    }

    /**
     * Read as a long, matching the writeLong in setTimeToLive.
     */
    synchronized long getTimeToLive(String producerToken) throws JMSException
    {
        long time2live = 0;
        try
        {
            oout.writeInt(GET_TIME_TO_LIVE);
            oout.writeUTF(producerToken);
            oout.flush();
            verifyResponse(false);
            time2live = oinp.readLong();
        }
        catch(IOException ioex)
        {
            throwJMSException("getDisableMessageTimestamp",ioex);
        }
        return time2live;
    }

    synchronized void setDeliveryMode(String producerToken, int newValue) throws JMSException
    {
        try
        {
            oout.writeInt(SET_DELIVERY_MODE);
            oout.writeUTF(producerToken);
            oout.writeInt(newValue);
            oout.flush();
            verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("setDeliveryMode",ioex);
        }
    }


    synchronized void setDisableMessageID(String producerToken, boolean newValue) throws JMSException
    {
        try
        {
            oout.writeInt(SET_DISABLE_MESSAGE_ID);
            oout.writeUTF(producerToken);
            oout.writeBoolean(newValue);
            oout.flush();
            verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("setDisableMessageID",ioex);
        }
    }

    synchronized void setDisableMessageTimestamp(String producerToken, boolean newValue) throws JMSException
    {
        try
        {
            oout.writeInt(SET_DISABLE_MESSAGE_TIMESTAMP);
            oout.writeUTF(producerToken);
            oout.writeBoolean(newValue);
            oout.flush();
            verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("setDisableMessageTimestamp",ioex);
        }
    }


    synchronized void setPriority(String producerToken, int newValue) throws JMSException
    {
        try
        {
            oout.writeInt(SET_PRIORITY);
            oout.writeUTF(producerToken);
            oout.writeInt(newValue);
            oout.flush();
            verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("setPriority",ioex);
        }
    }

    synchronized void setTimeToLive(String producerToken, long newValue) throws JMSException
    {
        try
        {
            oout.writeInt(SET_TIME_TO_LIVE);
            oout.writeUTF(producerToken);
            oout.writeLong(newValue);
            oout.flush();
            verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("setTimeToLive",ioex);
        }
    }


    /* The following methods are for maintaining the messages (Serializing) */

    public static Message  deserializeMessage(ObjectInputStream oinp)
	throws Exception
    {
        // A message frame is two ints, the total size and the size of its leading misc part, which
        // carries header fields and properties, followed by that many bytes; for a 120-byte frame
        // with miscSize 40, getMisc decodes bytes 0 to 39 and getBody the body in bytes 40 to 119.
        int msgSize = oinp.readInt();
        int miscSize = oinp.readInt();

        byte[] msgBytes = new byte[msgSize];

        // readFully blocks until all msgSize bytes arrive or throws EOFException, so the whole
        // frame is consumed before the next reply is read.
        oinp.readFully(msgBytes, 0, msgSize);
        Codec.GetTarget gt = new Codec.GetTarget();
        MessageImpl message = MessageImpl.getMisc(msgBytes, 0, miscSize, false, true, gt);
        message.getBody(msgBytes, miscSize,msgSize);
        return message;
    }

    /*
     * If we are given a non-MessageImpl message, we're going
     * to create our own implementation and copy over the
     * values.  If we're given a MessageImpl or one of its
     * subclasses, we send it directly.
     */
    public static void serializeMessage(Message message,
					ObjectOutputStream oout)
	throws Exception
    {
        Message msgToSend = null;
	if (message instanceof MessageImpl) {
	    msgToSend = message;
	} else {
	    msgToSend = convertForeignMessage(message);
            // This is required since convertForeignMessage does not fill in
            // the JMSDestination field.
            msgToSend.setJMSDestination(message.getJMSDestination());
	}

	// Writes the frame deserializeMessage reads: for a misc part of 40 bytes and a body of 80, it
	// writes 120, then 40, then the 120 bytes with the misc part first.
	int miscSize  = ((MessageImpl)msgToSend).sizeofMisc(false,true);
	int bodySize  = ((MessageImpl)msgToSend).sizeofBody();
	int msgSize = miscSize+bodySize;

	byte[] msgArray = new byte[msgSize];

	((MessageImpl)msgToSend).putMisc(msgArray, 0, false, true);
	((MessageImpl)msgToSend).putBody(msgArray,miscSize);

	oout.writeInt(msgSize);
	oout.writeInt(miscSize);
	oout.write(msgArray, 0, msgSize);
    }

    /*
     * Copy the properties and header fields of the
     * returned message header onto the original message.
     */
    public void deserializeMessageHeader(Message origMsg) throws Exception {
        // A header reply holds only the misc size and its bytes, with no total size and no body.
        int miscSize = oinp.readInt();

        byte[] miscArray = new byte[miscSize];

        oinp.readFully(miscArray, 0, miscSize);
        Codec.GetTarget gt = new Codec.GetTarget();
        Message newMsg =
        MessageImpl.getMisc(miscArray, 0, miscSize, false, true, gt);


        Enumeration iter = newMsg.getPropertyNames();
        while (iter.hasMoreElements()) {
            String key = (String)iter.nextElement();
            Object value = newMsg.getObjectProperty(key);
            // Only non-null values that differ from the caller's are set, so properties the server
            // returns unchanged are not written again.
            if (value != null && !value.equals(origMsg.getObjectProperty(key)))
                origMsg.setObjectProperty(key, value);
        }

        // These five header fields are always overwritten, so after send the caller's message
        // carries the delivery mode, expiration, priority, message ID and timestamp the server
        // returned.
        origMsg.setJMSDeliveryMode(newMsg.getJMSDeliveryMode());
        origMsg.setJMSExpiration(newMsg.getJMSExpiration());
        origMsg.setJMSPriority(newMsg.getJMSPriority());
        origMsg.setJMSMessageID(newMsg.getJMSMessageID());
        origMsg.setJMSTimestamp(newMsg.getJMSTimestamp());
    }

    /**
     * Passes 0 for delivery mode, priority and time to live.
     */
    synchronized void send(String method, String producerToken, Message message) throws JMSException
    {
        send(method, producerToken, message,
		  0,
		  0,
		  0);
    }

    /**
     * Request order is token, method, the message frame, then delivery mode, priority and time to
     * live; after the status the reply carries a header block that deserializeMessageHeader copies
     * onto the caller's message. Because Exception is caught, an ERROR reply's JMSException is
     * rewrapped under the message send with the original linked.
     */
    synchronized void send(String method, String producerToken, Message message, int deliveryMode,
					 int priority, long timeToLive) throws JMSException
    {
	try
	{
	    oout.writeInt(SEND);
	    oout.writeUTF(producerToken);
	    oout.writeUTF(method);

	    serializeMessage(message, oout);

	    oout.writeInt(deliveryMode);
	    oout.writeInt(priority);
	    oout.writeLong(timeToLive);
	    oout.flush();
	    verifyResponse(false);

	    deserializeMessageHeader(message);
	}
	catch(IOException ex)
	{
	    throwJMSException("send",ex);
	}
	catch(Exception ex)
	{
	    throwJMSException("send",ex);
	}
    }

    /**
     * The timeout is sent as a long; a NULL status means no message, and otherwise a full message
     * frame follows the status.
     */
    synchronized Message receive(String method, String consumerToken, long timeout) throws JMSException
    {
        try
        {
        	 oout.writeInt(RECEIVE);
             oout.writeUTF(consumerToken);
             oout.writeUTF(method);
	          oout.writeLong(timeout);
             oout.flush();
             String mNull = verifyResponse(false);
             // equals, so only a status exactly NULL means no message; any other non-error status
             // means a frame follows.
             if (mNull.equals(NULL))
               return null;
             else
             {
                 return deserializeMessage(oinp);
             }
        }
        catch(IOException ex)
        {
            throwJMSException("receive",ex);
        }
        catch(Exception ex)
        {
            // Any failure here, server errors included, is printed and then rewrapped under the
            // message receive.
            ex.printStackTrace();
            throwJMSException("receive",ex);
        }

	return null;	    
    }


    /**
     * Walks a fixed array in order from index 0; past the end nextElement throws
     * NoSuchElementException rather than returning null.
     */
    private static final class JMSXEnumeration implements Enumeration{
	private Object [] propertyNames;
	private int pos = 0;

	public JMSXEnumeration(Object [] propertyNames){
	    this.propertyNames = propertyNames;
	}

	public boolean hasMoreElements(){
	    return pos < propertyNames.length;
	}

	public Object nextElement(){
	    if (pos >= propertyNames.length) throw new NoSuchElementException("todo: say something?");
	    return propertyNames[pos++];
	}
    }

    /**
     * object is a kind code sent with the token; an empty or blank selector in the reply comes
     * back as null through unfold.
     */
    synchronized String getMessageSelector(String consumerToken, int object) throws JMSException
    {
        String selector = null;

        try
        {
           oout.writeInt(GET_MESSAGE_SELECTOR);
           oout.writeUTF(consumerToken);
           oout.writeInt(object);
           oout.flush();

           verifyResponse(false);
           selector = unfold(oinp.readUTF());
        }

        catch(IOException ioex)
        {
           throwJMSException("getMessageSelector",ioex);
        }

        return selector;
    }

    synchronized Queue getQueue(String token, int object) throws JMSException
    {
       try
       {
           oout.writeInt(GET_QUEUE);
           oout.writeUTF(token);
           oout.writeInt(object);
           oout.flush();
           verifyResponse(false);
	    // Only the queue name comes back, not a serialized object, and the queue is rebuilt
	    // locally from it.
	    String name = oinp.readUTF();
	    // An empty name: the sender has no queue.
	    if (name.length() == 0)
	        return null;
	    PermQueue tqueue = new PermQueue(name);
	    // Only a temporary queue's name starts with the temporary prefix.
	    return name.indexOf(DestinationBase.TEMP_NAME_PREFIX) != 0 ? tqueue : new TCP0TempQueueImpl(this,tqueue);
       }
       catch(IOException ioex)
       {
           throwJMSException("getQueue",ioex);
       }
       return null;
    }

    synchronized Topic getTopic(String token, int object) throws JMSException
    {
       try
       {
           oout.writeInt(GET_TOPIC);
           oout.writeUTF(token);
           oout.writeInt(object);
           oout.flush();

           verifyResponse(false);
	    String name = oinp.readUTF();
	    // Same rules as getQueue: an empty name gives null, and a name starting with the temporary
	    // prefix is wrapped in TCP0TempTopicImpl together with this connection.
	    if (name.length() == 0)
	        return null;
	    PermTopic ttopic = new PermTopic(name);
	    return name.indexOf(DestinationBase.TEMP_NAME_PREFIX) != 0 ? ttopic : new TCP0TempTopicImpl(this,ttopic);
       }
       catch(IOException ioex)
       {
           throwJMSException("getTopic",ioex);
       }
       return null;
    }

    synchronized boolean getNoLocal(String consumerToken) throws JMSException
    {
	boolean result = false;
       try
       {
           oout.writeInt(GET_NO_LOCAL);
           oout.writeUTF(consumerToken);
           oout.flush();

           verifyResponse(false);
           result = oinp.readBoolean();
       }
       catch(IOException ioex)
       {
           throwJMSException("getTopic",ioex);
       }
       return result;
    }

    /**
     * Sends only the session token and the serialized queue, with no method name or selector, and
     * returns the sender token.
     */
    synchronized String createSender(String queueSessionToken, Queue queue)
            throws JMSException
    {
        String newSenderToken = null;
        try
        {
            oout.writeInt(CREATE_SENDER);
            oout.writeUTF(queueSessionToken);
            oout.writeObject(queue);
            oout.flush();

            newSenderToken = verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("createProducer",ioex);
        }
        return newSenderToken;
    }

    /**
     * Unlike createConsumer there is no noLocal flag; a null selector goes out empty.
     */
    synchronized String createReceiver(String method, String sessionToken, Queue queue, String messageSelector)
            throws JMSException
    {
        String newReceiverToken = null;
        try
        {
            oout.writeInt(CREATE_RECEIVER);
            oout.writeUTF(sessionToken);
            oout.writeUTF(method);
            oout.writeObject(queue);
            oout.writeUTF(fold(messageSelector));
            oout.flush();

            newReceiverToken = verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("createReceiver",ioex);
        }
        return newReceiverToken;
    }

    /**
     * The kind code is written before the method name here, unlike createConsumer, which has no
     * kind code.
     */
    synchronized String createBrowser(String method, String sessionToken, int object, Queue queue, String messageSelector)
            throws JMSException
    {
        String newBrowserToken = null;
        try
        {
            oout.writeInt(CREATE_BROWSER);
            oout.writeUTF(sessionToken);
            oout.writeInt(object);
            oout.writeUTF(method);
            oout.writeObject(queue);
            oout.writeUTF(fold(messageSelector));
            oout.flush();

            newBrowserToken = verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("createBrowser",ioex);
        }
        return newBrowserToken;
    }

    /**
     * The status is an enumeration token; TCP0Enumeration receives it with this connection, and
     * hasMoreElements and nextElement below take such a token.
     */
    synchronized Enumeration getEnumeration(String browserToken)
       throws JMSException
    {
	Enumeration result = null;
       try
       {
           oout.writeInt(GET_ENUMERATION);
           oout.writeUTF(browserToken);
           oout.flush();
           String token = verifyResponse(false);
	    result = new TCP0Enumeration(token, this);
       }
       catch(IOException ioex)
       {
           throwJMSException("getEnumeration",ioex);
       }
       return result;
    }

    synchronized boolean hasMoreElements(String enumToken)
       throws JMSException
    {
	boolean result = false;
       try
       {
           oout.writeInt(HAS_MORE_ELEMENTS);
           oout.writeUTF(enumToken);
           oout.flush();

           verifyResponse(false);
           result = oinp.readBoolean();
       }
       catch(IOException ioex)
       {
           throwJMSException("hasMoreElements",ioex);
       }
       return result;
    }

    /**
     * Same reply form as receive: a NULL status means no element, otherwise a message frame
     * follows; any failure, server errors included, is rewrapped under the message nextElement.
     */
    synchronized Object nextElement(String enumToken) throws JMSException
    {
        try
        {
        	 oout.writeInt(NEXT_ELEMENT);
           oout.writeUTF(enumToken);
           oout.flush();

             String mNull = verifyResponse(false);

             if (mNull.equals(NULL))
               return null;
             else
             {
                 return deserializeMessage(oinp);
             }
        }
        catch(IOException ioex)
        {
            throwJMSException("nextElement",ioex);
        }
        catch(Exception ioex)
        {
            throwJMSException("nextElement",ioex);
        }

	return null;
    }

    synchronized String createPublisher(String topicSessionToken, Topic topic)
            throws JMSException
    {
        String newPublisherToken = null;
        try
        {
            oout.writeInt(CREATE_PUBLISHER);
            oout.writeUTF(topicSessionToken);
            oout.writeObject(topic);
            oout.flush();

            newPublisherToken = verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("createPublisher",ioex);
        }
        return newPublisherToken;
    }

    /**
     * name and selector are both folded, so null goes out as the empty string; after the token the
     * order is method, topic, name, selector, noLocal.
     */
    synchronized String createSubscriber(String method, String sessionToken, Topic topic, String name,
								String messageSelector, boolean noLocal) throws JMSException
    {
        String newSubscriberToken = null;
        try
        {
            oout.writeInt(CREATE_SUBSCRIBER);
            oout.writeUTF(sessionToken);
            oout.writeUTF(method);
            oout.writeObject(topic);
            oout.writeUTF(fold(name));
            oout.writeUTF(fold(messageSelector));
            oout.writeBoolean(noLocal);
            oout.flush();

            newSubscriberToken = verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("createSubscriber",ioex);
        }
        return newSubscriberToken;
    }

    /**
     * The XA calls report JMS and I/O failures as XAException carrying only the cause's toString
     * text; the JMSException catch is needed because verifyResponse and throwJMSException throw
     * that type.
     */
    synchronized boolean isSameRM(String rmToken1, String rmToken2) throws XAException
    {
	boolean result = false;
       try
       {
           oout.writeInt(IS_SAME_RM);
           oout.writeUTF(rmToken1);
           oout.writeUTF(rmToken2);
           oout.flush();
           verifyResponse(false);
           result = oinp.readBoolean();
       }
       catch(JMSException jmsex)
       {
           throw new XAException(jmsex.toString());
       }
       catch(IOException ioex)
       {
           throw new XAException(ioex.toString());
       }
       return result;
    }

    /**
     * The Xid goes by Java serialization, so the Xid passed in must be serializable. Besides I/O
     * and JMS failures, any other Exception, such as a runtime one, is also turned into
     * XAException.
     */
    synchronized void rmStart(String rmToken, Xid xid, int flags)
       throws XAException
    {
       try
       {
           oout.writeInt(RM_START);
           oout.writeUTF(rmToken);
           oout.writeObject(xid);
           oout.writeInt(flags);
           oout.flush();
           verifyResponse(false);
           return;
       }
       catch(JMSException jmsex)
       {
           throw new XAException(jmsex.toString());
       }
       catch(IOException ioex)
       {
           throw new XAException(ioex.toString());
       }
       catch(Exception ex)
       {
           throw new XAException(ex.toString());
       }
    }

    /**
     * The boolean after the status is returned as the result.
     */
    synchronized boolean setTransactionTimeout(String rmToken, int seconds)
       throws XAException
    {
	boolean result = false;
       try
       {
           oout.writeInt(SET_TRANSACTION_TIMEOUT);
           oout.writeUTF(rmToken);
           oout.writeInt(seconds);
           oout.flush();
           verifyResponse(false);
           result = oinp.readBoolean();
       }
       catch(JMSException jmsex)
       {
           throw new XAException(jmsex.toString());
       }
       catch(IOException ioex)
       {
           throw new XAException(ioex.toString());
       }
       return result;
    }

    synchronized void rmRollback(String rmToken, Xid xid)
       throws XAException
    {
       try
       {
           oout.writeInt(RM_ROLLBACK);
           oout.writeUTF(rmToken);
           oout.writeObject(xid);
           oout.flush();
           verifyResponse(false);
	    return;
       }
       catch(JMSException jmsex)
       {
           throw new XAException(jmsex.toString());
       }
       catch(IOException ioex)
       {
           throw new XAException(ioex.toString());
       }
    }

    /**
     * After the status the reply is a count and then that many serialized TCP0XidImpl objects; a
     * count of 0 gives an empty array, not null.
     */
    synchronized TCP0XidImpl [] rmRecover(String rmToken, int flag)
       throws XAException
    {
	TCP0XidImpl [] result = null;
       try
       {
           oout.writeInt(RM_RECOVER);
           oout.writeUTF(rmToken);
           oout.writeInt(flag);
           oout.flush();

           verifyResponse(false);
           int count = oinp.readInt();
           result = new TCP0XidImpl[count];
           for (int i=0; i < count; i++)
              result[i]=(TCP0XidImpl)oinp.readObject();
       }
       catch(JMSException jmsex)
       {
           throw new XAException(jmsex.toString());
       }
       catch(IOException ioex)
       {
           throw new XAException(ioex.toString());
       }
       catch(ClassNotFoundException cnfex)
       {
           throw new XAException(cnfex.toString());
       }
       return result;
    }

    /**
     * Returns the int the server sends after the status as the prepare result; any Exception
     * becomes XAException.
     */
    synchronized int rmPrepare(String rmToken, Xid xid)
       throws XAException
    {
	int result = 0;
       try
       {
           oout.writeInt(RM_PREPARE);
           oout.writeUTF(rmToken);
           oout.writeObject(xid);
           oout.flush();

           verifyResponse(false);
           result = oinp.readInt();
       }
       catch(JMSException jmsex)
       {
           throw new XAException(jmsex.toString());
       }
       catch(IOException ioex)
       {
           throw new XAException(ioex.toString());
       }
       catch(Exception ex)
       {
           throw new XAException(ex.toString());
       }
       return result;
    }

    synchronized int getTransactionTimeout(String rmToken)
       throws XAException
    {
	int result = 0;
       try
       {
           oout.writeInt(GET_TRANSACTION_TIMEOUT);
           oout.writeUTF(rmToken);
           oout.flush();

           verifyResponse(false);
           result = oinp.readInt();
       }
       catch(JMSException jmsex)
       {
           throw new XAException(jmsex.toString());
       }
       catch(IOException ioex)
       {
           throw new XAException(ioex.toString());
       }
	return result;
    }

    synchronized void forget(String rmToken, Xid xid)
       throws XAException
    {
       try
       {
           oout.writeInt(FORGET);
           oout.writeUTF(rmToken);
           oout.writeObject(xid);
           oout.flush();

           verifyResponse(false);
	    return;
       }
       catch(JMSException jmsex)
       {
           throw new XAException(jmsex.toString());
       }
       catch(IOException ioex)
       {
           throw new XAException(ioex.toString());
       }
    }

    /**
     * Like rmStart, it sends the Xid and flags and turns any Exception into XAException.
     */
    synchronized void end(String rmToken, Xid xid, int flags)
       throws XAException
    {
       try
       {
           oout.writeInt(END);
           oout.writeUTF(rmToken);
           oout.writeObject(xid);
           oout.writeInt(flags);
           oout.flush();
           verifyResponse(false);
	    return;
       }
       catch(JMSException jmsex)
       {
           throw new XAException(jmsex.toString());
       }
       catch(IOException ioex)
       {
           throw new XAException(ioex.toString());
       }
       catch(Exception ex)
       {
           throw new XAException(ex.toString());
       }
    }

    /**
     * onePhase is sent as a boolean after the Xid.
     */
    synchronized void rmCommit(String rmToken, Xid xid, boolean onePhase)
       throws XAException
    {
       try
       {
           oout.writeInt(RM_COMMIT);
           oout.writeUTF(rmToken);
           oout.writeObject(xid);
           oout.writeBoolean(onePhase);
           oout.flush();

           verifyResponse(false);
           return;
       }
       catch(JMSException jmsex)
       {
           throw new XAException(jmsex.toString());
       }
       catch(IOException ioex)
       {
           throw new XAException(ioex.toString());
       }
    }

    /**
     * toNullListener is sent as a boolean; the status is the token that checkMessageListener
     * takes.
     */
    synchronized String setMessageListener(String consumerToken, boolean toNullListener) throws JMSException
    {
       String mlToken = null;
        try
        {
            oout.writeInt(SET_MESSAGE_LISTENER);
            oout.writeUTF(consumerToken);
            oout.writeBoolean(toNullListener);
            oout.flush();

            mlToken = verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("setMessageListener",ioex);
        }

        return mlToken;
    }

    /**
     * One poll in two exchanges: the first reply is NULL, giving false, or a message frame; after
     * onMessage the client writes false on success or true if the listener threw, flushes, and
     * reads a second status. The lock is held during onMessage, so other threads' requests wait,
     * and any request the listener itself writes reaches the server ahead of that boolean.
     */
    synchronized boolean checkMessageListener(String listenerToken, MessageListener msgLsnr)
    throws JMSException
    {
        try
       {
           Message message = null;

           oout.writeInt(CHECK_MESSAGE_LISTENER);
           oout.writeUTF(listenerToken);
           oout.flush();

           String mNull = verifyResponse(false);

            if (mNull.equals(NULL))
               message = null;
            else
            {
                message = deserializeMessage(oinp);
            }

            if (message == null)
               return false;

            try
            {
                msgLsnr.onMessage(message);
                oout.writeBoolean(false);
            }

            catch(Throwable t)
            {
                // Catching Throwable reports errors too; the finally block still flushes this
                // boolean and reads the second status before true is returned.
                oout.writeBoolean(true);
                return true;

            }
            finally
            {
                oout.flush();
                verifyResponse(false);
            }
        }
        catch(IOException ex)
        {
            throwJMSException("receive",ex);
        }
        catch(Exception ex)
        {
            throwJMSException("receive",ex);
        }

         return true;
    }


    /**
     * Sends no token, and any Exception, including an ERROR reply, is swallowed, so the caller
     * never sees a failure.
     */
    synchronized void stopMessageListener()
    {
        try
        {
            oout.writeInt(STOP_MESSAGE_LISTENER);
            oout.flush();
            verifyResponse(false);
        }
        catch(Exception ex)
        {
            return;
        }
    }


    /**
     * Registers at the connection level using connectionToken; the status is the token
     * checkExceptionListener takes.
     */
    synchronized String setExceptionListener(boolean toNullListener) throws JMSException
    {
       String elToken = null;
        try
        {
            oout.writeInt(SET_EXCEPTION_LISTENER);
            oout.writeUTF(connectionToken);
            oout.writeBoolean(toNullListener);
            oout.flush();

            elToken = verifyResponse(false);
        }
        catch(IOException ioex)
        {
            throwJMSException("setExceptionListener",ioex);
        }

        return elToken;
    }

    /**
     * Same two-exchange poll as checkMessageListener, except that the item after a non-NULL status
     * is a serialized JMSException handed to onException.
     */
    synchronized boolean checkExceptionListener(String listenerToken, ExceptionListener exLsnr)
        throws JMSException
    {
        try
       {
           JMSException ex = null;

           oout.writeInt(CHECK_EXCEPTION_LISTENER);
           oout.writeUTF(listenerToken);
           oout.flush();

           String mNull = verifyResponse(false);

            if (mNull.equals(NULL))
               ex = null;
            else
            {
                ex = (JMSException)oinp.readObject();

            }

            if (ex == null)
               return false;

            try
            {
                exLsnr.onException(ex);
                oout.writeBoolean(false);
            }

            catch(Throwable t)
            {
                oout.writeBoolean(true);
                return true;
            }
            finally
            {
               oout.flush();
               verifyResponse(false);
            }
       }
       catch(IOException ioex)
       {
           throwJMSException("receive",ioex);
       }
       catch(Exception ioex)
       {
           throwJMSException("receive",ioex);
       }

       return true;
    }

   /**
    * Copies a Message that is not a MessageImpl into the local implementation matching its body
    * type, then copies properties, correlation ID, reply-to and type. Delivery mode, priority,
    * expiration, ID and timestamp are not copied here; send carries delivery mode, priority and
    * time to live as separate fields.
    */
   private static MessageImpl convertForeignMessage(Message message)
        throws JMSException
    {
	MessageImpl result;

	// Try to get all the data *before* we write any, so that
	// if we hit a MessageNotReadableException, the message is
	// still closed for reading if it was on entry and not
	// open for reading without being closed.

	if (message instanceof BytesMessage)
        {
           BytesMessage bytesMessage = (BytesMessage)message;
            // we don't support foreign message with bytes and reading in writeMode
            // create a message which contains the data with the current writeposition
            // and try to create a message again which contains the data up to MessageEOFException
		int readBytesLeft=0;
		boolean writeOnlyMode=false;
		// The first pass counts the bytes left after the caller's current read position; a
		// MessageNotReadableException instead marks the body as write-only.
		try {
	            while(true) {
				bytesMessage.readByte();
				readBytesLeft++;
		    }
		} catch (MessageEOFException mfex) {
			// OK
		} catch (MessageNotReadableException mnrex) {
			writeOnlyMode = true;
		} catch (Exception ex) {
			// Skip foreign BytesMessage on error
		}
		// reset puts the body in read-only mode at its start, so the copy loop takes every byte,
		// not only those after the old position.
		bytesMessage.reset();
		int readBytes=0;
		BytesMessageImpl m = new BytesMessageImpl();
		try {
		    while (true)
		    {
			byte value = bytesMessage.readByte();
			readBytes++;
			m.writeByte(value);
		    }
		} catch (MessageEOFException mfex) {
			// A write-only body is cleared and refilled from the copy, so it stays writable with
			// the same bytes; this restore runs only when the copy loop ends at
			// MessageEOFException.
			if (writeOnlyMode) {
				bytesMessage.clearBody();
				m.reset();
				for (int i=0;i<readBytes;i++) bytesMessage.writeByte(m.readByte());
			} else if (readBytesLeft>0) {
				// A read body is reset and skipped forward to its old position: for a 10-byte body
				// with 3 bytes already read, readBytesLeft is 7, readBytes 10 and readPos 3. When
				// nothing was left to read, the copy loop has already left the body at its end.
				bytesMessage.reset();
				int readPos = readBytes-readBytesLeft;
				for (int i=0;i<readPos;i++) bytesMessage.readByte();
				
			}
		}

	    result = m;
	}
	else if (message instanceof MapMessage) {
	    // Every map entry is copied by name through getObject and setObject.
	    MapMessage mapMessage = (MapMessage)message;
	    Enumeration e = mapMessage.getMapNames();
	    MapMessageImpl m = new MapMessageImpl();
	    while (e.hasMoreElements()) {
		String name = (String)e.nextElement();
		Object value = mapMessage.getObject(name);
		m.setObject(name, value);
	    }
	    result = m;
	} else if (message instanceof ObjectMessage) {
	    ObjectMessageImpl m = new ObjectMessageImpl();
	    m.setObject(((ObjectMessage)message).getObject());
	    result = m;
	} else if (message instanceof StreamMessage) {
		StreamMessage streamMessage = (StreamMessage)message;
        // we don't support foreign message with bytes and reading in writeMode
        // create a message which contains the data with the current writeposition
        // and try to create a message again which contains the data up to MessageEOFException
		int readObjectsLeft=0;
		boolean writeOnlyMode=false;
		// Same two-pass approach as for bytes, counting objects; besides end of stream and
		// write-only mode, only a NullPointerException is absorbed in this pass.
		try {
	            while(true) {
			streamMessage.readObject();
			readObjectsLeft++;
		    }
		} catch (MessageEOFException mfex) {
			// OK
		} catch (MessageNotReadableException mnrex) {
			writeOnlyMode = true;
		} catch (NullPointerException nex) {
			// Skip foreign StreamMessage on error
		}
		streamMessage.reset();
		int readObjects=0;
		StreamMessageImpl m = new StreamMessageImpl();
		try {
		    while (true)
		    {
			Object value = streamMessage.readObject();
			readObjects++;
			m.writeObject(value);
		    }
		} catch (MessageEOFException mfex) {
			// OK
		} catch (Exception ex) {
			// Skip foreign StreamMessage on error
		}
		// Unlike the bytes case, this restore runs after the copy loop whatever ended it,
		// including errors that loop absorbed.
		if (writeOnlyMode) {
			streamMessage.clearBody();
			m.reset();
			for (int i=0;i<readObjects;i++) streamMessage.writeObject(m.readObject());
		} else if (readObjectsLeft>0) {
			streamMessage.reset();
			int readPos = readObjects-readObjectsLeft;
			for (int i=0;i<readPos;i++) streamMessage.readObject();
		}
	    result = m;
	} else if (message instanceof TextMessage) {
	    TextMessageImpl m = new TextMessageImpl();
	    m.setText(((TextMessage)message).getText());
	    result = m;
	} else {
	    // Any other Message becomes a plain MessageImpl with no body; only the properties and
	    // fields below carry over.
	    result = new MessageImpl();
	}

	// Each property is copied as an object under its own name.
	Enumeration props = message.getPropertyNames();
	while (props.hasMoreElements()) {
	    String name = (String)props.nextElement();
	    Object value = message.getObjectProperty(name);

	    result.setObjectProperty(name, value);
	}
	result.setJMSCorrelationID(message.getJMSCorrelationID());
	result.setJMSReplyTo(message.getJMSReplyTo());
	result.setJMSType(message.getJMSType());
	return result;
    }
}
