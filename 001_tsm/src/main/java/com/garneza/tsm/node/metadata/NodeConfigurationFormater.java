/*
 * Converts a NodeConfigurationMetadata to and from a dom4j element tree rooted at
 * "nodeconfiguration", with a node element of scalar settings, a communicationchannels list and a
 * properties list. Export walks the metadata top-down, and each write method adds one child
 * element and returns it for its caller to nest into. Import mirrors this: each read method finds
 * its child by name, parses attributes, and feeds them through the metadata setters, whose
 * Validate checks reject non-positive numbers and nulls. The configuration field is the shared
 * state: it must be filled by setConfiguration before export, or by import before
 * getConfiguration.
 */
package com.garneza.tsm.node.metadata;

import com.garneza.tsm.base.type.BaseTypeFactory;
import com.garneza.tsm.base.xml.AbstractElementFormater;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.base.xml.XmlSerializable;
import com.garneza.tsm.node.support.GlobalProperty;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.cache.BucketCacheWorkMode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.dom4j.Element;

/**
 * 节点配置格式化器
 */ 
public class NodeConfigurationFormater extends AbstractElementFormater implements XmlSerializable {

	private static final long serialVersionUID = 1L;
	
	public static final String NODE_CONFIGURATION_ELEMENT = "nodeconfiguration";
	
	public static final String NODE_ELEMENT = "node";
	
	public static final String COMMUNICATION_CHANNELS_ELEMENT = "communicationchannels";
	
	public static final String COMMUNICATION_CHANNEL_ELEMENT = "communicationchannel";
	
	public static final String CHANNEL_SENDER_ELEMENT = "channelsender";
	
	public static final String KEEP_ALIVE_ATTRIBUTE = "keepalive";
	
	/**
	 * These strings are the literal attribute and element names in the XML, so changing one breaks
	 * reading documents written with the old name.
	 */
	public static final String COUNTER_CYCLE_ATTRIBUTE = "coutercycle";
	
	public static final String AUTO_UPGRADE_ATTRIBUTE = "autoupgrade";

    public static final String UPGRADE_CYCLE_ATTRIBUTE = "upgradecycle";
	
	public static final String TIME_SYNCHRONIZATION_ATTRIBUTE = "timesync";
	
    public static final String TIME_SYNCHRONIZATION_INTERVAL_ATTRIBUTE = "timesyncinterval";
	
	public static final String NAME_ATTRIBUTE = "name";
	
	public static final String CACHE_SIZE_ATTRIBUTE = "cachesize";
	
	public static final String RATE_ATTRIBUTE = "rate";
	
	public static final String GRANULARITY_ATTRIBUTE = "granularity";
	
	public static final String INTERVAL_ATTRIBUTE = "interval";
	
	public static final String WORKMODE_ATTRIBUTE = "workmode";
	
	public static final String LOCAL_STORE_SIZE_ATTRIBUTE = "localstoresize";
	
	public static final String CHANNEL_SENDER_LOCAL = "local";
	
	public static final String CHANNEL_SENDER_SUPERIOR = "superior";
	
	public static final String PROPERTIES_ELEMENT = "properties";
	
	public static final String PROPERTY_ELEMENT = "property";
	
	public static final String VALUE_ATTRIBUTE = "value";
	
    public static final String LOCAL_PRIORITY_ATTRIBUTE = "localpriority";
	
	/**
	 * Stays null until setConfiguration or a successful canImport check in importObjectFromElement
	 * fills it, and exportObjectToElement dereferences it without a check.
	 */
	private NodeConfigurationMetadata configuration;

	/**
	 * 构造函数
	 */
	public NodeConfigurationFormater() {
		// Only the nodeconfiguration root name is registered here as the supported element name.
		supportElementNames = new String[] {NODE_CONFIGURATION_ELEMENT};
		configuration = null;
	}

	/* (non-Javadoc)
	 * @see com.garneza.tsm.base.xml.AbstractElementFormater#exportObjectToElement(org.dom4j.Element)
	 */
	@Override
	public Element exportObjectToElement(Element element) throws XmlAccessException {
		// Children are written in the order node, channels, properties; import looks each child up
		// by name, so it does not depend on this order.
		Element elNodeConfiguration = createRootElement(element, NODE_CONFIGURATION_ELEMENT);
		writeNode(elNodeConfiguration, configuration);
		writeCommunicationChannels(elNodeConfiguration, configuration.getChannelsMeta());
		writeProperties(elNodeConfiguration, configuration.getProperties());
		return elNodeConfiguration;
	}
	
