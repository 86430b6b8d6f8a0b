package com.garneza.tsm.base.storage;

import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.io.PatternFileNameFilter;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 访问本地文件系统的存储接口。本地文件系统的uri前缀为：file:///
 * @see AbstractStorageAccessor
 * @see StorageAccessor
 * @see StorageAccessorManager
 * 
 */
public class LocalFileSystemStorageAccessor extends AbstractStorageAccessor {

	public LocalFileSystemStorageAccessor() {
		this.protocol = "file";
        // "file://" is stripped, so the path keeps the leading slash of "file:///".
        this.uriPrefix = "file://";
	}

	@Override
	protected boolean innerExists(String path) throws IOException {
		File file = new File(path);		
		return file.exists();
	}


	@Override
	protected boolean innerIsDirectory(String path) throws IOException {
		File file = new File(path);
		return file.isDirectory();
	}


	@Override
	protected long innerGetSize(String path) throws IOException {
		File file = new File(path);
		// File.length gives 0 for a missing file, so only directories are rejected here; a missing
		// path reports size 0.
		if(file.isDirectory()){
			throw new IllegalArgumentException(
				StringFormater.format("{}{} is a directory!", uriPrefix, path));
		}else{
			return file.length();
		}
	}


	@Override
	protected void innerWriteStream(String path, InputStream is)
			throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		this.innerWriteStream(fos, is);
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1, then flushes; the finally closes the file
	 * stream even when reading or writing fails, while the input stream is left open for the
	 * caller to close.
	 */
	protected void innerWriteStream(FileOutputStream fos, InputStream is)
	throws IOException {
		byte[] buffer = new byte[1024];
		int res = 0;
		try {
			while ((res = is.read(buffer)) != -1) {
				fos.write(buffer, 0, res);
			}
			fos.flush();
		} finally {
			fos.close();
		}
	}

	@Override
	protected void innerAppendStream(String path, InputStream is)
			throws IOException {
		// The true flag opens the file for appending, so existing bytes are kept and the shared
		// copy loop writes after them.
		FileOutputStream fos = new FileOutputStream(path, true);
		this.innerWriteStream(fos, is);
	}


	@Override
	protected InputStream innerReadStream(String path) throws IOException {
		return new FileInputStream(path);
	}


	@Override
	protected OutputStream innerGetOutputStream(String path, boolean append) 
			throws IOException {
		return new FileOutputStream(path, append);
	}


	@Override
	protected List<String> innerList(String path, String pattern)
			throws IOException {
		// A null pattern lists every name; otherwise names matching the regular expression.
		String[] names = pattern == null ? new File(path).list()
				: new File(path).list(new PatternFileNameFilter(pattern));
		// File.list returns null when the path is not a directory or cannot be read, which is
		// turned into an IOException here; an empty directory gives an empty list.
		if (names == null) {
			throw new IOException(StringFormater.format("{}{} is not a directory!", uriPrefix, path));
		}
		return Arrays.asList(names);
	}


	@Override
	protected void innerDuplicate(String srcPath, String dstPath)
			throws IOException {
		File src = new File(srcPath);
		if (src.isDirectory()) {
			FileUtils.copyDirectory(src, new File(dstPath));
		} else {
			FileUtils.copyFile(src, new File(dstPath));
		}
	}


	@Override
	protected void innerMove(String srcPath, String dstPath) throws IOException {
		File src = new File(srcPath);
		if (src.isDirectory()) {
			FileUtils.moveDirectory(src, new File(dstPath));
		} else {
			FileUtils.moveFile(src, new File(dstPath));
		}
	}


	@Override
	protected void innerDelete(String path) throws IOException {
		FileUtils.forceDelete(new File(path));
	}


	@Override
	protected void innerClose(Closeable stream) throws IOException {
		stream.close();
	}
		

}
