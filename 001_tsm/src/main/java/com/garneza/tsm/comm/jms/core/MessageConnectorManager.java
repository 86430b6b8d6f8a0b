/*
 * Runs a background retry loop that connects named connectors on request and reports each outcome
 * to listeners. connect registers a listener on the connector's bean and adds the bean to
 * connectingSet, waking the loop. run then ticks every pending bean once per pass; a bean calls
 * its connector's connect when its countdown reaches zero and resets the countdown to the
 * configured test interval. A bean leaves the set once no listener waits on it. The instance is a
 * Runnable, so a caller must start a thread on it; stop or JVM shutdown ends the loop.
 */
package com.garneza.tsm.comm.jms.core;

import com.garneza.tsm.comm.ConnectionListener;
import com.garneza.tsm.util.StringFormater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageConnectorManager implements Runnable, 
	MessageConnectService {
	
	/**
	 * Milliseconds slept between passes while connectors are pending; each pass takes one from a
	 * bean's countdown, so test intervals count in these ticks.
	 */
	public static final int RUNNING_TICKER = 1000; 

	private static final Logger logger = LoggerFactory.getLogger(MessageConnectorManager.class);
	/**
	 * Keyed by connector metadata name; only names present here can be connected.
	 */
	private Map<String, MessageConnectorBean> connectors = new HashMap<String, MessageConnectorBean>();
	/**
	 * Set only by the shutdown hook registered in the constructor; the loop tests it before each
	 * pass.
	 */
	private boolean shutdown = false;
	
	public MessageConnectorManager() {
		Thread thread = new Thread() {
            @Override
            public void run() {
            	shutdown = true;
            }
        };
        
        Runtime.getRuntime().addShutdownHook(thread);
	}
	
	/**
	 * Beans that still have waiting listeners; it is also the monitor the loop waits on while
	 * empty.
	 */
	private Set<MessageConnectorBean> connectingSet = new HashSet<MessageConnectorBean>();
	/**
	 * Cleared by stop or by an interrupt; the loop breaks after its wait or sleep once this is
	 * false.
	 */
	protected boolean running = true;

	@Override
	public void run() {
				
		while (!shutdown) {
			try {
				if (connectingSet.size() == 0) {
					synchronized(connectingSet) {
						// Checked again under the lock, so a connect or stop that came before the
						// wait is not missed.
						if (connectingSet.size() == 0 && this.running)
							connectingSet.wait();
					}
				} else {
					// While connectors are pending the loop polls once per tick instead of
					// waiting.
					Thread.sleep(RUNNING_TICKER);
				}	
			} catch (InterruptedException e) {
				// An interrupt ends the whole loop, not just the current sleep.
				logger.error("Message connection thread excepted terminate!", e);
				this.running = false;
			}
			
			// Checked right after waking, so stop ends the loop without another connect pass.
			if (!this.running)
				break;
	
			// Lock order is this, then connectingSet, matching connect. Keep that order elsewhere
			// or the two can deadlock. No lock is held while connecting, because the listeners
			// then lock their channels, and a channel holds its lock when it calls connect.
			List<MessageConnectorBean> connectingBeans;
			synchronized(this) {
				synchronized (connectingSet) {
					// The snapshot is iterated, so beans added by connect during this pass start
					// on the next one.
					connectingBeans = new ArrayList<MessageConnectorBean>(connectingSet);
				}
			}
			for (MessageConnectorBean connectorBean : connectingBeans) {
				// one tick per pass of the loop
				connectorBean.connect(1);
				synchronized(this) {
					synchronized (connectingSet) {
						// Removal is decided under the locks, so a listener added by connect after
						// the attempt keeps the bean in the set.
						if (!connectorBean.doConnectTest()) {
							connectingSet.remove(connectorBean);
						}
					}
				}
			}
		}
		logger.info("Message connection thread terminate!");
	}
	
	public void stop() {
		this.running = false;
		
		// A notify is needed only when the loop may be waiting, which happens only while the set
		// is empty.
		if (connectingSet.size() == 0) {
			synchronized (connectingSet) {
				connectingSet.notify();
			}
		}
	}
	
	public synchronized void setMessageConnectors(List<MessageConnector> connectorList) {
		
		Validate.notEmpty(connectorList, "connectorList is empty!");
		
		// A second call replaces every bean, and listeners registered on the old beans are not
		// carried over.
		connectors.clear();
		
		for (MessageConnector connector : connectorList) {
			MessageConnectorBean connectorBean = new MessageConnectorBean();
			connectorBean.setConnector(connector);
			// With a duplicate name only the last connector in the list is kept.
			connectors.put(connector.getMessageConnectorMetadata().getName(), connectorBean);
		}
	}

	@Override
	public synchronized void connect(String connector, ConnectionListener listener, boolean untilSuccess) {
		MessageConnectorBean connectorBean = this.connectors.get(connector);
		if (connectorBean == null)
			throw new IllegalArgumentException(StringFormater.format("There is no connector named '{}'!",
					new Object[]{connector}));
		
		// untilSuccess true keeps the listener through any number of failures; false limits it to
		// the connector's configured test times.
		connectorBean.add(listener, untilSuccess);
		
		synchronized (connectingSet) {
			connectingSet.add(connectorBean);
			// Only the add that makes the set non-empty must wake the loop, since it waits only
			// while empty.
			if (connectingSet.size() == 1)
				connectingSet.notify();
		}
	}

	@Override
	public synchronized void disconnect(String connector) {
		
		MessageConnectorBean connectorBean = this.connectors.get(connector);
		// Unknown names are ignored, unlike connect. The bean's listeners and its place in
		// connectingSet stay, so a pending retry carries on.
		if (connectorBean != null)
			connectorBean.disconnect();
	}
	
	public synchronized void disconnectAll() {
		for (MessageConnectorBean connector : this.connectors.values()) 
			connector.disconnect();
	}
	
	/**
	 * Pairs one connector with its countdown and its waiting listeners; the listener list is
	 * guarded by the bean's own lock.
	 */
	protected static class MessageConnectorBean {
		
		/**
		 * Ticks left before the next attempt; it starts at zero, so the first tick after a request
		 * tries at once.
		 */
		private int curInterval = 0;
		private MessageConnector connector;
		private List<ConnectionListenerBean> listeners = new LinkedList<ConnectionListenerBean>(); 
		
		public MessageConnector getConnector() {
			return connector;
		}
		
		public void setConnector(MessageConnector connector) {
			this.connector = connector;
		}
		
		/**
		 * Example: with a test interval of 3, a failed attempt sets the countdown to 3, later
		 * ticks bring it to 2, 1 and 0, and the third following pass tries again.
		 */
		public void connect(int ticker) {

			// With no waiting listeners nothing is attempted and the countdown does not move.
			if (!doConnectTest())
				return;
			
			this.curInterval -= ticker;
			if (this.curInterval <= 0) {
				try {
					this.connector.connect();
					notifyListeners(true);
				} catch(Exception e) {
					logger.warn(StringFormater.format("Connect {} failed!", 
							new Object[]{connector.getUrl()}), e);
					notifyListeners(false);
				} finally {
					// Reset in finally so both success and failure wait a full interval before the
					// next attempt.
					this.curInterval = this.connector.
						getMessageConnectorMetadata().getConnTestInterval();
				}
			}
		}
		
		public void disconnect() {
			try {
				this.connector.disconnect();
			} catch(Exception e) {
				logger.warn(StringFormater.format("Disconnect {} failed!", 
						new Object[]{connector.getUrl()}), e);
			}
		}
		
		protected void notifyListeners(boolean success) {
			// A new list is swapped in first, under the lock that add takes, and the listeners are
			// called outside it. After success every listener is dropped. After failure only
			// listeners with attempts left stay, where -1 means unlimited.
			List<ConnectionListenerBean> tmpListeners;
			synchronized (this) {
				tmpListeners = listeners;
				listeners = new LinkedList<ConnectionListenerBean>();
			}
			for (ConnectionListenerBean listener : tmpListeners) {
				listener.onConnect(success);
				if (!success && listener.getTimes() != 0)
					synchronized (this) {
						listeners.add(listener);
					}
			}
		}
		
		public synchronized void add(ConnectionListener listener, boolean untilSuccess) {
			ConnectionListenerBean listenerBean = new ConnectionListenerBean();
			listenerBean.setListener(listener);
			if (!untilSuccess){
				listenerBean.setTimes(this.connector.
						getMessageConnectorMetadata().getConnTestTimes());
			}else{
				listenerBean.setTimes(-1);				
			}
			this.listeners.add(listenerBean);
		}
		
		public synchronized boolean doConnectTest() {
			// The manager's loop keeps a bean in connectingSet only while this is true.
			return this.listeners.size() > 0;
		}
	}
	
	/**
	 * Wraps a listener with an attempt budget. A success is passed on at once, and a failure is
	 * passed on only when the budget reaches zero. At -1 the budget never counts down, so that
	 * listener hears only of success. At 0 the listener is dropped after its first failure without
	 * being told.
	 */
	protected static class ConnectionListenerBean implements ConnectionListener {
		
		private ConnectionListener listener;
		private int times = -1;

		@Override
		public void onConnect(boolean success) {
			
			if (success) {
				this.listener.onConnect(success);
				return;
			}
			
			// Example: with 3 times, the first two failures leave 2 and 1 and stay silent; the
			// third reaches 0 and reports failure, and notifyListeners then drops the listener.
			if (this.times > 0) {
				this.times --;
				if (this.times == 0) {
					this.listener.onConnect(success);
					return;
				}
			}
		}

		public ConnectionListener getListener() {
			return listener;
		}

		public void setListener(ConnectionListener listener) {
			this.listener = listener;
		}
		
		public int getTimes() {
			return this.times;
		}
		
		public void setTimes(int times) {
			this.times = times;
		}
	}
}