	protected Element writeNode(Element element, NodeConfigurationMetadata configurationMeta) {
		Element elNode = element.addElement(NODE_ELEMENT);
		elNode.addAttribute(KEEP_ALIVE_ATTRIBUTE, String.valueOf(configurationMeta.getKeepAlive()));
		elNode.addAttribute(COUNTER_CYCLE_ATTRIBUTE, String.valueOf(configurationMeta.getCounterCycle()));
		// The upgrade cycle is stored as text, by default a cron-style expression, and is written
		// unchanged, unlike the numeric and boolean fields.
		elNode.addAttribute(UPGRADE_CYCLE_ATTRIBUTE, configurationMeta.getUpgradeCycle());
		elNode.addAttribute(AUTO_UPGRADE_ATTRIBUTE, String.valueOf(configurationMeta.isAutoUpgrade()));
		elNode.addAttribute(TIME_SYNCHRONIZATION_ATTRIBUTE, String.valueOf(configurationMeta.isTimeSync()));
		elNode.addAttribute(TIME_SYNCHRONIZATION_INTERVAL_ATTRIBUTE, String.valueOf(configurationMeta.getTimeSyncInterval()));
		return elNode;
	}
	
	/**
	 * An empty list still produces an empty communicationchannels element, which import needs,
	 * since readCommunicationChannels throws when that element is absent.
	 */
	protected Element writeCommunicationChannels(Element element, List<CommunicationChannelMetadata> communicationChannels) {
		Element elChannels = element.addElement(COMMUNICATION_CHANNELS_ELEMENT);
		for (CommunicationChannelMetadata channel : communicationChannels) {
			writeCommunicationChannel(elChannels, channel);
		}
		return elChannels;
	}
	
	protected Element writeCommunicationChannel(Element element, CommunicationChannelMetadata communicationChannel) {
		Element elChannel = element.addElement(COMMUNICATION_CHANNEL_ELEMENT);
		elChannel.addAttribute(NAME_ATTRIBUTE, communicationChannel.getName());
		// Null senders are skipped, so a channel element has zero, one or two channelsender
		// children; on import a missing sender leaves that field null.
		if (communicationChannel.getLocal() != null) {
			writeChannelSender(elChannel, communicationChannel.getLocal(), CHANNEL_SENDER_LOCAL);
		}
		if (communicationChannel.getSuperior() != null) {
			writeChannelSender(elChannel, communicationChannel.getSuperior(), CHANNEL_SENDER_SUPERIOR);
		}
		return elChannel;
	}
	
	protected Element writeChannelSender(Element element, ChannelSenderMetadata channelSender, String name) {
		Element elSender = element.addElement(CHANNEL_SENDER_ELEMENT);
		elSender.addAttribute(NAME_ATTRIBUTE, name);
		elSender.addAttribute(CACHE_SIZE_ATTRIBUTE, String.valueOf(channelSender.getCacheSize()));
		elSender.addAttribute(RATE_ATTRIBUTE, String.valueOf(channelSender.getRate()));
		elSender.addAttribute(GRANULARITY_ATTRIBUTE, String.valueOf(channelSender.getGranularity()));
		elSender.addAttribute(INTERVAL_ATTRIBUTE, String.valueOf(channelSender.getInterval()));
		// Read back with BucketCacheWorkMode.valueOf, so the text written here must be a form
		// valueOf accepts.
		elSender.addAttribute(WORKMODE_ATTRIBUTE, channelSender.getWorkMode().toString());
		// A sender whose setters were never called writes "0" for its numeric fields, and
		// re-importing that fails, because each setter requires a value of at least 1.
		elSender.addAttribute(LOCAL_STORE_SIZE_ATTRIBUTE, String.valueOf(channelSender.getLocalStoreSize()));
		return elSender;
	}
	
	protected Element writeProperties(Element element, List<GlobalProperty> properties) {
		Element elProperties = element.addElement(PROPERTIES_ELEMENT);
		for (GlobalProperty property : properties) {
			writeProperty(elProperties, property);
		}
		return elProperties;
	}
	
