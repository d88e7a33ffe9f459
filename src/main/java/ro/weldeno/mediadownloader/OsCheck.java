package ro.weldeno.mediadownloader;

import java.util.Locale;

/**
 * Tells which operating system the program runs on, from the os.name property.
 */
public final class OsCheck {
    public enum OSType { Windows, MacOS, Linux, Other }

    public static OSType getOperatingSystemType() {
        String os = System.getProperty("os.name", "other").toLowerCase(Locale.ENGLISH);
        if (os.contains("mac") || os.contains("darwin")) return OSType.MacOS;
        if (os.contains("win")) return OSType.Windows;
        if (os.contains("nux") || os.contains("nix")) return OSType.Linux;
        return OSType.Other;
    }
}
