import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DataLoader in MicroEmulator's headless device, as its Headless start does, and plays
 * through the game with key presses. The tests run in name order: each goes on from the screen
 * the one before it left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static final int SELECT = -5;
    static final int DOWN = -2;
    static final int UP = -1;
    static final int LEFT_SOFT = -6;

    static DataLoader loader;
    static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "DataLoader"});
        waitFor("the MIDlet's canvas", () -> MIDletBridge.getCurrentMIDlet() != null
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        loader = (DataLoader) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(loader).getCurrent();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 800; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("not reached: " + what + " (screen " + Integer.toHexString(canvas.lastResult)
            + ", menu " + canvas.screenCode + ")");
    }

    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(120);
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    /** Starts the game again on the running MIDlet, the way DataLoader.startApp does. */
    static void restart() throws Exception {
        canvas.stopLoop();
        canvas = new GameCanvas(loader);
        Display.getDisplay(loader).setCurrent(canvas);
        canvas.startLoop();
    }

    @Test
    public void a_startRunsTheLoadStagesToTheLanguageMenu() throws Exception {
        waitFor("the language menu", () -> canvas.screenCode == 72 && canvas.lastResult == 0x20001005);
        assertEquals(5, canvas.currentEntry[2]);
        // No back softkey before a language is kept.
        assertEquals(0, canvas.counters[9]);
    }

    @Test
    public void b_firstRunChoosesALanguageAndReachesTheMainMenu() throws Exception {
        press(DOWN);
        press(SELECT);
        waitFor("the sound question", () -> canvas.screenCode == 16 && canvas.lastResult == 0x20001001);
        assertEquals(1, canvas.currentLevel);
        press(SELECT);
        assertEquals(1, loader.getOption(1));
        waitFor("the title screen", () -> canvas.lastResult == 0x20001004 && canvas.counters[7] == 262584);
        assertTrue(canvas.endImage != null && GameCanvas.icons[11] != null);
        press(SELECT);
        waitFor("the main menu and its music", () -> canvas.screenCode == 440 && canvas.currentTrack == 60);
        assertEquals(0x2000, canvas.lastResult & 0xf000);
    }

    @Test
    public void c_secondRunKeepsTheLanguage() throws Exception {
        restart();
        waitFor("the sound question", () -> canvas.screenCode == 16 && canvas.lastResult == 0x20001001);
        assertEquals(1, canvas.currentLevel);
    }
}
