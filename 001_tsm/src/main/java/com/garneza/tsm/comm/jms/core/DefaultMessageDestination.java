/*
 * Binds one configured queue or topic to a JMS session. Outgoing messages go through a producer
 * that is created on first send, and incoming ones go to a user listener. connect reads the
 * session's acknowledge mode, tears down any earlier producer and consumer, then creates the
 * destination and, when the metadata asks to receive, a consumer wired to the inner listener. Both
 * send methods refuse to run until connect has succeeded, and the MessageObject variant needs a
 * marshaller set beforehand. connect, disconnect and both sends synchronize on the instance.
 */
package com.garneza.tsm.comm.jms.core;

import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MessageObjectListener;
import com.garneza.tsm.comm.jms.metadata.MessageDestinationMetadata;
import com.garneza.tsm.util.StringFormater;

import java.io.Serializable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMessageDestination implements MessageDestination, Serializable {	
	private static final long serialVersionUID = 1L;	
	
	private static final Logger logger = LoggerFactory.getLogger(DefaultMessageDestination.class);	
	private MessageDestinationMetadata metadata;	
	/**
	 * Created once and kept across reconnects, so a user listener set before connect stays
	 * attached to every later consumer.
	 */
	private InnerMessageListener listener = new InnerMessageListener();
	/**
	 * Transient JMS objects are null after deserialization until connect runs again.
	 */
	private transient MessageMarshaller marshaller;
	private transient Session session;
	/**
	 * Read from the session on each connect; the inner listener compares it with
	 * CLIENT_ACKNOWLEDGE to decide whether to acknowledge.
	 */
	private int acknowledge;

	private transient Destination destination;
	private transient MessageConsumer consumer;
	private transient MessageProducer producer;
	private boolean connected = false;
	
	@Override
	public synchronized void connect(Session session) throws MessageException {
		
		Validate.notNull(session, "session is null!");
		Validate.notNull(this.metadata, "metadata is null!");
		// Stored first because createDestination, createConsumer and the later createProducer all
		// read this field.
		this.session = session;
		
		try {
			this.acknowledge = session.getAcknowledgeMode();
		} catch (JMSException e) {
			throw new MessageException("get acknowledge failed!", e);
		}
		
		// Closes a producer and consumer left from an earlier connect, so a second connect
		// replaces them; it also clears connected until the new consumer exists.
		disconnect();
		
		createDestination();
		createConsumer();
		// Set only after both steps succeed; if either throws, sends keep being refused.
		connected = true;
	}
	
	@Override
	public synchronized void disconnect() throws MessageException {
		try {
			// The nested try makes the consumer close even when closing the producer throws.
			try {
				if (this.producer != null){
					this.producer.close();				
				}
			} finally {
				if (this.consumer != null){
					this.consumer.close();				
				}
			}
		} catch(Exception e) {
			throw new MessageException("Disconnected failed! " + e.getMessage());
		} finally {
			this.producer = null;
			this.consumer = null;
			this.destination = null;
			this.connected = false;
		}
	}
	
	/**
	 * Sends a ready JMS message as given, without the marshaller or the metadata's compression
	 * flag.
	 */
	public synchronized void send(Message message) throws MessageException {
		
		if (!this.connected) {
			throw new MessageException("Connection is not avaliable!");
		}
		
		// A failed producer creation is tried again on the next send.
		if (this.producer == null) {
			createProducer();
		}
		
		try {
			this.producer.send(message);
		} catch (JMSException e) {
			throw new MessageException("Send message failed!", e);
		}
	}
	
	@Override
	public synchronized void setListener(MessageObjectListener listener) {
		this.listener.setListener(listener);
	}
	
	@Override
	public synchronized MessageObjectListener getListener() {
		return this.listener.getListener();
	}

	@Override
	public MessageDestinationMetadata getMessageDestinationMetadata() {
		return metadata;
	}

	@Override
	public void setMessageDestinationMetadata(MessageDestinationMetadata metadata) {
		this.metadata = metadata;
	}

	protected void createDestination() throws MessageException {	
		try {
			// The comparison is case sensitive, so any type other than exactly QUEUE creates a
			// topic.
			if (this.metadata.getType().equals("QUEUE")){
				this.destination = session.createQueue(metadata.getRealName());
			}else{
				this.destination = session.createTopic(metadata.getRealName());
			}
		} catch (JMSException e) {			
			throw new MessageException(StringFormater.format("Create {} {} failed!",
					new Object[]{metadata.getType(), metadata.getRealName()}), e);
		}
	}
	
	protected void createConsumer() throws MessageException {	
		// Send-only destinations get no consumer; it stays null and disconnect skips it.
		if (this.metadata.isRecv()){
			try {
				// A null selector means every message on the destination is consumed.
				if (metadata.getSelector() != null){
					this.consumer = this.session.createConsumer(this.destination, metadata.getSelector());					
				}else{
					this.consumer = this.session.createConsumer(this.destination);
				}
				this.consumer.setMessageListener(this.listener);
			} catch (JMSException e) {			
				throw new MessageException("Create cousmer failed!", e);
			}
		}
	}
	
	protected void createProducer() throws MessageException {	
		try {
			// The producer is bound to the destination made in connect and is created lazily by
			// the first send.
			this.producer = this.session.createProducer(this.destination);
		} catch (JMSException e) {			
			throw new MessageException("Create producer failed!", e);
		}
	}
	
	@Override
	public synchronized boolean isConnected() {
		return this.connected;
	}

	@Override
	public synchronized MessageMarshaller getMessageMarshaller() {
		return this.marshaller;
	}

	@Override
	public synchronized void setMessageMarshaller(MessageMarshaller marshaller) {
		Validate.notNull(marshaller, "marshaller is null!");
		this.marshaller = marshaller;		
	}
	
	@Override
	public synchronized String send(MessageObject message) throws MessageException {
		
		if (!this.connected) {
			throw new MessageException("Connection is not avaliable!");
		}		
		if (this.producer == null) {
			createProducer();
		}	
		
		// The metadata's compression flag overrides whatever the caller set, and is applied before
		// marshalling so the marshaller sees it.
		message.setCompression(this.metadata.isCompression());
		Message commMsg = this.marshaller.marshall(this.session, message);
		
		try {
			this.producer.send(commMsg);
			// JMS assigns the message ID during send, so it is read only after send returns.
			return commMsg.getJMSMessageID();
		} catch (JMSException e) {
			throw new MessageException("Send message failed!", e);
		}
	}

	@Override
	public Destination getDestination() {
		return this.destination;
	}
	
	/**
	 * Shared JMS listener that turns each delivery into a MessageObject for the user listener and
	 * handles client acknowledgement.
	 */
	protected class InnerMessageListener implements 
		MessageListener, Serializable{
		
		private static final long serialVersionUID = 1L;
		private MessageObjectListener listener;
		
		@Override
		public void onMessage(Message jmsMessage) {
		
			// With no user listener the delivery is ignored here and is also never acknowledged.
			if (listener == null)
				return;
			
			try {
				MessageObject message = marshaller.unmarshall(jmsMessage);
				// Tags the message with the logical metadata name, not the broker-side real name.
				message.setChannelName(metadata.getName());
				// Only messages flagged backtrack carry a reference back to this destination.
				if (message.isBacktrack())
					message.setDestination(DefaultMessageDestination.this);
				listener.onMessage(message);
			} catch(Exception e) {
				logger.warn(StringFormater.format("Destination '{}' unmarshall failed! {}",
						new Object[]{metadata.getRealName()}), e.getMessage());
			}
			
			// Under client acknowledgement each delivered message is acknowledged after the
			// listener returns or fails.
			if (acknowledge == Session.CLIENT_ACKNOWLEDGE)
				try {
					jmsMessage.acknowledge();
				} catch (Exception e) {
					logger.warn(StringFormater.format("Message on '{}' acknowledge failed!",
							new Object[]{metadata.getRealName()}), e);
				}
		}

		public MessageObjectListener getListener() {
			return listener;
		}

		public void setListener(MessageObjectListener listener) {
			this.listener = listener;
		}
	}
}
