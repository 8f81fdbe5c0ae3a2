package com.garderen.hpd.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This class represents EntityTag HTTP header.
 * <p/>
 * This class is immutable.
 * <br/>
 * Reference : RFC 2616 - 14.19  ETag
 */
public class EntityTag 
{
      private static final Logger LOG = Logger.getLogger (EntityTag.class);
  
      private final boolean weak;
      private final String  content;

      private volatile String string;

      private static final String W = "W/";

    /**
     * Constructor
     *
     */
    private EntityTag (final boolean weak, final String content) 
    {
        this.weak = weak;
        this.content = content;
    }

    /**
     * Constructor
     *
     * @param aContent A content.
     *                 don't includes special characters "/" and "\"".
     */
    public EntityTag (final String aContent) 
    {
        this (false, aContent);
    }

    /**
     * Gets a actual content of this tag
     *
     * @return Actual content.
     */
    public String getContent() 
    {
        return this.content;
    }

    /**
     * Gets EntityTag instance from a header value.
     * <p/>
     *
     * @param headerValue A header value
     * @throws java.text.ParseException if the format was wrong.
     */
    public static EntityTag parse (final String headerValue) throws ParseException 
    {
        final List<EntityTag> tags = parseAll (headerValue);
        if (tags.size() == 1)
            return tags.get(0);
        
        throw new ParseException (
          "Cannot parse " + headerValue + " into a single entity-tag", 0);
    }

    /**
     * Gets the header string form of this tag
     *
     * @return String format.
     */
    public String toString() 
    {
        if (this.string == null) 
        {
            final StringBuilder buf = new StringBuilder();

            if (this.weak)
                buf.append(W);

            buf.append('"');
            buf.append(this.content);
            buf.append('"');

            this.string = buf.toString();
        }

        return this.string;
    }

    /**
     * Does this and the given EntityTags match for the Strong Comparison?
     * <p/>
     *
     * @param tag Entity Tag to match.
     * @return Does these match or not.
     */
    public boolean stronglyEquals (final EntityTag tag) 
    {
        return (!this.weak && this.equals (tag));
    }

    /**
     * Does this and the header value matches different ways?
     *
     * @param headerValue If-Match or If-None-Match.
     * @param strong      Do compare with strong or weak.
     * @return Does this entity tag match.
     */
    public boolean matchesHeader (final String headerValue, final boolean strong) 
    {
        // If-(None-)Match = "*"
        if ("*".equals(headerValue))
            return true;

        try 
        {
            final Collection<EntityTag> tags = parseAll (headerValue);
            
            if (strong)
                return matchesStrongly (tags);

            return matchesWeakly (tags);
        } 
        catch (final ParseException e) 
        {
        	LOG.error (e.getMessage(), e);
            return false;
        }
    }

    /**
     * Does any of the tags strongly equal this.
     *
     * @param tags Entity tags to be compared.
     * @return Is this in the given collection.
     */
    private boolean matchesStrongly (final Collection<EntityTag> tags) 
    {
        for (final EntityTag tag : tags) 
        {
            if (this.stronglyEquals (tag))
                return true;
        }
        
        return false;
    }

    /**
     * Does any of the tags equals this.
     *
     * @param tags Entity tags to be compared.
     * @return Is this in the given collection.
     */
    private boolean matchesWeakly (final Collection<EntityTag> tags) 
    {
        for (final EntityTag tag : tags) 
        {
            if (this.content.equals(tag.content))
                return true;
        }
        
        return false;
    }

    /**
     * Override method of {@link Object#equals(Object)}.
     *
     * @param o An object this instance to be compared.
     */
    public boolean equals (final Object o) 
    {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        final EntityTag tag = (EntityTag) o;
        if (this.weak != tag.weak)
            return false;

        if (!this.content.equals(tag.content))
            return false;

        return true;
    }

    /**
     * Override method of {@link Object#hashCode()}.
     *
     * @return Hash code.
     */
    public int hashCode () 
    {
        int result = this.weak ? 1 : 0;
        result = 29 * result + this.content.hashCode();

        return result;
    }

    /**
     * Parse all entity tags.
     *
     * @param headerValue If-Match or If-None-Match.
     * @return Collection of EntityTag instances.
     * @throws java.text.ParseException Wrong format.
     */
    private static List<EntityTag> parseAll (final String headerValue)
        throws ParseException 
    {
        final List<EntityTag> result = new ArrayList<EntityTag>();

        final StringTokenizer st = new StringTokenizer(headerValue, ",", false);
        while (st.hasMoreTokens()) 
        {
            final String s = st.nextToken().trim();

            final int len = s.length();
            if ((len < 2) || (s.charAt (len - 1) != '"')) {
                throw new ParseException ("Malformed entity-tag: " + s, (len - 1));
            }

            if (s.charAt(0) == '"') {
                result.add (new EntityTag (false, s.substring (1, len - 1)));
            } else if (len > 3 && s.startsWith(W + '"')) {
                result.add(new EntityTag(true, s.substring(3, s.length() - 1)));
            } else {
                throw new ParseException("Malformed entity-tag: " + s, 0);
            }
        }

        return result;
    }
}
