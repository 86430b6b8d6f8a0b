/*
 * STAND-IN HOST, not part of the program: a plain Apache FtpServer (ftpserver-core 1.2.0) for
 * trying by hand the node's FTP jobs (node.get.syslog upload, patch download) and the
 * default-package FTPUtils / FtpClientTest. Listens on 127.0.0.1 only.
 *
 * Run (JDK 11+ source launch):
 *   java -cp <ftpserver-core, ftplet-api, mina-core, slf4j-api jars> stubs/ftp/FtpStandIn.java [port] [home]
 * port defaults to 2121, home to ./ftphome. User "ftpuser", password "PASSWORD_PLACEHOLDER"
 * (the account FtpClientTest names), may read and write; its root is the home folder.
 */
import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpStandIn {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2121;
		File home = new File(args.length > 1 ? args[1] : "ftphome").getAbsoluteFile();
		if (!home.isDirectory() && !home.mkdirs()) {
			throw new IllegalStateException("can't create " + home);
		}
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("PASSWORD_PLACEHOLDER");
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
		userManager.save(user);

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(userManager);
		factory.addListener("default", listener.createListener());
		final FtpServer server = factory.createServer();
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
		System.out.println("FTP stand-in on 127.0.0.1:" + port + ", home " + home + " (Ctrl-C stops)");
		Thread.currentThread().join();
	}
}
