/*
 * Runs the game as a MIDlet and loads everything it needs from the JAR and the record stores.
 * startApp draws a bitmap font from the phone's bold proportional font, restores the five settings
 * from record 1, then builds a GameCanvas, shows it and starts its loop; destroyApp stops that
 * loop and its players. The static loaders turn resource files into int, byte or short arrays,
 * images and banked sounds. loadStrings fills the text table that getText reads. setSetting writes
 * each settings change straight back to record 1 through writeRecord, so the next start sees it.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet, and the one resource class: numbered resources, texts, the font tables, settings
 * and records.
 *
 * Numbered resources are text files of integers ("/82.txt"), with '#' starting a comment; images
 * are PNG files ("/40.png"); sounds are named by resourceName with one of
 * GameCanvas.fileExtensions. A language file ("/en.txt") holds one "id=text" line per text, with
 * "\n" standing for a line break.
 */
public final class DataLoader extends MIDlet {

    // One font, drawn at start from the phone's own font. Per font: its characters, their widths
    // (entry 0 for a character the font lacks), its height, and a row of fontInfo whose entry 7 is
    // the glyph image set; per image set: the glyph images and an x, y offset per glyph.
    public static String[] fontChars;
    /**
     * Indexed by font, then by position in fontChars plus one, so entry 0 can stand for a missing
     * character; with the 190 characters drawn by buildFont the row has 191 entries.
     */
    public static int[][] fontWidths;
    public static int[] fontHeights;
    public static int[] fontInfo;
    public static int[] fontOffsets;
    public static Image[][] fontImages;
    public static int[][] glyphOffsets;

    // Tracks (kind 0) play while setting 1 (sound) is on, other sounds while setting 2 (effects) is.
    public boolean soundOn;
    public boolean effectsOn;

    /**
     * Shared by every randomInt call and seeded by the no-argument constructor.
     */
    private static final Random random = new Random();
    /**
     * Bank directory used by loadBankedSound; it stays 0 until selectBank changes it.
     */
    private static int bank;
    /**
     * Kind byte of the last sound loadBankedSound returned; a missing or empty bank file leaves it
     * unchanged.
     */
    private static int lastKind;

    /**
     * Index 1 switches sound, index 2 effects, and index 4 is the volume passed to the canvas; the
     * others are only read back through getSetting. Each value is kept in one byte of record 1, so
     * it comes back in the range -128 to 127.
     */
    private final int[] settings = {0, 1, 1, 0, 100};
    /**
     * Null until loadStrings succeeds, which getText treats as having no text at all.
     */
    private String[] strings;
    private GameCanvas canvas;

    protected void startApp() {
        // A second startApp, such as after a pause, finds the canvas already built and keeps the
        // running game.
        if (canvas != null) {
            return;
        }
        // The font tables are filled before the canvas is constructed, so they exist by the time
        // it runs.
        buildFont();
        byte[] kept = readRecord(1);
        // A missing record leaves every default; a shorter one overwrites only its first entries,
        // and bytes past the fifth are ignored.
        for (int i = 0; kept != null && i < kept.length && i < settings.length; i++) {
            settings[i] = kept[i];
        }
        // Derived here and again in setSetting from settings 1 and 2.
        soundOn = settings[1] != 0;
        effectsOn = settings[2] != 0;
        try {
            canvas = new GameCanvas(this);
        } catch (Exception e) {
            // Constructor failures, checked or not, surface as an unchecked exception carrying the
            // original's text, since this override declares no checked exceptions.
            throw new RuntimeException(e.toString());
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startLoop();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            // The loop is stopped before the players are released, and both happen before
            // notifyDestroyed tells the platform the MIDlet is done.
            canvas.stopLoop();
            canvas.releaseAllPlayers();
        }
        notifyDestroyed();
    }

