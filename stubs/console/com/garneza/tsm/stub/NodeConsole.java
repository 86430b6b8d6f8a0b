/*
 * STAND-IN. The console or UI that commands the network of nodes is an outside program, not part
 * of this project. This small command-line console takes its place for trying out and testing the
 * remote control of nodes: it reaches the command channel the program's own "Lite" way
 * (ChannelCenter over the shipped jms_communication.xml), sends one command and prints the reply.
 * With -p it also stands in for the central manager above the nodes: it answers their registration
 * and their patch query (node.query.patch) from its arguments. With -e it watches an event channel
 * (the nodes' audit records) and prints each event as it arrives.
 */
package com.garneza.tsm.stub;

import com.garneza.tsm.base.interfaces.EventListener;
import com.garneza.tsm.base.type.IpAddress;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.base.xml.XmlSerializable;
import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.comm.CommunicationExpirationException;
import com.garneza.tsm.node.ComponentConfiguration;
import com.garneza.tsm.node.ComponentConfigurationImpl;
import com.garneza.tsm.node.NamespaceStatusMap;
import com.garneza.tsm.node.NodeConfiguration;
import com.garneza.tsm.node.NodeConfigurationImpl;
import com.garneza.tsm.node.SegmentConfiguration;
import com.garneza.tsm.node.SegmentConfigurationImpl;
import com.garneza.tsm.node.comm.CommandCallback;
import com.garneza.tsm.node.comm.CommandChannel;
import com.garneza.tsm.node.comm.CommandHandle;
import com.garneza.tsm.node.comm.CommandListener;
import com.garneza.tsm.node.comm.EventChannel;
import com.garneza.tsm.node.comm.NodeMessageObject;
import com.garneza.tsm.node.main.ChannelCenter;
import com.garneza.tsm.node.main.ChannelConstants;
import com.garneza.tsm.node.support.GlobalProperty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dom4j.Branch;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Usage: NodeConsole [-s settings] [-i senderId] [-x springXml] [-c channel] [-t timeoutMs] [-p patch] [-e eventChannel] [route command [payload]]
 * <ul>
 * <li>-s: a node's settings file (e.g. manager.properties): the console then joins that node's network
 * as the nodes do, through node_message_configuration.xml (broker.ip, broker.port), hearing only what is
 * addressed to itself; without it, the channels of the shipped message_configuration.xml, where it
 * hears every command and so must not be sent routes of more than one hop (it would relay them);</li>
 * <li>-i: the node id this console sends as, "console" by default;</li>
 * <li>-x: the messaging context (a classpath: or file: location), classpath:jms_communication.xml by default;</li>
 * <li>-c: the command channel bean, BaseCommandChannel by default;</li>
 * <li>-t: how long to wait for the reply, 10000 ms by default;</li>
 * <li>-p: "name=value,..." (host, port, user, password, home, patch, encoding): the console then
 * answers as the central manager senderId, until it is stopped: node.get.reg with null (none
 * stored), node.reg.reg and node.rreg.reg with null (taken), node.query.patch with these values;
 * route and command are optional then;</li>
 * <li>-e: an event channel bean of the messaging context (AuditChannel): the console prints each event
 * that reaches it, a batch as one line per event, until it is stopped; route and command are optional then;</li>
 * <li>route: node ids and the marks ".", "..", "...", "*", "**" separated by "|", e.g. "child1"
 * or "manager|child1"; a route that ends in "*" or "**" prints every reply that comes within the time-out;</li>
 * <li>payload: none for null, "int:N" for an Integer, "gp:name=value,..." for a list of global
 * properties, "map:name=value,..." for a HashMap of Strings, where a value "[a;b]" is a list,
 * "xml:file" for the node or component configuration of that file (as a configuration reply prints it),
 * any other text as a String.</li>
 * </ul>
 * Prints the reply (a status map as its flattened entries, a configuration as XML) and exits 0, or
 * prints the error and exits 1.
 */
public class NodeConsole {

	public static void main(String[] args) {
		System.exit(run(args, System.out));
	}

