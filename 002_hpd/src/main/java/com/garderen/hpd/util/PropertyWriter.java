package com.garderen.hpd.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Writes name/value pairs in the Property*Map ASCII format read by {@link PropertyReader}, one
 * <code>name=value</code> per line, encoded as UTF-8. e.g.
 * <pre>
 * foo="some \"quoted\" string"
 * bar=1234567890123L
 * baz=["a", "b"]
 * </pre>
 * Write errors are not thrown; they are logged when the writer is closed.
 */
public class PropertyWriter
{
    private static final Logger log = Logger.getLogger(PropertyWriter.class);

    private final PrintWriter out;

    /**
     * The stream is owned by the writer from here on: close() closes it.
     */
    public PropertyWriter(OutputStream os)
    {
        out = new PrintWriter(new OutputStreamWriter(os, Charset.forName("UTF-8")));
    }

    /**
     * Writes one <code>name=value</code> line. The name must be a Java identifier, since the
     * reader ends a name at the first character that cannot be part of one.
     */
    public void print(String name, Object value)
    {
        StringBuilder sb = new StringBuilder(name).append('=');
        format(sb, value);
        out.print(sb.append('\n'));
    }

    /**
     * Flushes and closes the writer and the underlying stream.
     */
    public void close()
    {
        if (out.checkError())
        {
            log.error("Error writing properties");
        }
        out.close();
    }

    /**
     * Integer and Long stay distinct (a Long gets an 'L'), a Date is written as its time with a
     * 'D', and enums are quoted by name. Any other object is quoted by its toString().
     */
    private static void format(StringBuilder sb, Object value)
    {
        if (value == null || value instanceof Boolean || value instanceof Integer)
        {
            sb.append(value);
        }
        else if (value instanceof Long)
        {
            sb.append(value).append('L');
        }
        else if (value instanceof Date)
        {
            sb.append(((Date) value).getTime()).append('D');
        }
        else if (value instanceof SerializableProperty)
        {
            SerializableProperty prop = (SerializableProperty) value;
            sb.append('@').append(prop.propertyAlias()).append('(');
            Object[] args = prop.propertyArgs();
            for (int i = 0; args != null && i < args.length; ++i)
            {
                if (i > 0) sb.append(", ");
                format(sb, args[i]);
            }
            sb.append(')');
        }
        else if (value instanceof Collection)
        {
            sb.append('[');
            for (Iterator i = ((Collection) value).iterator(); i.hasNext(); )
            {
                format(sb, i.next());
                if (i.hasNext()) sb.append(", ");
            }
            sb.append(']');
        }
        else if (value instanceof Map)
        {
            sb.append('{');
            for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry entry = (Map.Entry) i.next();
                format(sb, entry.getKey());
                sb.append(" => ");
                format(sb, entry.getValue());
                if (i.hasNext()) sb.append(", ");
            }
            sb.append('}');
        }
        else
        {
            String s = (value instanceof Enum) ? ((Enum) value).name() : value.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); ++i)
            {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') sb.append('\\');
                sb.append(c);
            }
            sb.append('"');
        }
    }
}