    /**
     * Renders each character of one phone font into its own alpha-masked white image and records
     * its width, so text can later be drawn from fontImages. The glyph offsets and fontInfo stay
     * all zero, which makes image set 0 the font's set.
     */
    private static void buildFont() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        StringBuffer chars = new StringBuffer();
        for (char c = 32; c < 256; c++) {
            // Keeps 32 to 126 and 161 to 255, skipping DEL, the C1 control range and the
            // non-breaking space: 95 + 95 = 190 characters.
            if (c < 127 || c > 160) {
                chars.append(c);
            }
        }
        int count = chars.length();
        int height = font.getHeight();
        fontChars = new String[] {chars.toString()};
        fontWidths = new int[][] {new int[count + 1]};
        fontHeights = new int[] {height};
        fontInfo = new int[8];
        fontOffsets = new int[1];
        fontImages = new Image[][] {new Image[count]};
        glyphOffsets = new int[][] {new int[count << 1]};
        // The missing-character slot gets the width of a space.
        fontWidths[0][0] = font.charWidth(' ');
        for (int i = 0; i < count; i++) {
            char c = chars.charAt(i);
            // The image needs at least one pixel of width, while the width table keeps the font's
            // own value, which may be 0.
            int width = Math.max(1, font.charWidth(c));
            fontWidths[0][i + 1] = font.charWidth(c);
            // White glyphs: drawn white on black, then the red channel becomes the alpha.
            Image image = Image.createImage(width, height);
            Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(0xffffff);
            g.setFont(font);
            g.drawChar(c, 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] rgb = new int[width * height];
            image.getRGB(rgb, 0, width, 0, 0, width, height);
            for (int p = 0; p < rgb.length; p++) {
                // For example 0xffffff becomes 0xffffffff, opaque white, and 0x000000 becomes
                // 0x00ffffff, fully transparent; grey edge pixels give partial alpha.
                rgb[p] = (rgb[p] & 0xff0000) << 8 | 0xffffff;
            }
            // processAlpha set to true makes createRGBImage honour the alpha byte built above.
            fontImages[0][i] = Image.createRGBImage(rgb, width, height, true);
        }
    }

    /**
     * Returns null both for a missing resource and for any read error, so callers cannot tell the
     * two apart.
     */
    public static byte[] readBytes(String name) {
        try {
            InputStream in = DataLoader.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read reports the end of the stream with -1.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static String resourceName(int id, String extension) {
        return "/" + id + extension;
    }

    /**
     * Parses every decimal integer in the file in order; any byte other than a digit or '-' ends a
     * number, and '#' hides the rest of its line. For the text 12 -7 # 99, a newline, then 3, the
     * result is {12, -7, 3}.
     */
    private static int[] loadNumbers(int id) {
        byte[] text = readBytes(resourceName(id, ".txt"));
        if (text == null) {
            // Unlike readBytes, a missing numbered resource is fatal.
            throw new RuntimeException("missing resource " + id);
        }
        Vector numbers = new Vector();
        int value = 0;
        int sign = 0;
        boolean comment = false;
        for (int i = 0; i <= text.length; i++) {
            // One extra pass past the end feeds a newline, so a number running up to the end of
            // the file is still stored.
            int c = i < text.length ? text[i] : '\n';
            if (c == '#') {
                comment = true;
            } else if (c == '\n') {
                comment = false;
            }
            if (!comment && (c == '-' || c >= '0' && c <= '9')) {
                // sign 0 means no number is in progress; the first digit or '-' starts one at
                // value 0.
                if (sign == 0) {
                    sign = 1;
                    value = 0;
                }
                if (c == '-') {
                    sign = -1;
                } else {
                    value = value * 10 + c - '0';
                }
            } else if (sign != 0) {
                // Any separator, including '#' and the newline, ends the pending number.
                numbers.addElement(new Integer(sign * value));
                sign = 0;
            }
        }
        int[] result = new int[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) numbers.elementAt(i)).intValue();
        }
        return result;
    }

    public static int[] loadIntTable(int id) {
        return loadNumbers(id);
    }

    public static int[] readLayout(int id) {
        return loadNumbers(id);
    }

    public static byte[] loadBytes(int id) {
        int[] numbers = loadNumbers(id);
        byte[] result = new byte[numbers.length];
        for (int i = 0; i < result.length; i++) {
            // Keeps only the low 8 bits: 200 is stored as -56.
            result[i] = (byte) numbers[i];
        }
        return result;
    }

    public static short[] loadShorts(int id) {
        int[] numbers = loadNumbers(id);
        short[] result = new short[numbers.length];
        for (int i = 0; i < result.length; i++) {
            // Keeps only the low 16 bits: 70000 is stored as 4464.
            result[i] = (short) numbers[i];
        }
        return result;
    }

    public static Image loadImage(int id) throws java.io.IOException {
        // Image.createImage throws IOException for a missing or unreadable PNG rather than
        // returning null.
        return Image.createImage(resourceName(id, ".png"));
    }

    /** Sounds may also come packed in a bank: "/bank1/60" holds the kind byte, then the sound. */
    public static void selectBank(int number) {
        bank = number;
    }

    public static byte[] loadBankedSound(int id) {
        // resourceName with an empty extension gives "/" plus the id, appended after the bank
        // directory.
        byte[] packed = readBytes("/bank" + bank + resourceName(id, ""));
        // An empty file has no kind byte, so it counts as missing.
        if (packed == null || packed.length == 0) {
            return null;
        }
        lastKind = packed[0];
        // A 1001-byte file yields a 1000-byte sound, the kind byte dropped.
        byte[] sound = new byte[packed.length - 1];
        System.arraycopy(packed, 1, sound, 0, sound.length);
        return sound;
    }

    /** The kind of the sound loadBankedSound gave last: 3 plus its GameCanvas.mimeTypes index. */
    public static int lastSoundKind() {
        return lastKind;
    }

    public static int randomInt(int bound) {
        // bound must be positive; the result lies from 0 to bound - 1.
        return random.nextInt(bound);
    }

    /**
     * Two passes: the first finds the highest id to size the table, the second fills it, so ids
     * absent from the file stay null. For a file whose only line is 3=Hi\nthere, with a literal
     * backslash and n, the table gets four entries and entry 3 is Hi, a line break, there.
     */
    public void loadStrings(String file) {
        String text;
        try {
            text = new String(readBytes("/" + file + ".txt"), "UTF-8");
        } catch (Exception e) {
            // A missing file makes readBytes return null, the String constructor then throws, and
            // the previous table is kept.
            return;
        }
        Vector lines = new Vector();
        int size = 0;
        for (int start = 0, end; start < text.length(); start = end + 1) {
            if ((end = text.indexOf('\n', start)) == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int split = line.indexOf('=');
            // Lines without '=' or starting with '=' have no id and are skipped in both passes.
            if (split > 0) {
                lines.addElement(line);
                size = Math.max(size, Integer.parseInt(line.substring(0, split).trim()) + 1);
            }
        }
        String[] loaded = new String[size];
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int split = line.indexOf('=');
            // trim also drops a trailing carriage return left by CRLF line ends.
            StringBuffer value = new StringBuffer(line.substring(split + 1).trim());
            // Replaces each two-character backslash-n pair with one newline, searching again from
            // the start after every replacement.
            for (int at; (at = value.toString().indexOf("\\n")) != -1; ) {
                value.delete(at, at + 2).insert(at, '\n');
            }
            loaded[Integer.parseInt(line.substring(0, split).trim())] = value.toString();
        }
        // The new table replaces the old one only once fully built.
        strings = loaded;
    }

    public String getText(int id) {
        // Out-of-range ids and ids the file had no line for both give null.
        return strings == null || id < 0 || id >= strings.length ? null : strings[id];
    }

    public int getSetting(int option) {
        // option must be 0 to 4, or the array access throws.
        return settings[option];
    }

    public int toggledSetting(int option) {
        // Gives the value a toggle would set without storing it; any non-zero value toggles to 0.
        return settings[option] == 0 ? 1 : 0;
    }

    public void setSetting(int option, int value) {
        settings[option] = value;
        // Both flags are refreshed whatever option changed.
        soundOn = settings[1] != 0;
        effectsOn = settings[2] != 0;
        // Volume changes reach the canvas at once; before startApp has built it there is no canvas
        // to tell.
        if (option == 4 && canvas != null) {
            canvas.setSoundVolume(value);
        }
        byte[] kept = new byte[settings.length];
        for (int i = 0; i < kept.length; i++) {
            kept[i] = (byte) settings[i];
        }
        // replace is true, so an existing record 1 is overwritten each time.
        writeRecord(1, kept, true);
    }

    /** Record id lives in its own record store, "record" + id, as that store's first record. */
    public void writeRecord(int id, byte[] data, boolean replace) {
        // Any RMS failure is caught and dropped, so the caller gets no sign that nothing was
        // written.
        try {
            RecordStore store = RecordStore.openRecordStore("record" + id, true);
            // A store without records gets one added; otherwise record 1 is overwritten only when
            // replace is true.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else if (replace) {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public byte[] readRecord(int id) {
        try {
            // create is false, so a store that was never written throws and the method returns
            // null.
            RecordStore store = RecordStore.openRecordStore("record" + id, false);
            // Only record 1 is read, the one record writeRecord keeps per store.
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
