package com.borland.primetime.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for a JBuilder global IDE property: every property's value lives in one properties
 * file, standin.home (default ~/.standin)/jbuilder/user.properties, that readProperties loads (also
 * when the class is first used) and writeProperties saves.
 */
public class GlobalProperty {
    private static final Properties values = new Properties();

    // Loaded as the IDE loads them at its start, so a window started alone sees them too.
    static {
        readProperties();
    }
    private final String key;
    private final String defaultValue;

    public GlobalProperty(String category, String name, String defaultValue) {
        this.key = category + "." + name;
        this.defaultValue = defaultValue;
    }

    public String getValue() {
        return values.getProperty(key, defaultValue);
    }

    public void setValue(String value) {
        values.setProperty(key, value);
    }

    private static File file() {
        return new File(System.getProperty("standin.home", System.getProperty("user.home") + "/.standin"),
                "jbuilder/user.properties");
    }

    public static void readProperties() {
        if (file().exists()) {
            try (InputStream in = new FileInputStream(file())) {
                values.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void writeProperties() {
        file().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file())) {
            values.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
