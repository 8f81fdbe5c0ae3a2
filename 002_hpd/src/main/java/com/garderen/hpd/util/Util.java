package com.garderen.hpd.util;

import com.garderen.hpd.config.Config;
import com.garderen.hpd.config.HPDUninitializedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Holds HPD wide utils that are independent of config, environment, etc.
 */
public class Util
{
    private static final Logger log = Logger.getLogger(Util.class);
    private static final String JMX_HESSIAN_PATTERN = "hessian:";
    private static final String JMX_HESSIAN_SSL_PATTERN = "hessian+ssl:";
    private static final String SECURE_PROTOCOL_PATTERN = "https:";
    private static final String NON_SECURE_PROTOCOL_PATTERN = "http:";

    public static void whereAmI(Logger log)
    {
        try
        {
            throw new RuntimeException("where am I?");
        }
        catch (RuntimeException ex)
        {
            log.info(getStackTrace(ex));
        }
    }

    /** This method returns a stack trace as a string for a given {@code Throwable} .
     *
     * @param ex a {@code Throwable}
     * @return a stack trace as a string
     */
    public static String getStackTrace(Throwable ex)
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        PrintWriter pw = new PrintWriter(os);
        ex.printStackTrace(pw);
        pw.close();
        return os.toString();
    }

    public static void xferStream(InputStream is, OutputStream os) throws IOException
    {
        byte[] buf = new byte[8 * 1024];
        xferBytes(is, os, buf);
    }

    /**
     * Shoot bytes from the input stream to the output stream.
     *
     * @param is InputStream to convey bytes from.
     * @param os OutputStream to convey bytes to.
     * @param buf Pass-By-Reference byte array to reduce per-call overhead
     * @throws IOException on IO error
     */
    public static void xferBytes(InputStream is, OutputStream os, byte[] buf) throws IOException
    {
        int n;
        while ( ( n = is.read(buf) ) != -1 ) os.write(buf,0,n);
    }


    public static void xferChars(Reader reader, Writer writer) throws IOException
    {
        char[] buf = new char[4 * 1024];
        xferChars(reader, writer, buf);
    }

    /**
     * Shoot chars from the Reader to the Writer.
     *
     * @param reader Reader to convey chars from.
     * @param writer Writer to convey chars to.
     * @param buf Pass-By-Reference char array to reduce per-call overhead
     * @throws IOException on IO error
     */
    public static void xferChars(Reader reader, Writer writer, char[] buf) throws IOException
    {
        int n;
        while ( ( n = reader.read(buf) ) != -1 ) writer.write(buf,0,n);
    }

    /** Returns the digest of md5Digest as a lowercase hex String */
    public static String md5(String s)
    {
        return hexifyDigest(md5Digest(s));
    }

    private static final char[] hexDigit = {
            '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'
    };


    public static String hexifyDigest(byte[] digest)
    {
        char[] buf = new char[digest.length<<1];
        int off = 0;
        for ( byte aDigest : digest )
        {
            int n = aDigest & 0xff;
            buf[off++]=hexDigit[n>>4];
            buf[off++]=hexDigit[n&0x0f];
        }
        return new String(buf);
    }


    public static byte[] md5Digest(String s)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes("UTF-8"));
            return md.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static boolean same(Object o1, Object o2)
    {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Compares two files by absolute path or equality; two nulls are the same.
     *
     * @param o1 first file
     * @param o2 second file
     * @return true if both denote the same file
     */
    public static boolean same(File o1, File o2)
    {
        return o1 == null ? o2 == null : o2 != null && (o1.getAbsolutePath().equals(o2.getAbsolutePath()) || o1.equals(o2));
    }

    /**
     * Returns an attribute value from the running JVM's System properties associated with the attribute
     * name. An exception is thrown if nothing can be found.
     *
     * @param key the attribute or property name
     * @return the string value for the attribute or property name 'key'
     * @throws Exception if the property is not set
     */
    public static String getSysPropValueNoFail(String key) throws Exception
    {
        String val = System.getProperty(key);
        if (val == null)
        {
            throw new Exception("System property not set for key=" + key);
        }
        return val;
    }

    public static List<Pattern> parseRegexFile(File file) throws IOException
    {
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(file));
            List<Pattern> result = new ArrayList<Pattern>();
            String line;
            while ((line = br.readLine()) != null)
            {
                result.add(Pattern.compile(line));
            }
            return result;
        }
        finally
        {
            if (br != null)
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    if (log.isInfoEnabled()) log.info("Failed to close " + file, e);
                }
        }
    }

    /**
     * Closes an inputstream if possible otherwise does not throw an exception.
     *
     * @param inputStream to close
     * @return true if closed false if error
     */
    public static boolean closeInputStreamIgnoreIOException(InputStream inputStream)
    {
        if(inputStream!=null)
        {
            try
            {
                inputStream.close();
                return true;
            }
            catch(IOException e)
            {
                log.trace(e.getMessage(),e);
            }
            return false;
        }
        return true;
    }

    /**
     * Closes an outputstream if possible otherwise does not throw an exception.
     *
     * @param outputStream to close
     * @return true if closed false if error
     */
    public static boolean closeOutputStreamIgnoreIOException(OutputStream outputStream)
    {
        if(outputStream!=null)
        {
            try
            {
                outputStream.close();
                return true;
            }
            catch(IOException e)
            {
                log.trace(e.getMessage(),e);
            }
            return false;
        }
        return true;
    }

    /**
     * Releases a FileLock if possible otherwise does not throw an exception.
     *
     * @param fileLock null or open fileLock to release
     * @return true if released or null, false if error
     */
    public static boolean releaseFileLockIgnoreIOException(FileLock fileLock)
    {
        if(fileLock!=null)
        {
            try
            {
                fileLock.release();
                return true;
            }
            catch(IOException e)
            {
                log.trace(e.getMessage(),e);
            }
            return false;
        }
        return true;
    }

    /**
     * Sleeps unless interrupted. In that case returns false but does not throw an exception.
     * @param millis length of sleep time in millis
     * @return true if it sleeps the full length, false if interrupted.
     */
    public static boolean sleepUninterruptibly(long millis)
    {
        try
        {
            Thread.sleep(millis);
            return true;
        }
        catch(InterruptedException e)
        {
            log.trace(e.getMessage(),e);
        }
        return false;
    }

    public static long totalSizeOfFiles(File[] files, boolean eachFileSizeInKb)
    {
        long size = 0;
        for ( File file : files )
            if(file.exists())
                size += eachFileSizeInKb ? roundToKb(file.length()) : file.length();
        return size;
    }

    public static int roundToKb(long length)
    {
        return Math.max(1, (int)((length + 0x3ff) >> 10));
    }

    /**
     * Checks for null value, if not null, returns the value (as is), if so, throws HPDUninitializedException
     *
     * @param name name of attribute checked for null also used in message
     * @param value value to use
     * @return the value when not null or throw exception
     */
    public static <T> T notNull(String name, T value)
    {
        if(value==null)
        {
            throw new HPDUninitializedException("Required value " + name + " is not defined.");
        }
        else
        {
            return value;
        }
    }

    public static String getUnqualifiedClassName(String className)
    {
        if( className == null ) return null;
        int lastDot = className.lastIndexOf('.');
        if( lastDot==-1 ) return className;
        return className.substring(lastDot+1);
    }

    public static Class getClass(String name) {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
    public static Class getUnboxedClass(String name) {
        if(name.equals(Byte.class.getName())) return byte.class;
        else if(name.equals(Short.class.getName())) return short.class;
        else if(name.equals(Integer.class.getName())) return int.class;
        else if(name.equals(Long.class.getName())) return long.class;
        else if(name.equals(Character.class.getName())) return char.class;
        else if(name.equals(Float.class.getName())) return float.class;
        else if(name.equals(Double.class.getName())) return double.class;
        else if(name.equals(Boolean.class.getName())) return boolean.class;
        else if(name.equals(Void.class.getName())) return void.class;
        else
        {
            return getClass(name);
        }
    }

    public static final String JVMID_PROPERTY = "com.garderen.jvmid";

    public static String getJvmid()
    {
        return System.getProperty(JVMID_PROPERTY);
    }

    /**
     * Returns the JMX service pattern from the HPD config. If the currently running HPD 'is secure'
     * (i.e. it runs over https) then this transforms the url pattern into that of the 'hessian+ssl' protocol.
     * @param config HPD config
     * @return the service pattern, hessian+ssl patterned when secure
     */
    public static String getJmxClientServicePattern(Config config)
    {
        String jmxServicePattern = config.getConfigServer().getJmxServicePattern();
        if (config.getPageGenerator().isSecure())
        {
            jmxServicePattern = StringUtils.replace(jmxServicePattern,JMX_HESSIAN_PATTERN, JMX_HESSIAN_SSL_PATTERN);
        }
        return jmxServicePattern;
    }

    /**
     * This takes a servicePattern that has a hardcoded protocol of http and replaces 'http:' with 'https:'
     * if the currently running HPD is secure ( i.e. uses https' transport ).
     * @param servicePattern before
     * @param config config from which to secured from
     * @return fixes servicePattern ( on ssl ), or original.
     */
    public static String getServicePattern(String servicePattern, Config config)
    {
        if (!config.getPageGenerator().isSecure()) return servicePattern;
        return StringUtils.replace(servicePattern, NON_SECURE_PROTOCOL_PATTERN, SECURE_PROTOCOL_PATTERN);
    }

    public static String encrypt(String strToEncrypt) {
        if(strToEncrypt == null || strToEncrypt.length() == 0) {
            return strToEncrypt;
        }

        byte[] dataToEncrypt = strToEncrypt.getBytes();
        int encryptedLength = dataToEncrypt.length + Cryptography.SALT_LENGTH;
        byte[] encrypted = new byte[encryptedLength + 1]; //one spare byte beyond the expected cyphertext length

        byte[] salt = new byte[Cryptography.SALT_LENGTH];    //The fixed length of the salt

        MutableInteger mi = new MutableInteger();

        int status = Cryptography.PB_Encrypt(VgnPassword.GetP1(), dataToEncrypt, encrypted, mi, salt);

        if(status != 0) {
            log.error("Error encrypting data with P1 [" + Cryptography.GetStatusString(status) + "]");
            throw new IllegalStateException("Error encrypting data with P1 [" + Cryptography.GetStatusString(status) + "]");
        }

        byte[] encryptedDataWSalt = new byte[mi.getValue() + Cryptography.SALT_LENGTH];

        //Copy the salt to the first 8 bytes.
        System.arraycopy(salt, 0, encryptedDataWSalt, 0, Cryptography.SALT_LENGTH);

        //Copy the encrypted data next.
        System.arraycopy(encrypted, 0, encryptedDataWSalt , Cryptography.SALT_LENGTH, mi.getValue());

        //Base64 encode the salt appended to the encrypted cypher.
        byte[] encoded = new byte[encryptedDataWSalt.length << 1]; //upper bound for the encoded length
        status = Cryptography.Encode64(encryptedDataWSalt, encoded, mi);

        if(status != 0) {
            log.error("Error encoding after encrypting data with P1 [" + Cryptography.GetStatusString(status) + "]");
            throw new IllegalStateException("Error encoding after encrypting data with P1 [" + Cryptography.GetStatusString(status) + "]");
        }

        return new String(encoded, 0, mi.getValue());
    }

    public static String decrypt(String strToDecrypt)
    {
        if(strToDecrypt == null || strToDecrypt.length() == 0)
        {
            return strToDecrypt;
        }

        byte[] dataToDecrypt = strToDecrypt.getBytes();
        int decodedLength = dataToDecrypt.length;
        byte[] decoded = new byte[decodedLength];

        MutableInteger mi = new MutableInteger(decodedLength);

        //Decode the data.
        int status = Cryptography.Decode64(dataToDecrypt, decodedLength, decoded, mi);

        if(status != 0)
        {
            log.error("Error decoding encrypted data [" + Cryptography.GetStatusString(status) + "]");
            return strToDecrypt;
        }

        //Get the salt.
        byte[] bsalt = new byte[Cryptography.SALT_LENGTH];

        System.arraycopy(decoded, 0, bsalt, 0, Cryptography.SALT_LENGTH);

        //Get the encrypted data.
        int encryptedDataLen = mi.getValue() - Cryptography.SALT_LENGTH;

        byte[] encryptedData = new byte[encryptedDataLen];

        System.arraycopy(decoded, Cryptography.SALT_LENGTH, encryptedData, 0, encryptedDataLen);

        byte[] decrypted = new byte[encryptedDataLen + 1];   //one spare byte beyond the expected plaintext length

        status = Cryptography.PB_Decrypt(VgnPassword.GetP1(), encryptedData, decrypted, mi, bsalt);

        if(status != 0) {
            log.error("Error decrypting data with P1 [" + Cryptography.GetStatusString(status) + "]");
            return strToDecrypt;
        }
        return new String(decrypted, 0, mi.getValue());
    }


    public static String readFile(File file) throws IOException
    {
        Reader reader = null;
        Writer writer = null;
        try
        {
            writer = new StringWriter();
            reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), "UTF-8");
            xferChars(reader, writer);
            writer.flush();
            return writer.toString();
        }
        finally
        {
            try
            {
                if(reader!=null) reader.close();
            }
            catch(Exception ignore){}
            try
            {
                if(writer!=null) writer.close();
            }
            catch(Exception ignore){}
        }
    }


    public static void writeFile(String contents, File file) throws IOException
    {
        Reader reader = null;
        Writer writer = null;
        try
        {
            reader = new StringReader(contents);
            writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), "UTF-8");
            xferChars(reader, writer);
            // Closed here so that a failing final flush reaches the caller.
            writer.close();
        }
        finally
        {
            try
            {
                if(reader!=null) reader.close();
            }
            catch(Exception ignore){}
            try
            {
                if(writer!=null) writer.close();
            }
            catch(Exception ignore){}
        }
    }

    /**
     * Obtains a PrintWriter wrapping an OutputStream that has a UTF-8 encoding. Closing the returned PrintWriter
     * will close the underlying output stream. The PrintWriter will overwrite if the file already exists.
     *
     * @param filename name of file for output
     * @return the PrintWriter
     * @throws FileNotFoundException if there is a problem opening the file for output
     * @throws RuntimeException if the platform does not support UTF-8 encoding
     */
    public static PrintWriter getUTF8PrintWriter(String filename) throws FileNotFoundException
    {
        return getUTF8PrintWriter(filename, false);
    }

    /**
     * Obtains a PrintWriter wrapping an OutputStream that has a UTF-8 encoding. Closing the returned PrintWriter
     * will close the underlying output stream. The PrintWriter will overwrite if the file already exists.
     *
     * @param file file for output
     * @return the PrintWriter
     * @throws FileNotFoundException if there is a problem opening the file for output
     * @throws RuntimeException if the platform does not support UTF-8 encoding
     */
    public static PrintWriter getUTF8PrintWriter(File file) throws FileNotFoundException
    {
        return getUTF8PrintWriter(file, false);
    }

    /**
     * Obtains a PrintWriter wrapping an OutputStream that has a UTF-8 encoding. Closing the returned PrintWriter
     * will close the underlying output stream. Unless appending, the PrintWriter will overwrite an existing file.
     *
     * @param filename name of file for output
     * @param append true to append to an exiting file, false to overwrite it
     * @return the PrintWriter
     * @throws FileNotFoundException if there is a problem opening the file for output
     * @throws RuntimeException if the platform does not support UTF-8 encoding
     */
    public static PrintWriter getUTF8PrintWriter(String filename, boolean append) throws FileNotFoundException
    {
        return getUTF8PrintWriter(new File(filename), append);
    }

    /**
     * Obtains a PrintWriter wrapping an OutputStream that has a UTF-8 encoding. Closing the returned PrintWriter
     * will close the underlying output stream. Unless appending, the PrintWriter will overwrite an existing file.
     *
     * @param file file for output
     * @param append true to append to an exiting file, false to overwrite it
     * @return the PrintWriter
     * @throws FileNotFoundException if there is a problem opening the file for output
     * @throws RuntimeException if the platform does not support UTF-8 encoding
     */
    public static PrintWriter getUTF8PrintWriter(File file, boolean append) throws FileNotFoundException
    {
        FileOutputStream fos = new FileOutputStream(file, append);
        try
        {
            return new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(fos), "UTF-8"));
        }
        catch (UnsupportedEncodingException ex)
        {
            try{fos.close();}catch(IOException ioex){}
            //this should be impossible
            throw new RuntimeException(ex);
        }
    }

    /** 
     * Normalizes a URI String so that characters that are neither reserved nor unreserved are
     * percent-encoded using uppercase hex digits. Spaces become '+', and existing percent-encodings
     * of unreserved characters are decoded while others are uppercased.
     *
     * @param s String to normalize. Cannot contain codepoints above U+00FF.
     * @return the normalized string
     */
    public static String normalizeUri(String s)
    {
        if(s==null) return null;
        StringBuilder result = new StringBuilder();
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt(i);
            if( c != (c & 0xff) ) throw new IllegalArgumentException(
                    "Illegal character in input String: "+c+""+Integer.toString(c,16)+")");
            if( RFC_3986_RESERVED.get(c) ||RFC_3986_UNRESERVED.get(c) )
            {
                result.append( c );
            }
            else
            {
                // SPACE is written as '+'
                if( c == ' ')
                {
                    result.append( '+' );
                }
                else
                {
                    if (c == '%')
                    {
                        String hexSequence = new String(s.substring(i+1,i+3));
                        i += 2;
                        int hexValue = Integer.parseInt(hexSequence, 16);
                        if (RFC_3986_UNRESERVED.get(hexValue))
                        {
                            result.append((char) hexValue);
                        }
                        else
                        {
                            if (hexValue==0x20)
                            {
                                //Technically, not reserved, but since we encode + as ' ', encode ' '
                                result.append('+');
                            }
                            else
                            {
                                result.append('%' + hexSequence.toUpperCase());
                            }
                        }
                    }
                    else
                    {
                        result.append( '%' );
                        result.append(UPPERCASE_HEX_DIGIT[c >> 4]);
                        result.append(UPPERCASE_HEX_DIGIT[c & 0xf]);
                    }
                }
            }
        }
        return result.toString();
    }

    public static final char[] UPPERCASE_HEX_DIGIT=new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    public static final String RFC_3986_RESERVED_PUNCT =  "";
    private static final BitSet RFC_3986_RESERVED = new BitSet(128);

    public static final String RFC_3986_UNRESERVED_PUNCT = "";
    private static final BitSet RFC_3986_UNRESERVED = new BitSet(128);


    // Figure out unreserved and reserved characters
    static
    {
        for(int i=0;i<RFC_3986_RESERVED_PUNCT.length();i++)
        {
            RFC_3986_RESERVED.set(RFC_3986_RESERVED_PUNCT.charAt(i));
        }
        RFC_3986_UNRESERVED.set('A','Z'+1);
        RFC_3986_UNRESERVED.set('a','z'+1);
        RFC_3986_UNRESERVED.set('0','9'+1);
        for(int i=0;i<RFC_3986_UNRESERVED_PUNCT.length();i++)
        {
            RFC_3986_UNRESERVED.set(RFC_3986_UNRESERVED_PUNCT.charAt(i));
        }
    }

}
