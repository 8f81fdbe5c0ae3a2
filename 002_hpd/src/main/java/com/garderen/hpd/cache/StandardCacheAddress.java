package com.garderen.hpd.cache;

import com.garderen.hpd.util.Util;

import java.io.File;
import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Immutable StandardCacheAddress class.
 * The idea is to avoid calculating the md5 hash of a given URI multiple times during the
 * course of servicing a given request.
 */
public final class StandardCacheAddress implements Serializable, CacheAddress {
	/** The serialVersionUID */
	private static final long serialVersionUID = 1757L;

	/** Our log */
	private static final Logger log = Logger.getLogger(StandardCacheAddress.class);
	
	/** Our cache address, optionally modified to include variation info. */
	private String address;

	/** The md5 hash for this address */
	private byte[] md5bytes;
	
	/** private constructor */
	private StandardCacheAddress() {
	}
	
	/**
	 * Factory method returns a StandardCacheAddress with a basic address, i.e. one
	 * not based on any request variations.
	 * @param uri	A valid uri string
	 * @return		the StandardCacheAddress
	 */
	public static StandardCacheAddress fromUri(String uri) {
		StandardCacheAddress ca = new StandardCacheAddress();
		// The digest is taken over the normalized URI, not the raw text.
		ca.computeMD5(Util.normalizeUri(uri));
		return ca;
	}
	
	/**
	 * Factory method returns a StandardCacheAddress with an address based on any
	 * request variations.
	 * @param uri			A valid uri string
	 * @param variationKey	A variation key string
	 * @return				the StandardCacheAddress
	 */
	public static StandardCacheAddress forVariation(String uri, String variationKey) {
		StandardCacheAddress ca = new StandardCacheAddress();
		// The variation key follows a '?', so a varied entry hashes differently from the plain
		// URI.
		ca.computeMD5(Util.normalizeUri(uri) + '?' + variationKey);
		return ca;
	}
	
	/**
	 * Given an already computed cache address, this method returns a StandardCacheAddress.
	 * @param addr	A valid address string
	 * @return		the StandardCacheAddress
	 */
	public static StandardCacheAddress fromAddress(String addr) {
		StandardCacheAddress ca = new StandardCacheAddress();
		// The string is taken to be hex already and is not rehashed. Non-hex characters make
		// parseInt throw NumberFormatException.
		ca.fillMD5(addr);
		return ca;
	}
	
	@Override
	public int hashCode() {
		// Uses digest bytes 4 to 7, so the digest must be at least 8 bytes. Bytes are signed, so a
		// negative byte sign-extends over the bits above it. For example, bytes 01 02 03 80 give
		// 0xFFFFFF80.
		int result = md5bytes[4];
		result = (result << 8) | md5bytes[5];
		result = (result << 8) | md5bytes[6];
		result = (result << 8) | md5bytes[7];
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		if (null != o && o instanceof StandardCacheAddress) {
			StandardCacheAddress ca = (StandardCacheAddress)o;
			// Compares the hex text. Equal addresses have equal bytes, which keeps hashCode
			// consistent.
			return address.equals(ca.getAddress());
		} else {
			return false;
		}
	}
	
	public String getAddress() {
		return address;
	}
	
	/** Returns the address */
	@Override
	public String toString() {
		return getAddress();
	}
	
	/**
	 * Does the actual work of computing the md5 hash byte array
	 * @param s	The uri, or more generally, some canonical identifier.
	 */
	private void computeMD5(String s) {
		final boolean trace = log.isTraceEnabled();

		if (trace) {
			log.trace("Computing cache address for \"" + s + "\"");
		}

		md5bytes = Util.md5Digest(s);
		address = Util.hexifyDigest(md5bytes);

		if (trace) {
			log.trace("Computed cache address:     \"" + address + "\"");
		}
	}
	
