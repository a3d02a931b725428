/*
 * The public String methods wrap private byte-array methods. Encryption goes UTF-8, then cipher,
 * then Base64, then optional URL encoding; decryption reverses the Base64 and the cipher but does
 * no URL decoding. Every failure is printed and turned into null.
 */
package edu.selnotro.oauth.applicationToolkit;

import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 使用字节序列为key，以3DES算法及CBC模式填充PKCS5Padding填充加密算法加密字节序列数据，
 * 数据最前面会存放一字节进行偏移数，偏移数为算法计算出来的iv长度。以Base64编码为字符串形态，
 * 并去掉每行结束符，编码时默认为UTF-8字符集，编码完成后做URL编码，输出字符串。
 */
public class JACrypt {
	/**
	 * 加密
	 * @param src 需要加密的内容
	 * @param key 密钥
	 * @param encodedForUrl 是否需要对密文编码，在HTTP GET方式请求使用
	 * @return 加密后的密文；加密失败时返回null；
	 */
	public static String tripleDESEncrypt(String src, byte[] key, boolean encodedForUrl) {
		if(src == null) return null;
		try {
			byte[] encryptedData = tripleDESEncrypt(src.getBytes("utf8"), key);
			if(encryptedData == null) return null;
			String base64str = Base64.encodeBase64String(encryptedData).replaceAll("\r", ""); //去掉换行符回车
			if (encodedForUrl) {
				base64str = URLEncoder.encode(base64str, "utf8");
			}
			return base64str;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	public static String tripleDESEncrypt(String src, byte[] key) {
		return tripleDESEncrypt(src, key, true);
	}
	
	/**
	 * No IV is passed to init, so the provider generates one for encryption and getIV reads it
	 * back to store in front of the ciphertext. Example: a 5-byte input pads to one 8-byte block,
	 * and with an 8-byte IV the result is 1 + 8 + 8 = 17 bytes.
	 */
	private static byte[] tripleDESEncrypt(byte[] bytes, byte[] key) throws Exception {
		SecretKey deskey = new SecretKeySpec(key, "DESede");
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, deskey);
		byte[] iv = cipher.getIV(); //记录下算法产生的动态密钥，偏移量等参数
		byte[] encryptBytes = cipher.doFinal(bytes);
		byte[] result = new byte[1 + iv.length + encryptBytes.length];
		result[0] = (byte)iv.length; //填充Initialization Vector(iv)的长度
		System.arraycopy(iv, 0, result, 1, iv.length); //填充iv
		System.arraycopy(encryptBytes, 0, result, 1 + iv.length, encryptBytes.length);//填充结果
		return result;
	}
	
	/**
	 * 解密
	 * @param src 需要解密的内容
	 * @param key 密钥，必须与加密时使用相同的密钥
	 * @return 解密成功时返回原始数据内容；解密失败时返回null；
	 */
	public static String tripleDESDecrypt(String src, byte[] key) {
		// Expects plain Base64, so text produced with URL encoding turned on must be URL-decoded
		// first.
		if(src == null) return null;
		byte[] bytes = Base64.decodeBase64(src);
		try {
			return new String(tripleDESDecrypt(bytes, key), "utf8");
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static byte[] tripleDESDecrypt(byte[] bytes, byte[] key) throws Exception {
		SecretKey deskey = new SecretKeySpec(key, "DESede");
		// Masking reads the byte as unsigned, from 0 to 255. For output of the encrypt method
		// above it is 8, so the ciphertext starts at index 9.
		int ivLength = bytes[0] & 0xFF; //取得Initialization Vector(iv)的长度
		IvParameterSpec iv = new IvParameterSpec(bytes, 1, ivLength); //构造用于解密的iv
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, deskey, iv);
		// An empty or truncated array throws here or above, and the public method turns that into
		// null.
		return cipher.doFinal(bytes, 1 + ivLength, bytes.length - 1 - ivLength);
	}
}