	protected Element writeProperty(Element element, GlobalProperty property) {
		Element elProperty = element.addElement(PROPERTY_ELEMENT);
		elProperty.addAttribute(NAME_ATTRIBUTE, property.getName());
		// Whatever type the value holds, only its toString text is kept; readProperty rebuilds the
		// property from that String.
		elProperty.addAttribute(VALUE_ATTRIBUTE, property.getValue().toString());
        elProperty.addAttribute(LOCAL_PRIORITY_ATTRIBUTE, String.valueOf(property.isLocalPriority()));
		return elProperty;
	}

	/* (non-Javadoc)
	 * @see com.garneza.tsm.base.xml.AbstractElementFormater#importObjectFromElement(org.dom4j.Element)
	 */
	@Override
	public void importObjectFromElement(Element element) throws XmlAccessException {
		// Checked before anything is built, so a rejected element leaves the previous
		// configuration in place.
		if (!canImport(element)) {
			throw new XmlAccessException(StringFormater.format("Can\'t import object from \'{}\' element!", new Object[]{element.getName()}));
		}
		// The field is replaced before parsing, so if a later step throws, the formater holds a
		// partly filled object instead of the old one.
		configuration = new NodeConfigurationMetadata();
		readNode(element, configuration);
		List<CommunicationChannelMetadata> channelsMeta = readCommunicationChannels(element);
		configuration.setChannelsMeta(channelsMeta);
		List<GlobalProperty> properties = readProperties(element);
		configuration.setProperties(properties);
	}
	
	/**
	 * Every attribute here goes through a validating setter; for example keepalive="0" or
	 * timesyncinterval="-1" makes Validate.isTrue throw IllegalArgumentException, which is not an
	 * XmlAccessException.
	 */
	protected void readNode(Element element, NodeConfigurationMetadata configuration) throws XmlAccessException {
		Element elNode = element.element(NODE_ELEMENT);
		if (elNode == null) {
			throw new XmlAccessException(StringFormater.format("{} has no {} element!", new Object[]{element.getName(), NODE_ELEMENT}));
		}
		String value = getAttribute(elNode, KEEP_ALIVE_ATTRIBUTE,false);
		configuration.setKeepAlive(BaseTypeFactory.intValue(value));
		value = getAttribute(elNode, COUNTER_CYCLE_ATTRIBUTE,false);
		configuration.setCounterCycle(BaseTypeFactory.intValue(value));
		value = getAttribute(elNode, TIME_SYNCHRONIZATION_ATTRIBUTE, false);
		configuration.setTimeSync(BaseTypeFactory.booleanValue(value));
		value = getAttribute(elNode, TIME_SYNCHRONIZATION_INTERVAL_ATTRIBUTE, false);
		configuration.setTimeSyncInterval(BaseTypeFactory.intValue(value));
		value = getAttribute(elNode, UPGRADE_CYCLE_ATTRIBUTE, false);
		// Stored as given, with no parsing; setUpgradeCycle rejects only null.
		configuration.setUpgradeCycle(value);
        value = getAttribute(elNode, AUTO_UPGRADE_ATTRIBUTE, false);
        configuration.setAutoUpgrade(BaseTypeFactory.booleanValue(value));
	}
	
	/**
	 * Unlike readProperties, a missing communicationchannels element is an error, because every
	 * configuration is expected to declare its channels, even if there are none.
	 */
	protected List<CommunicationChannelMetadata> readCommunicationChannels(Element element) throws XmlAccessException {
		List<CommunicationChannelMetadata> channels = new LinkedList<CommunicationChannelMetadata>();
		Element elChannels = element.element(COMMUNICATION_CHANNELS_ELEMENT);
		if (elChannels == null) {
			throw new XmlAccessException(StringFormater.format("{} has no {} element!", new Object[]{element.getName(), COMMUNICATION_CHANNELS_ELEMENT}));
		}
		// Only children named communicationchannel are visited, and any other child is ignored;
		// the LinkedList keeps document order.
		Iterator<?> it = elChannels.elementIterator(COMMUNICATION_CHANNEL_ELEMENT); 
		while (it.hasNext()) {
			Element elChannel = (Element) it.next();
			CommunicationChannelMetadata channel = readCommunicationChannel(elChannel);
			channels.add(channel);
		}
		return channels;
	}
	