	public static int run(String[] args, PrintStream out) {
		String xml = "classpath:jms_communication.xml";
		String channelName = ChannelConstants.COMM_BASE_COMMAND_CHANNEL;
		String senderId = "console";
		String settings = null;
		String patch = null;
		String events = null;
		long timeout = 10000L;
		int i = 0;
		for (; i + 1 < args.length && args[i].startsWith("-"); i += 2) {
			if (args[i].equals("-x")) xml = args[i + 1];
			else if (args[i].equals("-c")) channelName = args[i + 1];
			else if (args[i].equals("-i")) senderId = args[i + 1];
			else if (args[i].equals("-s")) settings = args[i + 1];
			else if (args[i].equals("-t")) timeout = Long.parseLong(args[i + 1]);
			else if (args[i].equals("-p")) patch = args[i + 1];
			else if (args[i].equals("-e")) events = args[i + 1];
			else return usage(out);
		}
		boolean serving = patch != null || events != null;
		if ((args.length - i < 2 && !(serving && args.length == i)) || args.length - i > 3) {
			return usage(out);
		}
		GenericApplicationContext context = null;
		try {
			context = context(xml, settings, senderId);
			ChannelCenter center = center(context);
			if (events != null) {
				watch(center.getEventChannel(events), out);
			}
			CommandChannel channel = channel(center, channelName, senderId);
			if (patch != null) {
				serve(channel, patch);
			}
			if (args.length > i) {
				String[] route = NodeMessageObject.string2Route(args[i]);
				Serializable payload = payload(args.length - i == 3 ? args[i + 2] : null);
				if (args[i].endsWith("*")) {
					for (Serializable reply : replies(channel, route, args[i + 1], payload, timeout))
						out.println(reply instanceof Throwable ? "ERROR " + reply : text(reply));
				} else {
					out.println(text(channel.dispatchCommand(route, args[i + 1], payload, timeout)));
				}
			}
			if (serving) {
				out.println((patch != null ? "answering as " + senderId : "watching " + events) + ", Ctrl-C stops");
				Thread.sleep(Long.MAX_VALUE);
			}
			return 0;
		} catch (Exception e) {
			out.println("ERROR " + e);
			return 1;
		} finally {
			if (context != null) context.close();
		}
	}

	/**
	 * The messaging context of xml, connected; with settings, on the channels of
	 * node_message_configuration.xml as node senderId (as node_communication.xml does for a node).
	 */
	public static GenericApplicationContext context(String xml, String settings, String senderId) throws IOException {
		GenericApplicationContext context = new GenericApplicationContext();
		new XmlBeanDefinitionReader(context).loadBeanDefinitions(xml);
		if (settings != null) {
			Properties own = new Properties();
			own.setProperty("node.id", senderId);
			File file = File.createTempFile("console", ".properties");
			file.deleteOnExit();
			OutputStream os = new FileOutputStream(file);
			try {
				own.store(os, null);
			} finally {
				os.close();
			}
			GenericBeanDefinition formater = new GenericBeanDefinition();
			formater.setBeanClassName("com.garneza.tsm.comm.jms.metadata.PlaceholderConfiguredFormater");
			formater.getPropertyValues().add("placeholderFiles", settings + ";" + file.getPath());
			BeanDefinition manager = context.getBeanDefinition("messageChannelsManager");
			manager.getPropertyValues().add("configurationFile", "classpath:node_message_configuration.xml");
			manager.getPropertyValues().add("formater", formater);
		}
		context.refresh();
		return context;
	}

	/** The ChannelCenter over context, as a program that runs no node gets its channels. */
	public static ChannelCenter center(GenericApplicationContext context) {
		ChannelCenter center = new ChannelCenter();
		center.setApplicationContext(context);
		return center;
	}

	/** The command channel bean named channelName through center, sending as senderId. */
	public static CommandChannel channel(ChannelCenter center, String channelName, String senderId)
			throws CommunicationException {
		CommandChannel channel = center.getCommandChannel(channelName);
		channel.getCommandDispatcher().setNodeId(senderId);
		return channel;
	}

	/**
	 * Answers on channel as the central manager above the nodes: a node's configuration query with
	 * null (none stored), its registration with null (taken), its patch query with the values of
	 * patch ("name=value,...").
	 */
	public static void serve(CommandChannel channel, String patch) {
		final HashMap<String, String> values = new HashMap<String, String>();
		for (String[] pair : pairs(patch))
			values.put(pair[0], pair[1]);
		channel.regist(new String[] { "node.get.reg", "node.reg.reg", "node.rreg.reg", "node.query.patch" },
				new CommandListener() {
					public Serializable onCommand(String command, Serializable object, String[] route, CommandHandle handle) {
						return command.equals("node.query.patch") ? values : null;
					}
				});
	}

	/** Prints each event that reaches channel, a batch as one line per event. */
	static void watch(EventChannel channel, final PrintStream out) {
		channel.regist(new EventListener() {
			public void onEvent(Map<String, Object> event) {
				out.println(event);
			}

			public void onEvent(List<Map<String, Object>> events) {
				for (Map<String, Object> event : events)
					out.println(event);
			}
		});
	}

	/**
	 * Every reply to a command sent with route within timeout (the messaging layer's multi-reply
	 * dispatch), in the order they came; an error reply is its exception.
	 */
	public static List<Serializable> replies(CommandChannel channel, String[] route, String command, Serializable payload,
			long timeout) throws Exception {
		final List<Serializable> replies = new CopyOnWriteArrayList<Serializable>();
		final CountDownLatch expired = new CountDownLatch(1);
		channel.dispatchCommandWithMultiCallback(route, command, payload, timeout, new CommandCallback() {
			public void call(String name, Serializable reply, String[] replyRoute) {
				if (reply instanceof CommunicationExpirationException) expired.countDown();
				else replies.add(reply);
			}
		});
		expired.await(2 * timeout, TimeUnit.MILLISECONDS);
		return replies;
	}

