/*
 * Drives the node defined in applicationContext.main.xml three ways: through NodeMain.main,
 * through NodeRunner, and by calling run() directly. Each test checks component state and the
 * lines logged by the container at each stage. An appender, added before each test and removed
 * after it, copies every NodeContainer log event into a list as "LEVEL message". awaitLog polls
 * that list, so the tests wait for lifecycle points instead of sleeping a fixed time. Two tests
 * clear the GlobalSwap entry under NodeContainer's class name first: one reads the running
 * container back from it, the other expects it to stay empty.
 */
package com.garneza.tsm.node.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garneza.tsm.node.ComponentStatusMap;
import com.garneza.tsm.node.component.collector.kafka.KafkaCollector;
import com.garneza.tsm.node.support.StartupDecision;
import com.garneza.tsm.util.GlobalSwap;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The shipped offline node (applicationContext.main.xml) started through its launchers. The
 * container's own log tells when it has started and when run() has returned.
 */
public class NodeMainTest {

	private static final String XML = "applicationContext.main.xml";
	private static final String COLLECTOR = "kafka-collector-1";
	private static final String KEY = NodeContainer.class.getName();

	/**
	 * The node's own threads append to this list while the test thread polls and clears it, so it
	 * must allow concurrent reads and writes.
	 */
	private final List<String> log = new CopyOnWriteArrayList<String>();
	private final Logger containerLogger = Logger.getLogger(NodeContainer.class);
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			log.add(event.getLevel() + " " + event.getRenderedMessage());
		}
		public boolean requiresLayout() {
			return false;
		}
		public void close() {
		}
	};

	@Before
	public void captureLog() {
		// INFO is set so that the INFO lines the tests wait for reach the appender whatever level
		// the configuration gives this logger.
		containerLogger.setLevel(Level.INFO);
		containerLogger.addAppender(appender);
	}

	@After
	public void releaseLog() {
		// The logger outlives the test, and JUnit builds a new instance with a new appender for
		// each test, so without this removal appenders would pile up.
		containerLogger.removeAppender(appender);
	}

	@Test(timeout = 60000)
	public void nodeMainRunsTheShippedOfflineNodeUntilShutdown() throws Exception {
		// With the entry cleared, the lookup after startup can only see the container this run put
		// there.
		GlobalSwap.remove(KEY);
		Thread main = new Thread(new Runnable() {
			public void run() {
				// main only returns after shutdown, so it runs on its own thread while the test
				// inspects the node.
				NodeMain.main(new String[] { "classpath:" + XML });
			}
		});
		main.start();
		awaitLog("INFO node started!");
		NodeContainer container = (NodeContainer) GlobalSwap.get(KEY);
		assertTrue(container.nodeContext.getComponent(COLLECTOR) instanceof KafkaCollector);
		ComponentStatusMap status = container.nodeStatusMap.getComponentStatusMap(COLLECTOR);
		assertTrue(status.isStart());
		assertTrue(container.isContainerInitialized());
		// components are initialized, started, stopped and destroyed in flow order
		java.lang.reflect.Field proxies = com.garneza.tsm.node.BaseNode.class.getDeclaredField("componentProxies");
		proxies.setAccessible(true);
		assertEquals(java.util.Arrays.asList(COLLECTOR, "nsq-collector-1"),
				new java.util.ArrayList<Object>(((java.util.Map<?, ?>) proxies.get(container)).keySet()));
		assertTrue(container.nodeStatusMap.getComponentStatusMap("nsq-collector-1").isStart());

		container.shutdown();
		// The 20 s bound makes a hanging main fail on the assertion below rather than run into the
		// 60 s test timeout.
		main.join(20000);
		assertFalse("NodeMain.main returns after shutdown", main.isAlive());
		assertFalse(status.isStart());
		assertFalse(container.isContainerInitialized());
		assertTrue(log.indexOf("INFO Destroy components end!") > log.indexOf("INFO Stop components complete!"));
		// Any WARN or ERROR from the container during the whole run fails the test, with the
		// offending line as the message.
		for (String line : log) {
			assertFalse(line, line.startsWith("WARN") || line.startsWith("ERROR"));
		}
	}

	@Test(timeout = 60000)
	public void nodeRunnerStartReturnsWhileTheNodeRunsAndStopEndsIt() throws Exception {
		NodeRunner runner = runner();
		runner.start();
		awaitLog("INFO node started!");
		runner.stop();
		awaitLog("INFO Node container exited!");
		assertFalse(runner.getNodeContainer().nodeStatusMap.getComponentStatusMap(COLLECTOR).isStart());

		// a stop that comes while the node is still starting (as NodeSpringContainer.destroy() may
		// right after init()) ends it too
		log.clear();
		final NodeRunner early = runner();
		early.start();
		// It spins on the flag instead of waiting for "node started!", so stop() arrives as early
		// in startup as the flag allows; the 60 s timeout bounds the loop.
		while (!early.getNodeContainer().isContainerInitialized()) {
			Thread.yield();
		}
		early.stop();
		awaitLog("INFO Node container exited!");
	}

	@Test(timeout = 60000)
	public void startupDecisionSayingNoKeepsTheContainerFromStarting() throws Exception {
		GlobalSwap.remove(KEY);
		NodeContainer container = (NodeContainer) new ClassPathXmlApplicationContext(XML).getBean("nodeContainer");
		container.setStartupDecision(new StartupDecision() {
			public boolean canStartup() {
				return false;
			}
		});
		container.run();
		assertNull(container.nodeStatusMap);
		assertNull(GlobalSwap.get(KEY));
		assertFalse(container.isContainerInitialized());
		// JUnit gives each test a fresh instance and list, so an empty list means the container
		// logged nothing at INFO or above.
		assertEquals(0, log.size());
	}

	private static NodeRunner runner() {
		NodeRunner runner = new NodeRunner();
		// Each call builds a new application context, so the two runners in one test get separate
		// containers.
		runner.setNodeContainer((NodeContainer) new ClassPathXmlApplicationContext(XML).getBean("node"));
		return runner;
	}

	private void awaitLog(final String line) throws InterruptedException {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return log.contains(line);
			}
		});
	}

	private static void await(Callable<Boolean> condition) throws InterruptedException {
		// The deadline is 20 s, checked between polls 1 ms apart.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
