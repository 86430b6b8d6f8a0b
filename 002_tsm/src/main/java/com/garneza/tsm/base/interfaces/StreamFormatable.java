package com.garneza.tsm.base.interfaces;

import com.garneza.tsm.base.exception.TsmException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 此接口定义管引、主动防御等文件相关数据的导出、导入接口。
 */
public interface StreamFormatable {

	/**
	 * 导入动作，也就是说使用文件还原对象现场
	 * 
	 * @param inputStream
	 * @throws TsmException
	 * @throws IOException
	 */
	public void importObject(InputStream inputStream) throws TsmException, IOException;

	/**
	 * 导出动作，也就是说使用对象数据生成文件
	 * 
	 * @param outputStream
	 * @throws TsmException
	 * @throws IOException
	 */
	public void exportObject(OutputStream outputStream) throws TsmException, IOException;

}
