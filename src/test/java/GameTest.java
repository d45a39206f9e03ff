/*
 * Drives the game end to end inside MicroEmulator's headless device: startMidlet launches
 * DataLoader, and the tests then send key codes straight to the GameCanvas and poll its public
 * fields with waitFor until the expected screen appears. The tests share the static loader and
 * canvas, and the record stores persist between them, so each depends on the screen and saved
 * progress the one before left. Private members are reached by reflection: call invokes GameCanvas
 * methods, tracksStarted reads a counter, and restart clears DataLoader's canvas field to force a
 * fresh startApp. Later tests set gameVars and canvas fields directly and step single ticks to
 * check scoring, physics and saving.
 */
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

    /**
     * Key codes passed as they are to keyPressed; the digits sent by type use their character
     * codes, 48 to 57, which are Canvas.KEY_NUM0 to KEY_NUM9.
     */
    static final int SELECT = -5;
    static final int DOWN = -2;
    static final int UP = -1;
    static final int LEFT_SOFT = -6;

    /**
     * Shared by every test; restart replaces canvas with the one the new startApp builds.
     */
    static DataLoader loader;
    static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Set before the emulator starts, so AWT opens no window.
        System.setProperty("java.awt.headless", "true");
        // The arguments pick the system class loader for the MIDlet and name DataLoader as the
        // class to start.
        Headless.main(new String[] {"--appclassloader", "system", "DataLoader"});
        // Polls until the MIDlet exists and has set a displayable, which startApp does only after
        // building the canvas.
        waitFor("the MIDlet's canvas", () -> MIDletBridge.getCurrentMIDlet() != null
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        loader = (DataLoader) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(loader).getCurrent();
    }

    /**
     * Checks every 25 ms up to 1600 times, about 40 seconds, then fails with the screen and menu
     * codes in the message to show where play stopped.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1600; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("not reached: " + what + " (screen " + Integer.toHexString(canvas.lastResult)
            + ", menu " + canvas.screenCode + ")");
    }

    /**
     * The 120 ms pauses let the game loop run between the press and the release and after it.
     */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(120);
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    /** Starts the game again: a new canvas from DataLoader.startApp, with what the records keep. */
    static void restart() throws Exception {
        // The old loop is stopped so only the new canvas's loop runs.
        canvas.stopLoop();
        java.lang.reflect.Field field = DataLoader.class.getDeclaredField("canvas");
        field.setAccessible(true);
        // Without clearing the field startApp would return at once, since a canvas is already set.
        field.set(loader, null);
        // startApp reads record 1 again, so the settings kept by earlier tests carry over.
        loader.startApp();
        canvas = (GameCanvas) field.get(loader);
    }

    @Test
    public void a_startRunsTheLoadStagesToTheLanguageMenu() throws Exception {
        waitFor("the language menu", () -> canvas.screenCode == 72 && canvas.lastResult == 0x20001005);
        assertEquals(5, canvas.currentEntry[2]);
        // No back softkey before a language is kept.
        assertEquals(0, canvas.softkeyData[9]);
        // An image whose rows come already deflated builds too.
        java.io.ByteArrayOutputStream rows = new java.io.ByteArrayOutputStream();
        // Two PNG rows of one byte each, every row led by filter byte 0, deflated with
        // java.util.zip; the 6-byte array holds two RGB palette entries.
        java.util.zip.DeflaterOutputStream deflater = new java.util.zip.DeflaterOutputStream(rows);
        deflater.write(new byte[] {0, 1, 0, 0});
        deflater.close();
        final byte[] data = rows.toByteArray();
        assertEquals(2, GameCanvas.buildPngImage(1, 2, 8, data, data.length, new byte[] {0, 0, 0, -1, -1, -1}, 255, 1).getHeight());
    }

    @Test
    public void b_firstRunChoosesALanguageAndReachesTheMainMenu() throws Exception {
        // Down moves to the second language and select chooses it.
        press(DOWN);
        press(SELECT);
        waitFor("the sound question", () -> canvas.screenCode == 16 && canvas.lastResult == 0x20001001);
        assertEquals(1, canvas.currentLevel);
        // Select on the sound question leaves setting 1, sound, at 1.
        press(SELECT);
        assertEquals(1, loader.getSetting(1));
        waitFor("the title screen", () -> canvas.lastResult == 0x20001004 && canvas.softkeyData[7] == 262584);
        assertTrue(canvas.endImage != null && GameCanvas.icons[11] != null);
        press(SELECT);
        // The main menu counts as reached only once track 60 is current.
        waitFor("the main menu and its music", () -> canvas.screenCode == 440 && canvas.currentTrack == 60);
        // The same mask and value mark the grid as settled in i_theTutorialPlaysItselfToTheGrid.
        assertEquals(0x2000, canvas.lastResult & 0xf000);
    }

    @Test
    public void c_secondRunKeepsTheLanguage() throws Exception {
        // With a language kept in the records, the restart goes straight to the sound question and
        // skips the language menu.
        restart();
        waitFor("the sound question", () -> canvas.screenCode == 16 && canvas.lastResult == 0x20001001);
        // currentLevel follows the chosen language entry, as ea_theLanguageChangesFromTheOptions
        // shows by choosing entry 4 and getting 4.
        assertEquals(1, canvas.currentLevel);
        press(SELECT);
        waitFor("the title screen", () -> canvas.lastResult == 0x20001004 && canvas.softkeyData[7] == 262584);
        press(SELECT);
        waitFor("the main menu", () -> canvas.screenCode == 440 && canvas.currentTrack == 60);
    }

    /** How many times a track's player was made ready to start. */
    static int tracksStarted() throws Exception {
        // prefetchedCount is private, so it is read by reflection.
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("prefetchedCount");
        field.setAccessible(true);
        return field.getInt(canvas);
    }

    /**
     * Holding a key lets repeated movement, such as scrolling, run for the given time.
     */
    static void hold(int key, int millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // A char widens to its code, so '2' is sent as 50, the key code of the 2 key.
            press(keys.charAt(i));
        }
    }

    /**
     * Moves down at most 12 times until currentFlags, the highlighted entry, equals entry, fails
     * if it never does, then selects it. Since Down skips locked or hidden entries, a target Down
     * cannot land on fails here.
     */
    static void choose(int entry) throws Exception {
        for (int i = 0; i < 12 && canvas.currentFlags != entry; i++) {
            press(DOWN);
        }
        assertEquals(entry, canvas.currentFlags);
        press(SELECT);
    }

    @Test
    public void d_upAndDownSkipWhatCannotBeChosenAndBackKeepsTheChoice() throws Exception {
        // The main menu opens on entry 0.
        assertEquals(0, canvas.currentFlags);
        // Up on the first entry wraps round to the last one, Exit.
        press(UP);
        assertEquals(7, canvas.currentFlags);
        press(DOWN);
        press(DOWN);
        // Time attack (entry 1) is shown but locked, so Down goes on to the tutorial.
        assertEquals(2, canvas.currentFlags);
        press(DOWN);
        // The bonus (entry 3) is hidden until it is won.
        assertEquals(4, canvas.currentFlags);
        // Entry 4 opens the options, screen 164.
        press(SELECT);
        waitFor("the options", () -> canvas.screenCode == 164);
        press(LEFT_SOFT);
        waitFor("the main menu again", () -> canvas.screenCode == 440);
        assertEquals(4, canvas.currentFlags);
        // Back on the first menu does nothing: it has no back softkey and nothing beneath it.
        press(LEFT_SOFT);
        Thread.sleep(300);
        assertEquals(440, canvas.screenCode);
        // Only one screen is in the back history, the menu itself.
        assertEquals(1, canvas.historyCount);
    }

    @Test
    public void e_theSoundSettingGatesTheTracks() throws Exception {
        // Counted first, so only this test's starts are compared.
        final int before = tracksStarted();
        choose(5);
        // Entry 5, help, switches to track 61 and prefetches it once.
        waitFor("the help track started", () -> canvas.currentTrack == 61 && tracksStarted() == before + 1);
        press(LEFT_SOFT);
        waitFor("the menu track started", () -> canvas.currentTrack == 60 && tracksStarted() == before + 2);
        choose(4);
        waitFor("the options", () -> canvas.screenCode == 164);
        assertEquals(306, canvas.currentEntry[4]);
        // currentEntry[4] being 306 checks the highlight before select turns sound off and the
        // current track becomes -1.
        press(SELECT);
        waitFor("the sound turned off", () -> loader.getSetting(1) == 0);
        assertEquals(-1, canvas.currentTrack);
        assertTrue(!loader.soundOn);
        press(LEFT_SOFT);
        // With sound off the menu still names track 60, but the count stays at before + 2: no
        // player is started for it.
        waitFor("the main menu", () -> canvas.screenCode == 440 && canvas.currentTrack == 60);
        Thread.sleep(300);
        assertEquals(before + 2, tracksStarted());
    }

    @Test
    public void ea_theLanguageChangesFromTheOptions() throws Exception {
        choose(4);
        waitFor("the options", () -> canvas.screenCode == 164);
        // Options entry 1 opens the language menu; its entry 4 loads a language whose first
        // softkey label is not "Select".
        choose(1);
        waitFor("the language menu", () -> canvas.screenCode == 72);
        choose(4);
        waitFor("the main menu in Italian", () -> canvas.screenCode == 440);
        assertEquals(4, canvas.currentLevel);
        // The label must equal the newly loaded text 304, so loadStrings ran for the new language.
        assertEquals(loader.getText(304), canvas.softkeyLabels[0]);
        assertTrue(!"Select".equals(canvas.softkeyLabels[0]));
    }

    @Test
    public void f_theBonusCodeOpensTheSelector() throws Exception {
        // Typed on the main menu, this digit sequence sets bonusReady, which makes the hidden
        // entry 3 choosable.
        type("2774268");
        waitFor("the bonus entry", () -> canvas.bonusReady && canvas.screenCode == 440);
        choose(3);
        waitFor("the selector", () -> canvas.screenCode == 204);
        // Two selects leave selectorChoice at 2, its last value, as the third select leaves the
        // selector.
        press(SELECT);
        press(SELECT);
        assertEquals(2, canvas.selectorChoice);
        // Stepping past the last choice goes back.
        press(SELECT);
        waitFor("the main menu", () -> canvas.screenCode == 440);
    }

    @Test
    public void g_helpScrollsAndPlaysItsTrack() throws Exception {
        choose(5);
        waitFor("the help text and its music", () -> canvas.screenCode == 100 && canvas.currentTrack == 61);
        // Holding Down 1.5 seconds scrolls, so gameVars[4] grows; Up held 0.6 seconds brings it
        // back part way.
        hold(DOWN, 1500);
        int scrolled = GameCanvas.gameVars[4];
        assertTrue(scrolled > 0);
        hold(UP, 600);
        assertTrue(GameCanvas.gameVars[4] < scrolled);
        press(LEFT_SOFT);
        waitFor("the main menu", () -> canvas.screenCode == 440);
    }

    @Test
    public void h_aboutShowsTheMessagesOfUrlDat() throws Exception {
        // Entry 6 opens the about screen, 424, whose messages are in the language chosen in
        // ea_theLanguageChangesFromTheOptions.
        choose(6);
        waitFor("the about screen", () -> canvas.screenCode == 424);
        assertEquals("Info", canvas.messages[0]);
        assertTrue(canvas.messages[1].startsWith("Una gara"));
        press(LEFT_SOFT);
        waitFor("the main menu", () -> canvas.screenCode == 440);
    }

    static final int LEFT = -3;
    static final int RIGHT = -4;

    /** Presses select (which dismisses tickers) until the condition holds. */
    static void playUntil(String what, Callable<Boolean> condition) throws Exception {
        // At about 240 ms a press, 600 presses allow roughly two and a half minutes of play before
        // the final wait.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            press(SELECT);
        }
        waitFor(what, condition);
    }

    @Test
    public void i_theTutorialPlaysItselfToTheGrid() throws Exception {
        choose(2);
        // The tutorial may be seen at 0x20003000 or already at 0x20003001.
        waitFor("the tutorial", () -> canvas.lastResult == 0x20003000 || canvas.lastResult == 0x20003001);
        // gameVars[18] is -1 during the tutorial and 0, the first cell, once the grid is reached.
        assertEquals(-1, GameCanvas.gameVars[18]);
        assertTrue(canvas.hasSave);
        playUntil("the grid", () -> canvas.screenCode == 280 && (canvas.lastResult & 0xf000) == 0x2000);
        assertEquals(0, GameCanvas.gameVars[18]);
        // Autoplay hit the beats of the rhythm section.
        assertTrue(GameCanvas.gameVars[35] > 0);
    }

    @Test
    public void k_gridMovesOnlyIntoOpenCellsAndCodesSetGrades() throws Exception {
        // Down from cell 0 is refused, so the position stays 0.
        press(DOWN);
        // Cell 4 is shut: the cell above it has no grade below 3.
        assertEquals(0, GameCanvas.gameVars[18]);
        // Four presses right end on cell 3, not 4.
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        assertEquals(3, GameCanvas.gameVars[18]);
        press(LEFT);
        // Each cell takes three ints in cellData with its grade at offset 2, so this code sets
        // cell 2's grade, cellData[8], to 5.
        type("37332");
        Thread.sleep(300);
        assertEquals(5, canvas.cellData[2 + 2 * 3]);
        // Any other key starts a new code.
        press(UP);
        type("37331");
        // The second code sets grade 0, and the save shows as lastResult 0x20002000 with baseY -1.
        waitFor("the cell's grade set and saved", () -> canvas.cellData[2 + 2 * 3] == 0 && canvas.baseY == -1
            && canvas.lastResult == 0x20002000);
        // With cell 2 at grade 0, Down now reaches cell 6.
        press(DOWN);
        assertEquals(6, GameCanvas.gameVars[18]);
    }

    @Test
    public void l_aLevelOneRaceEndsForAPlayerWhoMissesAndPausesOnHide() throws Exception {
        // Up, Left and Left walk 6 to 2 to 1 to 0, back to the first cell.
        press(UP);
        press(LEFT);
        press(LEFT);
        assertEquals(0, GameCanvas.gameVars[18]);
        press(SELECT);
        // Select on a cell opens its race menu, 244.
        waitFor("the race's menu", () -> canvas.screenCode == 244);
        choose(0);
        playUntil("the race", () -> canvas.lastResult == 0x20003001);
        // The left softkey pauses: menu 496 with lastResult 0x20003002.
        press(LEFT_SOFT);
        waitFor("the pause menu", () -> canvas.screenCode == 496 && canvas.lastResult == 0x20003002);
        choose(0);
        // Any race state but 2, the paused one, counts as running again.
        waitFor("the race again", () -> (canvas.lastResult & 0xf000f000) == 0x20003000 && (canvas.lastResult & 0xfff) != 2);
        // Hiding and showing the canvas pauses the race as the left softkey did.
        canvas.hideNotify();
        canvas.showNotify();
        waitFor("the pause menu on hide", () -> canvas.screenCode == 496 && canvas.lastResult == 0x20003002);
        choose(0);
        playUntil("the race on", () -> canvas.lastResult == 0x20003001);
        // A low-detail stretch draws the scenery and the rider at its own scale.
        synchronized (canvas) {
            // drawLayers runs under the canvas lock with detailed off, into an offscreen 176 by
            // 208 image, and must not throw.
            canvas.detailed = false;
            call("drawLayers", javax.microedition.lcdui.Image.createImage(176, 208).getGraphics(), 0, 0, 176, 208);
        }
        // From here on no key is pressed: every fork is missed, and the race still reaches its end.
        waitFor("the results", () -> canvas.screenCode == 388 && canvas.lastResult == 0x20002000 && canvas.baseY == -1);
        // cellData[2], cell 0's grade, picks the place text; a run that misses every fork gets
        // text 365.
        int grade = canvas.cellData[2];
        assertEquals(365, canvas.placeTexts[grade]);
        // 599999 is the time a fresh record starts with, as
        // y_theRecordKeepsProgressAndAForeignOneStartsAfresh shows, so a finished race beats it.
        assertTrue(canvas.cellData[0] < 599999);
        byte[] record = loader.readRecord(0);
        // Bytes 4 to 7 of record 0 hold the time big-endian: 123456 would be stored as 0, 1, 226,
        // 64.
        assertEquals(canvas.cellData[0], (record[4] & 0xff) << 24 | (record[5] & 0xff) << 16
            | (record[6] & 0xff) << 8 | record[7] & 0xff);
        press(SELECT);
        waitFor("the summary", () -> canvas.screenCode == 328);
    }

    @Test
    public void la_theSummaryReplaysTheRaceToItsEndAndGoesOnToTheGrid() throws Exception {
        // Summary entry 10 replays the race, with gameVars[16] at 3 and the canvas active during
        // it.
        choose(10);
        waitFor("the replay", () -> canvas.lastResult == 0x20003003);
        assertEquals(3, GameCanvas.gameVars[16]);
        assertTrue(canvas.active);
        waitFor("the summary after the replay", () -> canvas.screenCode == 328 && canvas.lastResult == 0x20002000);
        // Entry 9 leaves the summary for the grid.
        choose(9);
        waitFor("the grid", () -> canvas.screenCode == 280 && canvas.baseY == -1);
    }

    @Test
    public void lb_aTimeAttackRaceOnLevelOneEndsWhenTimeIsUp() throws Exception {
        // With all 12 first-page grades at 2, time attack is no longer locked and starts on cell
        // 12.
        for (int cell = 0; cell < 12; cell++) {
            canvas.cellData[2 + cell * 3] = 2;
        }
        press(LEFT_SOFT);
        waitFor("the main menu", () -> canvas.screenCode == 440 && canvas.baseY == -1);
        choose(1);
        waitFor("the second page", () -> canvas.screenCode == 280 && GameCanvas.gameVars[18] == 12);
        press(SELECT);
        waitFor("the race's menu", () -> canvas.screenCode == 220);
        choose(0);
        playUntil("the race", () -> canvas.lastResult == 0x20003001);
        // Without input the race runs out of time before the finish: lastResult 0x20003005 with
        // softkeys active.
        waitFor("time up and its softkeys", () -> canvas.lastResult == 0x20003005 && canvas.softkeysActive);
        assertTrue(canvas.distance < canvas.finishDistance);
        press(LEFT_SOFT);
        // Time attack results are screen 292, not 388.
        waitFor("the results", () -> canvas.screenCode == 292 && canvas.lastResult == 0x20002000 && canvas.baseY == -1);
        choose(4);
        waitFor("the grid", () -> canvas.screenCode == 280 && canvas.baseY == -1);
    }

    /**
     * Invokes the first declared GameCanvas method with this name and argument count, unboxing the
     * arguments; getDeclaredMethods gives no set order, so name and count must pick out one
     * method.
     */
    static Object call(String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The first fork with a choice among vertex 0's events of the level last raced (cell 12). */
    static int firstFork() throws Exception {
        // Shorts at header offsets 8 and 10 bound the record list; recordSize steps from one
        // record to the next.
        final int end = (Integer) call("readShort", 4 + 3 * 2);
        for (int pos = (Integer) call("readShort", 4 + 2 * 2); pos < end; pos += (Integer) call("recordSize", pos)) {
            byte[] names = (byte[]) call("extractValue", canvas.header, pos + 5, canvas.header[pos + 4] & 0xff);
            // Kind 4 with more than one bit set in its first name byte is a fork that offers a
            // choice.
            if (canvas.header[pos] == 4 && Integer.bitCount(names[0] & 0xff) > 1) {
                return pos;
            }
        }
        throw new AssertionError("no fork");
    }

    @Test
    public void m_theRankFollowsTheThresholdsAlongTheCourse() throws Exception {
        final int[] g = GameCanvas.gameVars;
        // Cell 6, as left by the grid test.
        g[18] = 6;
        canvas.distance = canvas.finishDistance;
        // At the finish gameVars[22] is compared with rankThresholds from index 30 on, times 100:
        // one under the first gives rank 0, exactly the third gives 3.
        g[22] = canvas.rankThresholds[30] * 100 - 1;
        assertEquals(0, call("computeLevel"));
        g[22] = canvas.rankThresholds[32] * 100;
        assertEquals(3, call("computeLevel"));
        g[22] = 9999999;
        assertEquals(5, call("computeLevel"));
        // Half way to the mark 5100 before the finish, the thresholds are scaled down by the curve.
        // Half way (progress 8192) the curve gives 7936 of 16384: the first threshold counts 48.4 per unit.
        canvas.distance = (canvas.finishDistance - 5100) / 2;
        // Just under and just over the scaled first threshold.
        g[0] = canvas.rankThresholds[30] * 48;
        assertEquals(0, call("computeLevel"));
        g[0] = canvas.rankThresholds[30] * 49;
        assertTrue((Integer) call("computeLevel") > 0);
        // In the tutorial, -1, the rank is 0 whatever the score; cell 6 is restored for the next
        // tests.
        g[18] = -1;
        assertEquals(0, call("computeLevel"));
        g[18] = 6;
    }

    @Test
    public void n_rhythmBeatsScoreByTimingAndKey() throws Exception {
        final int[] g = GameCanvas.gameVars;
        // Section setup: four beats in counts[1], gameVars[29] at 1 for rhythm, 30 and 31 the
        // section's distances, 34 the beat index and 35 the total score.
        canvas.activeEventIndex = -1;
        canvas.counts[1] = 4;
        canvas.paletteData[0] = 2;
        canvas.paletteData[1] = 0;
        canvas.paletteData[2] = 1;
        g[29] = 1;
        g[30] = 10000;
        g[31] = 10800;
        g[34] = 0;
        g[35] = 0;
        // On the beat's centre with its key: full accuracy.
        canvas.distance = 10100;
        call("tick", 1, 0L, 0x10004L);
        // Each beat's accuracy lands in the low byte of gameVars[42] on, one int per beat.
        assertEquals(100, g[42] & 0xff);
        // Half a half-beat early: half.
        canvas.distance = 10250;
        call("tick", 1, 0L, 0x40002L);
        assertEquals(50, g[43] & 0xff);
        // 100 + 50 = 150.
        assertEquals(150, g[35]);
        // The wrong key scores nothing for its beat, and the section goes on to the next one.
        canvas.distance = 10500;
        call("tick", 1, 0L, 0x20200L);
        assertEquals(0, g[44] & 0xff);
        // After the third beat, index 2, the section moves on to index 3.
        assertEquals(3, g[34]);
        assertEquals(150, g[35]);
    }

    @Test
    public void o_balanceGrowsThePushWhileHeldAndTheEdgeEndsIt() throws Exception {
        final int[] g = GameCanvas.gameVars;
        // gameVars[29] at 2 selects balance; 36 is the position towards the edge, 65536 being the
        // edge, and 37 the push.
        g[29] = 2;
        g[30] = 0;
        g[36] = 0;
        g[37] = 0;
        g[38] = 0;
        canvas.distance = 10000;
        for (int i = 0; i < 3; i++) {
            call("tick", 1, 0x20200L, 0L);
        }
        // Holding the same key grows the push by 32 a tick: 64, 96 and 128, summing to 288.
        assertEquals(64 + 96 + 128, g[37]);
        assertTrue(g[36] > 0);
        g[36] = 65000;
        g[37] = 4096;
        call("tick", 1, 0x20200L, 0L);
        // 65000 plus a push of 4096 passes the edge and is clamped to 65536.
        assertEquals(65536, g[36]);
        call("tick", 1, 0x10004L, 0L);
        // Once at the edge, another key leaves it there.
        assertEquals(65536, g[36]);
    }

    @Test
    public void p_aForkStartsItsSectionAndItsEndGradesTheTrick() throws Exception {
        final int[] g = GameCanvas.gameVars;
        final int fork = firstFork();
        // Positions are stored in units of 50: a start short of 20 and a length byte of 4 give
        // start 1000 and end 1200.
        final int start = (Integer) call("readShort", fork + 1) * 50;
        final int end = start + (canvas.header[fork + 3] & 0xff) * 50;
        canvas.lastPathIndex = -1;
        g[29] = -1;
        // Starting a walk at the fork's start enters it: exactly one of rhythm or balance mode is
        // set, and gameVars[29] names which.
        call("startWalk", start, 0, true);
        assertEquals(fork, canvas.lastPathIndex);
        assertTrue(canvas.rhythmMode != canvas.balanceMode);
        assertEquals(canvas.rhythmMode ? 1 : 2, g[29]);
        assertEquals(start, g[30]);
        // A balanced ride to the fork's end is graded perfect and raises the multiplier.
        canvas.activeEventIndex = fork;
        canvas.rhythmMode = false;
        canvas.balanceMode = true;
        g[36] = 0;
        g[19] = 1;
        g[9] = 0;
        final int landed = g[33];
        // A 50-unit step from 10 before the end crosses it, which grades the section.
        canvas.distance = end - 10;
        call("advanceRound", 50L, 1);
        assertEquals(landed + 1, g[33]);
        // The multiplier in gameVars[19] goes from 1 to 2 and the landed count in gameVars[33]
        // rises by one.
        assertEquals(2, g[19]);
        assertEquals(canvas.cachedTexts[29], canvas.textLines[11][0]);
        // A fall at the edge is a miss: the multiplier goes back to 1.
        canvas.lastPathIndex = fork;
        canvas.balanceMode = true;
        g[36] = 65536;
        canvas.distance = end - 10;
        call("advanceRound", 50L, 1);
        assertEquals(1, g[19]);
        assertEquals(canvas.cachedTexts[33], canvas.textLines[11][0]);
        // An animation of bound mode 1 plays forward, then mirrored back: three quarters in is the
        // pose half way through.
        synchronized (canvas) {
            final int flags = canvas.segmentDefs[canvas.segmentDefOffsets[0]];
            // The low four bits of the first segment definition set the bound mode; mode 2 is used
            // here at 32767, just under half of 65536.
            canvas.segmentDefs[canvas.segmentDefOffsets[0]] = (byte) (flags & ~0xf | 2);
            call("updatePhysics", 3, 32767, false);
            final int[] half = canvas.motionData.clone();
            canvas.segmentDefs[canvas.segmentDefOffsets[0]] = (byte) (flags & ~0xf | 1);
            // Mode 1 at 49152, three quarters of 65536, must give the half-way pose; the original
            // flags are put back afterwards.
            call("updatePhysics", 3, 49152, false);
            canvas.segmentDefs[canvas.segmentDefOffsets[0]] = (byte) flags;
            assertTrue(java.util.Arrays.equals(half, canvas.motionData));
        }
    }

    @Test
    public void x_aResultThatClearsAPageAndTheCodesShowTheUnlockScreens() throws Exception {
        final int[] g = GameCanvas.gameVars;
        for (int cell = 0; cell < 12; cell++) {
            // Cells 0 to 10 at grade 2 and cell 11 at 5, so a finished race on cell 11 clears the
            // page.
            canvas.cellData[2 + cell * 3] = cell < 11 ? 2 : 5;
        }
        g[18] = 11;
        canvas.distance = canvas.finishDistance;
        g[22] = 0;
        // The command is issued directly rather than through keys; the results screen follows.
        call("handleCommand", 1073741831);
        waitFor("the results", () -> canvas.screenCode == 388 && canvas.lastResult == 0x20002000 && canvas.baseY == -1);
        // The results offer going forward but not back.
        assertTrue(canvas.canGoForward && !canvas.canGoBack);
        press(SELECT);
        waitFor("the summary", () -> canvas.screenCode == 328);
        press(SELECT);
        // Select on the summary shows the second page's unlock screen, 116, before the grid.
        waitFor("the second page's unlock screen", () -> canvas.screenCode == 116);
        press(SELECT);
        waitFor("the grid", () -> canvas.screenCode == 280 && canvas.baseY == -1);
        press(LEFT_SOFT);
        waitFor("the main menu", () -> canvas.screenCode == 440 && canvas.baseY == -1);
        // This code on the main menu shows the bonus's unlock screen, 132.
        type("86692");
        waitFor("the bonus's unlock screen", () -> canvas.screenCode == 132);
        press(SELECT);
        waitFor("the main menu", () -> canvas.screenCode == 440 && canvas.baseY == -1);
    }

    @Test
    public void y_theRecordKeepsProgressAndAForeignOneStartsAfresh() throws Exception {
        final int level = canvas.currentLevel;
        // A large value, a negative one and entry 71 check that the record round-trips them.
        canvas.cellData[0] = 123456;
        canvas.cellData[4] = -7;
        canvas.cellData[71] = 2;
        // saveState writes record 0; the fields are then zeroed so loadState must restore them
        // from the record alone.
        call("saveState");
        canvas.cellData[0] = 0;
        canvas.cellData[4] = 0;
        canvas.cellData[71] = 0;
        canvas.currentLevel = 0;
        call("loadState");
        assertEquals(level, canvas.currentLevel);
        assertEquals(123456, canvas.cellData[0]);
        assertEquals(-7, canvas.cellData[4]);
        assertEquals(2, canvas.cellData[71]);
        // Another format, a short record and no record at all each start afresh.
        byte[][] rejects = {{1, 0, 1, 1, 0, 0, 0, 9}, {2, 3, 1}, null};
        // Each reject must reset to the defaults: level -1, cellData[0] 599999, cellData[71] 5, no
        // save and no bonus.
        for (byte[] record : rejects) {
            if (record != null) {
                loader.writeRecord(0, record, true);
            } else {
                // With the store deleted readRecord finds none and returns null.
                javax.microedition.rms.RecordStore.deleteRecordStore("record0");
            }
            canvas.cellData[0] = 0;
            call("loadState");
            assertEquals(-1, canvas.currentLevel);
            assertEquals(599999, canvas.cellData[0]);
            assertEquals(5, canvas.cellData[71]);
            assertTrue(!canvas.hasSave && !canvas.bonusReady);
        }
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        // Entry 7, Exit, ends the MIDlet, and the emulator then no longer reports loader as
        // current.
        choose(7);
        waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != loader);
    }
}