	/**
	 * The channel name is set first; sender children are then matched by their name attribute.
	 */
	protected CommunicationChannelMetadata readCommunicationChannel(Element element) throws XmlAccessException {
		CommunicationChannelMetadata channel = new CommunicationChannelMetadata();
		channel.setName(getAttribute(element, NAME_ATTRIBUTE, false));
		Iterator<?> it = element.elementIterator(CHANNEL_SENDER_ELEMENT);
		while (it.hasNext()) {
			Element elSender = (Element) it.next();
			String name = getAttribute(elSender, NAME_ATTRIBUTE, false);
			// The match is exact and case-sensitive: "local" fills the local sender and "superior"
			// the superior one, any other name is skipped, and a second sender with the same name
			// overwrites the first.
			if (name.equals(CHANNEL_SENDER_LOCAL)) {
				ChannelSenderMetadata sender = readChannelSender(elSender);
				channel.setLocal(sender);
			} else if (name.equals(CHANNEL_SENDER_SUPERIOR)) {
				ChannelSenderMetadata sender = readChannelSender(elSender);
				channel.setSuperior(sender);
			}
		}
		return channel;
	}
	
	/**
	 * A fresh sender starts with zeros, and each setter raises it only after Validate accepts a
	 * value of at least 1, so a half-parsed sender is never returned; cachesize="0", for example,
	 * aborts the import here.
	 */
	protected ChannelSenderMetadata readChannelSender(Element element) throws XmlAccessException {
		ChannelSenderMetadata sender = new ChannelSenderMetadata();
		String value = getAttribute(element, CACHE_SIZE_ATTRIBUTE, false);
		sender.setCacheSize(BaseTypeFactory.intValue(value));
		value = getAttribute(element, RATE_ATTRIBUTE, false);
		sender.setRate(BaseTypeFactory.intValue(value));
		value = getAttribute(element, GRANULARITY_ATTRIBUTE, false);
		sender.setGranularity(BaseTypeFactory.intValue(value));
		value = getAttribute(element, INTERVAL_ATTRIBUTE, false);
		sender.setInterval(BaseTypeFactory.intValue(value));
		value = getAttribute(element, WORKMODE_ATTRIBUTE, false);
		sender.setWorkMode(BucketCacheWorkMode.valueOf(value));
		value = getAttribute(element, LOCAL_STORE_SIZE_ATTRIBUTE, false);
		sender.setLocalStoreSize(BaseTypeFactory.intValue(value));
		return sender;
	}
	
	/**
	 * The properties section is optional: when it is absent an empty list is returned, so older
	 * documents without properties still import.
	 */
	protected List<GlobalProperty> readProperties(Element element) throws XmlAccessException {
		List<GlobalProperty> properties = new LinkedList<GlobalProperty>();
		Element elProperties = element.element(PROPERTIES_ELEMENT);
		if (elProperties == null) {
		    return properties;
		}
		Iterator<?> it = elProperties.elementIterator(PROPERTY_ELEMENT); 
		while (it.hasNext()) {
			Element elProperty = (Element) it.next();
			GlobalProperty property = readProperty(elProperty);
			properties.add(property);
		}
		return properties;
	}
	
	/**
	 * Name and value are read without a null check, while localpriority is read with the flag set
	 * to true and checked for null before use.
	 */
	protected GlobalProperty readProperty(Element element) throws XmlAccessException {
		String name = getAttribute(element, NAME_ATTRIBUTE, false);
		String value = getAttribute(element, VALUE_ATTRIBUTE, false);
        String data = getAttribute(element, LOCAL_PRIORITY_ATTRIBUTE, true);
        // If the localpriority attribute is absent, the property defaults to false rather than
        // failing, e.g. <property name="a" value="b"/> yields localPriority false.
        boolean localPriority = false;
        if(data != null)
        {
            localPriority = BaseTypeFactory.booleanValue(data);
        }
		return new GlobalProperty(name, value ,localPriority);
	}

	/**
	 * @return the configuration
	 */
	public NodeConfigurationMetadata getConfiguration() {
		// Returns the object built by the last import or given to setConfiguration, or null if
		// neither has run.
		return configuration;
	}

	/**
	 * @param configuration the configuration to set
	 */
	public void setConfiguration(NodeConfigurationMetadata configuration) {
		// Null is rejected here because exportObjectToElement reads this field without a null
		// check.
		Validate.notNull(configuration, "configuration is null!");
		this.configuration = configuration;
	}

}
