import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StandDialogsTest {
    @Test
    public void theSignTheGuidesAndATextRegionShowTheirPages() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        // The tutorial's sign left of the start: down steps through pages 14-17 then 20-24, up back.
        host.hold(Host.LEFT, () -> 14 == host.get("introStep"), "the sign");
        host.press(Host.UP);
        assertEquals(24, host.get("introStep"));
        host.press(Host.DOWN);
        for (int page = 0; page != 4; ++page)
            host.press(Host.DOWN);
        assertEquals(20, host.get("introStep"));
        host.press(Host.UP);
        assertEquals(17, host.get("introStep"));
        host.press(Host.SELECT);

        // The hub's guides open pages 46 to 74, which skip 69.
        host.hold(Host.RIGHT, () -> host.playing(1), "the hub after the tutorial");
        host.walk(Host.RIGHT, 3, 220);
        host.hold(Host.DOWN, () -> 46 == host.get("introStep"), "the guide");
        for (int page = 0; page != 5; ++page)
            host.press(Host.UP);
        assertEquals(70, host.get("introStep"));
        host.press(Host.UP);
        assertEquals(68, host.get("introStep"));
        host.press(Host.SELECT);
        host.walk(Host.RIGHT, 3, 300);
        host.hold(Host.DOWN, () -> 46 == host.get("introStep"), "the second guide");
        host.press(Host.SELECT);
        // A text region shows its text.
        host.walk(Host.RIGHT, 3, 784);
        host.hold(Host.DOWN, () -> 110 == host.get("introStep"), "the text region");
    }
}
