package com.garneza.tsm.util.io.backup;

import java.io.FilenameFilter;
import java.io.IOException;

/**
 * 文件备份
 */
public interface FileBackup {
	/**
	 * 目录备份(递归下级目录)
	 * 
	 * @param filePath
	 *            需要做备份的文件路径
	 * @throws IOException
	 *             读写文件时可能产生的异常
	 * @throws IllegalArgumentException
	 *             文件路径是null或空或者文件路径对应的文件(夹)不存在或文件是文件夹且文件夹为空
	 */
	public void backup(String filePath) throws IOException;
	
	/**
	 * 目录备份
	 * 
	 * @param filePath
	 *            需要备份的文件路径
	 * @param recursion
	 *            是否递归下级目录 ,仅当filepath为文件夹时有效
	 * @throws IOException
	 *             读写文件时可能产生的异常
	 * @throws IllegalArgumentException
	 *             文件路径是null或空或者文件路径对应的文件(夹)不存在
	 */
	public void backup(String filePath, boolean recursion) throws IOException;
	
	/**
	 * 目录备份
	 * 
	 * @param filePath
	 *            需要备份的文件路径
	 * @param recursion
	 *            是否递归下级目录，仅当filepath为文件夹时有效
	 * @param filter
	 *            文件过滤，仅当filepath为文件夹时有效
	 * @throws IOException
	 *             读写文件时可能产生的异常
	 * @throws IllegalArgumentException
	 *             文件路径是null或空或者文件路径对应的文件(夹)不存在
	 */
	public void backup(String filePath, boolean recursion, FilenameFilter filter) throws IOException;
	
	/**
	 * 目录备份恢复
	 * 
	 * @param filePath
	 *            目录路径
	 * @throws IOException
	 *             读写文件时可能产生的异常
	 * @throws IllegalArgumentException
	 *             目录路径是空或者不存在
	 * @throws NullPointerException
	 *             目录路径是null
	 */
	public void restore(String filePath) throws IOException;

	/**
	 * 目录备份恢复
	 * @param filePath		目录路径
	 * @param dstFilePath   目标目录路径
	 * @throws IOException
	 *             读写文件时可能产生的异常
	 * @throws IllegalArgumentException
	 *             目录路径是null或空或者找不到备份文件
	 */
	public void restore(String filePath, String dstFilePath) throws IOException;
	
	/**
	 * 目录覆盖恢复
	 * 
	 * @param filePath
	 *            目录路径
	 * @throws IOException
	 *             读写文件时可能产生的异常
	 * @throws IllegalArgumentException
	 *             目录路径是空或者不存在
	 * @throws NullPointerException
	 *             目录路径是null
	 */
	public void overRestore(String filePath) throws IOException;
	
	/**
	 * 目录覆盖恢复
	 * 
	 * @param filePath
	 *            目录路径
	 * @param dstFilepath
	 *            目标目录路径
	 * @throws IOException
	 *             读写文件时可能产生的异常
	 * @throws IllegalArgumentException
	 *             目录路径或者目标目录路径是null或空，或者找不到备份文件
	 */
	public void overRestore(String filePath, String dstFilepath) throws IOException;

}
