/*
 * Backs up a single file or a non-empty directory as a zip archive under a backup root, and
 * restores it from there. Each archive goes in a subfolder named after the source's parent
 * directory, with a file name made of f_ (file) or d_ (directory), the MD5 hex of the source's
 * absolute path and ".bak". findBackupFile rebuilds the same name from the path, so a restore only
 * finds an archive if its path resolves to the same absolute path as the backup did. overRestore
 * deletes the existing target first, then goes through restore.
 */
package com.garneza.tsm.util.io.backup;

import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.io.ZipUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.Validate;

/**
 * 备份功能实现
 */
public class FileBackupImpl implements FileBackup {
	/**
	 * 文件名文件前缀
	 */
	public static final String FILE_PREFIX = "f_";
	/**
	 * 目录文件前缀
	 */
	public static final String DIRECTORY_PREFIX = "d_";
	/**
	 * 备份文件扩展名
	 */
	public static final String BACKUP_EXT = "bak";
	/**
	 * 备份目录
	 */
	protected String backupPath;
	
	/**
	 * 构造函数
	 * @param backupPath  备份文件目录   
	 *                    提供的备份文件目录下只允许有和源文件路径对应的备份的目录存在
	 */
	public FileBackupImpl(String backupPath) {
		// Rejects an existing plain file; a missing directory is created with its parents.
		Validate.notEmpty(backupPath, "backupPath is empty!");
		this.backupPath = backupPath;
		File backup = new File(backupPath);
		if(backup.isFile()) {
			throw new IllegalArgumentException("BackupPath is a file not a directory!");
		}
		if(!backup.exists()) {
			backup.mkdirs();
		}
	}
	
	@Override
	public void backup(String filePath) throws IOException {
		backup(filePath, true, null);
	}

	@Override
	public void backup(String filePath, boolean recursion) throws IOException {
		backup(filePath, recursion, null);
	}

	@Override
	public void backup(String filePath, boolean recursion, FilenameFilter filter) throws IOException {
		Validate.notEmpty(filePath, "filePath is empty");
		File src = new File(filePath);
		// filePath must have a parent component, because that parent's name picks the archive's
		// subfolder.
		String parent = src.getParentFile().getName();
		// 生成下级目录，采用parent名字做文件名
		File dst = new File(backupPath, parent);
		if(!dst.exists()) {
			dst.mkdir();
		}
		
		// 生成备份文件名
		String md5 = DigestUtils.md5Hex(src.getAbsolutePath());
		// A file gets an f_ archive. A non-empty directory gets a d_ archive built with the filter
		// and recursion flag. An empty directory or a missing path throws.
		if(src.isFile()) {
			String zipFile = StringFormater.format("{}/{}{}.{}", dst.getPath(), FILE_PREFIX, md5, BACKUP_EXT);
			ZipUtils.zipFile(filePath, zipFile);
		} else if(src.isDirectory() && src.list().length>0) {
			String zipFile = StringFormater.format("{}/{}{}.{}", dst.getPath(), DIRECTORY_PREFIX, md5, BACKUP_EXT);
			ZipUtils.zipDirectory(filePath, filter, recursion, zipFile);
		} else {
			throw new IllegalArgumentException(StringFormater.format("File path '{}' is invalid!", filePath));
		}
	}

	@Override
	public void restore(String filePath) throws IOException {
		File dst = new File(filePath);
		// Restores into the source's parent directory, which puts the entry back at its original
		// location.
		restore(filePath, dst.getParent());
	}

	@Override
	public void restore(String filePath, String dstFilePath) throws IOException {
		Validate.notEmpty(filePath, "filePath is empty!");
		File zipper = findBackupFile(filePath);
		if(zipper == null) {
			throw new IllegalArgumentException("Cann't find backup file!");
		}
		// the prefix decides which unzip is used
		if(zipper.getName().startsWith(FILE_PREFIX)) {
			ZipUtils.unzipFile(zipper.getPath(), dstFilePath, true);
		} else {
			ZipUtils.unzipDirectory(zipper.getPath(), dstFilePath, true);
		}
	}

	/**
	 * The backup of filePath: its file backup, else its directory backup, else null.
	 */
	protected File findBackupFile(String filePath) {
		File src = new File(filePath);
		File dst = new File(backupPath, src.getParentFile().getName());
		String md5 = DigestUtils.md5Hex(src.getAbsolutePath());
		// The f_ archive is checked first, so if a path has both kinds of archive, the file
		// archive wins.
		File zipper = new File(StringFormater.format("{}/{}{}.{}", dst.getPath(), FILE_PREFIX, md5, BACKUP_EXT));
		if(!zipper.exists()) {
			zipper = new File(StringFormater.format("{}/{}{}.{}", dst.getPath(), DIRECTORY_PREFIX, md5, BACKUP_EXT));
		}
		return zipper.exists() ? zipper : null;
	}

	@Override
	public void overRestore(String filePath) throws IOException {
		File dst = new File(filePath);
		overRestore(filePath, dst.getParent());
	}
	
	@Override
	public void overRestore(String filePath, String dstFilepath) throws IOException {
		Validate.notEmpty(filePath, "filePath is empty!");
		Validate.notEmpty(dstFilepath, "dstFilepath is empty!");
		File src = new File(filePath);
		// This is the entry the restore will create, named after the source inside the target
		// directory.
		File dst = new File(dstFilepath, src.getName());
		if(dst.exists()) {
			if(dst.isDirectory()) {
				File backup = new File(backupPath);
				// 检查是否包含 备份目录
				String dstAbs = dst.getAbsolutePath();
				String backupAbs = backup.getAbsolutePath();
				// The target may not be the backup root or contain it, because deleting it would
				// destroy the archive. The separator is appended so that /data/ba is not counted
				// as containing /data/bak, while /data does contain /data/bak.
				if(backupAbs.equals(dstAbs) || backupAbs.startsWith(dstAbs.endsWith(File.separator) ? dstAbs : dstAbs + File.separator)) {
					throw new IllegalArgumentException(StringFormater.format("Directory '{}' include backup path '{}'!", dstFilepath, backupPath));
				}
			}
			// Checked before the delete, so a missing archive never leaves the target removed with
			// nothing to restore.
			if(findBackupFile(filePath) == null) {
				throw new IllegalArgumentException("Cann't find backup file!");
			}
			FileUtils.forceDelete(dst);
		}
		// When the target does not exist, this is a plain restore.
		restore(filePath, dstFilepath);
	}
}
