package com.garneza.tsm.base.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A readable, and where it lies in the file system also writable, resource found by a
 * {@link ResourceLoader}.
 */
public interface Resource {

	/**
	 * @return the file of the resource
	 * @throws IOException if the resource is not a file in the file system
	 */
	public File getFile() throws IOException;

	/**
	 * Opens a new stream for reading; the caller closes it.
	 * 
	 * @throws java.io.FileNotFoundException if the resource does not exist
	 * @throws IOException if it can't be opened
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * Opens a new stream that replaces the content; the caller closes it.
	 * 
	 * @throws IOException if the resource can't be written, as for a resource inside a jar
	 */
	public OutputStream getOutputStream() throws IOException;

	/**
	 * @return the time of the last change in milliseconds since the epoch, 0 if unknown or if
	 *         the file does not exist
	 * @throws IOException if the resource can't be reached
	 */
	public long lastModified() throws IOException;
}
