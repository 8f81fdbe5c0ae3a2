package com.garderen.hpd.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL encoding helpers, UTF-8. A map is encoded as name=value pairs joined by '&amp;'; a null value
 * is written as the name alone, so that urlDecodeMap gives back exactly the map encoded.
 */
public class StringUtil
{
    public static String urlEncode(String s)
    {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String urlDecode(String s)
    {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String urlEncodeMap(Map<String, String> map)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(urlEncode(entry.getKey()));
            if (entry.getValue() != null) sb.append('=').append(urlEncode(entry.getValue()));
        }
        return sb.toString();
    }

    public static Map<String, String> urlDecodeMap(String s)
    {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (s.length() == 0) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) map.put(urlDecode(pair), null);
            else map.put(urlDecode(pair.substring(0, eq)), urlDecode(pair.substring(eq + 1)));
        }
        return map;
    }
}
