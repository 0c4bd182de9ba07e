package com.quasato.reflex.stubs;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the Reflex FTP server: Apache FtpServer, embedded, on loopback, with one user who
 * may write in a scratch home folder. Apache FtpServer refuses to remove the session's working
 * directory, which the Reflex server allows (the kit removes its per-test folder from inside it),
 * so the session first moves to the parent.
 */
public class ReflexFtpServer {

	static void start(int port, String userName, String password, String home) throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(port);
		serverFactory.addListener("default", listenerFactory.createListener());
		serverFactory.setFtplets(Map.of("leaveRemovedDir", new DefaultFtplet() {
			@Override
			public FtpletResult onRmdirStart(FtpSession session, FtpRequest request) throws FtpException {
				FileSystemView view = session.getFileSystemView();
				if (view.getFile(request.getArgument()).getAbsolutePath().equals(view.getWorkingDirectory().getAbsolutePath())) {
					view.changeWorkingDirectory("..");
				}
				return FtpletResult.DEFAULT;
			}
		}));

		new File(home).mkdirs();
		BaseUser user = new BaseUser();
		user.setName(userName);
		user.setPassword(password);
		user.setHomeDirectory(home);
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		serverFactory.getUserManager().save(user);
		serverFactory.createServer().start();
	}
}
