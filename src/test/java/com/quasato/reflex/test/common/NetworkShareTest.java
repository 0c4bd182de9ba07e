/*
 * Tests the NetworkShare opened by the environment. A file written straight into the shared local
 * folder is found, read, renamed and deleted through the share, with names relative to the share
 * root.
 */
package com.quasato.reflex.test.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class NetworkShareTest {

	// the folder that stubs/start shares as smb://127.0.0.1/reflex
	private static final String SHARED_FOLDER = "/var/tmp/reflex-standin-samba/share";

	@Test
	public void filesOfTheShareAreFoundReadRenamedAndDeleted() throws Exception {
		TestManager.getInstance().addEnvironment();
		NetworkShare share = TestManager.getInstance().getEnvironment().openReflexShare();
		// The nanoTime suffix keeps names unique between runs, so files left by an earlier run
		// cannot satisfy the checks.
		String name = "share_" + System.nanoTime() + ".txt";
		FileUtils.writeStringToFile(new File(SHARED_FOLDER, name), "invoice 7", StandardCharsets.UTF_8);

		assertTrue(share.isFileExisting(name));
		assertFalse(share.isFileExisting("missing_" + name));
		// retrieveFile hands back a File, which is read locally and compared.
		assertEquals("invoice 7", FileUtils.readFileToString(share.retrieveFile(name), StandardCharsets.UTF_8));

		share.rename(name, "renamed_" + name);
		assertFalse(share.isFileExisting(name));
		assertTrue(share.isFileExisting("renamed_" + name));
		share.deleteFile("renamed_" + name);
		assertFalse(share.isFileExisting("renamed_" + name));
	}
}
