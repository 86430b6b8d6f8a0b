/*
 * Exercises the messaging configuration XML through MessageConfigurationFormater plugged into a
 * DefaultDocumentFormater. The tests import the shipped message_configuration.xml, export it and
 * import it again, and check that the exported text is stable. They also resolve ${...}
 * placeholders from property files and check that broken documents are rejected. One test runs a
 * DefaultMessageChannelsManager through initialize, destroy and initialize again, then waits for
 * its connector threads to end. The importXml and exportXml helpers wrap the document formater, so
 * every test converts between strings and metadata the same way.
 */
package com.garneza.tsm.comm.jms.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.comm.CommTestSupport;
import com.garneza.tsm.comm.jms.core.DefaultMessageChannelsManager;
import com.garneza.tsm.comm.jms.core.MessageException;
import com.garneza.tsm.util.xml.DefaultDocumentFormater;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The messaging configuration XML: import of the shipped file, export and re-import, placeholder
 * files, and the rules an import rejects.
 */
public class ConfigurationTest extends CommTestSupport {

	/**
	 * The formater both drives parsing and holds the result: after importObjectFromString it is
	 * asked for the configuration it built. Every caller passes a new formater, so the result
	 * comes from this import only.
	 */
	private static MessageConfigurationMetadata importXml(MessageConfigurationFormater formater, String xml)
			throws XmlAccessException {
		DefaultDocumentFormater document = new DefaultDocumentFormater();
		document.setFormater(formater);
		document.importObjectFromString(xml);
		return formater.getConfiguration();
	}

	/**
	 * Export works the other way round: the configuration is set on a new formater first, then the
	 * document formater writes it to a string.
	 */
	private static String exportXml(MessageConfigurationMetadata configuration) throws XmlAccessException {
		MessageConfigurationFormater formater = new MessageConfigurationFormater();
		formater.setConfiguration(configuration);
		DefaultDocumentFormater document = new DefaultDocumentFormater();
		document.setFormater(formater);
		return document.exportObjectToString();
	}

	@Test
	public void shippedConfigurationImportsExportsAndReimports() throws Exception {
		MessageConfigurationMetadata shipped = importXml(new MessageConfigurationFormater(),
				resource("message_configuration.xml"));
		MessageConnectorMetadata connector = shipped.getConnectors().get(0);
		assertEquals("ACTIVEMQ", connector.getType());
		assertEquals("tcp://{}:61616", connector.getUrlPattern());
		assertEquals(Arrays.asList("CommandSession", "EventSession"), connector.getSessions());
		// get(1) is the second destination declared in CommandSession of the shipped file.
		MessageDestinationMetadata keepAlive = shipped.findSessionMetadataByName("CommandSession").getDestinations().get(1);
		assertEquals("KeepAliveChannel", keepAlive.getName());
		assertEquals("tsm.keepalive", keepAlive.getRealName());
		MessageChannelGroupMetadata group = shipped.getChannelGroup();
		assertEquals(ClusterType.SEQUENCE_EQUALIZER_BACKUP, group.getCluster().getType());
		assertEquals(Arrays.asList("LocalConnector"), group.getCluster().getConnectors());
		assertEquals(4, group.getChannels().size());

		String exported = exportXml(shipped);
		MessageConfigurationMetadata reimported = importXml(new MessageConfigurationFormater(), exported);
		assertEquals("ACTIVEMQ", reimported.getConnectors().get(0).getType());
		// Exporting the reimported configuration must reproduce the first export exactly, so
		// anything that import drops or export adds shows up as a text difference.
		assertEquals(exported, exportXml(reimported));
	}

	@Test
	public void managerReinitializesWithItsFormater() throws Exception {
		// Connector threads already alive, for example from other tests, are recorded first, so
		// the final wait only requires the threads this manager started to end.
		final Set<Thread> earlier = connectorThreads();
		DefaultMessageChannelsManager manager = new DefaultMessageChannelsManager();
		manager.setConfigurationFile("classpath:message_configuration.xml");
		manager.setFormater(new MessageConfigurationFormater());
		manager.initialize();
		manager.destroy();
		// The second initialize follows a destroy and reuses the same manager and formater; the
		// assertions below check that the sessions were built again.
		manager.initialize();
		assertEquals(2, manager.getConfiguration().getSessions().size());
		assertEquals(Arrays.asList("CommandSession", "EventSession"),
				manager.getConfiguration().getConnectors().get(0).getSessions());
		manager.destroy();
		// destroy right after initialize still ends the connector thread
		await("connector threads ended", () -> earlier.containsAll(connectorThreads()));
	}

