/*
 * Template base for storage accessors: each public StorageAccessor operation turns its absolute
 * uri into a backend path with extractPath and hands that path to the matching protected inner
 * method, which a subclass such as LocalFileSystemStorageAccessor implements. Subclasses set
 * protocol and uriPrefix before use, because extractPath and getStorageProtocol read them.
 * Operations taking two uris extract both paths before calling the inner method, so a bad
 * destination uri fails before the source is touched.
 */
package com.garneza.tsm.base.storage;

import com.garneza.tsm.util.StringFormater;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * 存储访问器抽象类，其中所有的uri都是绝对uri。
 * @see StorageAccessor
 * @see LocalFileSystemStorageAccessor
 * @see StorageAccessorManager
 * 
 */
public abstract class AbstractStorageAccessor implements StorageAccessor {

	/**
	 * These defaults apply until a subclass overrides them; with the empty prefix, extractPath
	 * accepts any non-empty uri and returns it unchanged.
	 */
	protected String protocol = "N/A";
	protected String uriPrefix = "";

	public String getStorageProtocol() {
		return protocol;
	}

	protected String extractPath(String uri) {
		Validate.notEmpty(uri, "uri is empty!");
		if (!uri.startsWith(uriPrefix)) {
			throw new IllegalArgumentException(StringFormater.format(
				"The '{}' doesn't started with {}!", uri, uriPrefix));
		}
		return uri.substring(uriPrefix.length());
	}

	public boolean exists(String uri) throws IOException {
		String path = this.extractPath(uri);
		return this.innerExists(path);
	}

	protected abstract boolean innerExists(String path) throws IOException;

	public boolean isDirectory(String uri) throws IOException {
		String path = this.extractPath(uri);
		return this.innerIsDirectory(path);
	}

	protected abstract boolean innerIsDirectory(String path) throws IOException;

	public long getSize(String uri) throws IOException {
		String path = this.extractPath(uri);
		return this.innerGetSize(path);
	}

	protected abstract long innerGetSize(String path) throws IOException;

	public void writeStream(String uri, InputStream is) throws IOException {
		String path = this.extractPath(uri);
		this.innerWriteStream(path, is);
	}

	protected abstract void innerWriteStream(String path, InputStream is)
			throws IOException;

	public void appendStream(String uri, InputStream is) throws IOException {
		String path = this.extractPath(uri);
		this.innerAppendStream(path, is);
	}

	protected abstract void innerAppendStream(String path, InputStream is)
			throws IOException;

	public InputStream readStream(String uri) throws IOException {
		String path = this.extractPath(uri);
		return this.innerReadStream(path);
	}

	protected abstract InputStream innerReadStream(String path)
			throws IOException;

	public OutputStream getOutputStream(String uri, boolean append)
			throws IOException {
		String path = this.extractPath(uri);
		return this.innerGetOutputStream(path, append);
	}

	protected abstract OutputStream innerGetOutputStream(String path,
			boolean append) throws IOException;

	public List<String> list(String uri, String pattern) throws IOException {
		String path = this.extractPath(uri);
		return this.innerList(path, pattern);
	}

	protected abstract List<String> innerList(String path, String pattern)
			throws IOException;

	public void duplicate(String srcUri, String dstUri) throws IOException {
		String srcPath = this.extractPath(srcUri);
		String dstPath = this.extractPath(dstUri);
		this.innerDuplicate(srcPath, dstPath);
	}

	protected abstract void innerDuplicate(String srcPath, String dstPath)
			throws IOException;

	public void move(String srcUri, String dstUri) throws IOException {
		String srcPath = this.extractPath(srcUri);
		String dstPath = this.extractPath(dstUri);
		this.innerMove(srcPath, dstPath);
	}

	protected abstract void innerMove(String srcPath, String dstPath)
			throws IOException;

	public void delete(String uri) throws IOException {
		String path = this.extractPath(uri);
		this.innerDelete(path);
	}

	protected abstract void innerDelete(String path) throws IOException;

	/**
	 * There is no uri here and so no path to extract; only the null check is done before the
	 * subclass closes the stream.
	 */
	public void close(Closeable stream) throws IOException {
		Validate.notNull(stream, "stream is null!");
		this.innerClose(stream);
	}

	protected abstract void innerClose(Closeable stream) throws IOException;

}
