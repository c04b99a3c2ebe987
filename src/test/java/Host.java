import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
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
 * org.microemu.app.Headless, keeps every frame the canvas paints and presses its keys. One suite
 * per JVM.
 */
final class Host implements EmulatorContext, DisplayRepaintListener {
    // The key codes that GameCanvas.keyToBit reads.
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT1 = -21, SOFT2 = -22, STAR = '*', HASH = '#';
    // Colours of the placeholder art and of the game's own drawing.
    static final int FLOOR = 0xB0D890, TEXT_BOX = 0xD2E9F3, ROW_CHOSEN = 0xCEFBFF, ROW = 0xDDCCC3;

    interface FramePredicate { boolean test(int[] frame) throws Exception; }
    interface Condition { boolean test() throws Exception; }

    final List<String> requests = new ArrayList<String>();
    /**
     * Static because MicroEmulator builds Phone itself from the class, and volatile because the
     * emulator's thread counts while the test thread reads.
     */
    static volatile int vibrations;

    /** MicroEmulator's phone, counting the times the game makes it vibrate. */
    public static final class Phone extends J2SEDevice {
        public boolean vibrate(int duration) {
            ++vibrations;
            return super.vibrate(duration);
        }
    }

    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final InputMethod input = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();
    private int[] frame;
    private int frames;
    private Common common;

    static Host start() {
        return start(System.getProperty("suite.jad"));
    }

    static Host start(String jad) {
        Host host = new Host();
        host.display.addDisplayRepaintListener(host);
        host.common = new Common(host);
        // The memory record store lasts only as long as the JVM, so each run starts with a fresh
        // save.
        host.common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", jad)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                Phone.class);
        host.common.initMIDlet(true);
        return host;
    }

    /** Starts the suite again after its MIDlet ended, with the record store it left. */
    void restart() {
        common.initMIDlet(true);
    }

    public synchronized void repaintInvoked(MutableImage image) {
        // A new array on every repaint, so a frame already handed out never changes under its
        // reader.
        frame = new int[image.getWidth() * image.getHeight()];
        image.getRGB(frame, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        frames++;
        notifyAll();
    }

    /** Waits until the canvas has painted at least count more frames and returns the last one. */
    synchronized int[] awaitFrames(int count) throws InterruptedException {
        // Counts from now, so frames painted before the call do not count.
        int until = frames + count;
        // A 20-second limit; wait(100) wakes to check the clock even when no frame arrives.
        long end = System.currentTimeMillis() + 20000;
        while (frames < until && System.currentTimeMillis() < end)
            wait(100);
        if (frames < until)
            throw new AssertionError("the canvas stopped painting after " + frames + " frames");
        return frame;
    }

    /** Waits, frame by frame, until a painted frame shows what is named. */
    int[] awaitFrame(FramePredicate shows, String what) throws Exception {
        // At most 1500 frames, and each wait is itself limited to 20 seconds.
        for (int n = 0; n != 1500; ++n) {
            int[] painted = awaitFrames(1);
            if (shows.test(painted))
                return painted;
        }
        throw new AssertionError("never painted " + what);
    }

    /** Waits, frame by frame, until the game is in the named state. */
    void await(Condition reached, String what) throws Exception {
        for (int n = 0; n != 1500; ++n) {
            awaitFrames(1);
            if (reached.test())
                return;
        }
        throw new AssertionError("never reached " + what);
    }

    /** The RGB colour at (x, y) of the 176-pixel-wide screen in a frame. */
    static int rgb(int[] frame, int x, int y) {
        // Alpha is dropped, and rows are 176 ints wide: (5, 5) is index 5 * 176 + 5 = 885.
        return frame[y * 176 + x] & 0xFFFFFF;
    }

    void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        // Two frames each way, so the game's frames see both the key down and its release.
        awaitFrames(2);
        display().keyReleased(keyCode);
        awaitFrames(2);
    }

    /** Holds a key down until the game reaches the named state. */
    void hold(int keyCode, Condition until, String what) throws Exception {
        display().keyPressed(keyCode);
        try {
            await(until, what);
        } finally {
            display().keyReleased(keyCode);
        }
        awaitFrames(2);
    }

    /** Holds one key and presses another again and again until the game reaches the named state. */
    void holdAndPress(int held, int pressed, Condition until, String what) throws Exception {
        display().keyPressed(held);
        try {
            for (int n = 0; n != 300 && !until.test(); ++n)
                press(pressed);
            // Checked once more after the last press, since the loop can end on its count.
            if (!until.test())
                throw new AssertionError("never reached " + what);
        } finally {
            display().keyReleased(held);
        }
        awaitFrames(2);
    }

    /** From the splash, with the keys a player presses, into play on the first stage. */
    void intoPlay() throws Exception {
        // currentMode 2 is the language screen, 3 the sound screen, 5 the loader and 6 play, as
        // these waits name them.
        await(() -> 2 == get("currentMode"), "the language screen");
        press(SELECT);
        await(() -> 3 == get("currentMode"), "the sound screen");
        press(SELECT);
        await(() -> 6 == get("currentMode"), "the stage under the title");
        press(SELECT);
        press(SELECT);
        await(() -> Boolean.TRUE.equals(value("playStarted")), "play");
        press(SELECT);
        await(() -> 0 == get("messageId"), "the first message closed");
    }

