import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SplashTest {
    @Test
    public void splashFadesInTheLogoOnWhite() throws Exception {
        Host host = Host.start();
        // The first frame fills the screen white and shows the logo area in its first fade colour.
        int[] first = host.awaitFrames(1);
        assertEquals(0xFFFFFF, Host.rgb(first, 10, 10));
        assertEquals(0xF3E0E2, Host.rgb(first, 60, 100));
        // From frame 8 the logo image itself stands there.
        int[] later = host.awaitFrames(9);
        // The corner at (10,10) lies outside the logo area, so it must stay white while the logo
        // fades in.
        assertEquals(0xFFFFFF, Host.rgb(later, 10, 10));
        assertEquals(0x2040A0, Host.rgb(later, 60, 100));
    }
}
