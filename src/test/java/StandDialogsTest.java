import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StandDialogsTest {
    @Test
    public void theSignTheGuidesAndATextRegionShowTheirPages() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        // The tutorial's sign left of the start: down steps through pages 14-17 then 20-24, up back.
        host.hold(Host.LEFT, () -> 14 == host.get("messageId"), "the sign");
        // Up from the first page, 14, wraps round to the last, 24.
        host.press(Host.UP);
        assertEquals(24, host.get("messageId"));
        host.press(Host.DOWN);
        // Down from 24 wraps to 14; the four presses here then reach 15, 16, 17 and 20, skipping
        // 18 and 19.
        for (int page = 0; page != 4; ++page)
            host.press(Host.DOWN);
        assertEquals(20, host.get("messageId"));
        host.press(Host.UP);
        assertEquals(17, host.get("messageId"));
        host.press(Host.SELECT);

        // The hub's guides open pages 46 to 74, which skip 69.
        host.hold(Host.RIGHT, () -> host.playing(1), "the hub after the tutorial");
        host.walk(Host.RIGHT, 3, 220);
        host.hold(Host.DOWN, () -> 46 == host.get("messageId"), "the guide");
        // From 46, five ups wrap to 74 and then step 73, 72, 71, 70.
        for (int page = 0; page != 5; ++page)
            host.press(Host.UP);
        assertEquals(70, host.get("messageId"));
        host.press(Host.UP);
        assertEquals(68, host.get("messageId"));
        host.press(Host.SELECT);
        host.walk(Host.RIGHT, 3, 300);
        host.hold(Host.DOWN, () -> 46 == host.get("messageId"), "the second guide");
        host.press(Host.SELECT);
        // A text region shows its text.
        host.walk(Host.RIGHT, 3, 784);
        host.hold(Host.DOWN, () -> 110 == host.get("messageId"), "the text region");
        host.press(Host.SELECT);
        // A guide that the hero still stands on when its pages close does not open them again.
        // Put there from afar, the hero comes after both stands in the entity list.
        int[] cells = (int[]) host.value("spriteRecords");
        // Offset 3 takes the second guide's own value and offset 4 takes 256 more, one whole pixel
        // once positions are shifted right by 8.
        cells[host.get("playerOffset") + 3] = cells[host.entity(47) + 3];
        cells[host.get("playerOffset") + 4] = cells[host.entity(47) + 4] + 256;
        host.await(() -> 46 == host.get("messageId"), "the second guide under the hero");
        host.press(Host.SELECT);
        // Twenty frames give the guide time to open its pages again if it would.
        host.awaitFrames(20);
        assertEquals(0, host.get("messageId"));
    }
}
