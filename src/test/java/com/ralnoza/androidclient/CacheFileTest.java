/*
 * Checks the AssetFile cache format. One test writes 2,500,000 bytes through the encrypting
 * stream, confirms that a second piece file exists and that the stored bytes differ from the data,
 * then reads everything back through a new AssetFile with the same keys. The other test checks
 * that two properties set one after another are both read by a fresh instance.
 */
package com.ralnoza.androidclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoza.androidclient.util.AssetFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** The data layer's cache format: AssetFile in pieces of 1,000,000 bytes, DES-encrypted with the keys in order. */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
	@Test
	public void encryptedFileLargerThanOnePieceReadsBack() throws Exception {
		String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
		byte[] data = new byte[2500000];
		// The arithmetic fill gives varied, repeatable bytes. For example, index 100 gives 3100 +
		// 14 = 3114, which is stored as the byte 42.
		for(int i=0; i<data.length; i++) data[i] = (byte)(i * 31 + i / 7);
		AssetFile file = new AssetFile("assembly/test", RuntimeEnvironment.getApplication().getResources(), dir);
		file.setKeys(new String[]{"k1234567", "abcdefgh"});
		try(OutputStream out = file.getOutputStream()) {
			// 65536 does not divide 1,000,000, so one of the writes crosses the boundary between
			// pieces.
			for(int off=0; off<data.length; off+=65536) out.write(data, off, Math.min(65536, data.length - off)); //如下载时逐块写入
		}
		// 2,500,000 bytes need three pieces of 1,000,000, so a piece file with the suffix .#1 must
		// exist beside the first.
		assertTrue(new File(dir + "/assembly/test.#1").exists());
		byte[] stored = Files.readAllBytes(new File(dir + "/assembly/test").toPath());
		assertNotEquals(data[100], stored[100]); //加密后不是明文

		AssetFile again = new AssetFile("assembly/test", RuntimeEnvironment.getApplication().getResources(), dir);
		again.setKeys(new String[]{"k1234567", "abcdefgh"});
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		try(InputStream in = again.getInputStream()) {
			// A 70,000-byte buffer differs from the write chunk size, so the reads also cross
			// piece boundaries.
			byte[] buffer = new byte[70000];
			for(int n; (n = in.read(buffer, 0, buffer.length)) != -1; ) read.write(buffer, 0, n);
		}
		assertEquals(data.length, read.size());
		assertArrayEquals(data, read.toByteArray());
	}

	@Test
	public void propertiesSetOneAfterAnotherAreAllKept() throws Exception {
		String path = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/page";
		AssetFile file = new AssetFile(path);
		file.setLastModified(1000); //没有属性文件时, 有效期为默认值
		file.setCustomAttribute("/notice/index.shtml");
		AssetFile again = new AssetFile(path);
		assertEquals(1000, again.lastModified());
		assertEquals("/notice/index.shtml", again.getCustomAttribute());
	}
}
