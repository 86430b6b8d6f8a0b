package com.garneza.tsm.base.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流数据接口
 */
public interface StreamSource {

	/**
	 * 返回真实的数据读取流
	 * 
	 * @return
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * 返回真实的数据写入流
	 * 
	 * @return
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException;
}
