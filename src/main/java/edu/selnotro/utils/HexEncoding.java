/*
 * Decodes hex text to bytes through commons-codec, giving null instead of an exception on bad
 * input.
 */
package edu.selnotro.utils;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class HexEncoding {
	/**
	 * @return 十六进制文本所代表的字节；不是十六进制文本时返回null
	 */
	public static byte[] getBytes(String hex) {
		try {
			return Hex.decodeHex(hex);
		} catch (DecoderException e) {
			return null;
		}
	}
}
