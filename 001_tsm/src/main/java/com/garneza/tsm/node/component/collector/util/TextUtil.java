package com.garneza.tsm.node.component.collector.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Text file helpers for the collectors' configuration files.
 */
public abstract class TextUtil {

	/**
	 * Reads the whole file as UTF-8 text through a stream reader. A file that cannot be read
	 * throws UncheckedIOException naming it.
	 */
	public static StringBuffer readWithStreamReader(String fileName) {
		StringBuffer text = new StringBuffer();
		char[] buffer = new char[4096];
		try (Reader reader = new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8)) {
			int count;
			while ((count = reader.read(buffer)) != -1) {
				text.append(buffer, 0, count);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Read file '" + fileName + "' failed!", e);
		}
		return text;
	}
}
