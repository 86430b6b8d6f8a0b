package com.garneza.tsm.message;

import org.apache.commons.lang.Validate;

/**
 * 消息定义<br>
 * Names of the messages the node framework itself sends, and the form of component commands: a
 * component's command is registered on the node's command channel as
 * "&lt;componentId&gt;:&lt;command&gt;", so the same command name can be taken by several components.
 */
public abstract class MessageDefinition {
	/**
	 * 事件消息, the body is a list of events
	 */
	public static final String MSG_EVENT = "node.send.evt";
	/**
	 * 压缩事件消息, the body is the compressed list of events
	 */
	public static final String MSG_ZIPEVENT = "node.send.zevt";
	/**
	 * 节点心跳消息, the body is the node status map
	 */
	public static final String MSG_NODE_KEEP_ALIVE = "node.keep.alive";

	/**
	 * 组件标识与组件命令的分隔符. Command names do not hold it, so a component id may.
	 */
	public static final String COMPONENT_COMMAND_SEPARATOR = ":";

	/**
	 * 组装组件命令: each command is prefixed with the component id, so "c1" with {"a.b"} gives
	 * {"c1:a.b"}. A null command array gives an empty array.
	 */
	public static String[] assemble(String componentId, String[] commands) {
		Validate.notEmpty(componentId, "componentId is empty!");
		if (commands == null) {
			return new String[0];
		}
		String[] assembled = new String[commands.length];
		for (int i = 0; i < commands.length; i++) {
			Validate.notEmpty(commands[i], "command is empty!");
			assembled[i] = componentId + COMPONENT_COMMAND_SEPARATOR + commands[i];
		}
		return assembled;
	}

	/**
	 * 拆分组件命令: "c1:a.b" gives {"c1", "a.b"}. The command is what follows the last separator.
	 * A command without a component part gives {null, command}.
	 */
	public static String[] disassemble(String command) {
		Validate.notNull(command, "command is null!");
		int index = command.lastIndexOf(COMPONENT_COMMAND_SEPARATOR);
		if (index < 0) {
			return new String[] { null, command };
		}
		return new String[] { command.substring(0, index),
				command.substring(index + COMPONENT_COMMAND_SEPARATOR.length()) };
	}
}
