/*
 * Encrypts passwords for storage with AES, keyed by the MD5 of a key material string, and decrypts
 * them again. It also makes MD5 hex digests for APOP and HMAC-MD5 hex digests for CRAM-MD5.
 * initKey must run before conv or unconv, since both use the key field. All digests and
 * ciphertexts come out as lowercase hex.
 */
package jp.co.bravabex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 保存するパスワードの変換と、APOP、CRAM-MD5 のダイジェスト
 *
 */
public class Password {
	private SecretKeySpec key;

	/**
	 * 変換の鍵を kirium.key の鍵素材から作る。
	 */
	public void initKey(String material) {
		// MD5 yields 16 bytes, which gives a 128-bit AES key.
		key = new SecretKeySpec(md5(material.getBytes(StandardCharsets.UTF_8)), "AES");
	}

	/**
	 * 平文のパスワードを保存用の16進文字列に変換する。
	 */
	public String conv(String plain) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS5 padding fills whole 16-byte blocks, so the hex is a multiple of 32 characters;
			// a 5-byte password gives 32.
			return hex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// Checked crypto errors are wrapped in IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * conv の逆変換。戻せない値は null。
	 */
	public String unconv(String stored) {
		try {
			// Reads two hex characters per byte, so an odd last character is ignored. Bad hex, a
			// wrong key or bad padding all end in null through the catch.
			byte[] b = new byte[stored.length() / 2];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) Integer.parseInt(stored.substring(i * 2, i * 2 + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(b), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * MD5 ダイジェストの16進文字列 (32文字)
	 */
	public static String md5digest(String s) {
		return hex(md5(s.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * APOP のダイジェスト (RFC 1939)
	 */
	public static String md5digest(String timestamp, String pw) {
		// Joins timestamp and password with no separator before hashing.
		return md5digest(timestamp + pw);
	}

	/**
	 * CRAM-MD5 のダイジェスト (RFC 2195)。鍵はパスワード。
	 */
	public static String hmacMD5(String challenge, String key) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
			return hex(mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] md5(byte[] b) {
		try {
			return MessageDigest.getInstance("MD5").digest(b);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder(b.length * 2);
		for (byte x : b) {
			// Masking with 0xff prints negative bytes as two digits, so -1 gives "ff".
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}
}
