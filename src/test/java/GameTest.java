import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameTest {

    private static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "DataLoader"});
        for (int i = 0; i < 100 && canvas == null; i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() != null) {
                canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
    }

    private static boolean waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        System.out.println("not reached: " + what + " lastResult=" + canvas.lastResult + " screen=" + canvas.screenCode);
        return false;
    }

    @Test
    public void startRunsTheLoadStagesToTheLanguageMenu() throws Exception {
        assertTrue(canvas != null);
        assertTrue(waitFor("language menu", () -> canvas.screenCode == 72 && canvas.lastResult == 0x20001005));
        assertEquals(5, canvas.currentEntry[2]);
    }
}
