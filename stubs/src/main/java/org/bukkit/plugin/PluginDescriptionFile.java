// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** What a plugin's plugin.yml says of it. */
public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands;
    private final List<String> depend;
    private final List<String> softDepend;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> yaml = new Yaml().load(stream);
        // A missing name, main or version becomes the text "null" here; Bukkit rejects the file
        // instead.
        name = String.valueOf(yaml.get("name"));
        main = String.valueOf(yaml.get("main"));
        version = String.valueOf(yaml.get("version"));
        if (yaml.get("author") != null) {
            authors.add(String.valueOf(yaml.get("author")));
        }
        if (yaml.get("authors") instanceof List<?> list) {
            list.forEach(author -> authors.add(String.valueOf(author)));
        }
        commands = yaml.get("commands") instanceof Map<?, ?> map
                ? (Map<String, Map<String, Object>>) map : Collections.emptyMap();
        depend = names(yaml.get("depend"));
        softDepend = names(yaml.get("softdepend"));
    }

    private static List<String> names(Object list) {
        return list instanceof List<?> names ? names.stream().map(String::valueOf).toList() : List.of();
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getAuthors() {
        return Collections.unmodifiableList(authors);
    }

    /** The commands the plugin declares, by name. */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** The plugins that must be enabled before this one. */
    public List<String> getDepend() {
        return depend;
    }

    /** The plugins that, when they are installed, are enabled before this one. */
    public List<String> getSoftDepend() {
        return softDepend;
    }
}
