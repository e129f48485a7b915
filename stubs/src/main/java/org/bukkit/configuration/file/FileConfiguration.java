// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.MemorySection;

/** A configuration that is read from and saved to a file. */
public abstract class FileConfiguration extends MemorySection implements Configuration {

    @Override
    public void setDefaults(Configuration defaults) {
        // Null clears the defaults here; Bukkit rejects null.
        this.defaults = defaults;
    }

    /** The whole configuration in the file's format. */
    public abstract String saveToString();

    /** Writes the configuration, making the folders it needs. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
