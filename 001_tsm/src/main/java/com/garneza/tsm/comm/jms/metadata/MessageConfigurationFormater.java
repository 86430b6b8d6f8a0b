/*
 * Converts a JMS messaging configuration between a dom4j element tree and a
 * MessageConfigurationMetadata object graph. Import runs in a fixed order: it loads the
 * placeholder property files first, so every later attribute can be substituted, then reads
 * sessions, then connectors, then the channel group. That order is required because connector
 * session references are checked against the session names collected so far, and cluster connector
 * references against the connector names collected so far. Export walks the held configuration in
 * the same order and leaves out several optional attributes when they hold particular values, such
 * as false flags or non-positive timeouts.
 */
package com.garneza.tsm.comm.jms.metadata;

import com.garneza.tsm.base.io.DefaultResourceLoader;
import com.garneza.tsm.base.io.Resource;
import com.garneza.tsm.base.io.ResourceLoader;
import com.garneza.tsm.base.type.BaseTypeFactory;
import com.garneza.tsm.base.xml.AbstractElementFormater;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.util.PropertyPlaceholder;
import com.garneza.tsm.util.StringFormater;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jms.Session;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The protected read methods depend on fields filled by earlier steps of importObjectFromElement;
 * calling readConnectors on its own, for example, finds an empty session set and drops every
 * session reference with a warning.
 */
public class MessageConfigurationFormater extends AbstractElementFormater {

	{
		// The sets and properties are cleared at the start of each import.
		supportElementNames = new String[] {
				MESSAGE_CONFIGURATION_ELEMENT };
		// These are created in the instance block before any method runs, so
		// importObjectFromElement can call clear on the sets without a null check.
		properties = new Properties();
		sessionSet = new HashSet<String>();
		connectorSet = new HashSet<String>();
	}

	private static final Logger logger = LoggerFactory.getLogger(MessageConfigurationFormater.class);

	/**
	 * This root tag is the only name placed in supportElementNames.
	 */
	public static final String MESSAGE_CONFIGURATION_ELEMENT = "messageconfiguration";

	public static final String MESSAGE_PLACEHOLDER_LOCATIONS_ELEMENT = "placeholderlocations";
	public static final String MESSAGE_PLACEHOLDER_LOCATION_ELEMENT = "placeholderlocation";

	public static final String MESSAGE_CONNECTORS_ELEMENT = "connectors";
	public static final String MESSAGE_CONNECTOR_ELEMENT = "connector";

	public static final String MESSAGE_SESSIONS_ELEMENT = "sessions";
	public static final String MESSAGE_SESSION_ELEMENT = "session";
	public static final String MESSAGE_DESTINATION_ELEMENT = "destination";

	public static final String CONNECTOR_CONTEXT_ELEMENT = "context";
	public static final String MESSAGE_CHANNEL_GROUP_ELEMENT = "channelgroup";
	public static final String MESSAGE_CHANNEL_ELEMENT = "channel";
	public static final String MESSAGE_CLUSTER_ELEMENT = "cluster";

	public static final String LOCATION_ATTRIBUTE = "location";
	public static final String ACKNOWLEDGE_ATTRIBUTE = "acknowledge";
	public static final String TRANSCATED_ATTRIBUTE = "transcated";
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String REAL_NAME_ATTRIBUTE = "realname";
	public static final String IS_RECV_ATTRIBUTE = "isrecv";
	public static final String SELECTOR_ATTRIBUTE = "selector";
	public static final String COMPRESSION_ATTRIBUTE = "compression";
	public static final String IP_ATTRIBUTE = "ip";
	public static final String USER_NAME_ATTRIBUTE = "user";
	public static final String PASSWORD_ATTRIBUTE = "pass";
	public static final String URL_PATTERN_ATTRIBUTE = "urlpattern";
	public static final String CLOSE_TIMEOUT_ATTRIBUTE = "closetimeout";
	public static final String SEND_TIMEOUT_ATTRIBUTE = "sendtimeout";
	public static final String TEST_TIMES_ATTRIBUTE = "testtimes";
	public static final String TEST_INTERVAL_ATTRIBUTE = "testinterval";
	public static final String MESSAGE_TYPE_ATTRIBUTE = "messagetype";
	public static final String USABLE_ATTRIBUTE = "usable";

