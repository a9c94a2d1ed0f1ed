package nils.com.slideshowtoolkit5000;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the network share passwords kept in the preferences (AES, Base64 text with the IV in front).
 */
public class StringEncryptionHelper
{
	private static final byte[] KEY = "SlideshowToolkit".getBytes(StandardCharsets.UTF_8);
	private static final int IV_LENGTH = 16;

	public String Encrypt(String plainText)
	{
		if (plainText == null)
			return null;
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = CreateCipher(Cipher.ENCRYPT_MODE, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Encrypt failed", e);
		}
	}

	public String Decrypt(String encryptedText)
	{
		if (encryptedText == null)
			return null;
		if (encryptedText.isEmpty())
			return "";
		try
		{
			byte[] data = Base64.decode(encryptedText, Base64.NO_WRAP);
			byte[] iv = new byte[IV_LENGTH];
			System.arraycopy(data, 0, iv, 0, IV_LENGTH);
			byte[] plain = CreateCipher(Cipher.DECRYPT_MODE, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Decrypt failed", e);
		}
	}

	private Cipher CreateCipher(int mode, byte[] iv) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
