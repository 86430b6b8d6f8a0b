package com.garneza.tsm.base.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.lang.Validate;

/**
 * Resolves locations the usual way:
 * <ul>
 * <li>"classpath:path" is looked up with the class loader (a leading '/' of path is ignored);</li>
 * <li>a URL such as "file:/opt/a.xml" or "http://host/a.xml" is opened as that URL;</li>
 * <li>anything else is a file path, relative ones resolving against the working directory.</li>
 * </ul>
 * Resources in the file system, including "file:" URLs and class path entries in directories,
 * can also be written.
 */
public class DefaultResourceLoader implements ResourceLoader {

	public static final String CLASSPATH_PREFIX = "classpath:";

	@Override
	public Resource getResource(String location) {
		Validate.notEmpty(location, "location is empty!");
		if (location.startsWith(CLASSPATH_PREFIX)) {
			String path = location.substring(CLASSPATH_PREFIX.length());
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			return new UrlResource(location, getClassLoader().getResource(path));
		}
		// A Windows drive ("C:\\a.xml") parses as a URL with an unknown protocol and so stays a
		// file path.
		try {
			URL url = new URL(location);
			return new UrlResource(location, url);
		} catch (MalformedURLException e) {
			return new FileResource(new File(location));
		}
	}

	/**
	 * The context class loader of the current thread, or the loader of this class when the
	 * thread has none.
	 */
	@Override
	public ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : DefaultResourceLoader.class.getClassLoader();
	}

	/**
	 * A file in the file system.
	 */
	private static class FileResource implements Resource {
		private final File file;

		FileResource(File file) {
			this.file = file;
		}

		@Override
		public File getFile() {
			return file;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return new FileInputStream(file);
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return new FileOutputStream(file);
		}

		@Override
		public long lastModified() {
			return file.lastModified();
		}

		@Override
		public String toString() {
			return file.getPath();
		}
	}

	/**
	 * A URL, or a class path entry (whose URL is null when it was not found). "file:" URLs are
	 * handled as files.
	 */
	private static class UrlResource implements Resource {
		private final String location;
		private final URL url;

		UrlResource(String location, URL url) {
			this.location = location;
			this.url = url;
		}

		protected URL getUrl() throws FileNotFoundException {
			if (url == null) {
				throw new FileNotFoundException(location + " does not exist!");
			}
			return url;
		}

		@Override
		public File getFile() throws IOException {
			URL url = getUrl();
			if (!"file".equals(url.getProtocol())) {
				throw new FileNotFoundException(location + " is not a file in the file system!");
			}
			try {
				return new File(url.toURI().getSchemeSpecificPart());
			} catch (URISyntaxException e) {
				return new File(url.getFile());
			}
		}

		@Override
		public InputStream getInputStream() throws IOException {
			URL url = getUrl();
			if ("file".equals(url.getProtocol())) {
				return new FileInputStream(getFile());
			}
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);
			return connection.getInputStream();
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return new FileOutputStream(getFile());
		}

		@Override
		public long lastModified() throws IOException {
			URL url = getUrl();
			if ("file".equals(url.getProtocol())) {
				return getFile().lastModified();
			}
			URLConnection connection = url.openConnection();
			if (connection instanceof JarURLConnection) {
				// a jar entry reports the date of the jar file, read over a connection it never closes
				connection = ((JarURLConnection) connection).getJarFileURL().openConnection();
			}
			connection.setUseCaches(false);
			try {
				return connection.getLastModified();
			} finally {
				closeConnection(connection);
			}
		}

		private static void closeConnection(URLConnection connection) {
			try {
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				} else {
					connection.getInputStream().close();
				}
			} catch (IOException e) {
				// nothing was opened, or it is already gone
			}
		}

		@Override
		public String toString() {
			return location;
		}
	}
}
