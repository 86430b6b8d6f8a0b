/*
 * Batches event maps and sends them through a JmsCommandDispatcher from one background worker
 * thread. Producers call push, which adds to a ListBucketCache and wakes the worker once more than
 * a bucket is cached; otherwise the worker wakes every interval. Each pass through SenderExecutor
 * sends, in order, a batch earlier refused for rate, then batches kept in the LocalStore, then
 * cache buckets. A batch refused for rate becomes the residual; a batch that fails in any other
 * way goes to the LocalStore. The command channel, dispatcher and store must be set before
 * setMetadata, because it uses them.
 */
package com.garneza.tsm.node.comm;

import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.message.MessageDefinition;
import com.garneza.tsm.node.metadata.ChannelSenderMetadata;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.cache.ListBucketCache;
import com.garneza.tsm.util.localstore.LocalStore;
import com.garneza.tsm.util.localstore.LocalStoreException;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelSender implements Runnable {
	private static final Logger logger = LoggerFactory
			.getLogger(ChannelSender.class);
	protected String commandChannel;
	protected String[] route;
	protected JmsCommandDispatcher commandDispatcher;

	protected ChannelSenderMetadata configuration;

	protected boolean compress = false;

	/**
	 * Also the monitor the worker waits on and that push and stop notify.
	 */
	protected SenderExecutor sender = new SenderExecutor();

	/**
	 * Holds pushed events until the worker pops them bucket by bucket; its sizes come from
	 * applyConfiguration.
	 */
	protected ListBucketCache<Map<String, Object>> cache = new ListBucketCache<Map<String, Object>>();

	/**
	 * Worker wait in milliseconds. It is 0 until setMetadata runs, and Object.wait(0) waits until
	 * notified.
	 */
	protected long interval = 0;

	/**
	 * The default store keeps nothing, so failed batches are only logged until setLocalStore
	 * supplies another store.
	 */
	protected LocalStore localStore = new EmptyLocalStore();

	protected EventCompressHelper eventCompressHelper = null;

	private Thread worker;
	/**
	 * Volatile because the shutdown hook and stop set it from threads other than the worker.
	 */
	private volatile boolean shutdown = false;

	/**
	 * Creates the worker but does not start it. The shutdown hook only sets the flag, and the loop
	 * ends the next time it checks the flag.
	 */
	public ChannelSender() {
		worker = new Thread(this);
		worker.setName("ChannelSender");
		Thread hook = new Thread() {
			public void run() {
				shutdown = true;
			}
		};
		Runtime.getRuntime().addShutdownHook(hook);
	}

	public String getCommandChannel() {
		return commandChannel;
	}

	public void setCommandChannel(String commandChannel) {
		Validate.notEmpty(commandChannel, "commandChannel is empty!");
		this.commandChannel = commandChannel;
	}

	public String[] getRoute() {
		return route;
	}

	public void setRoute(String[] route) {
		Validate.noNullElements(route, "route has null element!");
		this.route = route;
	}

	public JmsCommandDispatcher getCommandDispatcher() {
		return commandDispatcher;
	}

	public void setCommandDispatcher(JmsCommandDispatcher commandDispatcher) {
		Validate.notNull(commandDispatcher, "commandDispatcher is null!");
		this.commandDispatcher = commandDispatcher;
	}

	public LocalStore getLocalStore() {
		return localStore;
	}

	/**
	 * Opens the store at once and turns a LocalStoreException into an IllegalArgumentException.
	 * applyConfiguration sizes only the store that is present when setMetadata runs.
	 */
	public void setLocalStore(LocalStore localStore) {
		Validate.notNull(localStore, "localStore is null!");
		this.localStore = localStore;
		try {
			localStore.open();
		} catch (LocalStoreException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public ChannelSenderMetadata getConfiguration() {
		return configuration;
	}

	public EventCompressHelper getEventCompressHelper() {
		return eventCompressHelper;
	}

	public void setEventCompressHelper(
			EventCompressHelper eventCompressHelper) {
		this.eventCompressHelper = eventCompressHelper;
	}

	/**
	 * commandChannel, commandDispatcher and any local store must be set first, because
	 * applyConfiguration uses them.
	 */
	public void setMetadata(ChannelSenderMetadata configuration) {
		Validate.notNull(configuration, "configuration is null!");
		this.configuration = configuration;
		applyConfiguration(configuration);
	}

	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	protected void applyConfiguration(ChannelSenderMetadata configuration) {
		// Integer division: a rate of 1000 with granularity 10 gives 100, which is passed to the
		// dispatcher for this channel.
		int rate = configuration.getRate() / configuration.getGranularity();
		commandDispatcher.setChannelRate(commandChannel, rate);
		// The two cache setters run in reverse order when the new cache size is below the current
		// bucket size; both branches end with the same values.
		if (configuration.getCacheSize() < cache.getBucketSize()) {
			cache.setBucketSize(configuration.getGranularity());
			cache.setSize(configuration.getCacheSize());
		} else {
			cache.setSize(configuration.getCacheSize());
			cache.setBucketSize(configuration.getGranularity());
		}
		cache.setWorkMode(configuration.getWorkMode());

		// The configured value is multiplied by 1000: a value of 5 gives a 5000 ms wait.
		this.interval = configuration.getInterval() * 1000;
		localStore.setSize(configuration.getLocalStoreSize());
	}

	public boolean push(Map<String, Object> event) {
		if (event == null)
			return false;
		boolean ret = cache.push(event);

		// With bucket size 100, the push that brings used to 101 wakes the worker.
		if (cache.getUsed() > cache.getBucketSize()) {
			// Only the caller that flips busy from false sends the notify, so a burst of pushes
			// wakes the worker once.
			if (sender.testAndSetBusy()) {
				synchronized (sender) {
					sender.notify();
				}
			}
		}
		return ret;
	}

	public void run() {
		while (!shutdown) {
			synchronized (sender) {
				try {
					// Skips waiting when a push has already set busy, so that wake-up is not lost;
					// otherwise the worker wakes on notify or after interval.
					if (!sender.busy && !shutdown)
						sender.wait(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// When nothing is pending, busy is cleared here, because sender.run, which clears it
			// in its finally block, is skipped.
			if (isReady2Send())
				sender.run();
			else
				sender.resetBusy();
		}
	}

	protected boolean isReady2Send() {
		// Sends when any of the three sources holds data: stored batches, a residual, or cached
		// events.
		if (localStore.isEmpty() && (!sender.hasResidual())
				&& (cache.getUsed() <= 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Logs a warning and returns false when the store refuses the batch.
	 */
	protected boolean storeLocal(List<Map<String, Object>> events) {
		try {
			localStore.store((Serializable) events);
			return true;
		} catch (LocalStoreException e) {
			logger.warn(e.getMessage());
		}
		return false;
	}

	public void start() {
		// Starts only a NEW thread, so repeated calls do nothing and a finished worker is not
		// restarted.
		if (worker.getState().equals(Thread.State.NEW)) {
			worker.start();
		}
	}

	public void stop() {
		shutdown = true;
		// Wakes a worker blocked in wait so it sees the flag instead of waiting out interval, or
		// waiting with no limit when interval is 0.
		synchronized (sender) {
			sender.notify();
		}
	}

	/**
	 * Runs one send pass at a time: busy marks a pending or running pass, residual holds a batch
	 * refused for rate, and properties go with every send.
	 */
	class SenderExecutor implements Runnable {
		private boolean busy = false;
		private List<Map<String, Object>> residual = null;
		private Map<String, Serializable> properties = new HashMap<String, Serializable>();
		private ThreadLocal<ByteBuffer> threadLocal;

		SenderExecutor() {
			properties.put("MPri", 2);
			// Each thread gets its own 512 KB buffer on first use, so concurrent compressions do
			// not share a buffer.
			threadLocal = new ThreadLocal<ByteBuffer>() {
				protected synchronized ByteBuffer initialValue() {
					return ByteBuffer.allocate(512 * 1024);
				}
			};
		}

		@Override
		public void run() {
			List<Map<String, Object>> events = null;
			try {
				if (residual != null) {
					events = residual;
					// taken first: a failed send stores it, a refused one makes it the residual again
					residual = null;
					sendEvents(events);
					events.clear();
				}

				if (!localStore.isEmpty()) {
					// Drains the store batch by batch; a loaded object that is null or not a List
					// is skipped.
					do {
						Serializable obj = localStore.load();
						if (obj != null) {
							if (obj instanceof List) {
								events = (List<Map<String, Object>>) obj;
								sendEvents(events);
							}
						}
					} while (!localStore.isEmpty());
				}

				// Pops at least one bucket, then continues while more than a bucket's worth
				// remains. With bucket size 100 and 250 used, popping stops once used is at most
				// 100, and that remainder waits for the next pass.
				do {
					events = cache.popBucket();
					// nothing cached: this pass sent only the residual or the stored batches
					if (events == null)
						return;
					sendEvents(events);
				} while (cache.getUsed() > cache.getBucketSize());

				events.clear();
			} catch (RateExceededException e) {
				logger.warn(new StringBuilder().append(
						"Send rate exceeded!").append(e.getMessage()).toString());
				residual = events;
				return;
			} catch (Exception e) {
				logger.error(new StringBuilder().append(
						"Send data failed!").append(e.getMessage()).toString());
				storeLocal(events);
				return;
			} finally {
				// Always cleared, so the next push can wake the worker again.
				resetBusy();
			}
		}

		protected void sendEvents(List<Map<String, Object>> events)
				throws IOException, CommunicationException {
			ByteBuffer byteBuffer = null;
			// Compression needs both the flag and a helper; the 512 KB buffer is only its work area.
			if (compress && (eventCompressHelper != null)) {
				byteBuffer = getByteBuffer();
				commandDispatcher.sendCommand(route,
						MessageDefinition.MSG_ZIPEVENT,
						eventCompressHelper.compress(events, byteBuffer), 0, properties);
			} else {
				commandDispatcher.sendCommand(route,
						MessageDefinition.MSG_EVENT, (Serializable) events, 0,
						properties);
			}
		}

		/**
		 * Synchronized so exactly one caller wins while busy is false.
		 */
		public synchronized boolean testAndSetBusy() {
			if (!busy) {
				busy = true;
				return true;
			}
			return false;
		}

		public synchronized void resetBusy() {
			busy = false;
		}

		public boolean hasResidual() {
			return residual != null;
		}
		
	    private ByteBuffer getByteBuffer()
	    {
	      return threadLocal.get();
	    }
	}

	/**
	 * Default LocalStore: it reports itself empty, loads nothing, and drops each stored batch
	 * after logging its size at info level.
	 */
	class EmptyLocalStore implements LocalStore {
		public void setSize(int size) {
		}

		public void store(Serializable obj) throws LocalStoreException {
			List<Map<String, Object>> events = (List<Map<String, Object>>) obj;
			if (logger.isInfoEnabled())
				ChannelSender.logger.info(StringFormater.format(
						"LocalStore is null, lost '{}' events!", new Object[] {
								events.size() }));
		}

		public Serializable load() throws LocalStoreException {
			return null;
		}

		public int getAvailable() {
			return 0;
		}

		public boolean isEmpty() {
			return true;
		}

		public int getSize() {
			return 0;
		}

		public int getUsed() {
			return 0;
		}

		public String getName() {
			return EmptyLocalStore.class.getName();
		}

		public void onTicker(long ticker) {
		}

		public void open() throws LocalStoreException {
		}

		public void close() throws LocalStoreException {
		}
	}
}
