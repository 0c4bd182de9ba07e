/*
 * Wraps one Apache Commons Net FTPClient that the constructor connects, logs in, puts in local
 * passive mode and switches to binary transfers; every other method runs its operation on that
 * same client. Each method catches I/O errors and logs them instead of throwing, so a failure
 * shows up only as a null or false return, or just as a log line for the void methods. close logs
 * out and disconnects the shared client. retrieveFile writes into a local target directory, using
 * the server name to build the file name.
 */
package com.quasato.reflex.test.common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTP {
	
	private final static Logger logger = LogManager.getLogger();
	private String server = null;
	private Integer port = null;
	private String user = null;
	// -- set the ftpClient object as a member variable of the class to connect
	// -- to the ftp server
	private FTPClient ftpClient = null;
	
	/**
	 * Connects, logs in and configures the client in that order. A connection or login failure is
	 * only logged, so the object is built in any case and later calls act on whatever state the
	 * client was left in.
	 */
	public FTP(String server, int port, String user, String password) {
        ftpClient = new FTPClient();
		this.server = server;
		this.port = port;
		this.user = user;
		
		try {
			// Open the connection and log in
			ftpClient.connect(server, port);
			if (!ftpClient.login(user, password)) {
				logger.error("Unable to log in to FTP server '" + server + "' as '" + user + "'");
			}
			// use local passive mode
			ftpClient.enterLocalPassiveMode();
			// Binary type makes uploads and downloads copy bytes exactly, with no ASCII
			// line-ending conversion.
			ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
			
        } catch (IOException ex) {
        	logger.error("Unable to connect to FTP server '" + server + "' : " + ex);
        }
	}
	
	/**
	 * Disconnect runs in the finally block, so the socket is closed even when logout throws.
	 */
	public void close() {
        try { 
        	ftpClient.logout(); 
        } catch (IOException ex) {
        	logger.error("Unable to logout from FTP server '" + server + "' : " + ex);
        } finally {
        	try {
        		ftpClient.disconnect();
        	} catch (IOException ex) {
        		logger.error("Unable to disconnect from FTP server '" + server + "' : " + ex);
        	}
        }
	}
	
	/**
	 * The local copy is named from the server and the last path element, e.g. remote "/out/a.csv"
	 * on server "srv" becomes "target/ftp_srv_a.csv", so equal file names from the same server
	 * overwrite each other. Returns null on failure. The local file is created before the transfer
	 * starts, so it may still be left on disk after a failed download.
	 */
	public File retrieveFile(String remoteFilePath) {
		logger.debug("Retrieving file '" + remoteFilePath + "' from FTP server");
		// Extract the file name from the file path
		Path p = Paths.get(remoteFilePath);

        // Download the file
		
        boolean success = false;
        File downloadFile = null;
		try {
			downloadFile = new File("target/ftp_" + this.server + "_" + p.getFileName().toString());
	        // The stream is closed before the success check, so a returned file has been fully
	        // flushed.
	        try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile))) {
	        	success = ftpClient.retrieveFile(remoteFilePath, outputStream);
	        }
		} catch (IOException e) {
			logger.error("Unable to retrieve file '" + remoteFilePath + "' from '" + this.server + "' : " + e);
		}
        // success stays false when an IOException was thrown, so both a refused transfer and an
        // I/O error reach the null branch.
        if (success) {
        	return logger.exit(downloadFile);
        } else {
        	logger.error("Unable to retrieve file '" + remoteFilePath + "' from '" + this.server + "'");
        	return logger.exit(null);
        }
	}
	
	/**
	 * Uses an MLST query. A null entry and an I/O error both give false, so a missing file and an
	 * unreachable server look the same to the caller.
	 */
	public Boolean isFileExisting(String remoteFilePath){
		try {
		//Get the file stats from ftp server
		FTPFile file = ftpClient.mlistFile(remoteFilePath);
		//If the file object is not null then the given file is present in the ftp server
			if (file != null) {
				return logger.exit(true);
			}
		} catch (IOException e) {
			logger.error("Error when accessing file '" + remoteFilePath + "' : " + e);
			return logger.exit(false);
		}
        
        return logger.exit(false);
	}
	
	/**
	 * Returns the listing as the library gives it, or null after an I/O error.
	 */
	public FTPFile[] listFiles(String remoteFilePath){
		try {
			FTPFile[] files;
			files = ftpClient.listFiles(remoteFilePath);
			return logger.exit(files);
			
		} catch (IOException e) {
			logger.error("Error when accessing file '" + remoteFilePath + "' : " + e);
			return logger.exit(null);
		}
	}
	
	/**
	 * The result is only logged; callers get no signal whether the delete happened.
	 */
	public void deleteFile(String remoteFilePath) {
		logger.debug("Deleting file '" + remoteFilePath + "' on FTP server");
		boolean deleted;
		try {
			deleted = ftpClient.deleteFile(remoteFilePath);
			if (deleted) {
			    logger.debug("The file '" + remoteFilePath + "' was deleted successfully.");
			} else {
				logger.warn("Could not delete the file '" + remoteFilePath + "', it may not exist.");
			}
		} catch (IOException e) {
			logger.error("Error when deleting file '" + remoteFilePath + "' : " + e);
		}
		
		logger.exit();
	}
	
	/**
	 * As with deleteFile, the outcome is only logged and never returned.
	 */
	public void rename(String remotePath, String newPath) {
		logger.debug("Renaming file '" + remotePath + "' into '" + newPath + "' on FTP server");
		boolean renamed;
		try {
			renamed = ftpClient.rename(remotePath, newPath);
			if (renamed) {
			    logger.debug("The file '" + remotePath + "' was renamed into '" + newPath + "' successfully.");
			} else {
				logger.warn("Could not rename '" + remotePath + "', it may not exist.");
			}
		} catch (IOException e) {
			logger.error("Error when renaming file '" + remotePath + "' : " + e);
		}
		
		logger.exit();
	}
	
	/**
	 * Only success is logged. A false reply from storeFile passes silently, and a missing local
	 * file surfaces as a logged IOException.
	 */
	public void uploadFile(File localFile, String remoteFilePath) {
		logger.debug("Uploading file '" + remoteFilePath + "' on FTP server");
		boolean done = false;
		try {
			try (InputStream inputStream = new FileInputStream(localFile)) {
				done = ftpClient.storeFile(remoteFilePath, inputStream);
			}
		    if (done) {
		        logger.debug("The file is uploaded successfully.");
		    }
		} catch (IOException e) {
			logger.error("Error when uploading file '" + remoteFilePath + "' : " + e);
		}
		
		logger.exit();
	}
	
	/**
	 * Tests existence with CWD: only a FILE_UNAVAILABLE reply leads to MKD, and any other reply is
	 * taken as an existing directory. When the CWD succeeds, it also changes the client's working
	 * directory to that path, which affects later relative paths.
	 */
	public void createDir(String remoteDirPath) {
		logger.debug("Creating directory '" + remoteDirPath + "' on FTP server");
		boolean success;
		try {
			if(ftpClient.cwd(remoteDirPath) == FTPReply.FILE_UNAVAILABLE) {
				success = ftpClient.makeDirectory(remoteDirPath);
				if (success) {
		            logger.debug("Successfully created directory: " + remoteDirPath);
		        } else {
		        	logger.error("Failed to create directory.");
		        }
			} else {
				logger.debug("Already existing directory : " + remoteDirPath);
			}
		} catch (IOException e) {
			logger.error("Error when creating directory '" + remoteDirPath + "' : " + e);
		}
	}
	
	public void changeWorkingDir(String remoteDirPath) {
		logger.debug("Changing working directory to  '" + remoteDirPath + "' on FTP server");
		boolean success;
		try {
			success = ftpClient.changeWorkingDirectory(remoteDirPath);
			if (success) {
	            logger.debug("Successfully set working directory: " + remoteDirPath);
	        } else {
	        	logger.error("Failed to set working directory.");
	        }
		} catch (IOException e) {
			logger.error("Error when setting working directory '" + remoteDirPath + "' : " + e);
		}
	}
    
	/**
	 * Deletes depth-first. Each child path is dir + "/" + name, files are deleted, subdirectories
	 * recurse, and the "." and ".." entries are skipped so the walk never climbs or loops. The
	 * directory itself is removed last. A child that fails is logged and the walk goes on, which
	 * can leave the final removal failing as well. Each recursive call catches its own exceptions.
	 */
	public void removeDirectory(String dir) { 
		logger.debug("Removing directory '" + dir + "' on FTP server");
        try { 
            FTPFile[] subFiles = ftpClient.listFiles(dir); 
            if ((subFiles != null) && (subFiles.length > 0)) { 
                for (FTPFile aFile : subFiles) { 
                        String currentFileName = aFile.getName(); 
                        if (currentFileName.equals(".") || currentFileName.equals("..")) { 
                                // skip parent directory and the directory itself 
                                continue; 
                        } 
                        String filePath = dir + "/" + currentFileName; 
                        if (aFile.isDirectory()) {
                        	// remove the sub directory 
                            removeDirectory(filePath); 
                        } else { 
                                // delete the file 
                                boolean deleted = ftpClient.deleteFile(filePath); 
                                if (deleted) { 
                                	logger.debug("DELETED the file: " + filePath);
                                } else { 
                                	logger.error("CANNOT delete the file: " + filePath);
                                }
                        }
                } 
            }

            // finally delete the current directory
            boolean removed = ftpClient.removeDirectory(dir); 
            if (removed) {
            	logger.debug("REMOVED the directory: " + dir);
            } else {
            	logger.error("CANNOT remove the directory: " + dir);
            }
        } catch (Exception e) {
            logger.error("Failed to delete directory '" + dir + "' : " + e);
        }
    }

	
}
