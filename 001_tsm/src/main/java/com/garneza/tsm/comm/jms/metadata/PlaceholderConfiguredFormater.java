/*
 * Formatter that takes its placeholder file locations from one semicolon-separated property
 * instead of reading them from the configuration element.
 */
package com.garneza.tsm.comm.jms.metadata;

import com.garneza.tsm.base.xml.XmlAccessException;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

/**
 * 支持占位符配置的消息配置格式化器。<br>
 * <br>
 * 占位符文件由placeholderFiles字段配置，多个文件以";"分隔，如：<br>
 * <code>
 * <property name="placeholderFiles" value="conf/mail/smtp.xml;conf/mail/pop3.xml" />
 * </code>
 */
public class PlaceholderConfiguredFormater extends MessageConfigurationFormater {
	/** 占位符文件列表 */
	protected String placeholderFiles;
	/** 文件列表 */
	protected List<String> fileList = new LinkedList<String>();

	@Override
	protected List<String> readPlaceholderLocations(Element element)
			throws XmlAccessException {
		// 返回由placeholderFiles拆分出的文件列表，忽略传入的元素
		return fileList;
	}

	public String getPlaceholderFiles() {
		return placeholderFiles;
	}

	/**
	 * Splits on ";" into a fixed-size list that replaces fileList, so "a.xml;b.xml" gives [a.xml,
	 * b.xml]. Parts are not trimmed, and a null argument throws NullPointerException.
	 */
	public void setPlaceholderFiles(String placeholderFiles) {
		this.placeholderFiles = placeholderFiles;
		fileList = Arrays.asList(placeholderFiles.split(";"));
	}

}