	static String text(Serializable reply) throws IOException, XmlAccessException {
		if (reply instanceof NamespaceStatusMap) return ((NamespaceStatusMap) reply).toMap().toString();
		if (!(reply instanceof NodeConfiguration || reply instanceof ComponentConfiguration)) return String.valueOf(reply);
		Element root;
		if (reply instanceof NodeConfiguration) {
			NodeConfiguration node = (NodeConfiguration) reply;
			root = DocumentHelper.createDocument().addElement("node").addAttribute("id", node.getId())
					.addAttribute("ip", String.valueOf(node.getIp()));
			segments(root, node.getSegments());
			if (node.getComponents() != null)
				for (ComponentConfiguration component : node.getComponents().values())
					component(root, component);
		} else {
			root = component(DocumentHelper.createDocument(), (ComponentConfiguration) reply);
		}
		StringWriter xml = new StringWriter();
		new XMLWriter(xml, OutputFormat.createPrettyPrint()).write(root.getDocument());
		return xml.toString();
	}

	private static Element component(Branch parent, ComponentConfiguration component) throws XmlAccessException {
		Element element = parent.addElement("component").addAttribute("id", component.getId())
				.addAttribute("startup", String.valueOf(component.isStartup()));
		segments(element, component.getSegments());
		return element;
	}

	/** Each segment as an element holding its configuration in the XML of the configuration's own formater. */
	private static void segments(Element parent, List<SegmentConfiguration> segments) throws XmlAccessException {
		for (SegmentConfiguration segment : segments)
			segment.getConfiguration().exportObjectToElement(parent.addElement("segment").addAttribute("name", segment.getName())
					.addAttribute("type", segment.getConfiguration().getClass().getName()));
	}

	/** The node or component configuration of an XML file as text() prints it. */
	@SuppressWarnings("unchecked")
	static Serializable configuration(String file) throws Exception {
		Element root = new SAXReader().read(new File(file)).getRootElement();
		if (root.getName().equals("component")) return component(root);
		NodeConfigurationImpl node = new NodeConfigurationImpl();
		node.setId(root.attributeValue("id"));
		node.setIp(new IpAddress(root.attributeValue("ip")));
		node.setSegments(segments(root));
		for (Element element : (List<Element>) root.elements("component")) {
			ComponentConfigurationImpl component = component(element);
			node.getComponents().put(component.getId(), component);
		}
		return node;
	}

	private static ComponentConfigurationImpl component(Element element) throws Exception {
		ComponentConfigurationImpl component = new ComponentConfigurationImpl();
		component.setId(element.attributeValue("id"));
		component.setStartup(Boolean.parseBoolean(element.attributeValue("startup")));
		component.setSegments(segments(element));
		return component;
	}

	@SuppressWarnings("unchecked")
	private static List<SegmentConfiguration> segments(Element parent) throws Exception {
		List<SegmentConfiguration> segments = new ArrayList<SegmentConfiguration>();
		for (Element element : (List<Element>) parent.elements("segment")) {
			XmlSerializable configuration = (XmlSerializable) Class.forName(element.attributeValue("type")).newInstance();
			configuration.importObjectFromElement((Element) element.elements().get(0));
			segments.add(new SegmentConfigurationImpl(element.attributeValue("name"), configuration));
		}
		return segments;
	}

	static Serializable payload(String text) throws Exception {
		if (text == null) return null;
		if (text.startsWith("int:")) return Integer.valueOf(text.substring(4));
		if (text.startsWith("xml:")) return configuration(text.substring(4));
		if (text.startsWith("map:")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (String[] pair : pairs(text.substring(4)))
				map.put(pair[0], pair[1].startsWith("[") && pair[1].endsWith("]")
						? new ArrayList<String>(Arrays.asList(pair[1].substring(1, pair[1].length() - 1).split(";"))) : pair[1]);
			return map;
		}
		if (text.startsWith("gp:")) {
			ArrayList<GlobalProperty> properties = new ArrayList<GlobalProperty>();
			for (String[] pair : pairs(text.substring(3)))
				properties.add(new GlobalProperty(pair[0], pair[1], false));
			return properties;
		}
		return text;
	}

	/** The name and value of each "name=value" of a "name=value,..." text, in order. */
	private static List<String[]> pairs(String text) {
		List<String[]> pairs = new ArrayList<String[]>();
		for (String pair : text.split(",")) {
			int eq = pair.indexOf('=');
			pairs.add(new String[] { pair.substring(0, eq), pair.substring(eq + 1) });
		}
		return pairs;
	}

	private static int usage(PrintStream out) {
		out.println("usage: NodeConsole [-s settings] [-i senderId] [-x springXml] [-c channel] [-t timeoutMs] [-p patch] [-e eventChannel] [route command [payload]]");
		return 2;
	}
}
