package com.garneza.tsm.base.storage;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** 
 * 存储访问器，所有的uri都是绝对uri。uri的格式通常为：
 * 存储类型：//[用户名]:[密码]@[IP或域名]:[端口]/[子目录/]文件名
 * @see AbstractStorageAccessor
 * @see LocalFileSystemStorageAccessor
 * @see StorageAccessorManager
 * 
 */
public interface StorageAccessor {


	/**
	 * 存储方案名称，也表示存储类型。
	 * @return
	 */
	public String getStorageProtocol();


	/**
	 * 判断资源是否存在
	 * @param uri
	 * @return
	 * @throws IOException
	 */
	public boolean exists(String uri) throws IOException;

	/**
	 * 判断资源是否为目录
	 * @param uri
	 * @return
	 * @throws IOException
	 */	
	public boolean isDirectory(String uri) throws IOException;
	

	/**
	 * 获得资源的大小
	 * @param uri
	 * @return
	 * @throws IOException
	 */
	public long getSize(String uri) throws IOException;
	
	
	/**
	 * 从输入流把文件写入存储。
	 * 输入流由调用者负责关闭。
	 * @param uri 
	 * @param is
	 * @throws IOException
	 */
	public void writeStream(String uri, InputStream is)
			throws IOException;
	

	/**
	 * 从输入流把文件以追加的形式写入存储。
	 * 输入流由调用者负责关闭。
	 * @param uri 
	 * @param is
	 * @throws IOException
	 */
	public void appendStream(String uri, InputStream is)
			throws IOException;
	

	/**
	 * 获取资源输入流。
	 * 输入流由调用者负责关闭。
	 * @param uri
	 * @return
	 * @throws IOException
	 */
	public InputStream readStream(String uri)
			throws IOException;
	

	/**
	 * 获取资源输出流。
	 * @param uri
	 * @param append 是否为追加方式
	 * @return
	 * @throws IOException
	 */
	public OutputStream getOutputStream(String uri, boolean append) throws IOException;


	/**
	 * 列出uri下的资源。
	 * @param uri
	 * @param pattern
	 * @return
	 * @throws IOException
	 */
	public List<String> list(String uri, String pattern) 
			throws IOException;
	

	/**
	 * 关闭stream。
	 * @param stream
	 * @throws IOException
	 */
	public void close(Closeable stream) throws IOException;


	/**
	 * 复制资源。
	 * @param srcUri
	 * @param dstUri
	 * @throws IOException
	 */
	public void duplicate(String srcUri, String dstUri) throws IOException;

	/**
	 * 移动。
	 * @param srcUri 源uri。
	 * @param dstUri 目标uri。
	 */
	public void move(String srcUri, String dstUri) throws IOException;
	
	
	/**
	 * 删除资源。
	 * @param uri
	 * @throws IOException
	 */
	public void delete(String uri) throws IOException;

}
