package com.wm.util.data;

import com.wm.util.Config;

public class DataUtils {

	// block size configurations
	public static final int DEFAULT_BLOCK_SIZE = 8192; 
	/**
	 * -1 means not yet resolved. getBlockSize reads the property on first use, and setting -1
	 * forces another read.
	 */
	private static int blockSize = -1;
	private static boolean useLegacyClassLoader;
	private static boolean useLegacyBlockBuffer;
	private static boolean useHashLegacy;
	private static boolean useLegacyCoder;
    /**
     * -1 means not yet read from the property.
     */
    private static int maxStringLen = -1;

	// toString() configurations
    public static final int  DEFAULT_MAX_TO_STRING_LENGTH       = 64 * 1024; //in characters
    public static final String TO_STRING_TRUNCATED             = " ... ";
	
	public static final int  DEFAULT_LEGACY_MAX_TO_STRING_LENGTH    = 64 * 1024; //in characters
	// block properties
	public static final String DATA_BLOCK_SIZE_PROP = "watt.client.data.blockSize";
	public static final String MAX_TO_STRING_LENGTH_PROP = "watt.client.data.maxToStringLength";
	public static final String USE_LEGACY_DATA_CLASSLOADER_PROP = "watt.client.data.classLoader.legacy";
	public static final String USE_LEGACY_HASH_PROP = "watt.client.hashcode.legacy";
    public static final String USE_LEGACY_BIN_CODER_PROP = "watt.server.idatacoder.legacy";

	static {
		// The legacy flags are read once at class load, with true as the fallback.
		readProperties();
	}
	/**
	 * Returns the the blocksize in bytes
	 * <p>
	 * The block size is read from the properties on the first request and will not be checked again
	 * @return				a blocksize in bytes
	 */
	public static int getBlockSize() {
		if (blockSize < 0){
			int sz = DEFAULT_BLOCK_SIZE;
			// An unset property gives 8192 with no check. Only an explicit value is validated.
			boolean legacyBlockUndefined = Config.getProperty(DATA_BLOCK_SIZE_PROP) == null;
			if (!legacyBlockUndefined){
				sz = Config.getIntProperty(DEFAULT_BLOCK_SIZE, DATA_BLOCK_SIZE_PROP);
				// The value must be at least 1024 and a multiple of 1024, so 4096 passes and 1536
				// fails. After a failure blockSize stays -1, so every call throws again.
				if (sz < 1024 || (sz % 1024) != 0){	
					throw new RuntimeException(String.format("Invalid value: %s, %s must be a multiple of 1024", sz, DATA_BLOCK_SIZE_PROP));
				}
			}
			blockSize = sz;
		}
		return blockSize;
	}

	/**
	 * Returns the position of the highest power of two that does not exceed the block size
	 * @return Number of shifts for the block size or 13 if the blocksize is 8192
	 */
	public static int getBlockSizeBitShift() {
		// The search starts at 2^10, the smallest block size. For 1024 the first power above is
		// 2048, giving 10; 3072 gives 11, 8192 or 12288 give 13, and 16384 gives 14.
		int bitPos = 13;
		for (int i = 10; i < 32; i++) {
			int val = (int) Math.pow(2, i);
			if (val > getBlockSize()) {
				bitPos = i - 1;
				break;
			}
		}
		return bitPos;
	}

	/**
	 * Returns the value found for key in {@link DataUtils#MAX_TO_STRING_LENGTH_PROP} OR {@link DataUtils#DEFAULT_MAX_TO_STRING_LENGTH}
	 * if not defined
         * The max toString length is read from the properties on the first
         * request and will not be checked again
     * @return containing the max length
	 */
	public static int getMaxToStringLength(){
        if (maxStringLen < 0) {
		maxStringLen = Config.getIntProperty(DEFAULT_MAX_TO_STRING_LENGTH, DataUtils.MAX_TO_STRING_LENGTH_PROP);
        }
        // This runs on every call, not just the first read, so a configured value above 65536
        // throws each time.
        if (maxStringLen > DEFAULT_MAX_TO_STRING_LENGTH) {
            throw new RuntimeException(String.format("Invalid value: %s, %s string size is too large", maxStringLen, MAX_TO_STRING_LENGTH_PROP));
		}	
		return maxStringLen;
	}

	/**
	 * Sets the maximum toString length for this value, its limited by the max size
        * @param size		an integer value
	 */
	public static void setMaxStringLength(int size){
		// Sizes at or above the limit are stored as 65536. A negative size makes the next
		// getMaxToStringLength read the property again.
		if (size >= DEFAULT_MAX_TO_STRING_LENGTH){
			maxStringLen = DEFAULT_MAX_TO_STRING_LENGTH;
		}else{
			maxStringLen = size;
		}
	}

	/**
	 * Truncates a string from {@link DataUtils#getMaxToStringLength()} to the end of the string
	 * @param sb					a stringbuilder to truncate
	 * @return						a String containing the truncated output or the entire string if not exceeding length
	 */
	public static String truncateToString(StringBuilder sb) {
		int len = sb.length();
		// The builder is cut in place. A 70000-character builder keeps 65536 characters plus the
		// 5-character marker.
		if (len > getMaxToStringLength()){
			sb.delete(getMaxToStringLength(), len);
			sb.append(TO_STRING_TRUNCATED);
		}
		return sb.toString();
	}

	/**
	 * @param size		an integer value for block size
	 */
	public static void setBlockSize(int size) {
		// No range check is done here, unlike the property path. An explicit size always turns off
		// legacy buffers.
		blockSize = size;
		useLegacyBlockBuffer = false;
	}

	/**
	 * Returns true if the data utils should us the legacy hashCode functions
	 */
	public static boolean isUseHashLegacy() {
		return useHashLegacy;
	}
	
	/**
	 * Returns true if the data utils should us the legacy buffers
	 */
	public static boolean isUseLegacyBlockBuffer() {
		// The property is checked only while the block size is unresolved. After that, the last
		// stored flag is returned.
		if (blockSize < 0){
			useLegacyBlockBuffer = Config.getProperty(DATA_BLOCK_SIZE_PROP) == null;
		}
		return useLegacyBlockBuffer;
	}

	/**
	 * Returns true if the data utils should us the legacy class loader and prop is true
	 */
	public static boolean isClassLoaderLegacy() {
		return useLegacyClassLoader;
	}

	public static boolean isUseLegacyCoder(){
		return useLegacyCoder;
	}


	public static void readProperties() {
		useHashLegacy = Config.getBooleanProperty(true, USE_LEGACY_HASH_PROP);
		useLegacyClassLoader = Config.getBooleanProperty(true, USE_LEGACY_DATA_CLASSLOADER_PROP);
		useLegacyCoder = Config.getBooleanProperty(true, USE_LEGACY_BIN_CODER_PROP);

	}
	
	/**
	 * Flags become false here, not their true fallbacks, until readProperties runs again.
	 */
	public static void reset(){
		blockSize = -1;
		useLegacyClassLoader = false;
		useLegacyBlockBuffer = false;
		useHashLegacy = false;
		useLegacyCoder = false;
		maxStringLen = -1;

		System.clearProperty(USE_LEGACY_BIN_CODER_PROP);
		System.clearProperty(DATA_BLOCK_SIZE_PROP);
		System.clearProperty(DataUtils.MAX_TO_STRING_LENGTH_PROP);
		System.clearProperty(USE_LEGACY_DATA_CLASSLOADER_PROP);
		System.clearProperty(USE_LEGACY_HASH_PROP);
	}
}
