package com.garderen.hpd.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Receives the callbacks of a {@link PropertyReader} and builds the values they describe. Lists
 * and maps are built on a stack, an <code>@alias(args)</code> value becomes an instance of the
 * class mapped to the alias, and each finished top-level pair goes to
 * {@link #handleNameValPair(String, Object)}, which by default sets the field of that name on the
 * target.
 */
public class PropertyReaderHandler
{
    private static final Logger log = Logger.getLogger(PropertyReaderHandler.class);

    private final Object target;
    private final boolean verbose;
    private PropertyReader reader;
    private Map<String, Class> classMap = new HashMap<String, Class>();
    private String name;
    /** Open lists, maps and objects, innermost first. */
    private final LinkedList<Frame> stack = new LinkedList<Frame>();

    public PropertyReaderHandler(Object target)
    {
        this(target, false);
    }

    /**
     * @param verbose when true, every pair read and every name with no matching field is logged.
     */
    public PropertyReaderHandler(Object target, boolean verbose)
    {
        this.target = target;
        this.verbose = verbose;
    }

    public void setPropertyReader(PropertyReader reader)
    {
        this.reader = reader;
    }

    /**
     * Sets the classes that <code>@alias(args)</code> values are made from, keyed by alias.
     */
    public void setClassMap(Map<String, Class> classMap)
    {
        this.classMap = classMap;
    }

    /**
     * Returns the map a <code>{...}</code> value is read into.
     */
    protected Map newMap()
    {
        return new LinkedHashMap();
    }

    /**
     * Returns the collection a <code>[...]</code> value is read into.
     */
    protected Collection newCollection()
    {
        return new ArrayList();
    }

    public void start() throws ParseException
    {
        stack.clear();
        name = null;
    }

    public void end() throws ParseException
    {
        if (!stack.isEmpty())
        {
            error("Unterminated value for " + name);
        }
    }

    /**
     * A name is either a property name, or the alias of the object just started.
     */
    public void handleName(String name) throws ParseException
    {
        Frame top = stack.peek();
        if (top == null)
        {
            this.name = name;
        }
        else if (top.args != null && top.alias == null)
        {
            top.alias = name;
        }
        else
        {
            error("Unexpected name " + name);
        }
    }

    public void handleVal(Object val) throws ParseException
    {
        Frame top = stack.peek();
        if (top == null)
        {
            if (verbose)
            {
                log.info(name + "=" + val);
            }
            handleNameValPair(name, val);
        }
        else if (top.collection != null)
        {
            top.collection.add(val);
        }
        else if (top.map != null)
        {
            if (top.hasKey)
            {
                top.map.put(top.key, val);
                top.key = null;
            }
            else
            {
                top.key = val;
            }
            top.hasKey = !top.hasKey;
        }
        else
        {
            top.args.add(val);
        }
    }

    public void startCollection() throws ParseException
    {
        Frame frame = new Frame();
        frame.collection = newCollection();
        stack.push(frame);
    }

    public void endCollection() throws ParseException
    {
        handleVal(stack.pop().collection);
    }

    public void startMap() throws ParseException
    {
        Frame frame = new Frame();
        frame.map = newMap();
        stack.push(frame);
    }

    public void endMap() throws ParseException
    {
        handleVal(stack.pop().map);
    }

    public void startObject() throws ParseException
    {
        Frame frame = new Frame();
        frame.args = new ArrayList<Object>();
        stack.push(frame);
    }

    /**
     * Makes the object through the first public constructor of the aliased class whose parameters
     * accept the arguments read.
     */
    public void endObject() throws ParseException
    {
        Frame frame = stack.pop();
        Class cls = (classMap != null) ? classMap.get(frame.alias) : null;
        if (cls == null)
        {
            error("Unknown alias " + frame.alias);
        }
        Object[] args = frame.args.toArray();
        for (Constructor c : cls.getConstructors())
        {
            Class[] types = c.getParameterTypes();
            if (types.length == args.length && convert(types, args))
            {
                Object obj = null;
                try
                {
                    obj = c.newInstance(args);
                }
                catch (Exception e)
                {
                    log.error("Cannot create " + cls.getName(), e);
                    error("Cannot create " + cls.getName() + ": " + e);
                }
                handleVal(obj);
                return;
            }
        }
        error("No constructor of " + cls.getName() + " takes " + frame.args);
    }

    /**
     * Sets the target's field of that name, declared in its class or any superclass, whatever its
     * access. Names with no such field are ignored.
     */
    public void handleNameValPair(String name, Object val) throws ParseException
    {
        for (Class c = (target != null) ? target.getClass() : null; c != null; c = c.getSuperclass())
        {
            Field field;
            try
            {
                field = c.getDeclaredField(name);
            }
            catch (NoSuchFieldException e)
            {
                continue;
            }
            if (Modifier.isStatic(field.getModifiers()))
            {
                break;
            }
            Object[] vals = {val};
            if (!convert(new Class[]{field.getType()}, vals))
            {
                error("Cannot set " + field + " to " + val);
            }
            try
            {
                field.setAccessible(true);
                field.set(target, vals[0]);
            }
            catch (Exception e)
            {
                error("Cannot set " + field + ": " + e);
            }
            return;
        }
        if (verbose)
        {
            log.info("Ignoring unknown property " + name);
        }
    }

    /**
     * Checks that each value fits its type, converting in place an Integer for a long and a String
     * for an enum.
     */
    @SuppressWarnings("unchecked")
    private static boolean convert(Class[] types, Object[] vals)
    {
        Object[] converted = vals.clone();
        for (int i = 0; i < types.length; ++i)
        {
            Class type = types[i];
            Object val = vals[i];
            if (val instanceof Integer && (type == long.class || type == Long.class))
            {
                converted[i] = Long.valueOf((Integer) val);
            }
            else if (val instanceof String && type.isEnum())
            {
                try
                {
                    converted[i] = Enum.valueOf(type, (String) val);
                }
                catch (IllegalArgumentException e)
                {
                    return false;
                }
            }
            else if (type.isPrimitive())
            {
                if (val == null || !isBoxOf(type, val))
                {
                    return false;
                }
            }
            else if (val != null && !type.isInstance(val))
            {
                return false;
            }
        }
        System.arraycopy(converted, 0, vals, 0, vals.length);
        return true;
    }

    private static boolean isBoxOf(Class primitive, Object val)
    {
        return (primitive == int.class && val instanceof Integer)
            || (primitive == long.class && val instanceof Long)
            || (primitive == boolean.class && val instanceof Boolean);
    }

    private void error(String msg) throws ParseException
    {
        if (reader != null)
        {
            reader.parseException(msg);
        }
        throw new ParseException(msg, 0);
    }

    /**
     * One open value: exactly one of collection, map and args is set.
     */
    private static class Frame
    {
        Collection collection;
        Map map;
        Object key;
        boolean hasKey;
        List<Object> args;
        String alias;
    }
}