    /** Presses the key that ends the suite's MIDlet and waits until MicroEmulator's launcher has the screen. */
    void quitWith(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        // Polls for up to 20 seconds; the current MIDlet no longer being GameMIDlet shows that it
        // ended.
        for (int n = 0; n != 200 && "GameMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()); ++n)
            Thread.sleep(100);
        if ("GameMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()))
            throw new AssertionError("the MIDlet did not end");
    }

    /** Whether the game is in play on the given stage. */
    boolean playing(int stage) throws Exception {
        return 6 == get("currentMode") && stage == get("currentStage");
    }

    /** From play, the in-game menu's way back to the hub, then a walk to the top edge and stage 2's entrance. */
    void toStage2sEntrance() throws Exception {
        // Four downs reach the menu's fifth row, and two presses choose it.
        press(SOFT1);
        for (int row = 0; row != 4; ++row)
            press(DOWN);
        press(SELECT);
        press(SELECT);
        await(() -> playing(1), "the hub from the menu");
        walk(RIGHT, 3, 100);
        // Stops at the top edge, y 16 px, or earlier if the entrance's message 89 already shows.
        hold(UP, () -> 16 == player(4) >> 8 || 89 == get("messageId"), "the hub's top edge, where the entrances stand");
        hold(RIGHT, () -> 89 == get("messageId"), "stage 2's entrance");
    }

    /** On stage 17: its boss ended, the second sector's exit, and the key that goes on to the ending. */
    void stage17ToEnding() throws Exception {
        // Ends the boss the same way the boss tests do, with state 14.
        call("dispatch", get("bossOffset"), 14);
        await(() -> 1 == get("currentSector") && 0 == get("transitionTimer"), "stage 17's second sector");
        hold(UP, () -> Boolean.TRUE.equals(value("stageCleared")), "stage 17's exit");
        press(SELECT);
    }

    /** What the hub's entrances and the end of a stage do: name the stage, go to the loader, play it. */
    void load(int stage) throws Exception {
        set("nextStage", stage);
        set("nextState", 5);
        await(() -> 5 == get("currentMode"), "the loader for stage " + stage);
        // Waits for the fade to end too, so the hero's position read afterwards is final.
        await(() -> playing(stage) && 0 == get("transitionTimer"), "play on stage " + stage);
    }

    Object canvas() {
        return display().getCurrent();
    }

    Object value(String name) throws Exception {
        // getDeclaredField finds only fields declared on the canvas's own class, not inherited
        // ones.
        Field field = canvas().getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas());
    }

    int get(String name) throws Exception {
        return ((Number) value(name)).intValue();
    }

    void set(String name, int value) throws Exception {
        Field field = canvas().getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(canvas(), value);
    }

    /**
     * Walks the hero with a key until its x (axis 3) or y (axis 4) is within a few pixels of the
     * given value: held while far, then pressed briefly, each press a step of about 12 pixels.
     */
    void walk(int keyCode, int axis, int to) throws Exception {
        // The direction is fixed at the start; >> 8 turns the 8.8 fixed-point position into
        // pixels.
        int sign = to > player(axis) >> 8 ? 1 : -1;
        // Held until within 40 px, then up to 10 short presses of about 12 px close the gap to 6
        // px.
        hold(keyCode, () -> sign * (to - (player(axis) >> 8)) <= 40, "the hero near " + to + " px");
        awaitFrames(6);
        for (int step = 0; step != 10 && sign * (to - (player(axis) >> 8)) > 6; ++step) {
            press(keyCode);
            awaitFrames(6);
        }
    }

    /** The game's save record as the record store holds it (the store stays open, as the game keeps it). */
    static byte[] record() throws Exception {
        // The store named by a single space holds the save as record 1.
        return RecordStore.openRecordStore(" ", false).getRecord(1);
    }

    /** The offset of the first 33-int record of the given entity type in the current stage. */
    int entity(int type) throws Exception {
        int[] cells = (int[]) value("spriteRecords");
        int record = 0;
        // Records are 33 ints with the type first; with no such type the scan runs off the array
        // and throws.
        while (type != cells[record])
            record += 33;
        return record;
    }

    /** The field at offset of the player's 33-int record. */
    int player(int offset) throws Exception {
        // As the tests read them, offset 1 is the state, 2 the life, and 3 and 4 the x and y in
        // 8.8 fixed point.
        return ((int[]) value("spriteRecords"))[get("playerOffset") + offset];
    }

    /** Calls one of the canvas's own methods on the thread that paints it, between two frames, and returns what it returns. */
    Object call(String name, Object... args) throws Exception {
        return call(false, name, args);
    }

    /** Calls one of the canvas's methods that act on the current record, with the player's record current. */
    void callOnPlayer(String name, Object... args) throws Exception {
        call(true, name, args);
    }

    /**
     * Synchronized on the Host like awaitFrames, whose wait releases the monitor so repaints still
     * get in.
     */
    private synchronized Object call(final boolean onPlayer, final String name, final Object... args) throws Exception {
        for (final Method method : canvas().getClass().getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                final Object target = canvas();
                final Object[] result = new Object[1];
                // callSerially runs the call on the display thread between frames, so it never
                // runs in the middle of the game's frame.
                display().getDisplay().callSerially(new Runnable() {
                    public void run() {
                        try {
                            if (onPlayer)
                                set("current", get("playerOffset"));
                            result[0] = method.invoke(target, args);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                // Two frames give the serial call time to run before its result is read.
                awaitFrames(2);
                return result[0];
            }
        throw new AssertionError("no method " + name);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public DisplayComponent getDisplayComponent() { return display; }
    public InputMethod getDeviceInputMethod() { return input; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fonts; }
    /**
     * Resources come from the running MIDlet's class, and so from the suite's jar.
     */
    public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }

    public boolean platformRequest(String url) {
        synchronized (requests) {
            // The game calls this on its own thread while the test reads the list.
            requests.add(url);
        }
        // Requests are only recorded; false tells the MIDlet it need not exit for the request to
        // proceed.
        return false;
    }
}
