package com.zalvibex.learnmode.config.client;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the maker's configuration client, which is not published. It reads its settings
 * (debugable, and host.&lt;app&gt; for each app name) from the class-path file
 * com/zalvibex/learnmode/config/client/appconfig.properties that ships with it.
 */
public final class AppConfig {

    static final String SETTINGS = "com/zalvibex/learnmode/config/client/appconfig.properties";

    private static Context applicationContext;
    private static AppConfig instance;

    private final Properties settings;

    private AppConfig(Properties settings) {
        this.settings = settings;
    }

    public static synchronized void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig(load());
        }
        return instance;
    }

    /** True when the app should take its server from these settings. */
    public boolean isDebugable() {
        return Boolean.parseBoolean(settings.getProperty("debugable", "false").trim());
    }

    /** The base URL configured for the given app name, or null when there is none. */
    public String getHost(String app) {
        String host = settings.getProperty("host." + app);
        return host == null ? null : host.trim();
    }

    // The app's class loader holds the APK's Java resources; our own loader is the fallback.
    private static Properties load() {
        Properties properties = new Properties();
        ClassLoader own = AppConfig.class.getClassLoader();
        ClassLoader app = applicationContext != null ? applicationContext.getClassLoader() : null;
        InputStream in = app != null ? app.getResourceAsStream(SETTINGS) : null;
        if (in == null && own != null) {
            in = own.getResourceAsStream(SETTINGS);
        }
        if (in == null) {
            return properties; // no settings: not debugable, no hosts
        }
        try {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            properties.clear();
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return properties;
    }
}
