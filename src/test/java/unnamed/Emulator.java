package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs com.GameMidlet in MicroEmulator the way org.microemu.app.Headless does (no
 * window, record stores in memory). The game's classes live in the MIDlet's own class loader, so
 * they are reached by reflection.
 */
class Emulator extends Common {

    volatile boolean destroyed;
    ClassLoader loader;

    Emulator() {
        super(new Context());
        initParams(new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "com.GameMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    @Override
    public void notifyDestroyed(MIDletContext context) {
        destroyed = true;
        loader = context.getMIDlet().getClass().getClassLoader();
        super.notifyDestroyed(context);
    }

    Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    /** A field of the class, static or of the given object, whatever its access. */
    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String className, Object target, String name) throws Exception {
        return field(type(className), name).get(target);
    }

    static Method method(Class<?> type, String name) {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The same context Headless gives the emulator. */
    private static final class Context implements EmulatorContext {
        private final DisplayComponent display = new NoUiDisplayComponent();
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return display;
        }

        public InputMethod getDeviceInputMethod() {
            return input;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fonts;
        }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    }
}
