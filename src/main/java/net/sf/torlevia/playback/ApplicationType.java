/*
 * Keeps a fixed set of named application kinds as singleton constants and looks them up by name.
 * Each constant's private constructor registers it in a static map under its upper-case name.
 * getApplicationType resolves a string through that map, falling back to BROWSER, and the is*
 * methods test identity against the constants.
 */
package net.sf.torlevia.playback;

import java.util.HashMap;
import java.util.Map;

import net.sf.torlevia.util.Utils;

public class ApplicationType {
    /**
     * Always one of the upper-case literals passed by the constants below, which is what makes the
     * upper-casing lookup in getApplicationType match.
     */
    private String name = null;

    public String getName() {
        return name;
    }

    /**
     * Declared above the constants on purpose: static initializers run in text order, so this map
     * must exist before the first constructor calls put on it, or class loading would fail with a
     * NullPointerException.
     */
    private static final Map<String, ApplicationType> mapApplicationType = new HashMap<String, ApplicationType>();

    /**
     * Only the constants below call this, so the map holds exactly those fourteen entries, and two
     * instances with the same name cannot arise.
     */
    private ApplicationType(String name) {
        this.name = name;
        mapApplicationType.put(name, this);
    }

    /**
     * Groups the desktop browser with the two web-view kinds; ANDROID_BROWSER and IOS_BROWSER are
     * not included.
     */
    public boolean isBrowserLike() {
        return this == BROWSER || this == ANDROID_WEBVIEW || this == IOS_WEBVIEW;
    }

    public boolean isBrowser() {
        return this == BROWSER;
    }

    public boolean isWindows() {
        return this == WINDOWS;
    }

    public boolean isSAP() {
        return this == SAP;
    }

    public boolean isIOS() {
        return this == IOS;
    }

    public boolean isIOSWebView() {
        return this == IOS_WEBVIEW;
    }

    public boolean isIOSBrowser() {
        return this == IOS_BROWSER;
    }

    public boolean isJava() {
        return this == JAVA;
    }

    public boolean isApplet() {
        return this == JAVA_APPLET;
    }

    public boolean isAndroid() {
        return this == ANDROID;
    }

    public boolean isAndroidWebView() {
        return this == ANDROID_WEBVIEW;
    }

    public boolean isAndroidBrowser() {
        return this == ANDROID_BROWSER;
    }

    public boolean isFlex() {
        return this == FLEX;
    }

    public boolean isTFC() {
        return this == TFC;
    }

    /**
     * Case-insensitive name match, so equals("android") is true for ANDROID; it is false whenever
     * Utils.isBlankOrNull reports the argument blank or null.
     */
    public boolean equals(String name) {
        return !Utils.isBlankOrNull(name) && this.name.equalsIgnoreCase(name);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares by name rather than by identity, so any non-ApplicationType argument, including
        // a String, gives false here.
        return obj instanceof ApplicationType && this.equals(((ApplicationType) obj).getName());
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Null or "" gives BROWSER, and so does any name with no matching constant. Otherwise the
     * input is upper-cased first, so "ios_webview" finds IOS_WEBVIEW.
     */
    public static ApplicationType getApplicationType(String name) {
        if (name == null || name.equals("")) {
            return BROWSER;
        }

        ApplicationType applicationType = mapApplicationType.get(name.toUpperCase());
        return applicationType != null ? applicationType : BROWSER;
    }

    public static final ApplicationType BROWSER = new ApplicationType("BROWSER");
    public static final ApplicationType WINDOWS = new ApplicationType("WINDOWS");
    public static final ApplicationType JAVA = new ApplicationType("JAVA");
    public static final ApplicationType JAVA_APPLET = new ApplicationType("JAVA_APPLET");
    public static final ApplicationType ANDROID = new ApplicationType("ANDROID");
    public static final ApplicationType ANDROID_WEBVIEW = new ApplicationType("ANDROID_WEBVIEW");
    public static final ApplicationType ANDROID_BROWSER = new ApplicationType("ANDROID_BROWSER");
    public static final ApplicationType IOS = new ApplicationType("IOS");
    public static final ApplicationType IOS_WEBVIEW = new ApplicationType("IOS_WEBVIEW");
    public static final ApplicationType IOS_BROWSER = new ApplicationType("IOS_BROWSER");
    public static final ApplicationType GENERIC = new ApplicationType("GENERIC");
    public static final ApplicationType FLEX = new ApplicationType("FLEX");
    public static final ApplicationType SAP = new ApplicationType("SAP");
    public static final ApplicationType TFC = new ApplicationType("TFC");
}
