/*
 * Tests the FTP client that TestManager opens for a running test. Its default working directory is
 * a folder named after the registered test under the environment's folder, and relative names
 * resolve inside it. Closing the environment's FTP removes that folder while the environment
 * folder remains, which a separate FTP connection checks.
 */
package com.quasato.reflex.test.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class FTPTest {

	@Test
	public void filesGoThroughTheTestFolder() throws Exception {
		// startTest must run before openReflexFTP because the working directory is named after the
		// registered test, here filesGoThroughTheTestFolder.
		startTest();
		TestManager.getInstance().addEnvironment();
		TestManager.getInstance().openReflexFTP();
		Environment env = TestManager.getInstance().getEnvironment();
		String folder = "/standin/filesGoThroughTheTestFolder";
		assertEquals(folder, env.getFtpDefaultWorkingDir());
		FTP ftp = TestManager.getInstance().getReflexFTP();

		File local = new File("target/ftp_upload.txt");
		FileUtils.writeStringToFile(local, "order 42", StandardCharsets.UTF_8);
		ftp.uploadFile(local, "order.txt");
		assertTrue(ftp.isFileExisting(folder + "/order.txt"));
		assertFalse(ftp.isFileExisting(folder + "/missing.txt"));
		assertEquals("order.txt", ftp.listFiles(folder)[0].getName());
		assertEquals("order 42", FileUtils.readFileToString(ftp.retrieveFile("order.txt"), StandardCharsets.UTF_8));

		ftp.rename("order.txt", "renamed.txt");
		assertFalse(ftp.isFileExisting(folder + "/order.txt"));
		assertTrue(ftp.isFileExisting(folder + "/renamed.txt"));
		// kept.txt leaves the folder with a file in it when the FTP is closed, so the removal is
		// checked on a folder that is not empty.
		ftp.uploadFile(local, "kept.txt");
		ftp.deleteFile("renamed.txt");
		assertFalse(ftp.isFileExisting(folder + "/renamed.txt"));

		env.closeReflexFTP();
		// This connection does not belong to the environment, so it outlives the close and checks
		// the folders by absolute path.
		FTP check = new FTP("localhost", 2121, "reflex", "reflex");
		assertFalse(check.isFileExisting(folder));
		assertTrue(check.isFileExisting("/standin"));
		check.close();
	}

	// Reporter.startTest names the test after the method two frames up, as from executeTest
	private static void startTest() {
		Reporter.startTest(null);
	}
}
