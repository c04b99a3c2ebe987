import static org.junit.Assert.assertEquals;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class PromptsTest {
    @Test
    public void demoAndUpSellPromptsAndTheBuyLink() throws Exception {
        // A demo suite with a link to buy the game, and an up-sell without a link.
        String jad = System.getProperty("suite.jad").replace(".jad", "-demo.jad");
        try (FileWriter out = new FileWriter(jad)) {
            out.write(new String(Files.readAllBytes(Paths.get(System.getProperty("suite.jad"))), "UTF-8"));
            // An up-sell URL of "-" leaves the up-sell without a link, so only the demo's URL may
            // reach platformRequest.
            out.write("ms-demoMode: 2\nms-demoUrl: http://localhost/buy\nms-upSell: 1\nms-upSellUrl: -\n");
        }
        Host host = Host.start(jad);
        host.intoPlay();
        host.hold(Host.RIGHT, () -> host.playing(1), "the hub after the tutorial");

        // The hub's up-sell stand shows its message; backing out puts the hero back at the start.
        host.hold(Host.RIGHT, () -> 166 <= host.player(3) >> 8, "a walk below the up-sell stand");
        // battleAction 1 is the up-sell message, 3 the demo's question and 4 the offer to buy.
        host.hold(Host.UP, () -> 1 == host.get("battleAction"), "the up-sell message");
        host.press(Host.SOFT2);
        host.await(() -> 0 == host.get("battleAction") && 60 == host.player(3) >> 8, "the hub again");

        // The demo asks before its way out to stage 2, and at the end of that stage offers the buy link.
        host.hold(Host.UP, () -> 3 == host.get("battleAction"), "the demo's question");
        host.press(Host.SELECT);
        host.await(() -> host.playing(2), "stage 2 in the demo");
        host.hold(Host.RIGHT, () -> Boolean.TRUE.equals(host.value("stageCleared")), "the end of stage 2");
        host.press(Host.SELECT);
        host.await(() -> 4 == host.get("battleAction"), "the offer to buy");
        host.quitWith(Host.SELECT);
        // SELECT on the offer both requests the buy link and ends the MIDlet, and Host records the
        // link without opening it.
        assertEquals(Arrays.asList("http://localhost/buy"), host.requests);
    }
}