	/**
	 * Does the actual work of creating the md5 hash byte array.
	 * Assumption is that the string presented is a valid hex encoded md5sum.
	 * @param s	The hex encoded md5sum.
	 */
	private void fillMD5(String s) {
		// detect bogus usage
		if ((s.length() & 1) == 1) {
			if (log.isEnabledFor(Level.WARN)) {
				log.warn("fillMD5 presented with a bogus string: '" + s + '\'');
			}
			// Left-padding keeps the hex pairs aligned. For example, "abc" becomes "0abc", giving
			// bytes 0x0a and 0xbc.
			address = '0' + s;
		} else {
			address = s;
		}

		final int max = address.length();
		md5bytes = new byte[max >> 1];
		for (int i = 0, j = 0; i < max; i += 2, j++) {
			md5bytes[j] = (byte)(Integer.parseInt(address.substring(i, i+2), 16) & 0x00FF);
		}
	}

	/**
	 * Get directory equivalent location for where a cache file would be stored if rooted
	 * at the given directory.
	 * @param rootDirectory		The asset cache root directory.
	 * @param pathEncodingArray	An array of bit mask sizes.
	 * @return 					File representation of the directory for this address's
	 * 							cache files.
	 */
	public File getDirectory(File rootDirectory, int pathEncodingArray[]) {
		// Each array entry is the bit width of one directory level, taken from the digest starting
		// at its most significant bit. For example, {8, 8} on a digest starting ab cd gives
		// root/ab/cd. Levels stop once all digest bits are used.
		File dir = rootDirectory;
		int finishedBits = 0;
		int totalBits = md5bytes.length << 3;
		for (int i = 0; (i < pathEncodingArray.length && finishedBits < totalBits); i++) {
			StringBuilder sb = new StringBuilder();
			encodeBits(sb, md5bytes, finishedBits, pathEncodingArray[i]);
			// next level's bits...
			finishedBits += pathEncodingArray[i];
			dir = new File(dir, sb.toString());
		}
		return dir;
	}

	/**
	 * Index n keeps the low n bits (LO) or the high n bits (HI) of a byte, for n from 0 to 8.
	 */
	private static final int LO_BIT_MASKS[] =
			{ 0x00000000, 0x00000001, 0x00000003, 0x00000007,
	    	0x0000000f, 0x0000001f, 0x0000003f, 0x0000007f, 0x000000ff };

	private static final int HI_BIT_MASKS[] =
	    	{ 0x00000000, 0x00000080, 0x000000c0, 0x000000e0,
	    	0x000000f0, 0x000000f8, 0x000000fc, 0x000000fe, 0x000000ff };
		
	/**
	 * Append the hex encoding of nBits bits, starting at bitOffset, of the given bytes.
	 * @param buffer		String buffer to which encoded bits are appended.
	 * @param bytes			Bytes from which to extract bits
	 * @param bitOffset		Offset within the bytes to begin encoding
	 * @param nBits			The number of bits to encode
	 */
	private static void encodeBits(StringBuilder buffer, byte[] bytes, int bitOffset, int nBits) {
		int byteIndex = bitOffset >> 3;  // byte index
		bitOffset -= byteIndex << 3; // adjust to in-word bit offset
	
		int done = 0; // bits tested so far
		final int bytesLeng = bytes.length;
		while (done < nBits) {
			// number of bits we want from current byte
			final int loBits = 8 - bitOffset;
			final int span = Math.min(nBits-done, loBits);// could be first or last chunk

			// combine bits we want from current byte
			// skipping thru bits we don't want from current byte
			// limiting how many bits we want from current byte.
			final int hiBits = bitOffset + span;
	
			// Masking with 0xFF drops sign extension, so val >> 4 stays within 0..15 for hexDigit.
			int val = bytes[byteIndex] & 0xFF;
			val &= HI_BIT_MASKS[hiBits];
			val &= LO_BIT_MASKS[loBits];
	
			// A nibble's digit is emitted only if the wanted bits touch that nibble, and unwanted
			// bits inside it are masked to 0. For example, 6 bits of 0xab give "a8".
			if (bitOffset < 4) {
				buffer.append(hexDigit[val >> 4]);
			}
			
			if (hiBits > 4) {
				buffer.append(hexDigit[val & 0x0000000f]);
			}
	
			// ensure we don't go past end of bytes
			if (++byteIndex >= bytesLeng) {
				// A width that runs past the last byte yields only the digits that are available.
				break;
			}

			// advance to next
			done += span;

			// adjust bit offset for a full 8-bits in next byte
			bitOffset = 0;
		}
	}

	private static final char hexDigit[] =
			{ '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
}
