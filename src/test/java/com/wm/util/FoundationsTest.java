/*
 * Checks the static configuration held by DataUtils and one coder message bundle. Each test starts
 * from DataUtils.reset() and sets system properties before the first getter call, since that call
 * reads the property. The checks cover block size and its bit shift, the cap used when truncating
 * toString output, and the legacy flags filled in by readProperties.
 */
package com.wm.util;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.util.coder.resources.CoderExceptionBundle;
import com.wm.util.data.DataUtils;

import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FoundationsTest {

	@AfterEach
	void reset() {
		// Runs after every test so the properties a test sets, and the values read from them, do
		// not reach the next test; the legacy-flag test shows reset also clears a set property.
		DataUtils.reset();
	}

	@Test
	void blockSizeDefaultsExplicitAndInvalid() {
		DataUtils.reset();
		assertEquals(8192, DataUtils.getBlockSize());
		// 8192 is 2^13, so the shift is 13.
		assertEquals(13, DataUtils.getBlockSizeBitShift());

		DataUtils.reset();
		System.setProperty(DataUtils.DATA_BLOCK_SIZE_PROP, "16384");
		assertFalse(DataUtils.isUseLegacyBlockBuffer());
		assertEquals(16384, DataUtils.getBlockSize());
		assertEquals(14, DataUtils.getBlockSizeBitShift());

		// 1024 is exactly 2^10, giving 10; 3072 lies between 2^11 and 2^12 and gives 11.
		for (int[] sizeAndShift : new int[][] { { 1024, 10 }, { 3072, 11 } }) {
			DataUtils.reset();
			System.setProperty(DataUtils.DATA_BLOCK_SIZE_PROP, String.valueOf(sizeAndShift[0]));
			assertEquals(sizeAndShift[1], DataUtils.getBlockSizeBitShift());
		}

		for (String bad : new String[] { "1536", "512" }) {
			DataUtils.reset();
			System.setProperty(DataUtils.DATA_BLOCK_SIZE_PROP, bad);
			assertThrows(RuntimeException.class, DataUtils::getBlockSize);
			// The second call checks that a rejected size is not kept as a value and fails again.
			assertThrows(RuntimeException.class, DataUtils::getBlockSize, "keeps throwing");
		}
	}

	@Test
	void maxToStringLengthAndTruncation() {
		DataUtils.reset();
		assertEquals(65536, DataUtils.getMaxToStringLength());
		StringBuilder sb = new StringBuilder("x".repeat(70000));
		String cut = DataUtils.truncateToString(sb);
		// 65536 kept characters plus the five-character marker " ... ".
		assertEquals(65536 + 5, cut.length());
		assertTrue(cut.endsWith(DataUtils.TO_STRING_TRUNCATED));

		DataUtils.setMaxStringLength(10);
		assertEquals("0123456789 ... ", DataUtils.truncateToString(new StringBuilder("0123456789abc")));
		// A limit above 65536 is not taken, so the maximum stays 65536.
		DataUtils.setMaxStringLength(100000);
		assertEquals(65536, DataUtils.getMaxToStringLength());

		DataUtils.reset();
		System.setProperty(DataUtils.MAX_TO_STRING_LENGTH_PROP, "70000");
		assertThrows(RuntimeException.class, DataUtils::getMaxToStringLength);
		assertThrows(RuntimeException.class, DataUtils::getMaxToStringLength);
	}

	@Test
	void legacyFlagsAreTrueWhenUnsetAndFalseAfterReset() {
		DataUtils.reset();
		// Before readProperties runs, the flag reads false.
		assertFalse(DataUtils.isUseHashLegacy());
		DataUtils.readProperties();
		assertTrue(DataUtils.isUseHashLegacy());
		assertTrue(DataUtils.isClassLoaderLegacy());
		assertTrue(DataUtils.isUseLegacyCoder());
		System.setProperty(DataUtils.USE_LEGACY_HASH_PROP, "false");
		DataUtils.readProperties();
		assertFalse(DataUtils.isUseHashLegacy());
		DataUtils.reset();
		assertNull(System.getProperty(DataUtils.USE_LEGACY_HASH_PROP));
	}

	@Test
	void coderBundleAnswersEveryKey() {
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.util.coder.resources.CoderExceptionBundle");
		assertTrue(bundle.getString("9012").startsWith("JSON input stream does not start"));
		assertEquals("A multipart body part has no input.", bundle.getString("9070"));
		for (String key : new String[] { "9071", "9072", "9073" }) {
			assertFalse(bundle.getString(key).isEmpty());
		}
		// Casting works because getBundle returns the CoderExceptionBundle class itself.
		assertEquals(76, ((CoderExceptionBundle) bundle).getFacility());
	}
}
