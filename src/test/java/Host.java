import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the built suite (its JAD and jar) with the device set-up of MicroEmulator's windowless
 * org.microemu.app.Headless, and keeps every frame the canvas paints. One suite per JVM.
 */
final class Host implements EmulatorContext, DisplayRepaintListener {
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final InputMethod input = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();
    private int[] frame;
    private int frames;

    static Host start() {
        Host host = new Host();
        host.display.addDisplayRepaintListener(host);
        Common common = new Common(host);
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", System.getProperty("suite.jad"))),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        return host;
    }

    public synchronized void repaintInvoked(MutableImage image) {
        frame = new int[image.getWidth() * image.getHeight()];
        image.getRGB(frame, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        frames++;
        notifyAll();
    }

    /** Waits until the canvas has painted at least count more frames and returns the last one. */
    synchronized int[] awaitFrames(int count) throws InterruptedException {
        int until = frames + count;
        long end = System.currentTimeMillis() + 20000;
        while (frames < until && System.currentTimeMillis() < end)
            wait(100);
        if (frames < until)
            throw new AssertionError("the canvas stopped painting after " + frames + " frames");
        return frame;
    }

    /** The RGB colour at (x, y) of the 176-pixel-wide screen in a frame. */
    static int rgb(int[] frame, int x, int y) {
        return frame[y * 176 + x] & 0xFFFFFF;
    }

    void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        awaitFrames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        awaitFrames(2);
    }

    public DisplayComponent getDisplayComponent() { return display; }
    public InputMethod getDeviceInputMethod() { return input; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fonts; }
    public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
    public boolean platformRequest(String url) { return false; }
}
