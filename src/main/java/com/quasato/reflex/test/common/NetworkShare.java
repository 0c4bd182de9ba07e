/*
 * Accesses files on an SMB share through jcifs using one set of NTLM credentials. Each method
 * builds an SmbFile from the stored base address plus a relative path, then checks it, renames it,
 * downloads it into a timestamped local file under target, or deletes it. Failures after
 * construction are logged rather than thrown.
 */
package com.quasato.reflex.test.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.concurrent.TimeUnit;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkShare {
	private static final Logger logger = LogManager.getLogger();
	private NtlmPasswordAuthentication auth = null;
	private String baseAddress = null;

	public NetworkShare(String baseAddress, String domain, String user, String password) throws MalformedURLException {
		this.auth = new NtlmPasswordAuthentication(domain, user, password);
		new SmbFile(baseAddress, auth); // Check that the base address is a valid SMB URL
		this.baseAddress = baseAddress;
	}

	public SmbFile getFile(String path) {
		try {
			return new SmbFile(baseAddress +"/"+ path, auth);
		} catch (MalformedURLException e) {
			logger.error("Unable to get file '"+ baseAddress +"/"+ path +"' : "+ e);
			// Callers get null instead of an exception when the joined URL is malformed.
			return null;
		}
	}

	public Boolean isFileExisting(String path) {
		try {
			SmbFile file = new SmbFile(baseAddress +"/"+ path, auth);

			return file.exists();
		} catch (Exception e) {
			logger.error("Unable to check file existence '"+ baseAddress +"/"+ path +"' : "+ e);
			// Any failure, including an unreachable share or bad credentials, is reported as the
			// file not existing.
			return false;
		}
	}

	public void rename(String fromPath, String toPath) {
		try {
			// Unlike the other methods, this uses the context-plus-name constructor, which
			// resolves each path against the base directory URL; the trailing slash keeps the last
			// base segment as a directory.
			SmbFile smbFromFile = new SmbFile(baseAddress+"/", fromPath, auth);
			SmbFile smbToFile   = new SmbFile(baseAddress+"/", toPath  , auth);

			smbFromFile.renameTo(smbToFile);
		} catch (Exception e) {
			logger.error("Unable to rename file '"+ baseAddress +"/"+ fromPath +"' into '"+ baseAddress +"/"+ toPath +"': "+ e);
		}
	}

	public File retrieveFile(String remoteFilePath) {
		logger.debug("Retrieving file '"+ remoteFilePath +"' from network drive");
		File downloadFile = null;

		try {
			SmbFile smbFile = getFile(remoteFilePath);
			// The millisecond timestamp prefix separates repeated downloads of the same remote
			// name in the target directory.
			downloadFile = new File("target/smb_" + SysUtils.getCurrentTimestamp(TimeUnit.MILLISECONDS) +"_"+ smbFile.getName());
			try (InputStream in = smbFile.getInputStream(); OutputStream out = new FileOutputStream(downloadFile)) {
				IOUtils.copy(in, out);
			}
		} catch (IOException e) {
			logger.error("Unable to retrieve file '"+ remoteFilePath +"' from '"+ baseAddress +"' : "+ e);
		}

		// logger.exit logs the method exit and returns its argument. The result is null only when
		// the failure happened before the local File object was created.
		return logger.exit(downloadFile);
	}

	public void deleteFile(String remoteFilePath) {
		logger.debug("Deleting file '"+ remoteFilePath +"' from network drive");
		try {
			SmbFile smbFile = getFile(remoteFilePath);
			smbFile.delete();
		} catch (IOException e) {
			logger.error("Unable to delete file '"+ remoteFilePath +"' from '"+ baseAddress +"' : "+ e);
		}
		logger.exit();
	}
}
