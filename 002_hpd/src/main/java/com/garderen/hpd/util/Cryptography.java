package com.garderen.hpd.util;

import com.rsa.jsafe.JSAFE_IVException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_PaddingException;
import com.rsa.jsafe.JSAFE_Recode;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.security.NoSuchAlgorithmException;

public class Cryptography
{
	// Error Codes
	public static final int NoError = 0;
	public static final int InsufficientMemory = 1;
	public static final int DataError = 2;
	public static final int InvalidInput = 3;
	public static final int InvalidInputLength = 4;
	public static final int InternalMemoryError = 5;
	public static final int KeyNotSupported = 6;
	public static final int InvalidOutputLength = 7;
	public static final int DataOver32K = 8;
	public static final int NoSuchAlgorithm = 9;
	public static final int InvalidParameter = 10;
	public static final int InvalidKey = 11;
	public static final int Unimplemented = 12;
	public static final int ImplementationError = 13;
	
	public static final int DEFAULT_KEY_LENGTH = 40;
	public static final int SALT_LENGTH = 8;
	public static final int PAD_LENGTH = 8;
	public static final int DIGEST_ITERATIONS = 5;

	public static final String RANDOM_ALGORITHM = "SHA1Random";

	public static final String TRANSFORMATION = "Base64-76";
	public static final String DES_ALGORITHM = "PBE/SHA1/DES/CBC/PKCS5PBE-5-64";
	public static final String TRIPLE_DES_ALGORITHM = "PBE/SHA1/3DES_EDE/CBC/PKCS12V1PBE-10-3";
	public static final String DEVICE = "Java";

	private static final String ENCODING = "UTF8";
	
	// this is the seeded random number generator
	static JSAFE_SecureRandom prng = null;

	JSAFE_SymmetricCipher encryptor = null;
	JSAFE_SymmetricCipher decryptor = null;


