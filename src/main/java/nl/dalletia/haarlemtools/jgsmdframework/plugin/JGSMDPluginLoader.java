/*
 * Loads plugin classes from files through a new URL class loader on each call, starts each
 * instance against a host application, and keeps it under an ID the caller chooses. Both maps use
 * the same string comparator and are written together, so an ID maps to a class name and to the
 * live instance. Failures are not thrown: loadPlugin records them through addError and returns
 * false, and the run and stop methods return false for an unknown ID or instance.
 */
package nl.dalletia.haarlemtools.jgsmdframework.plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDStringComparator;

public class JGSMDPluginLoader extends JGSMDBaseObject {
    /**
     * Class names by ID; only loadPlugin writes to this map, and nothing in this class reads it.
     */
    private final TreeMap<String, String> gPluginClasses = new TreeMap<String, String>(new JGSMDStringComparator());
    /**
     * Started plugins by ID; loading under an existing ID replaces the earlier entry in both maps
     * without stopping the old instance.
     */
    private final TreeMap<String, JGSMDPlugin> gPlugins = new TreeMap<String, JGSMDPlugin>(new JGSMDStringComparator());
    
    /**
     * Checks that the file exists, then loads PluginClass from it with this class's loader as
     * parent. The class needs a public no-argument constructor. The new instance is initialized
     * and started before it is registered, and the method returns true only when all of these
     * steps succeed.
     */
    public boolean loadPlugin(JGSMDPluginApplication Application, File PluginFile, String PluginClass, String ID) {
        boolean result = false;
        URI uri = null;

        // Basic tests
        if(PluginFile == null) {
            addError(new NullPointerException("Plugin file cannot be NULL"));
        } else {
            if(!PluginFile.exists()) {
                addError(new FileNotFoundException("'" + PluginFile.getName() + "' not found"));
            } else {
                uri = PluginFile.toURI();
            }
        }
        
        // uri stays null when either basic test failed, and that error has already been recorded.
        if(uri == null) return result;
        
        // Loading attempt
        try {
            URL url = uri.toURL();
            // Each call builds its own loader, so loading the same file twice gives two distinct
            // class objects.
            ClassLoader loader = URLClassLoader.newInstance(new URL[] {url}, getClass().getClassLoader());
            Class<?> clazz = Class.forName(PluginClass, true, loader);
            // Throws ClassCastException if the class does not extend JGSMDPlugin; the catch below
            // records it.
            Class<? extends JGSMDPlugin> runClass = clazz.asSubclass(JGSMDPlugin.class);
            Constructor<? extends JGSMDPlugin> cref = runClass.getConstructor();
            JGSMDPlugin plugin = cref.newInstance();
            plugin.initialize(PluginFile);
            plugin.start(Application);
            
            // Registration comes after start, so an exception from initialize or start leaves
            // nothing registered.
            gPluginClasses.put(ID, PluginClass);
            gPlugins.put(ID, plugin);
            
            result = true;
            
        } catch (MalformedURLException ex) {
            // Every caught failure is recorded as a MalformedURLException whose message names the
            // file and the cause.
            addError(new MalformedURLException("Malformed URL for '" + PluginFile.getName() + "': " + ex.getLocalizedMessage()));
            
        } catch (ClassNotFoundException ex) {
            addError(new MalformedURLException("Class not found for '" + PluginFile.getName() + "': " + ex.getLocalizedMessage()));
            
        } catch (NoSuchMethodException ex) {
            addError(new MalformedURLException("Method not found for '" + PluginFile.getName() + "': " + ex.getLocalizedMessage()));
            
        } catch (InstantiationException ex) {
            addError(new MalformedURLException("Cannot instantiate for '" + PluginFile.getName() + "': " + ex.getLocalizedMessage()));
            
        } catch (IllegalAccessException ex) {
            addError(new MalformedURLException("Illegal access for '" + PluginFile.getName() + "': " + ex.getLocalizedMessage()));
            
        } catch (InvocationTargetException ex) {
            addError(new MalformedURLException("Invocation target exception for '" + PluginFile.getName() + "': " + ex.getLocalizedMessage()));
            
        } catch (NoClassDefFoundError ex) {
            addError(new MalformedURLException("No class def found for '" + PluginFile.getName() + "': " + ex.getLocalizedMessage()));    
            
        } catch (ClassCastException ex) {
            addError(new MalformedURLException("Class cast failed for '" + PluginFile.getName() + "': " + ex.getLocalizedMessage()));
        }
            
        return result;
    }
    
    public String[] listPlugins() {
        // The array is sized from the key set, and the IDs come out in the comparator's order.
        String result[] = new String[gPlugins.keySet().size()];
        
        gPlugins.keySet().toArray(result);
        
        return result;
    }
    
    public JGSMDPlugin getPlugin(String ID) {
        return gPlugins.get(ID);
    }
    
    public boolean runPlugin(String ID) {
        JGSMDPlugin plugin = gPlugins.get(ID);
        if(plugin != null) {
            plugin.run();
            return true;
        } else {
            return false;
        }
    }
    
    public boolean runPlugin(JGSMDPlugin Plugin) {
        // Matches by the instances' equals, so a plugin that was not loaded here is refused.
        if(gPlugins.values().contains(Plugin)) {
            Plugin.run();
            return true;
        } else {
            return false;
        }
    }
    
    public boolean stopPlugin(String ID) {
        JGSMDPlugin plugin = gPlugins.get(ID);
        if(plugin != null) {
            plugin.stop();
            return true;
        } else {
            return false;
        }
    }
    
    public boolean stopPlugin(JGSMDPlugin Plugin) {
        if(gPlugins.values().contains(Plugin)) {
            Plugin.stop();
            return true;
        } else {
            return false;
        }
    }
}
