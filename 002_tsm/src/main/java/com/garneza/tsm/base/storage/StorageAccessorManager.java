/*
 * Routes StorageAccessor calls to registered accessors by uri scheme: getStorageAccessor takes the
 * text before the first colon and looks it up in accessorMap, which addStorageAccessor and
 * removeStorageAccessor fill using each accessor's getStorageProtocol value. The full uri is
 * passed on unchanged, so each accessor strips its own prefix. An accessor must be added before
 * any uri with its scheme is used, or the call fails with IllegalArgumentException. The manager is
 * itself an accessor and reports the protocol Container.
 */
package com.garneza.tsm.base.storage;

import com.garneza.tsm.util.StringFormater;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * 存储访问管理器。通过{@link #addStorageAccessor(StorageAccessor)}添加
 * 存储访问器；{@link #removeStorageAccessor(StorageAccessor)}移除存储访问
 * 器。存储访问器按uri中冒号前的协议部分选取，也就是StorageAccessor的
 * getStorageProtocol方法返回的值。
 * 
 * 存储访问管理器也是一个存储访问器，存储方案名称为Container。
 * {@link #move(String, String) move}要求源uri与目标uri的存储方案相同；
 * {@link #duplicate(String, String) duplicate}在存储方案不同时通过流复制。
 * 其它操作，存储访问管理器只负责分发给对应的处理器，
 * 真正的存储方案由对应的存储访问器实现。
 * @see AbstractStorageAccessor
 * @see LocalFileSystemStorageAccessor
 * @see StorageAccessor
 * 
 */
public class StorageAccessorManager implements StorageAccessor {
	

	public static final String PROTOCOL_SEPARATOR = ":";
	
	/**
	 * Keyed by protocol, so there is at most one accessor per protocol; registering another with
	 * the same protocol replaces the earlier one.
	 */
	protected Map<String,StorageAccessor> accessorMap = new HashMap<String,StorageAccessor>();
	

	public String getStorageProtocol() {
		return "Container";
	}


	/**
	 * 判断资源是否存在
	 * @param uri
	 * @return
	 * @throws IOException
	 */
	public boolean exists(String uri) throws IOException {
		StorageAccessor storageAccessor = this.getStorageAccessor(uri);
		return storageAccessor.exists(uri);
	}

	/**
	 * 判断资源是否为目录
	 * @param uri
	 * @return
	 * @throws IOException
	 */	
	public boolean isDirectory(String uri) throws IOException{
		StorageAccessor storageAccessor = this.getStorageAccessor(uri);
		return storageAccessor.isDirectory(uri);
	}
	

	/**
	 * 获得资源的大小
	 * @param uri
	 * @return
	 * @throws IOException
	 */
	public long getSize(String uri) throws IOException {
		StorageAccessor storageAccessor = this.getStorageAccessor(uri);
		return storageAccessor.getSize(uri);
	}


	public void writeStream(String uri, InputStream is)	throws IOException {
		Validate.notNull(is, "inputStream is null!");
		StorageAccessor storageAccessor = this.getStorageAccessor(uri);
		storageAccessor.writeStream(uri, is);
	}
	

	public void appendStream(String uri, InputStream is) throws IOException {
		Validate.notNull(is, "inputStream is null!");
		StorageAccessor storageAccessor = this.getStorageAccessor(uri);
		storageAccessor.appendStream(uri, is);
	}
	

	public InputStream readStream(String uri) throws IOException {
		StorageAccessor storageAccessor = this.getStorageAccessor(uri);
		return storageAccessor.readStream(uri);
	}

	public OutputStream getOutputStream(String uri, boolean append) throws IOException {
		StorageAccessor storageAccessor = this.getStorageAccessor(uri);
		return storageAccessor.getOutputStream(uri, append);
	}


	public List<String> list(String uri, String pattern) throws IOException {
		StorageAccessor storageAccessor = this.getStorageAccessor(uri);
		return storageAccessor.list(uri, pattern);
	}


	/**
	 * A stream carries no uri, so no accessor is looked up; the stream is closed here directly.
	 */
	public void close(Closeable stream) throws IOException {
		Validate.notNull(stream, "stream is null!");
		stream.close();
	}


	public void duplicate(String srcUri, String dstUri) throws IOException {
		StorageAccessor srcAccessor = this.getStorageAccessor(srcUri);
		StorageAccessor dstAccessor = this.getStorageAccessor(dstUri);
		// The same protocol yields the same registered instance, so that accessor's own copy is
		// used; across protocols, for example file to another scheme, the bytes are streamed from
		// source to destination.
		if(srcAccessor == dstAccessor){
			srcAccessor.duplicate(srcUri, dstUri);
		}else{
			this.duplicate(srcUri, srcAccessor, dstUri, dstAccessor);
		}
	}
	
	/**
	 * Reads through the source accessor and writes through the destination; the input stream is
	 * closed in finally through the source accessor even if writing fails, and stays null if
	 * opening it failed.
	 */
	protected void duplicate(String srcUri,
			StorageAccessor srcAccessor, String dstUri, StorageAccessor dstAccessor) throws IOException {
		
		InputStream is = null;
		try{
			is = srcAccessor.readStream(srcUri);
			dstAccessor.writeStream(dstUri, is);
		}finally{
			if(is != null) srcAccessor.close(is);			
		}
	}

	public void move(String srcUri, String dstUri) throws IOException {
		StorageAccessor srcAccessor = this.getStorageAccessor(srcUri);
		StorageAccessor dstAccessor = this.getStorageAccessor(dstUri);
		// Move is only delegated within one protocol; no cross-protocol copy-and-delete is
		// attempted.
		if(srcAccessor != dstAccessor){
			throw new IllegalArgumentException(
				StringFormater.format("The protocol of source uri '{}' and destination uri '{}' are different!",
					srcUri, dstUri));
		}
		srcAccessor.move(srcUri, dstUri);
	}

	public void delete(String uri) throws IOException {
		StorageAccessor storageAccessor = this.getStorageAccessor(uri);
		storageAccessor.delete(uri);
	}

	protected StorageAccessor getStorageAccessor(String uri){
		Validate.notEmpty(uri, "uri is empty!");
		String protocol = getProtocol(uri);
		StorageAccessor accessor = accessorMap.get(protocol);
		if(accessor == null){
			throw new IllegalArgumentException(
				StringFormater.format("There is no storage accessor for uri '{}'!", uri));
		}
		return accessor;
	}
	
	protected static String getProtocol(String uri){
		int index = uri.indexOf(PROTOCOL_SEPARATOR);
		if(index == -1){
			throw new IllegalArgumentException(
				StringFormater.format("Uri '{}' is invalid", uri));
		}
		return uri.substring(0, index);
	}


	public void addStorageAccessor(StorageAccessor storageAccessor){
		Validate.notNull(storageAccessor, "storageAccessor is null!");
		accessorMap.put(storageAccessor.getStorageProtocol(), storageAccessor);
	}

	/**
	 * Removal is by the accessor's protocol key, so whatever accessor is registered under that
	 * protocol is removed, even if it is a different instance.
	 */
	public void removeStorageAccessor(StorageAccessor storageAccessor){
		Validate.notNull(storageAccessor, "storageAccessor is null!");
		accessorMap.remove(storageAccessor.getStorageProtocol());
	}
	

}
