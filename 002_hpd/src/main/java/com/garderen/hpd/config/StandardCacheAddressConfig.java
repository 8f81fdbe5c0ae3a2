package com.garderen.hpd.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Bit counts per path level, held both as an int array and as a comma separated string.
 */
public final class StandardCacheAddressConfig implements Serializable {

   private static final long serialVersionUID = 101757L;
   /**
    * Default number of bits for each path level.
    */
   public static final int[] DEFAULT_PATH_NBITS = { 8, 8 };

   /**
    * Returns the default path encoding as a comma separated string.
    */
   public static String getDefaultPathEncodeStr() {
      // With the defaults this yields "8,8".
      return getPathEncodeStr(DEFAULT_PATH_NBITS);
   }

   /**
    * Joins the path encoding values with commas.
    */
   public static String getPathEncodeStr(int[] pathEncodingArray) {
      StringBuilder strBuf = new StringBuilder(32);
      for (int i = 0; i < pathEncodingArray.length; i++) {
         if (i > 0)
            strBuf.append(',');
         strBuf.append(pathEncodingArray[i]);
      }
      return strBuf.toString();
   }

   /**
    * Parses a comma separated path encoding string into an int array.
    */
   public static int[] readPathEncodeStr(final String pathNBitsString) {
      // Tokens are not trimmed, so "8, 8" throws NumberFormatException. An empty string gives an
      // empty array.
      StringTokenizer strTok = new StringTokenizer(pathNBitsString, ",");
      List pathNBitsList = new ArrayList();
      while (strTok.hasMoreTokens()) {
         pathNBitsList.add(new Integer(Integer.parseInt(strTok.nextToken())));
      }

      int[] pathNBits = new int[pathNBitsList.size()];
      for (int i = 0; i < pathNBitsList.size(); i++) {
         pathNBits[i] = (Integer) (pathNBitsList.get(i));
      }
      return pathNBits;
   }

}
