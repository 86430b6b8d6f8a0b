/*
 * Collects diagnostic files into zip archives. createDebugZip writes snapshot.log through SnapShot
 * and a copy of the OS hosts file into the given directory. It then zips that directory with
 * LogZipUtils, using an extension filter, into java.io.tmpdir, and deletes the two added files.
 * The other static helpers measure a tree against allowedFileSize, build timestamped archive
 * names, copy trees filtered by extension or by log-file name, and zip a whole tree with the Ant
 * zip classes. The public static fields logFileIndex and allowedFileSize are mutable settings read
 * by getListOfFiles and getFileSize.
 */
package com.garneza.tsm.util.diagnose;

import com.garneza.tsm.util.net.ServerUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.SystemUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class DebugZipUtil {

	public static String logFileIndex = "serverout";
	/**
	 * 100 * 1024 * 1024 = 104857600 bytes.
	 */
	public static long allowedFileSize = 100 * 1024 * 1024;
	public static String strAllowedFileSize = "100 MB";
	private static final int BUFFER = 2048;

	/*
	 * Returns the File object of created debug zip.
	 * @param strServiceName - name of the running service - used for producing
	 * prefix to the debug zip file name
	 * 
	 * @param strSysLab - full path name to </System Lab>
	 */
	public static File createDebugZip(String strServiceName, String strSysLab,List<String> exts) {
		String strDbZipName = DebugZipUtil.getFileName(strServiceName);

		try {
			/*
			 * get snapshot of current jvm
			 */
			SnapShot snap = new SnapShot();
			// Both extra files are written inside strSysLab so that they are included in the
			// archive along with the logs.
			File snapFile = new File(strSysLab + File.separator
					+ "snapshot.log");
			snap.make(snapFile); 

			/*
			 * copy current hosts file
			 */
			File hostFile = new File(strSysLab + File.separator + "hosts.log");
			String fileCopy;
			if (SystemUtils.IS_OS_WINDOWS)
				fileCopy = "c:\\windows\\System32\\drivers\\etc\\hosts";
			else
				fileCopy = "/etc/hosts";
			// The source path is chosen by SystemUtils.IS_OS_WINDOWS.
			FileUtils.copyFile(new File(fileCopy), hostFile);

			strDbZipName = strDbZipName + ".zip";
			// Writing into java.io.tmpdir rather than strSysLab keeps the archive out of the
			// directory being zipped.
			strDbZipName = System.getProperty("java.io.tmpdir")
					+ File.separator + strDbZipName;

			// Every directory is accepted, plus files matching any pattern in exts regardless of
			// case, so "*.log" also matches "A.LOG". Passing true prefixes each entry with the
			// canonical name of strSysLab.
			LogZipUtils.zipLogDirectory(strSysLab,
					new OrFileFilter(DirectoryFileFilter.INSTANCE,
							new WildcardFileFilter(exts,
									IOCase.INSENSITIVE)), true, strDbZipName);
			/*
			 * cleanup snapshot file and hosts file
			 */
			snapFile.delete();
			hostFile.delete();

			return new File(strDbZipName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any failure in the snapshot, copy or zip step is printed and null is returned; in that
		// case the two added files are not deleted.
		return null;
	}

	/**
	 * Adds file sizes onto the running total in sizeFile and stops listing further entries once
	 * the total passes allowedFileSize. With a 100 MB limit and files of 60, 50 and 30 MB, the
	 * walk stops after reaching 110 MB, without visiting the 30 MB file.
	 */
	public static long getFileSize(File file, long sizeFile) {
		int count = 0, maxCount;
		if (file.isDirectory()) {
			String sList[] = file.list();
			// list() returns null when the directory cannot be read, which is treated as having no
			// entries.
			maxCount = sList != null ? sList.length : 0;
			// recursively sum up the size of each entry, stopping once the
			// total exceeds the allowed size
			for (; count < maxCount && sizeFile <= allowedFileSize; count++) {
				sizeFile = getFileSize(new File(file, sList[count]), sizeFile);
			}
		} else if (file.isFile()) {

			sizeFile += file.length();
		}
		return sizeFile;
	}

	public static boolean checkForSize(String strSYSLAB) {
		File sysLabFile = new File(strSYSLAB);
		long sizeFile = 0;

		sizeFile = getFileSize(sysLabFile, sizeFile);
		// The comparison is strict: a total of exactly 104857600 bytes returns false.
		if (sizeFile < allowedFileSize)
			return true;
		else
			return false;
	}

	public static String getFileName(String strServiceName) {
		Date date = new Date();
		// Locale.US keeps the month abbreviation in English whatever the default locale is.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss",
				Locale.US);
		String strTimestamp = sdf.format(date);
		StringBuilder strTempFileName = new StringBuilder(strServiceName);
		strTempFileName.append("_Debug_");
		strTempFileName.append(strTimestamp);
		return strTempFileName.toString();
	}

	public static boolean copyDirectory(String strSourceDir,
			String strDestinationDir,List<String> exts) {
		File sourceDir = new File(strSourceDir);

		// False is returned only when the source is missing or is not a directory.
		if (!sourceDir.exists() || !sourceDir.isDirectory()) {
			return false;
		}
		File destinationDir = new File(strDestinationDir);

		try {
			FileUtils.copyDirectory(sourceDir, destinationDir,
					new OrFileFilter(DirectoryFileFilter.INSTANCE,
							new WildcardFileFilter(exts,
									IOCase.INSENSITIVE)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;

	}

	/**
	 * Mirrors the tree level by level. getListOfFiles filters each directory's entries, and the
	 * destination directories are created as needed.
	 */
	public static void copyRecursively(List<File> filesList, String strDestSys) {
		File f = new File(strDestSys);
		if (!f.exists())
			f.mkdirs();
		for (File f1 : filesList) {
			if (f1.isDirectory()) {
				copyRecursively(getListOfFiles(f1),
						appendFileSeparator(strDestSys) + f1.getName());
			} else {
				ServerUtil.copyFile(f1, new File(strDestSys), true);
			}
		}

	}

	public static List<File> getListOfFiles(File sysLabFile) {
		String str = sysLabFile.getAbsolutePath() + File.separator;

		String[] files = sysLabFile.list();
		List<File> filesList = new ArrayList<File>();

		for (int i = 0, il = files.length; i < il; i++) {
			String strFile = files[i];
			// Names without logFileIndex are always kept. Names containing it are kept only when
			// they start with "serverout0." or "serverout1.", so serverout0.log is kept while
			// serverout2.log and old_serverout.log are skipped.
			if (strFile.indexOf(logFileIndex) > -1) {
				// filter one by one
				if (strFile.startsWith(logFileIndex + "0."))
					filesList.add(new File(str + strFile));
				else if (strFile.startsWith(logFileIndex + "1."))
					filesList.add(new File(str + strFile));
			} else
				filesList.add(new File(str + strFile));

		}
		return filesList;
	}

	public static String appendFileSeparator(String strDest) {
		// A null destination becomes just the separator.
		if (strDest == null)
			return File.separator;
		if (!strDest.endsWith(File.separator))
			return (strDest + File.separator);
		else
			return strDest;
	}

	public static void zipDirectory(String source, String target)
			throws Exception {
		File sourceFile = new File(source);
		// Nothing is written, and no archive file is created, when source is not a directory.
		if (sourceFile.isDirectory()) {
			zipDirectory(target, sourceFile);
		}
	}

	private static void zipDirectory(String target, File sourceFile)
			throws Exception {
		// The stream is closed in finally, which also ends the last entry.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target));
		try {
			zip(out, sourceFile, "");
		} finally {
			out.close();
		}
	}

	private static void zip(ZipOutputStream out, File f, String base)
			throws Exception {
		if (f.isDirectory()) {
			File[] fl = f.listFiles();
			// For the root, base is "", so it gets the entry "/" and its children get no prefix. A
			// root holding a.txt and sub/b.txt produces the entries "/", "a.txt", "sub/" and
			// "sub/b.txt".
			out.putNextEntry(new ZipEntry(base + "/"));
			base = base.length() == 0 ? "" : base + "/";
			for (int i = 0; i < fl.length; i++) {
				zip(out, fl[i], base + fl[i].getName());
			}
		} else {
			byte[] data = new byte[BUFFER];
			out.putNextEntry(new ZipEntry(base));
			FileInputStream in = new FileInputStream(f);
			BufferedInputStream bis = new BufferedInputStream(in, BUFFER);
			try {
				int count;
				while ((count = bis.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
			} finally {
				bis.close();
				in.close();
			}
		}
	}

	public static void main(String[] args) {
		try {
			FileUtils
					.deleteDirectory(new File("C:\\Users\\ADMINI~1\\AppData\\Local\\Temp\\2\\uploadlogs"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