	// Default Constructor
	// -------------------
	public Cryptography ()
	{
	}
	
	
	public static synchronized int Random (byte [] random)
	{
		try
		{
			if (prng == null)
			{
				prng = (JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance (RANDOM_ALGORITHM, DEVICE);
				prng.setSeed (System.currentTimeMillis());
			}

			prng.generateRandomBytes (random, 0, random.length);

			return NoError;
		}
		catch (NoSuchAlgorithmException ex)
		{
			return NoSuchAlgorithm;
		}
	}

	
	public static int PB_Encrypt (String password, byte [] dataToEncrypt, byte [] encryptedData, MutableInteger encryptedDataLen, byte [] salt)
	{
		JSAFE_SymmetricCipher encryptor = null;
		JSAFE_SecretKey secretKey = null;
			
		try
		{
			encryptor = JSAFE_SymmetricCipher.getInstance (TRIPLE_DES_ALGORITHM, DEVICE);
			
			// if either the incoming salt is null or the salt contains a null entry, generate a new one (both tests needed to avoid NullPointerException) 
			if (salt == null || (salt[0] == (byte)0))
			{
				salt = (salt == null) ? new byte [SALT_LENGTH] : salt;
				Random (salt);
			}
			
			encryptor.setSalt (salt, 0, salt.length);
			
			char [] ckey = new char[password.length()];
			password.getChars(0, password.length(), ckey, 0);
			secretKey = encryptor.getBlankKey();
			secretKey.setPassword (ckey, 0, ckey.length);
			encryptor.encryptInit(secretKey);

			int partOut = encryptor.encryptUpdate (dataToEncrypt, 0, dataToEncrypt.length, encryptedData, 0);
			int finalOut = encryptor.encryptFinal(encryptedData, partOut);
			encryptedDataLen.setValue (partOut + finalOut);
			
			return NoError;
		}
		catch (JSAFE_IVException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_InputException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_InvalidKeyException ex)
		{
			return InvalidKey;
		}
		catch (JSAFE_InvalidParameterException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_InvalidUseException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_PaddingException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_UnimplementedException anyException)
		{
			return Unimplemented;
		}
		finally
		{
			encryptor.clearSensitiveData();
			secretKey.clearSensitiveData();
		}
	}
	
	
	public static int PB_Decrypt (String password, byte [] dataToDecrypt, byte [] decryptedData, MutableInteger decryptedDataLen, byte [] salt)
	{
		return PB_Decrypt (password, dataToDecrypt, decryptedData, decryptedDataLen, salt, null);
	}
	
	
	public static int PB_Decrypt (String password, byte [] dataToDecrypt, byte [] decryptedData, MutableInteger decryptedDataLen, byte [] salt, String algorithm)
	{
		JSAFE_SecretKey secretKey = null;
		JSAFE_SymmetricCipher decryptor = null;
		
		try
		{
			if (algorithm == null)
				algorithm = TRIPLE_DES_ALGORITHM;
			decryptor = JSAFE_SymmetricCipher.getInstance (algorithm, DEVICE);
			decryptor.setSalt (salt, 0, salt.length);
			
			char [] ckey = new char[password.length()];
			password.getChars (0, password.length(), ckey, 0);
			secretKey = decryptor.getBlankKey();
			secretKey.setPassword (ckey, 0, ckey.length);
			decryptor.decryptInit (secretKey);

			int decryptedDataLenUpdate = decryptor.decryptUpdate (dataToDecrypt, 0, dataToDecrypt.length, decryptedData, 0);
			int decryptedDataLenFinal = decryptor.decryptFinal (decryptedData, decryptedDataLenUpdate);
			decryptedDataLen.setValue(decryptedDataLenUpdate + decryptedDataLenFinal);
			
			return NoError;
		}
		catch (JSAFE_InputException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_InvalidKeyException ex)
		{
			return InvalidKey;
		}
		catch (JSAFE_InvalidParameterException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_InvalidUseException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_PaddingException ex)
		{
			// Try it again with the older des algorithm
			if (algorithm.equals(TRIPLE_DES_ALGORITHM))
				return PB_Decrypt (password, dataToDecrypt, decryptedData, decryptedDataLen, salt, DES_ALGORITHM);
								
			return InvalidParameter;
		}
		catch (JSAFE_IVException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_UnimplementedException anyException)
		{
			return Unimplemented;
		}
		finally
		{
			decryptor.clearSensitiveData();
			secretKey.clearSensitiveData();
		}
	}
	
	
	public static int Encode64 (byte [] dataToEncode, byte [] encodedData, MutableInteger encodedDataLen)
	{
		JSAFE_Recode recoder = null;
				
		try
		{
			recoder = JSAFE_Recode.getInstance (TRANSFORMATION, DEVICE);
			recoder.encodeInit();
			int outputLenUpdate = recoder.encodeUpdate (dataToEncode, 0, dataToEncode.length, encodedData, 0);
			int outputLenFinal = recoder.encodeFinal (encodedData, outputLenUpdate);
			encodedDataLen.setValue (outputLenUpdate + outputLenFinal);
			
			return NoError;
		}
		catch (JSAFE_InvalidUseException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_InvalidParameterException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_UnimplementedException anyException)
		{
			return Unimplemented;
		}
	}


	public static int Decode64 (byte [] dataToDecode, int dataToDecodeLen, byte [] decodedData, MutableInteger decodedDataLen)
	{
		JSAFE_Recode decoder = null;
				
		try
		{
			decoder = JSAFE_Recode.getInstance (TRANSFORMATION, DEVICE);
			decoder.decodeInit();
			int outputLenUpdate = decoder.decodeUpdate(dataToDecode, 0, dataToDecodeLen, decodedData, 0);
			int outputLenFinal = decoder.decodeFinal(decodedData, outputLenUpdate);
			decodedDataLen.setValue (outputLenUpdate + outputLenFinal);
			decoder.clearSensitiveData();
			
			return NoError;
		}
		catch (JSAFE_InvalidUseException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_InputException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_InvalidParameterException ex)
		{
			return InvalidParameter;
		}
		catch (JSAFE_UnimplementedException anyException)
		{
			return Unimplemented;
		}
	}
	
	
	//  1.  take the text for conversion and encrypt it with the shared secret
	//  2.  at the beginning of a new array, place a copy of the salt that was used to do the encryption, followed by the encrypted bytes
	//  3.  the resulting array length is now 8+encrypted length (trimEncrypted length) = put this into a new buffer that is twice this size (encoded length)
	//  4.  base64 encode this entire array and convert the result to a string
	public static String PB_EncryptEncode (String token, String sharedSecret) throws Exception
	{
		byte [] toEncrypt = token.getBytes();
		int encryptedLength = toEncrypt.length + SALT_LENGTH;
		byte [] encrypted = new byte [encryptedLength + PAD_LENGTH];
		MutableInteger mi = new MutableInteger();
		byte [] salt = new byte [SALT_LENGTH];
	
		int status = PB_Encrypt (sharedSecret, toEncrypt, encrypted, mi, salt);
	
		if (status != Cryptography.NoError)
			throw new Exception ("JSAFE encrypt returned result=" + status + ". We had a JSAFE exception below and it wasn't thrown.");
		
		// the encrypted buffer may have more attached to it than desired
		byte [] trimEncrypted = new byte [mi.getValue() + SALT_LENGTH];
		
		System.arraycopy (encrypted, 0, trimEncrypted, SALT_LENGTH, mi.getValue());
		System.arraycopy (salt, 0, trimEncrypted, 0, SALT_LENGTH);

		// encode salt and encrypted data together
		byte [] encoded = new byte [trimEncrypted.length * 2];
		status = Cryptography.Encode64 (trimEncrypted, encoded, mi);
		
		if (status != Cryptography.NoError)
			throw new Exception ("JSAFE encode returned result=" + status + ". We had a JSAFE exception below and it wasn't thrown.");

		// the encoded buffer may have more attached to it than desired
		return new String (encoded, 0, mi.getValue());
	}
	
	
	//	1.  encoded is passed in as a byte array (from the original Base64 string)
	//  2.  take this encoded block and create a new buffer that is the same size
	//  3.  decode the encoded block into the decoded array; mi.getValue() then holds the true (trimmed) decoded length
	//  4.  copy the first 8 bytes (SALT_LENGTH) into a new array for use as the salt
	//  5.  create a new array for the payload; its length is the decoded length minus the salt
	//  6.  System.arraycopy in the remaining bytes from the decoded array after the bytes used for the salt
	//  7.  create a decrypted array that is the same size as the trimDecoded array
	//  8.  use this array and the salt to decrypt the payload
	//  9.  convert into a string where the new String(bytes, offset, length) takes advantage of the fact that len<bytes.len
	public static String PB_DecodeDecrypt (byte [] encoded, String sharedSecret) throws Exception
	{
		byte [] decoded = new byte [encoded.length];
		MutableInteger mi = new MutableInteger();
		int status = Cryptography.Decode64 (encoded, encoded.length, decoded, mi);  // length of encoded is the length of the array; the decoded buffer may be big
	
		if (status != Cryptography.NoError)
		{
			String error = "TokenIdentityAsserter decoding error code [" + GetStatusString (status) + "]";
			throw new Exception (error);
		}
		
		int decryptedLength = mi.getValue() - SALT_LENGTH; // the length of the payload; minus the salt
		byte [] salt = new byte [SALT_LENGTH];
		
		System.arraycopy (decoded, 0, salt, 0, SALT_LENGTH);
		
		byte [] trimDecoded = new byte [decryptedLength];
		System.arraycopy (decoded, SALT_LENGTH, trimDecoded, 0, (mi.getValue() - SALT_LENGTH));
		
		byte [] decrypted = new byte [decryptedLength];
		status = Cryptography.PB_Decrypt (sharedSecret, trimDecoded, decrypted, mi, salt);
	
		if (status != Cryptography.NoError)
		{
			String error = "TokenIdentityAsserter decrypting error code [" + GetStatusString (status) + "]";
			throw new Exception (error);
		}

		return new String (decrypted, 0, mi.getValue());
	}
	
	
	public static String GetStatusString (int status)
	{
		switch (status)
		{
			case Cryptography.NoError:
				return "NoError";
			case Cryptography.InsufficientMemory:
				return "InsufficientMemory";
			case Cryptography.DataError:
				return "DataError";
			case Cryptography.InvalidInput:
				return "InvalidInput";
			case Cryptography.InvalidInputLength:
				return "InvalidInputLength";
			case Cryptography.InternalMemoryError:
				return "InternalMemoryError";
			case Cryptography.KeyNotSupported:
				return "KeyNotSupported";
			case Cryptography.InvalidOutputLength:
				return "InvalidOutputLength";
			case Cryptography.DataOver32K:
				return "DataOver32K";
			case Cryptography.NoSuchAlgorithm:
				return "NoSuchAlgorithm";
			case Cryptography.InvalidParameter:
				return "InvalidParameter";
			case Cryptography.InvalidKey:
				return "InvalidKey";
			case Cryptography.Unimplemented:
				return "Unimplemented";
			case Cryptography.ImplementationError:
				return "ImplementationError";
			default:
				return "UnknownError";
		}
	}
}
