/*
 * Static helpers that upload files to, create directories on and download files from an FTP server
 * with Apache Commons Net. The host-based methods open a session through getFTPConnection and hand
 * it to releaseFTPConnection in a finally block. The FTPClient overloads work on a session the
 * caller already opened and leave it open. An upload first walks each directory of the target
 * path, creating any that are missing, then sets binary mode and stores the stream.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPUtils {
	/**
	 * 上传文件
	 * @param host ftp地址
	 * @param port ftp端口号
	 * @param userName 用户名
	 * @param password 密码
	 * @param ftpPath ftp文件存放的路径 如：/opt  如果ftp上没有/opt目录，函数内部会自动创建此目录
	 * @param ftpFile 上传后的文件名称
	 * @param localStream 上传文件的文件流
	 * @throws Exception
	 */
	public static void uploadFile(String host, int port,String userName, String password, String ftpPath,String ftpFile,InputStream localStream)
			throws Exception {
		FTPClient ftpClient = null;
		try {
			ftpClient = getFTPConnection(host, port, userName, password);
			makeDirectory(ftpClient,ftpPath);
			ftpClient.changeWorkingDirectory(ftpPath);
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE); // 设置传输文件的类型[二进制文件]
			// storeFile signals refusal by returning false, which is turned into an IOException
			// carrying the server's reply. Rebuilding the name makes each UTF-8 byte one
			// ISO-8859-1 char, so a three-byte character becomes three chars, which the client's
			// default ISO-8859-1 control encoding sends as the original bytes.
			if (!ftpClient.storeFile(new String(ftpFile.getBytes("utf-8"), "iso-8859-1"), localStream)) {
				throw new IOException("FTP server refused to store " + ftpFile + ": " + ftpClient.getReplyString());
			}
		} finally {
			if (ftpClient != null) {
				releaseFTPConnection(ftpClient);
			}
		}
	}
	
	/**
	 * Runs the same steps on a session the caller opened; the client stays connected, in ftpPath
	 * and in binary mode, for further transfers.
	 */
	public static void uploadFile(FTPClient ftpClient, String ftpPath,String ftpFile,InputStream localStream)
			throws Exception {
		makeDirectory(ftpClient,ftpPath);
		ftpClient.changeWorkingDirectory(ftpPath);
		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE); // 设置传输文件的类型[二进制文件]
		if (!ftpClient.storeFile(new String(ftpFile.getBytes("utf-8"), "iso-8859-1"), localStream)) {
			throw new IOException("FTP server refused to store " + ftpFile + ": " + ftpClient.getReplyString());
		}
	}	
	
	
	/**
	 * The session is closed afterwards, so only the created directories remain. A null or blank
	 * path still connects and logs in before returning.
	 */
	public static void makeDirectory(String host, int port, String userName, String password, String ftpPath ) throws Exception {
		FTPClient ftpClient = null;
		try {
			ftpClient = getFTPConnection(host, port, userName, password);
			if(ftpPath == null || "".equals(ftpPath.trim())) {
				return;
			}
			// "/opt/a" splits into "", "opt", "a". A leading slash starts the walk from the root;
			// empty pieces from leading, doubled or trailing slashes are skipped.
			if (ftpPath.startsWith("/")) {
				ftpClient.changeWorkingDirectory("/");
			}
			String[] pathes = ftpPath.split("/");
			for(String onepath : pathes) {  
	            if(onepath == null || "".equals(onepath.trim())) {  
	                continue;  
	            }  
	            onepath = new String(onepath.getBytes("utf-8"), "iso-8859-1");    
	            // A failed change means the level is missing, so it is created and entered and the
	            // next piece resolves inside it: "/opt/a" with only /opt present makes a and
	            // enters it.
	            if(!ftpClient.changeWorkingDirectory(onepath)) { //目录不存在  
	                ftpClient.makeDirectory(onepath);  
	                ftpClient.changeWorkingDirectory(onepath);  
	            }  
	        }  			
		} finally {
			if (ftpClient != null) {
				releaseFTPConnection(ftpClient);
			}
		}
	}
	
	/**
	 * Same walk as the host-based overload, but it leaves the caller's session inside the deepest
	 * directory of ftpPath.
	 */
	public static void makeDirectory(FTPClient ftpClient, String ftpPath) throws Exception {
		if(ftpPath == null || "".equals(ftpPath.trim())) {
			return;
		}
		if (ftpPath.startsWith("/")) {
			ftpClient.changeWorkingDirectory("/");
		}
		String[] pathes = ftpPath.split("/");
		for(String onepath : pathes) {  
            if(onepath == null || "".equals(onepath.trim())) {  
                continue;  
            }  
            onepath = new String(onepath.getBytes("utf-8"), "iso-8859-1");    
            if(!ftpClient.changeWorkingDirectory(onepath)) { //目录不存在  
                ftpClient.makeDirectory(onepath);  
                ftpClient.changeWorkingDirectory(onepath);
            }  
        }  			
	}	
	
	
	/**
	 * 下载文件
	 * @param host FTP IP地址
	 * @param port FTP 端口
	 * @param userName FTP用户名
	 * @param password FTP用户名密码
	 * @param ftpPath FTP服务器中文件所在路径 格式： ftptest/aa
	 * @param localFileName 文件名称，同时作为本地文件名；为空时取目录中的第一个文件
	 */
	public static void downloadFile(String host, int port,
            String userName, String password,  String ftpPath, String localFileName) throws Exception {
        FTPClient ftpClient = null;

        try {
            ftpClient = getFTPConnection(host, port, userName, password);
            // a blank path stays in the login directory, as makeDirectory and uploadFile take it
            if (ftpPath != null && ftpPath.trim().length() > 0 && !ftpClient.changeWorkingDirectory(ftpPath)) {
                throw new IOException("FTP server could not change to " + ftpPath + ": " + ftpClient.getReplyString());
            }
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE); // 设置传输文件的类型[二进制文件]
            FTPFile[] ftpFiles = ftpClient.listFiles();
            for (FTPFile ftpFile : ftpFiles) {
                String ftpFileName = ftpFile.getName();
                // A blank name is replaced by the first listed entry's name, so only that entry
                // matches: with entries a.txt then b.txt and an empty name, a.txt is fetched and
                // b.txt is skipped.
                if(localFileName == null || "".equals(localFileName)) {
                	localFileName = ftpFileName;
                }
            	if (ftpFileName.equals(localFileName)) {   
                	// The local file has the same name, relative to the JVM's working directory,
                	// and is overwritten; the stream is closed even if retrieveFile throws.
                	OutputStream outStream = new FileOutputStream(new File(localFileName));
                    try {
                        ftpClient.retrieveFile(ftpFileName, outStream);
                    } finally {
                        outStream.close();
                    }
                }
            }
        } finally {
            if (ftpClient != null) {
                releaseFTPConnection(ftpClient);
            }
        }
    }
	
	/**
	 * ftp连接
	 * @param host ftp地址
	 * @param port ftp端口号
	 * @param userName ftp用户登陆名
	 * @param password ftp用户登陆密码
	 * @return
	 * @throws SocketException
	 * @throws IOException
	 */
    public static FTPClient getFTPConnection(String host, int port, String userName, String password)
            throws SocketException, IOException {
        FTPClient ftpClient = new FTPClient();
        // Port 0 selects the standard FTP control port 21.
        if(port == 0) {
        	port = 21;
        }
        try {
            ftpClient.connect(host, port);
            ftpClient.login(userName, password);
        } catch (IOException e) {
            releaseFTPConnection(ftpClient);
            throw e;
        }
        // The last reply is login's answer: 230 after a successful login is a positive completion,
        // while a rejected login's 530 fails here and drops the session.
        int reply = ftpClient.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftpClient.disconnect();
            throw new IOException("FTP server refused connection.");
        }
        return ftpClient;
    }

    /**
     * Disconnects only a connected client and swallows the IOException from disconnect, so it can
     * run in finally blocks without replacing an exception already in flight.
     */
    public static void releaseFTPConnection(FTPClient ftpClient) {
        try {
        	if(ftpClient.isConnected()) {
        		ftpClient.disconnect();
        	}
        } catch (IOException ignore) {
        }
    }
}