	/**
	 * Holds the result of the last import and is the source for export. Export reads it without a
	 * null check, so setConfiguration or a successful import must come first.
	 */
	private MessageConfigurationMetadata configuration;
	
	/**
	 * Merged key/value pairs from every placeholder file of the current import. replace resolves
	 * each attribute against them, and the set stays empty when no locations are given.
	 */
	private Properties properties;
	/**
	 * Substituted names of the sessions accepted so far in this import; used to drop duplicate
	 * sessions and to check the session references inside connectors.
	 */
	private Set<String> sessionSet;
	/**
	 * Substituted names of the accepted connectors; used to drop duplicate connectors and to check
	 * the connector references inside clusters.
	 */
	private Set<String> connectorSet;

	@Override
	public Element exportObjectToElement(Element element)
			throws XmlAccessException {
		// With a parent, the configuration becomes a new child of it. With null, a fresh document
		// is created and its root is returned, so callers get an element either way.
		Element elMessageConfiguration = null;
		if (element != null) {
			elMessageConfiguration = element
					.addElement(MESSAGE_CONFIGURATION_ELEMENT);
		} else {
			Document doc = DocumentHelper.createDocument();
			elMessageConfiguration = doc.addElement(MESSAGE_CONFIGURATION_ELEMENT);
		}
		// When the configuration came from an import, the written attributes already hold
		// substituted text; only the location list is written back, not the placeholders of the
		// source file.
		if (configuration.getPlaceholderLocations() != null) {
			writePlaceholderLocations(elMessageConfiguration, configuration.getPlaceholderLocations());
		}
		// The channel group is used without a null check, so it must be set before export.
		writeSessions(elMessageConfiguration, configuration.getSessions());
		writeConnectors(elMessageConfiguration, configuration.getConnectors());
		writeChannelGroup(elMessageConfiguration, configuration.getChannelGroup());
		return elMessageConfiguration;
	}

	@Override
	public void importObjectFromElement(Element element) throws XmlAccessException {
		// Unsupported elements are rejected before any state is touched, so a failed call here
		// leaves the previous configuration in place.
		if (!canImport(element)) {
			throw new XmlAccessException(
					StringFormater.format(
							"Can't import object from '{}' element!",
							new Object[] { element.getName() }));
		}
		// After this point, a step that throws leaves configuration holding a partly filled object
		// rather than the previous one.
		configuration = new MessageConfigurationMetadata();
		properties = new Properties();
		sessionSet.clear();
		connectorSet.clear();
		// Properties must be loaded before any session, connector or channel is read, because each
		// of them passes its attributes through replace.
		List<String> placeholderLocations = readPlaceholderLocations(element);
		// An empty placeholderlocations element yields an empty list, which is treated the same as
		// a missing one.
		if (placeholderLocations != null && placeholderLocations.size() > 0) {
			configuration.setPlaceholderLocations(placeholderLocations);
			buildProperties(placeholderLocations);
		}
		// readSessions fills sessionSet, which createConnector needs; readConnectors fills
		// connectorSet, which createCluster needs.
		List<MessageSessionMetadata> sessions = readSessions(element);
		configuration.setSessions(sessions);
		List<MessageConnectorMetadata> connectors = readConnectors(element);
		configuration.setConnectors(connectors);
		MessageChannelGroupMetadata channelGroup = readChannelGroup(element);
		configuration.setChannelGroup(channelGroup);

	}

	/**
	 * Returns null when placeholderlocations is absent and an empty list when it has no
	 * placeholderlocation children. Locations are kept in document order.
	 */
	protected List<String> readPlaceholderLocations(Element element)
			throws XmlAccessException {
		Element elPlaceholderLocations = element.element(MESSAGE_PLACEHOLDER_LOCATIONS_ELEMENT);
		if (elPlaceholderLocations == null) {
			return null;
		}
		List<String> locations = new LinkedList<String>();
		Iterator<?> it = elPlaceholderLocations.elementIterator(MESSAGE_PLACEHOLDER_LOCATION_ELEMENT);
		while (it.hasNext()) {
			Element elPlaceholderLocation = (Element) it.next();
			// The location is taken as written, since no properties exist yet to substitute into
			// it.
			String location = getAttribute(elPlaceholderLocation, LOCATION_ATTRIBUTE, true);
			locations.add(location);
		}
		return locations;
	}

