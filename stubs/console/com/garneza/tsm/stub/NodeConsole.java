/*
 * STAND-IN. The console or UI that commands the network of nodes is an outside program, not part
 * of this project. This small command-line console takes its place for trying out and testing the
 * remote control of nodes: it reaches the command channel the program's own "Lite" way
 * (ChannelCenter over the shipped jms_communication.xml), sends one command and prints the reply.
 * With -p it also stands in for the central manager above the nodes: it answers their registration
 * and their patch query (node.query.patch) from its arguments.
 */
package com.garneza.tsm.stub;

import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.node.NamespaceStatusMap;
import com.garneza.tsm.node.comm.CommandChannel;
import com.garneza.tsm.node.comm.CommandHandle;
import com.garneza.tsm.node.comm.CommandListener;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Usage: NodeConsole [-s settings] [-i senderId] [-x springXml] [-c channel] [-t timeoutMs] [-p patch] [route command [payload]]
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
 * <li>route: node ids and the marks ".", "..", "...", "*", "**" separated by "|", e.g. "child1"
 * or "manager|child1";</li>
 * <li>payload: none for null, "int:N" for an Integer, "gp:name=value,..." for a list of global
 * properties, any other text as a String.</li>
 * </ul>
 * Prints the reply (a status map as its flattened entries) and exits 0, or prints the error and
 * exits 1.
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
		long timeout = 10000L;
		int i = 0;
		for (; i + 1 < args.length && args[i].startsWith("-"); i += 2) {
			if (args[i].equals("-x")) xml = args[i + 1];
			else if (args[i].equals("-c")) channelName = args[i + 1];
			else if (args[i].equals("-i")) senderId = args[i + 1];
			else if (args[i].equals("-s")) settings = args[i + 1];
			else if (args[i].equals("-t")) timeout = Long.parseLong(args[i + 1]);
			else if (args[i].equals("-p")) patch = args[i + 1];
			else return usage(out);
		}
		if ((args.length - i < 2 && !(patch != null && args.length == i)) || args.length - i > 3) {
			return usage(out);
		}
		GenericApplicationContext context = null;
		try {
			context = context(xml, settings, senderId);
			CommandChannel channel = channel(context, channelName, senderId);
			if (patch != null) {
				serve(channel, patch);
			}
			if (args.length > i) {
				Serializable reply = channel.dispatchCommand(NodeMessageObject.string2Route(args[i]),
						args[i + 1], payload(args.length - i == 3 ? args[i + 2] : null), timeout);
				out.println(reply instanceof NamespaceStatusMap ? ((NamespaceStatusMap) reply).toMap() : String.valueOf(reply));
			}
			if (patch != null) {
				out.println("answering as " + senderId + ", Ctrl-C stops");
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

	/** The command channel bean named channelName through a ChannelCenter, sending as senderId. */
	public static CommandChannel channel(GenericApplicationContext context, String channelName, String senderId)
			throws CommunicationException {
		ChannelCenter center = new ChannelCenter();
		center.setApplicationContext(context);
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
		for (String pair : patch.split(",")) {
			int eq = pair.indexOf('=');
			values.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		channel.regist(new String[] { "node.get.reg", "node.reg.reg", "node.rreg.reg", "node.query.patch" },
				new CommandListener() {
					public Serializable onCommand(String command, Serializable object, String[] route, CommandHandle handle) {
						return command.equals("node.query.patch") ? values : null;
					}
				});
	}

	static Serializable payload(String text) {
		if (text == null) return null;
		if (text.startsWith("int:")) return Integer.valueOf(text.substring(4));
		if (text.startsWith("gp:")) {
			ArrayList<GlobalProperty> properties = new ArrayList<GlobalProperty>();
			for (String pair : text.substring(3).split(",")) {
				int eq = pair.indexOf('=');
				properties.add(new GlobalProperty(pair.substring(0, eq), pair.substring(eq + 1), false));
			}
			return properties;
		}
		return text;
	}

	private static int usage(PrintStream out) {
		out.println("usage: NodeConsole [-s settings] [-i senderId] [-x springXml] [-c channel] [-t timeoutMs] [-p patch] [route command [payload]]");
		return 2;
	}
}
