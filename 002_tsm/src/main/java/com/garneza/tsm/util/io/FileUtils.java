/*
 * Static helpers for files: collecting files whose path ends with an extension, splitting a list
 * into fixed-size groups, re-encoding a text file line by line, and deleting a directory tree.
 */
package com.garneza.tsm.util.io;

import com.garneza.tsm.util.math.BigDecimalUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class FileUtils {

	/**
	 * With a private constructor on an abstract class, no instances are made and only the static
	 * methods are used.
	 */
	private FileUtils() {
	}

	public static List<File> searchFiles(String path, String ext,
			boolean recursion) {
		List<File> fileList = new ArrayList<File>();
		try {
			File file = new File(path);
			// 1.判断给定路径是否存在
			if (!file.exists()) {
				return Collections.<File> emptyList();
			}

			// 2.如果为非递归
			if (!recursion) {
				// Without recursion, a matching file is returned on its own; a directory yields
				// only its direct children that are not directories and that match.
				nonRecursionSearchFiles(ext, fileList, file);
				return fileList;
			}
			// 3.递归方式 判断当前输入路径，是否文件夹目录
			if (file.isDirectory()) {
				// 如果是文件夹，获取文件夹下的所有文件，依次遍历
				File[] files = file.listFiles();
				// listFiles returns null for an unreadable directory; the resulting exception is
				// caught below, and the whole search then returns an empty list.
				for (File f : files) {
					// 递归调用
					List<File> list = searchFiles(f.getPath(), ext, recursion);
					for (int j = 0; j < list.size(); j++) {
						// Directories are never added themselves, only the files found beneath
						// them.
						if (isFileMeet(list.get(j), ext)) {
							fileList.add(list.get(j));
						}
					}
				}
			} else {
				if (isFileMeet(file, ext)) {
					fileList.add(file);
				}
			}
			return fileList;
		} catch (Exception e) {
			e.printStackTrace();
			return Collections.<File> emptyList();
		}
	}

	/**
	 * 非递归搜索文件
	 * 
	 * @param ext
	 * @param fileList
	 * @param file
	 */
	public static void nonRecursionSearchFiles(String ext, List<File> fileList,
			File file) {
		if (file.isFile() && isFileMeet(file, ext)) {
			fileList.add(file);
		} else if (!file.isFile()) {
			for (File f : file.listFiles()) {
				if (!f.isDirectory() && isFileMeet(f, ext)) {
					fileList.add(f);
				}
			}
		}
	}

	/**
	 * 判断形参中的文件是否为满足
	 * 
	 * @param fileName
	 * @param ext
	 * @return
	 */
	public static boolean isFileMeet(File fileName, String ext) {
		// A null ext becomes empty, and every path ends with that. The test is a case-insensitive
		// suffix of the whole path, so ".TXT" matches a.txt, and "txt" also matches a name like
		// notestxt.
		ext = null == ext ? "" : ext;
		return fileName.getPath().toLowerCase().endsWith(ext.toLowerCase());
	}

	/**
	 * 传入一个List<File>集合，将List转换成一个二维数据
	 * @param fileList List<File>集合的参数
	 * @param length 每组的文件数
	 * @return
	 */
	public static File[][] syncopateFiles(List<File> fileList, int length) {
		// With div giving the quotient, 5 files in groups of 2 give ceil(2.5) = 3 rows; file i
		// goes to row floor(i/2), column i % 2, so file 4 lands at [2][0].
		int arrayNums = (int) Math.ceil(BigDecimalUtils.div(fileList.size(),
				length));
		File[][] files = new File[arrayNums][length];
		if (arrayNums == 0) {
			return files;
		}
		for (int i = 0; i < fileList.size(); i++) {
			int shang = (int) Math.floor(BigDecimalUtils.div(i, length));
			int yuShu = i % length;
			files[shang][yuShu] = fileList.get(i);
		}
		// The last row is trimmed to its filled entries, here length 1, while earlier rows stay
		// full; an empty list has already returned a zero-row array.
		File[] arrayfiles = files[arrayNums - 1];
		int i = 0;
		for (; i < length && arrayfiles[i] != null; i++)
			;
		files[arrayNums - 1] = Arrays.copyOf(arrayfiles, i);
		return files;
	}
	
	/**
	 * 描述：将源文件进行转码后写入目标文件 
	 * @param srcFile 要被转码的文件
	 * @param destfile 转码后写入的文件
	 * @param oldCharset 文件本身的编码集
	 * @param newCharset 需要被转换的编码集
	 * @throws Exception
	 */
	public static void changeFileCharset(String srcFile, String destfile,
			String oldCharset, String newCharset) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(srcFile), oldCharset));
		try {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(destfile), newCharset));
			try {
				String str = "";
				// Lines are written with "\n" endings whatever the source used, and a final
				// newline is added even if the source had none.
				while ((str = in.readLine()) != null) {
					out.write(str);
					out.write("\n");
				}
				out.flush();
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
	
	/**
	 * 描述： 删除文件夹及其下所有的文件及文件夹
	 * @param dir 要删除的文件或文件夹
	 * @return 成功返回true 失败返回false
	 */
	public static boolean deleteDir(File dir) {
        // Deletes depth first so each directory is empty before its own delete; the first failure
        // returns false and leaves the remaining entries in place.
        if (dir.isDirectory()) {
        	String[] children = dir.list();
        	if (children == null) {
        		return false;
        	}
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
