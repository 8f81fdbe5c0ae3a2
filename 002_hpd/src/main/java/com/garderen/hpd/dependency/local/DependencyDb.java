package com.garderen.hpd.dependency.local;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.cache.InternalCachingContext;
import com.garderen.hpd.config.ConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * An in-memory cache for the dependency information about a URI. The URI and its dependencies have a forward relationship,
 * i.e dependencies: {previously associated with URI while creating dependencies.}
 *
 * The inverted map has relationships between a forward resource and related dependent resources. i.e dependent resources{for
 * which the forward resource is dependent on.}
 */
public class DependencyDb
{
    /**
     * map goes from a request key to its dependencies, and invertedMap goes from a dependency to
     * the keys depending on it. Every dependency in a map set has an invertedMap entry holding
     * that key. Neither map is synchronized, so one instance must not be used from several threads
     * at once.
     */
    private HashMap map;
    private HashMap invertedMap;

    /*
     * a File instance on which java serialization will take place for the map and inverted map
     */
    private File persistentStore;
    private final Logger log;

    public DependencyDb()
    {
        log = Logger.getLogger(getClass());
        map = new HashMap();
        invertedMap = new HashMap();
        persistentStore = null;
    }

    /**
     * setDbDirectory checks for the  persistent store and loads the in memory cache with the same
     * @param loc - directory on disk for the dependency database.
     * @throws HPDException - if the database directory check fails.
     */
    public void setDbDirectory(String loc) throws HPDException
    {
        File dir = new File(loc);
        log.info("Checking database directory...");
        ConfigUtil.mkdir(dir);
        log.info("...ok");

        // The file name is fixed. An existing file replaces both maps with its contents.
        persistentStore = new File(dir, "dependency.db");
        if (persistentStore.exists())
        {
            // read the file and populate the map and inverted map
            readPersistentStore();
        }
        else
        {
            log.info("Dependency database doesn't exist; starting from scratch.");
        }
        dump();
    }

    /**
     * addCachingContext adds the CacheContext for the URI in memory cache and persistent store
     * @param cc CachingContext to be added.
     */
    public void addCachingContext(CachingContext cc)
    {
        // Anything that is not an InternalCachingContext fails here with ClassCastException.
        InternalCachingContext icc = (InternalCachingContext) cc;
        String key = icc.getRequestSignature().getKey();
        Set oldDependencies = (Set) map.get(key);
        Set newDependencies = cc.getDependencies();
        if (newDependencies != null && !newDependencies.isEmpty())
        {
            map.put(key, newDependencies);
        }
        else
        {
            // keep the forward map in line with the inverted map
            map.remove(key);
        }
        // Old dependencies must be removed before new ones are added, so a dependency present in
        // both is dropped and then restored. Each call rewrites the whole file and logs both maps
        // in full, so the cost grows with map size.
        removeFromInvertedMap(key, oldDependencies);
        addToInvertedMap(key, newDependencies);
        writePersistentStore();
        dump();
    }
    
    /**
     *   getDependents returns a collection of dependents for a give uri.
     * @param dependency uri for which the dependents are returned.
     * @return collection of dependent uris.
     */

    public Collection getDependents(String dependency)
    {
        // Returns null, not an empty collection, when nothing depends on the dependency. The
        // returned set is the one stored in invertedMap.
        return (Collection) invertedMap.get(dependency);
    }

    /**
     * @param dependent  uri which has dependency on collection of dependencies passed.
     * @param ds collection of dependencies
     */
    private void addToInvertedMap(String dependent, Set ds)
    {
        if (ds == null || ds.isEmpty())
        {
            return;
        }

        Iterator it = ds.iterator();
        while (it.hasNext())
        {
            String dependency = (String) it.next();
            Set dependents = (Set) invertedMap.get(dependency);
            if (dependents == null)
            {
                dependents = new HashSet();
                invertedMap.put(dependency, dependents);
            }
            dependents.add(dependent);
        }
    }

    /**
     * @param dependent  uri which has dependency on collection of dependencies passed.
     * @param ds collection of dependencies
     */
    private void removeFromInvertedMap(String dependent, Set ds)
    {
        if (ds == null || ds.isEmpty())
        {
            return;
        }

        Iterator it = ds.iterator();
        while (it.hasNext())
        {
            String dependency = (String) it.next();
            // There is no null check because each dependency in the old set was added here by
            // addToInvertedMap for the same key.
            Set dependents = (Set) invertedMap.get(dependency);
            dependents.remove(dependent);
            if (dependents.isEmpty())
            {
                invertedMap.remove(dependency);
            }
        }
    }

    private void readPersistentStore()
    {
        ObjectInputStream ois = null;
        FileInputStream fis = null;

        try
        {
            // The read order must match writePersistentStore: map first, then invertedMap.
            fis = new FileInputStream(persistentStore);
            ois = new ObjectInputStream(fis);
            map = (HashMap) ois.readObject();
            invertedMap = (HashMap) ois.readObject();
        }
        catch (ClassNotFoundException e)
        {
            log.error("Cannot read dependency db from persistent store", e);
        }
        catch (IOException e)
        {
            // An unreadable file starts both maps empty. A ClassNotFoundException keeps whatever
            // was assigned before it was thrown.
            log.error("Cannot read dependency db from persistent store", e);
            map = new HashMap();
            invertedMap = new HashMap();
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    (ois != null ? ois : fis).close();
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }
    }

    private void writePersistentStore()
    {

        ObjectOutputStream oos = null;
        try
        {
            // The previous file is truncated before writing. A failed write is only logged, so
            // memory and disk can differ until the next successful write.
            oos = new ObjectOutputStream(new FileOutputStream(persistentStore));
            oos.writeObject(map);
            oos.writeObject(invertedMap);
        }
        catch (IOException e)
        {
            log.error("Cannot write dependency db to persistent store", e);
        }
        finally
        {
            if (oos != null)
            {
                try
                {
                    oos.close();
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }
    }

    void dump()
    {
        log.info("URI map:");
        if (map.isEmpty())
        {
            log.info("    empty");
        }
        else
        {
            Iterator it = map.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                Set dependencies = (Set) entry.getValue();
                log.info("    " + key + ": " + dependencies.toString());
            }
        }
        log.info("Inverted map:");
        if (invertedMap.isEmpty())
        {
            log.info("    empty");
        }
        else
        {
            Iterator it = invertedMap.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
                String dependency = (String) entry.getKey();
                Set dependents = (Set) entry.getValue();
                log.info("    " + dependency + ": " + dependents.toString());
            }
        }
    }
}
