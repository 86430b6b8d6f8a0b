package com.garneza.tsm.node.metadata;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * 通信通道
 */ 
public class CommunicationChannelMetadata implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * All three fields start null. The setters reject null, so once a field is set it cannot be
	 * cleared through them.
	 */
	private String name;
	
	private ChannelSenderMetadata local;
	
	private ChannelSenderMetadata superior;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the local
	 */
	public ChannelSenderMetadata getLocal() {
		return local;
	}

	/**
	 * @param local the local to set
	 */
	public void setLocal(ChannelSenderMetadata local) {
		// Validate.notNull throws IllegalArgumentException on null.
		Validate.notNull(local);
		this.local = local;
	}

	/**
	 * @return the superior
	 */
	public ChannelSenderMetadata getSuperior() {
		return superior;
	}

	/**
	 * @param superior the superior to set
	 */
	public void setSuperior(ChannelSenderMetadata superior) {
		Validate.notNull(superior);
		this.superior = superior;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		Validate.notNull(name);
		this.name = name;
	}

}
