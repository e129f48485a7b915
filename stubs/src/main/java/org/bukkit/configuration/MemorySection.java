// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: nested sections are MemorySections inside the map. */
public class MemorySection implements ConfigurationSection {

    /**
     * Keeps a configuration tree as nested maps, each nested section a MemorySection sharing its
     * root, with get consulting the root's defaults under the full dotted path.
     */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Only the root's defaults are used. */
    protected Configuration defaults;

    private final MemorySection root;
    private final String path;

    /** A root section. */
    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    private MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    @Override
    public String getName() {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    @Override
    public Object get(String path) {
        Object value = getOwn(path);
        if (value == null && root.defaults != null) {
            return root.defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
        }
        return value;
    }

    /** The value set here, without the defaults: what the getters with an explicit default read. */
    private Object getOwn(String path) {
        MemorySection section = this;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1 && section != null; i++) {
            Object child = section.map.get(keys[i]);
            section = child instanceof MemorySection ? (MemorySection) child : null;
        }
        return section == null ? null : section.map.get(keys[keys.length - 1]);
    }

    @Override
    public boolean isSet(String path) {
        // A value found only in the root's defaults counts as set here, unlike Bukkit, where isSet
        // ignores defaults unless copyDefaults is on.
        return get(path) != null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        // Missing parent sections are made even when value is null, unlike Bukkit, whose set
        // returns without change when removing under a missing section.
        MemorySection parent = dot < 0 ? this : sectionAt(path.substring(0, dot));
        String key = path.substring(dot + 1);
        if (value == null) {
            parent.map.remove(key);
        } else {
            parent.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection parent = dot < 0 ? this : sectionAt(path.substring(0, dot));
        MemorySection section = new MemorySection(parent, path.substring(dot + 1));
        parent.map.put(path.substring(dot + 1), section);
        return section;
    }

    /** The section at path, made (replacing any plain value) where it is missing. */
    private MemorySection sectionAt(String path) {
        MemorySection section = this;
        for (String key : path.split("\\.")) {
            Object child = section.map.get(key);
            section = child instanceof MemorySection ? (MemorySection) child
                    : (MemorySection) section.createSection(key);
        }
        return section;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = getOwn(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean) {
                    out.add(item.toString());
                }
            }
        }
        return out;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value ? value : false;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return getOwn(path) instanceof Boolean value ? value : def;
    }

    @Override
    public long getLong(String path) {
        return get(path) instanceof Number value ? value.longValue() : 0;
    }

    @Override
    public long getLong(String path, long def) {
        return getOwn(path) instanceof Number value ? value.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return get(path) instanceof Number value ? value.doubleValue() : 0;
    }

    @Override
    public double getDouble(String path, double def) {
        return getOwn(path) instanceof Number value ? value.doubleValue() : def;
    }
}
