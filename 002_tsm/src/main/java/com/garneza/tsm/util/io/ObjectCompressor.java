package com.garneza.tsm.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.DataFormatException;

import org.apache.commons.lang.Validate;

/**
 * 对象压缩工具类。
 * 
 *
 */
public abstract class ObjectCompressor {

	/**
	 * 将对象压缩至byte array。
	 * 
	 * @param object
	 *            要压缩的对象
	 * @return 压缩后的 byte array
	 * @throws IOException
	 *             对象序列化出错
	 */
	public static byte[] compress(Object object) throws IOException {
		Validate.notNull(object, "Parameter 'object' is null!");

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			byte[] byteObject = bos.toByteArray();

			return CompressionUtils.compress(byteObject, 0, byteObject.length);
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将压缩后的 byte array解压缩成 Object。
	 * 
	 * @param data
	 *            压缩后的 byte array
	 * @return 解压缩后的 Object
	 * @throws DataFormatException
	 *             byte array没有压缩或不能被解压缩则抛出此异常。
	 * @throws IOException
	 *             将 byte array反序列化成 Object 时抛出此异常。
	 * @throws ClassNotFoundException
	 *             Object 类没找到，反序列化出错抛出此异常。
	 */
	public static Object decompress(byte[] data) throws DataFormatException,
			IOException, ClassNotFoundException {
		Validate.notNull(data, "Parameter 'data' is null!");

		ByteArrayInputStream bis = null;
		try {
			byte[] byteObject = CompressionUtils.decompress(data);

			bis = new ByteArrayInputStream(byteObject);
			ObjectInputStream ois = new ObjectInputStream(bis);

			return ois.readObject();
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