	/**
	 * Threads are matched by the name "MessageConnectorManager"; Thread.getAllStackTraces lists
	 * live threads only, so an ended thread drops out of the set.
	 */
	private static Set<Thread> connectorThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("MessageConnectorManager".equals(thread.getName())) {
				threads.add(thread);
			}
		}
		return threads;
	}

	@Test
	public void placeholderLocationsLaterFileWins() throws Exception {
		// Both files define port, and 2222 from the second is expected below, so a later location
		// overrides an earlier one; host comes only from the first file and session only from the
		// second.
		File first = writeTemp(".properties", "host=10.0.0.1\nport=1111\n");
		File second = writeTemp(".properties", "port=2222\nsession=S\n");
		// The first location is a bare path and the second has a file: prefix, so both forms must
		// resolve.
		String xml = "<messageconfiguration><placeholderlocations>"
				+ "<placeholderlocation location=\"" + first.getPath() + "\"/>"
				+ "<placeholderlocation location=\"file:" + second.getPath() + "\"/></placeholderlocations>"
				+ "<sessions><session name=\"${session}\"><destination type=\"queue\" name=\"C\" realname=\"${realname}\"/>"
				+ "</session></sessions><connectors><connector type=\"ACTIVEMQ\" name=\"X\" ip=\"${host}\""
				+ " urlpattern=\"tcp://{}:${port}\" testtimes=\"1\" testinterval=\"1\"><session name=\"${session}\"/>"
				+ "</connector></connectors><channelgroup><channel name=\"C\" messagetype=\"TEXT_MESSAGE\"/></channelgroup>"
				+ "</messageconfiguration>";
		MessageConfigurationMetadata configuration = importXml(new MessageConfigurationFormater(), xml);
		MessageConnectorMetadata connector = configuration.getConnectors().get(0);
		assertEquals("10.0.0.1", connector.getIp());
		assertEquals("tcp://{}:2222", connector.getUrlPattern());
		assertEquals(Arrays.asList("S"), connector.getSessions());
		MessageDestinationMetadata destination = configuration.getSessions().get(0).getDestinations().get(0);
		// The destination was written with a lower-case type "queue", and import stores it
		// upper-cased.
		assertEquals("QUEUE", destination.getType());
		// Neither file defines realname, so the placeholder is kept as written and the import
		// still succeeds.
		assertEquals("${realname}", destination.getRealName());
		// Export writes the placeholder locations back, so reimporting finds both again.
		assertEquals(2, importXml(new MessageConfigurationFormater(), exportXml(configuration)).getPlaceholderLocations().size());
	}

	@Test
	public void importRejectsBrokenConfigurations() throws Exception {
		String valid = resource("message_configuration.xml");
		// Three broken copies of the shipped file: one with no sessions block ((?s) lets . span
		// lines), one with no destination elements, and one with a connector lacking its type;
		// each import must throw XmlAccessException.
		for (String broken : new String[] { valid.replaceAll("(?s)<sessions>.*</sessions>", ""),
				valid.replaceAll("<destination [^>]*/>", ""), valid.replace(" type=\"ACTIVEMQ\"", "") }) {
			try {
				importXml(new MessageConfigurationFormater(), broken);
				fail(broken);
			} catch (XmlAccessException expected) {
			}
		}
		// a cluster naming no known connector leaves the channels without one
		File config = writeTemp(".xml", valid.replace("<connector name=\"LocalConnector\"/>", "<connector name=\"Nowhere\"/>"));
		DefaultMessageChannelsManager manager = new DefaultMessageChannelsManager();
		manager.setConfigurationFile(config.getPath());
		try {
			manager.initialize();
			fail("channels without a connector");
		} catch (MessageException e) {
			// The failure surfaces from initialize as a MessageException whose text names the
			// missing connector.
			assertTrue(e.getMessage(), e.getMessage().contains("has no connector"));
		}
	}
}