	/**
	 * Loads every location into the one shared Properties object in list order, so a key defined
	 * in several files takes its value from the last one; for example, with files a then b that
	 * both define host, b's host wins.
	 */
	private void buildProperties(List<String> propsLocations) throws XmlAccessException {
		DefaultResourceLoader loader = new DefaultResourceLoader();
		for (String location : propsLocations) {
			Resource resource = ((ResourceLoader) loader).getResource(location);
			InputStream is = null;
			try {
				is = resource.getInputStream();
				// Properties.load reads the stream as ISO 8859-1 and applies the standard
				// properties escape rules.
				properties.load(is);
			} catch (IOException e) {
				throw new XmlAccessException(StringFormater.format(
						"Load properties file '{}' failed!",
						new Object[] { location }), e);
			} finally {
				// The stream is closed even when load failed, and a failure to close is reported
				// as its own XmlAccessException.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						throw new XmlAccessException(
								StringFormater.format(
										"Close properties file '{}' failed!",
										new Object[] { location }), e);
					}
				}
			}
		}
	}

	/**
	 * A missing sessions element is an error, but an empty one yields an empty list. Sessions are
	 * de-duplicated by substituted name and the first one in document order wins; a later
	 * duplicate is dropped without a warning.
	 */
	protected List<MessageSessionMetadata> readSessions(Element element)
			throws XmlAccessException {
		Element elSessions = element.element(MESSAGE_SESSIONS_ELEMENT);
		if (elSessions == null) {
			throw new XmlAccessException(StringFormater.format(
					"{} has no {} element!", new Object[] {
							element.getName(), MESSAGE_SESSIONS_ELEMENT }));
		}
		List<MessageSessionMetadata> sessions = new LinkedList<MessageSessionMetadata>();
		Iterator<?> it = elSessions.elementIterator(MESSAGE_SESSION_ELEMENT);
		while (it.hasNext()) {
			Element elSession = (Element) it.next();
			MessageSessionMetadata session = readSession(elSession);
			// Example: sessions named A, B, A give the list [A, B]; the same holds when two
			// different raw names resolve to the same text after substitution.
			if (sessionSet.add(session.getName())) {
				sessions.add(session);
			}
		}
		return sessions;
	}

	/**
	 * Builds the session from its attributes, then collects its destination children. Destinations
	 * are de-duplicated by substituted name within this session only, so two sessions may each
	 * hold a destination of the same name. A session with no destination children throws.
	 */
	protected MessageSessionMetadata readSession(Element element)
			throws XmlAccessException {
		MessageSessionMetadata session = createSession(element);
		Set<String> destinationSet = new HashSet<String>();
		List<MessageDestinationMetadata> destinations = new LinkedList<MessageDestinationMetadata>();
		Iterator<?> it = element.elementIterator(MESSAGE_DESTINATION_ELEMENT);
		while (it.hasNext()) {
			Element elDestination = (Element) it.next();
			MessageDestinationMetadata destination = createDestination(elDestination);
			if (destinationSet.add(destination.getName())) {
				destinations.add(destination);
			}
		}
		if (destinations.size() == 0) {
			throw new XmlAccessException(
					StringFormater.format(
							"There is no destination in session element '{}'!",
							new Object[] { element.getName() }));
		}
		session.setDestinations(destinations);
		return session;
	}

	/**
	 * Every attribute read during import passes through here. With no placeholder files,
	 * properties is empty, and PropertyPlaceholder decides how unresolved placeholders are
	 * treated.
	 */
	protected String replace(String data) {
		return PropertyPlaceholder.resolvePlaceholders(data, properties);
	}

	/**
	 * name is read without a null check. acknowledge and transcated are optional, and when absent
	 * the session keeps whatever MessageSessionMetadata starts with.
	 */
	protected MessageSessionMetadata createSession(Element element)
			throws XmlAccessException {
		MessageSessionMetadata session = new MessageSessionMetadata();
		String data = getAttribute(element, NAME_ATTRIBUTE, false);
		session.setName(replace(data));
		data = getAttribute(element, ACKNOWLEDGE_ATTRIBUTE, true);
		if (data != null) {
			// MessageConstants turns the acknowledge text into an int mode; export reverses this
			// with getAcknowledgeModeName, so the two must accept the same names.
			int mode = MessageConstants.getAcknowledgeMode(replace(data));
			session.setAcknowledge(mode);
		}
		data = getAttribute(element, TRANSCATED_ATTRIBUTE, true);
		if (data != null) {
			session.setTranscated(BaseTypeFactory.booleanValue(replace(data)));
		}
		return session;
	}

	/**
	 * type, name and realname go straight through replace; isrecv, selector and compression are
	 * set only when present.
	 */
	protected MessageDestinationMetadata createDestination(Element element)
			throws XmlAccessException {
		MessageDestinationMetadata destination = new MessageDestinationMetadata();
		String data = getAttribute(element, TYPE_ATTRIBUTE, false);
		// Substitution runs before adjustMessageType, so a placeholder can supply the type, which
		// is then normalized.
		data = MessageConstants.adjustMessageType(replace(data));
		destination.setType(data);
		data = getAttribute(element, NAME_ATTRIBUTE, false);
		destination.setName(replace(data));
		data = getAttribute(element, REAL_NAME_ATTRIBUTE, false);
		destination.setRealName(replace(data));
		data = getAttribute(element, IS_RECV_ATTRIBUTE, true);
		if (data != null) {
			destination.setRecv(BaseTypeFactory.booleanValue(replace(data)));
		}
		data = getAttribute(element, SELECTOR_ATTRIBUTE, true);
		if (data != null) {
			destination.setSelector(replace(data));
		}
		data = getAttribute(element, COMPRESSION_ATTRIBUTE, true);
		if (data != null) {
			destination.setCompression(BaseTypeFactory.booleanValue(replace(data)));
		}
		return destination;
	}

	/**
	 * Follows the pattern of readSessions: a missing connectors element throws, duplicates by
	 * substituted name are dropped silently with the first kept, and each accepted name goes into
	 * connectorSet for the later cluster checks.
	 */
	protected List<MessageConnectorMetadata> readConnectors(Element element)
			throws XmlAccessException {
		Element elConnectors = element.element(MESSAGE_CONNECTORS_ELEMENT);
		if (elConnectors == null) {
			throw new XmlAccessException(StringFormater.format(
					"{} has no {} element!", new Object[] {
							element.getName(), MESSAGE_CONNECTORS_ELEMENT }));
		}
		List<MessageConnectorMetadata> connectors = new LinkedList<MessageConnectorMetadata>();
		Iterator<?> it = elConnectors.elementIterator(MESSAGE_CONNECTOR_ELEMENT);
		while (it.hasNext()) {
			Element elConnector = (Element) it.next();
			MessageConnectorMetadata connector = createConnector(elConnector);
			if (connectorSet.add(connector.getName())) {
				connectors.add(connector);
			}
		}
		return connectors;
	}

	/**
	 * type, name, ip and urlpattern are substituted and stored directly, while user and pass are
	 * stored only when present. The timeout and test values are parsed to int by BaseTypeFactory
	 * after substitution, so a placeholder may supply the number.
	 */
	protected MessageConnectorMetadata createConnector(Element element)
			throws XmlAccessException {
		MessageConnectorMetadata connector = new MessageConnectorMetadata();
		String type = getAttribute(element, TYPE_ATTRIBUTE, false);
		connector.setType(replace(type));
		String data = getAttribute(element, NAME_ATTRIBUTE, false);
		connector.setName(replace(data));
		data = getAttribute(element, IP_ATTRIBUTE, false);
		connector.setIp(replace(data));
		data = getAttribute(element, USER_NAME_ATTRIBUTE, true);
		if (data != null) {
			connector.setUsername(replace(data));
		}
		data = getAttribute(element, PASSWORD_ATTRIBUTE, true);
		if (data != null) {
			connector.setPassword(replace(data));
		}
		data = getAttribute(element, URL_PATTERN_ATTRIBUTE, false);
		connector.setUrlPattern(replace(data));
		data = getAttribute(element, CLOSE_TIMEOUT_ATTRIBUTE, true);
		if (data != null) {
			connector.setCloseTimeout(BaseTypeFactory.intValue(replace(data)));
		}
		data = getAttribute(element, SEND_TIMEOUT_ATTRIBUTE, true);
		if (data != null) {
			connector.setSendTimeout(BaseTypeFactory.intValue(replace(data)));
		}
		data = getAttribute(element, TEST_TIMES_ATTRIBUTE, false);
		if (data != null) {
			connector.setConnTestTimes(BaseTypeFactory.intValue(replace(data)));
		}
		data = getAttribute(element, TEST_INTERVAL_ATTRIBUTE, false);
		if (data != null) {
			connector.setConnTestInterval(BaseTypeFactory.intValue(replace(data)));
		}
		// element() returns only the first context child; its trimmed text is substituted as a
		// whole.
		Element elContext = element.element(CONNECTOR_CONTEXT_ELEMENT);
		if (elContext != null) {
			String context = elContext.getTextTrim();
			connector.setContext(replace(context));
		}
		// Session references are substituted before comparison against substituted
		// session names. Unknown names are logged and skipped, and repeats are dropped.
		List<String> sessions = new LinkedList<String>();
		Iterator<?> it = element.elementIterator(MESSAGE_SESSION_ELEMENT);
		while (it.hasNext()) {
			Element elDestination = (Element) it.next();
			String name = getAttribute(elDestination, NAME_ATTRIBUTE, false);
			name = replace(name);
			// Example: references A, X, A, where only A is a declared session, give [A] and one
			// warning for X.
			if (!sessionSet.contains(name)) {
				logger.warn(StringFormater.format(
						"Destination '{}' doesn't existed!", new Object[] { name }));
			} else if (!sessions.contains(name)) {
				sessions.add(name);
			}
		}
		connector.setSessions(sessions);
		return connector;
	}

	/**
	 * The channelgroup element is required; its cluster is optional and stays null when absent.
	 * Channels are de-duplicated by substituted name within the group, with the first kept. This
	 * must run after readConnectors, because createCluster checks names against connectorSet.
	 */
	protected MessageChannelGroupMetadata readChannelGroup(Element element)
			throws XmlAccessException {
		Element elChannelGroup = element.element(MESSAGE_CHANNEL_GROUP_ELEMENT);
		if (elChannelGroup == null) {
			throw new XmlAccessException(StringFormater.format(
					"{} has no {} element!", new Object[] {
							element.getName(), MESSAGE_CHANNEL_GROUP_ELEMENT }));
		}
		MessageChannelGroupMetadata channelGroup = new MessageChannelGroupMetadata();
		Element elCluster = elChannelGroup.element(MESSAGE_CLUSTER_ELEMENT);
		if (elCluster != null) {
			MessageClusterMetadata cluster = createCluster(elCluster);
			channelGroup.setCluster(cluster);
		}
		List<MessageChannelMetadata> channels = new LinkedList<MessageChannelMetadata>();
		Set<String> channelSet = new HashSet<String>();
		Iterator<?> it = elChannelGroup.elementIterator(MESSAGE_CHANNEL_ELEMENT);
		while (it.hasNext()) {
			Element elChannel = (Element) it.next();
			MessageChannelMetadata channel = createChannel(elChannel);
			if (channelSet.add(channel.getName())) {
				channels.add(channel);
			}
		}
		channelGroup.setChannels(channels);
		return channelGroup;
	}

	/**
	 * Serves both the group-level cluster and a cluster nested in a channel. After substitution,
	 * the type must be the exact name of a ClusterType constant: Enum.valueOf is case-sensitive
	 * and throws IllegalArgumentException for any other text, so ROUND_ROBIN_BALANCE works and
	 * round_robin_balance does not.
	 */
	protected MessageClusterMetadata createCluster(Element element)
			throws XmlAccessException {
		MessageClusterMetadata cluster = new MessageClusterMetadata();
		String type = getAttribute(element, TYPE_ATTRIBUTE, false);
		ClusterType clusterType = ClusterType.valueOf(replace(type));
		if (clusterType != null) {
			cluster.setType(clusterType);
		}
		List<String> connectors = new LinkedList<String>();
		// Connector references keep document order; for example, references C1, C9, C1 with only
		// C1 declared give [C1] and one warning for C9.
		Iterator<?> it = element.elementIterator(MESSAGE_CONNECTOR_ELEMENT);
		while (it.hasNext()) {
			Element elConnector = (Element) it.next();
			String name = getAttribute(elConnector, NAME_ATTRIBUTE, false);
			name = replace(name);
			if (!connectorSet.contains(name)) {
				logger.warn(StringFormater.format(
						"Connector '{}' doesn't existed!", new Object[] { name }));
			} else if (!connectors.contains(name)) {
				connectors.add(name);
			}
		}
		cluster.setConnectors(connectors);
		return cluster;
	}

	/**
	 * name and messagetype are substituted and stored without further checks, and usable is set
	 * only when present. A nested cluster element gives this channel its own cluster alongside the
	 * group-level one.
	 */
	protected MessageChannelMetadata createChannel(Element element)
			throws XmlAccessException {
		MessageChannelMetadata channel = new MessageChannelMetadata();
		String name = getAttribute(element, NAME_ATTRIBUTE, false);
		channel.setName(replace(name));
		String messageType = getAttribute(element, MESSAGE_TYPE_ATTRIBUTE, false);
		channel.setMessageType(replace(messageType));
		String usable = getAttribute(element, USABLE_ATTRIBUTE, true);
		if (usable != null) {
			channel.setUsable(BaseTypeFactory.booleanValue(replace(usable)));
		}
		Element elCluster = element.element(MESSAGE_CLUSTER_ELEMENT);
		if (elCluster != null) {
			MessageClusterMetadata cluster = createCluster(elCluster);
			channel.setCluster(cluster);
		}
		return channel;
	}

	/**
	 * Returns null and writes nothing for an empty list, so an empty list and a null list both
	 * export without a placeholderlocations element.
	 */
	protected Element writePlaceholderLocations(Element element, List<String> placeholderLocations) throws XmlAccessException {
		if (placeholderLocations.size() == 0) {
			return null;
		}
		Element elPlaceholderLocations = element.addElement(MESSAGE_PLACEHOLDER_LOCATIONS_ELEMENT);
		for (String placeholderLocation : placeholderLocations) {
			Element elPlaceholderLocation = elPlaceholderLocations.addElement(MESSAGE_PLACEHOLDER_LOCATION_ELEMENT);
			elPlaceholderLocation.addAttribute(LOCATION_ATTRIBUTE, placeholderLocation);
		}
		return elPlaceholderLocations;
	}
	
	/**
	 * Writes the sessions element even when the list is empty, because import requires it to
	 * exist.
	 */
	protected Element writeSessions(Element element, List<MessageSessionMetadata> sessions) {
		Element elSessions = element.addElement(MESSAGE_SESSIONS_ELEMENT);
		for (MessageSessionMetadata session : sessions) {
			Element elSession = elSessions
					.addElement(MESSAGE_SESSION_ELEMENT);
			elSession.addAttribute(NAME_ATTRIBUTE, session.getName());
			// Omitted values are not written back explicitly; a session read again from this
			// output takes whatever MessageSessionMetadata starts with for acknowledge and
			// transcated.
			if (session.getAcknowledge() != Session.AUTO_ACKNOWLEDGE) {
				elSession.addAttribute(ACKNOWLEDGE_ATTRIBUTE,
						MessageConstants.getAcknowledgeModeName(session
								.getAcknowledge()));
			}
			if (session.isTranscated()) {
				elSession.addAttribute(TRANSCATED_ATTRIBUTE,
						String.valueOf(session.isTranscated()));
			}
			writeDestinations(elSession, session.getDestinations());
		}
		return elSessions;
	}

	/**
	 * Adds destinations directly under the given session element and returns that same element.
	 * isrecv and compression appear only when true, and selector only when non-null.
	 */
	protected Element writeDestinations(Element element,
			List<MessageDestinationMetadata> destinations) {
		for (MessageDestinationMetadata destination : destinations) {
			Element elDestination = element
					.addElement(MESSAGE_DESTINATION_ELEMENT);
			elDestination.addAttribute(TYPE_ATTRIBUTE, destination.getType());
			elDestination.addAttribute(NAME_ATTRIBUTE, destination.getName());
			elDestination.addAttribute(REAL_NAME_ATTRIBUTE,
					destination.getRealName());
			if (destination.isRecv()) {
				elDestination.addAttribute(IS_RECV_ATTRIBUTE,
						String.valueOf(destination.isRecv()));
			}
			if (destination.getSelector() != null) {
				elDestination.addAttribute(SELECTOR_ATTRIBUTE,
						destination.getSelector());
			}
			if (destination.isCompression()) {
				elDestination.addAttribute(COMPRESSION_ATTRIBUTE,
						String.valueOf(destination.isCompression()));
			}
		}
		return element;
	}

	/**
	 * Always writes the connectors element, which import requires. user and pass are written only
	 * as a pair: if either one is null, neither appears.
	 */
	protected Element writeConnectors(Element element,
			List<MessageConnectorMetadata> connectors) {
		Element elConnectors = element.addElement(MESSAGE_CONNECTORS_ELEMENT);
		for (MessageConnectorMetadata connector : connectors) {
			Element elConnector = elConnectors
					.addElement(MESSAGE_CONNECTOR_ELEMENT);
			elConnector.addAttribute(TYPE_ATTRIBUTE, connector.getType());
			elConnector.addAttribute(NAME_ATTRIBUTE, connector.getName());
			elConnector.addAttribute(IP_ATTRIBUTE, connector.getIp());
			if (connector.getUsername() != null
					&& connector.getPassword() != null) {
				elConnector.addAttribute(USER_NAME_ATTRIBUTE,
						connector.getUsername());
				elConnector.addAttribute(PASSWORD_ATTRIBUTE,
						connector.getPassword());
			}
			elConnector.addAttribute(URL_PATTERN_ATTRIBUTE,
					connector.getUrlPattern());
			// Timeouts are written only when positive, so zero or negative values export as a
			// missing attribute.
			if (connector.getCloseTimeout() > 0) {
				elConnector.addAttribute(CLOSE_TIMEOUT_ATTRIBUTE,
						String.valueOf(connector.getCloseTimeout()));
			}
			if (connector.getSendTimeout() > 0) {
				elConnector.addAttribute(SEND_TIMEOUT_ATTRIBUTE,
						String.valueOf(connector.getSendTimeout()));
			}
			// testtimes and testinterval are written every time, including when they are 0.
			elConnector.addAttribute(TEST_TIMES_ATTRIBUTE,
					String.valueOf(connector.getConnTestTimes()));
			elConnector.addAttribute(TEST_INTERVAL_ATTRIBUTE,
					String.valueOf(connector.getConnTestInterval()));
			if (connector.getContext() != null) {
				Element elContext = elConnector
						.addElement(CONNECTOR_CONTEXT_ELEMENT);
				elContext.setText(connector.getContext());
			}

			// Each session reference becomes a session child that carries only a name, the form
			// createConnector reads back.
			for (String session : connector.getSessions()) {
				Element elSession = elConnector
						.addElement(MESSAGE_SESSION_ELEMENT);
				elSession.addAttribute(NAME_ATTRIBUTE, session);
			}
		}
		return elConnectors;
	}

	/**
	 * Writes the required channelgroup element. usable appears only when false, and a channel's
	 * own cluster is nested inside its channel element.
	 */
	protected Element writeChannelGroup(Element element,
			MessageChannelGroupMetadata channelGroup) {
		Element elChannelGroup = element
				.addElement(MESSAGE_CHANNEL_GROUP_ELEMENT);
		if (channelGroup.getCluster() != null) {
			writeCluster(elChannelGroup, channelGroup.getCluster());
		}
		for (MessageChannelMetadata channel : channelGroup.getChannels()) {
			Element elChannel = elChannelGroup
					.addElement(MESSAGE_CHANNEL_ELEMENT);
			elChannel.addAttribute(NAME_ATTRIBUTE, channel.getName());
			elChannel.addAttribute(MESSAGE_TYPE_ATTRIBUTE,
					channel.getMessageType());
			if (!channel.isUsable()) {
				elChannel.addAttribute(USABLE_ATTRIBUTE,
						String.valueOf(channel.isUsable()));
			}
			if (channel.getCluster() != null) {
				writeCluster(elChannel, channel.getCluster());
			}
		}
		return elChannelGroup;
	}

	protected Element writeCluster(Element element, MessageClusterMetadata cluster) {
		Element elCluster = element.addElement(MESSAGE_CLUSTER_ELEMENT);
		// The type is written as the enum constant name, the exact form createCluster passes to
		// valueOf, so it reads back unchanged.
		elCluster.addAttribute(TYPE_ATTRIBUTE, cluster.getType().name());
		for (String connector : cluster.getConnectors()) {
			Element elConnector = elCluster.addElement(MESSAGE_CONNECTOR_ELEMENT);
			elConnector.addAttribute(NAME_ATTRIBUTE, connector);
		}
		return elCluster;
	}

	/**
	 * Returns null before the first import or setConfiguration call.
	 */
	public MessageConfigurationMetadata getConfiguration() {
		return configuration;
	}

	public void setConfiguration(MessageConfigurationMetadata configuration) {
		this.configuration = configuration;
	}

}
