/*
 * Starts an Apache FtpServer on loopback for a single test. before builds the home folder, saves a
 * writing user and a read-only user in a user manager that stores passwords as clear text, binds a
 * listener to a free port and records that port; after stops the server and deletes the folder.
 */
package com.garneza.tsm.node.main;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * An Apache FtpServer on 127.0.0.1 and a free port for one test. Users USER/PASSWORD (may write)
 * and "reader"/"reader" (may only read) share the home folder {@link #home}, a temporary folder.
 */
public class FtpTestServer extends ExternalResource {

	public static final String USER = "ftpuser";
	public static final String PASSWORD = "PASSWORD_PLACEHOLDER";

	/**
	 * Created and deleted by before and after rather than used as a rule, so callers that drive
	 * this resource by hand get the same cleanup.
	 */
	public final TemporaryFolder folder = new TemporaryFolder();
	public File home;
	public int port;
	private FtpServer server;

	@Override
	protected void before() throws Throwable {
		folder.create();
		home = folder.newFolder("home");
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		userManager.save(user(USER, PASSWORD, true));
		userManager.save(user("reader", "reader", false));
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; the real port is read from the listener after
		// start.
		listenerFactory.setPort(0);
		Listener listener = listenerFactory.createListener();
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(userManager);
		factory.addListener("default", listener);
		server = factory.createServer();
		server.start();
		port = listener.getPort();
	}

	private BaseUser user(String name, String password, boolean write) {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getAbsolutePath());
		if (write) {
			// Only writing users get WritePermission; reader is saved with no authorities.
			user.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
		}
		return user;
	}

	@Override
	protected void after() {
		if (server != null) {
			server.stop();
		}
		folder.delete();
	}
}
