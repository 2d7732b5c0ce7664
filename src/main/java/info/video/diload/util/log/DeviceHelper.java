/*
 * Decides once, when the class loads, whether the device reports a MIUI version name. On SDK below
 * 26 it first loads build.prop from the system directory. For any key not found there, it calls
 * the hidden android.os.SystemProperties.get through reflection. Results are kept lowercased in
 * static fields, and isMiui reads them.
 */
package info.video.diload.util.log;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;

@SuppressLint("PrivateApi")
public class DeviceHelper {
    private static final String[] flymeModels = new String[] {"m9", "M9", "mx", "MX"};
    private static boolean checked = false;
    private static boolean miuiFlag = false;
    private static String miuiVersion = null;
    private static String buildDisplayId = null;

    static {
        FileInputStream fis = null;
        Properties props = new Properties();
        // build.prop is only read directly on devices below Android O
        if (Build.VERSION.SDK_INT < 26) {
            try {
                fis = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
                props.load(fis);
            } catch (Exception e) {
                Logger.error("QMUIDeviceHelper", e, "read file error");
            } finally {
                // Runs whether or not loading failed, so the stream is closed even after an error.
                IoUtils.closeQuietly(fis);
            }
        }
        Class<?> systemProperties;
        try {
            // If this lookup throws, both cached values stay null and isMiui returns false.
            systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getDeclaredMethod("get", String.class);
            miuiVersion = getSystemProperty(props, get, "ro.miui.ui.version.name");
            buildDisplayId = getSystemProperty(props, get, "ro.build.display.id");
        } catch (Exception e) {
            Logger.error("QMUIDeviceHelper", e, "read SystemProperties error");
        }
    }

    public static boolean isMiui() {
        // Any non-empty version name counts as MIUI; a null or empty value does not.
        return !TextUtils.isEmpty(miuiVersion);
    }

    // Falls back to SystemProperties.get when the key is not in the loaded properties
    @Nullable
    private static String getSystemProperty(Properties props, Method systemPropertiesGetMethod, String propName) {
        String value = props.getProperty(propName);
        if (value == null) {
            try {
                // get is static, so invoke takes null as its receiver. Any failure is swallowed
                // and the key is treated as absent.
                value = (String) systemPropertiesGetMethod.invoke(null, propName);
            } catch (Exception e) {
            }
        }
        // Lowercasing lets callers compare values without regard to case; null passes through
        // unchanged.
        return value != null ? value.toLowerCase() : value;
    }
}
