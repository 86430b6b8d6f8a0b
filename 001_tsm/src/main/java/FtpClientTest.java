import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpClientTest {
	/**
	 * Manual check against a server: creates a directory, moves t2.txt into it by rename,
	 * then fetches the moved file into a local file. The server is the fixed address unless
	 * -Dftp.host= and -Dftp.port= name another; -Dftp.local= names the local file.
	 */
	public static void main(String[] args) {
		FTPClient ftpClient = null;
		try {
			ftpClient = FTPUtils.getFTPConnection(System.getProperty("ftp.host", "192.168.76.43"),Integer.getInteger("ftp.port", 2121),"ftpuser","PASSWORD_PLACEHOLDER");//默认是21端口
			ftpClient.makeDirectory("/var/www/html/t/t2");
			ftpClient.changeWorkingDirectory("/var/www/html/t");
			FTPFile[] files = ftpClient.listFiles();
			for(FTPFile file:files){
			}
			ftpClient.rename("t2.txt", "t2/t2.txt");
			System.out.println(files.length);
			OutputStream outStream = new FileOutputStream(System.getProperty("ftp.local", "d:/t2.txt"));
            try {
                ftpClient.retrieveFile("t2/t2.txt", outStream);
            } finally {
                outStream.close();
            }
		} catch (SocketException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally{
			try {
				// If connecting failed, ftpClient is still null and release throws; the catch
				// below absorbs that.
				FTPUtils.releaseFTPConnection(ftpClient);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
