/*
 * Runs the game's single canvas. A loop in run() reads one buffered key per pass and routes it by
 * screenState to the menu, slot, stage, arena, quiz or score objects, then updates the active one.
 * On a state change it frees the old state's resources, then plays one queued sound request,
 * paints through an offscreen buffer and sleeps out the frame. hideNotify, showNotify and
 * keyPressed arrive on the system thread and only set flags (isHidden, hidden, resumeTime,
 * pressedKey) that the loop reads on its next pass. Static helpers load PNGs from packed .bin
 * archives, optionally swapping the PLTE palette and recomputing its CRC, and strings come from
 * /es-co.bin. The constructor must run before run() because it sets midlet, the fonts, the sound
 * players and the panel objects.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * category0Answers, category1Questions and the other tables used below are read unqualified, so
 * they come from GameScreen3 or Constants.
 */
final class GameScreen2 extends GameScreen3 implements Runnable, Constants {
    public static boolean enabled = false;
    /**
     * Static so the static loaders below can reach resources through midlet.getClass(); the
     * constructor sets it first, and loadSprite, readPalette and loadStrings need it set.
     */
    static Godfather midlet;
    /**
     * Offscreen frame created in state 17; when present, renderFrame draws the state into it and
     * copies it to the canvas, otherwise it draws straight to the canvas graphics.
     */
    private Image backBuffer;
    /**
     * Loop flag for run(); clearing it (FIRE on the altText prompt) ends the loop, which then
     * stops sound and destroys the MIDlet.
     */
    boolean running;
    /**
     * Set by showNotify when the canvas comes back; the next loop pass runs the resume handling
     * and clears it. While it is true renderFrame draws no scene.
     */
    private boolean hidden;
    /**
     * Set by prepareResultText and cleared when a round actually starts; while it is true, leaving
     * the pause menu does not restart the timer.
     */
    boolean resultPending;
    /**
     * Written by hideNotify and showNotify on the system event thread and read by the loop, hence
     * volatile; while it is true the loop only counts frames.
     */
    static volatile boolean isHidden;
    /**
     * Picks strings 203 and 202 instead of 4 and 3 on the state 3, menu.state 1 screen; when set,
     * FIRE there ends the application instead of returning to the menu.
     */
    boolean altText;

    Random random;
    /**
     * Source of the corner icons drawn by drawHud and drawHudPair.
     */
    Animation spriteSheet;

    /**
     * Fixed to 128 at the start of run() and again in state 17; many draw calls also hard-code 128
     * and 160, so these must stay in step with them.
     */
    int screenWidth;

    int screenHeight;

    private int titleY;

    /**
     * Shared by the splash states 19, 16 and 0; each loads its own image only while this is null,
     * which is why 19 and 16 clear it before moving on.
     */
    private Image splashImage;


    /**
     * Drawn only in state 0, at the top-right corner.
     */
    private Image cornerImage;

    Image overlayImage;

    /**
     * Loaded lazily in state 3 while the menu is in state 1, and cleared when the arena is
     * released.
     */
    Image menuImage;

    /**
     * Entry 4 of /25.bin, drawn at the bottom of the result box; drawResultScreen reloads it if it
     * is null.
     */
    Image bannerImage;

    /**
     * Filled at different times: 1 and 3 in the constructor, 2 when state 19 first updates and 0
     * when state 16 first updates, so drawing with fonts[0] or fonts[2] before those states would
     * hit an empty slot.
     */
    BitmapFont[] fonts = new BitmapFont[4];
    /**
     * Incremented once per loop pass.
     */
    int frameCounter;


    /**
     * Index of the base string used by prepareResultText; the value 5 takes its own branch there,
     * and the hard quiz sets it to -1 after scoring.
     */
    int messageKey;

    /**
     * Selects the key, update and draw branches. Values used here: 17 start-up, 19, 16 and 0
     * splash screens, 1 mode launcher, 2 menu, 3 pause or prompt menu, 4 and 7 SlotGameScreen, 9
     * and 13 SlotGameScreen then GameScene, 10 arena (GameScreen), 11 and 14 QuizScreen, 15 score
     * panel.
     */
    int screenState;

    int returnState;

    /**
     * Set to 2 while paused and restored from savedMusicState on resume; a value of 2 is one of
     * the three conditions under which run() skips the repaint.
     */
    int musicState;

    /**
     * The state at the end of the last pass. run() updates a state only when this equals
     * screenState, and on a change calls releaseScreen, which frees whatever this value's state
     * held.
     */
    int previousState;

    /**
     * Set when play is interrupted into state 3; while set, a state change does not call
     * releaseScreen, so the paused scene survives the detour.
     */
    static boolean paused;

    /**
     * State to return to from the pause menu; also copied into previousState when quitting to the
     * menu so that releaseScreen frees the paused scene.
     */
    int savedState;

    /**
     * Set when a run ends; in stage state 6 it sends FIRE to the hard quiz (state 14), or to the
     * score panel when lastKey is 4. Cleared whenever state 1 launches a mode.
     */
    boolean gameOver;

    /**
     * When set during states 9 or 13, the next update replaces the SlotGameScreen with a
     * GameScene; until then stage key handling is skipped and the loading indicator is not ended.
     */
    boolean transitionPending;

    int subState;

    /**
     * Used as an index into saveData.hintUsed, LevelTables.hardPoints and strings[333 + lastKey];
     * set to -1 in the constructor and when leaving the score panel.
     */
    int lastKey;


    /**
     * Filled by loadStrings; entry 294 gets the MIDlet version spliced in by the constructor.
     */
    String[] strings = new String[339];

    /**
     * strings[295] wrapped to 116 px, shown under the logo in state 16.
     */
    private String loadingText;

    /**
     * Top of the logo-plus-text block in state 16, computed so the block sits vertically centred.
     */
    private int logoTextY;

    /**
     * One-slot key buffer: keyPressed overwrites it, so only the last key before a pass is seen,
     * and run() clears it every pass.
     */
    int pressedKey;

    /**
     * Time at which the current splash state moves on; set when that state loads its image.
     */
    private long splashDeadline;


    /**
     * Target milliseconds per pass; run() sleeps away whatever the pass did not use. It is 100 in
     * the menus and 50 in several modes.
     */
    long frameDelay;


    /**
     * -1 means keys are handled; any other value blocks key handling until a pass starts after
     * that time. showNotify sets it 10 ms ahead and the soft-key branch sets it to the current
     * time.
     */
    long resumeTime;


    /**
     * Loaded in the constructor; flags[0] gates restarting music after a hide, and hintUsed feeds
     * the score panel's newRecord flag.
     */
    static SaveStore saveData;


    /**
     * musicState as it was when play was paused.
     */
    int savedMusicState;

    /**
     * Set in state 3 while the menu is in state 1, by any key or by that state's update; with
     * paused set, it lets the back keys return straight to savedState.
     */
    private boolean pendingDismiss;

    /**
     * True only when MG_Impl is "static"; reset by every loadMoreGames call.
     */
    public static boolean staticMode;

    /**
     * Score-band text built by prepareResultText; for the arena it is drawn below the legend,
     * otherwise it is folded into resultText.
     */
    private String resultDetail;

    /**
     * run() starts and stops it through running and re-bases it through lastTickMillis, which is
     * set to -1 around a hide.
     */
    TimerPanel timer;

    MenuScreen menu;

     MusicPlayer sound;

     /**
      * Created on entering state 11 or 14 and released by releaseScreen when that state is left.
      */
     QuizScreen itemScreen;

    /**
     * Scene for state 10; releaseScreen clears its images and then drops it.
     */
    private GameScreen arenaScene;

    ScorePanel scoreScreen;

    /**
     * Used by states 4, 7, 9 and 13; in 9 and 13 it is replaced by stageScene once
     * transitionPending is handled.
     */
    SlotGameScreen battleScene;

    /**
     * Created for states 9 and 13 when transitionPending is handled, and released with those
     * states.
     */
    GameScene stageScene;

     Stack history;

    /**
     * Per filled slot, two flags that loadMoreGames derives from the MG_Impl mode and the slot's
     * MG_CATURI_ property.
     */
    public static boolean[][] catEnabled;

    /**
     * True for a slot when its MG_BUYURI_ property is non-empty and MG_Impl is wap or wapstatic.
     */
    public static boolean[] buyEnabled;

    /**
     * Per slot: [0] the trimmed MG_BUYURI_ value and [1] the trimmed MG_CATURI_ value, each null
     * when the property is missing.
     */
    public static String[][] moreGamesUrls;

    /**
     * Number of recognised products; 0 when MG_Impl is missing or unknown, or when parsing throws.
     */
    public static int moreGamesCount;

    /**
     * Indexed by list position, not by slot: 0, 1 or 2 for TET, SIM and SMC, and -1 for any other
     * token.
     */
    public static int[] moreGamesTypes;



    /**
     * When the current hold on the result text ends; 4500 ms after each reset.
     */
    private long resultDeadline;

    /**
     * True while the result text is held still, false while scroller glides.
     */
    private boolean scrollingResult;

    /**
     * Vertical scroll position of the result text, read as y >> 8.
     */
    private Motion scroller;

    private String resultText;

    /**
     * Pixel height of all result content, including the arena legend and detail when present.
     */
    private int resultHeight;

    /**
     * False while the loading indicator runs: keys are dropped and renderFrame draws the dots
     * instead of the scene. run() sets it back at the end of the pass unless transitionPending is
     * set.
     */
    private boolean textDone;

    /**
     * Dot steps since the last reset; after maxDots steps the text restarts from strings[316].
     */
    private int dotCount;

    private int maxDots;

    /**
     * Earliest time for the next dot step.
     */
    private long textNextTime;

    /**
     * Earliest time renderFrame redraws the dots.
     */
    private long dotNextTime;

    /**
     * Text currently shown by the loading indicator.
     */
    private String dotsText;

    /**
     * Loads /<id>.png. It runs a GC first to free heap for decoding, and returns null if the
     * resource can't be read.
     */
    public static Image loadPng(int id) {
        Image image = null;
        System.gc();
        try {
            System.out.println("Creating image /" + id + ".png");
            // Only IOException is caught here; any other exception reaches the caller.
            image = Image.createImage("/" + id + ".png");
        } catch (IOException e) {
            System.out.println("Error creating image " + e.getMessage() + "/" + id + ".png");
        }
        return image;
    }

    // Lee el PNG guardado en la entrada entry del archivo /archive.bin;
    // si se pasa una paleta, sustituye la del PNG antes de decodificarlo.
    public static Image loadSprite(int entry, int archive) {
        return loadSprite(entry, archive, null);
    }

    public static Image loadSprite(int entry, int archive, int[] palette) {
        try {
            InputStream in = midlet.getClass().getResourceAsStream("/" + archive + ".bin");
            // Any exception, including a missing archive whose null stream fails on the first
            // read, makes this return null.
            DataInputStream dataInputStream;
            (dataInputStream = new DataInputStream(in)).readUnsignedShort();
            // Cada entrada de la tabla ocupa 3 bytes (desplazamiento de 24 bits).
            dataInputStream.skipBytes(entry * 3);
            // start and end are absolute byte offsets of this entry and the next one, so end -
            // start is this entry's length.
            int start = dataInputStream.readUnsignedShort() << 8 | dataInputStream.readUnsignedByte();
            int end = dataInputStream.readUnsignedShort() << 8 | dataInputStream.readUnsignedByte();
            // By now the stream has consumed 2 + entry*3 + 6 bytes, so this skip lands on start.
            // Example: entry 1 with start 100 has read 11 bytes and skips 89.
            dataInputStream.skipBytes(start - (2 + entry * 3 + 6));
            byte[] png = new byte[end - start];
            dataInputStream.readFully(png);
            dataInputStream.close();
            System.gc();
            // An empty palette is treated like null and the PNG is decoded unchanged.
            if (palette == null || palette.length <= 0) {
                return buildPng(png);
            }
            // Every palette entry is written, starting at colour index 0.
            return recolorPng(png, palette, 0, palette.length);
        } catch (Exception e) {
            System.out.println("createImage error " + e.getMessage() + "/" + archive + ".bin");
            return null;
        }
    }

    // Sobrescribe las primeras n entradas del chunk PLTE con los colores dados
    // y reconstruye el PNG.
    public static Image recolorPng(byte[] b, int[] colors, int off, int n) {
        // The caller must pass at least n colours and a PNG whose palette has at least n entries.
        int plte = 0;
        int last = b.length - 4;
        for (int i = 0; i < last; i++) {
            // This is the same PLTE search as in buildPng. plte ends up at the chunk's length field.
            if (b[i] == 0x50 && b[i + 1] == 0x4C && b[i + 2] == 0x54 && b[i + 3] == 0x45) {
                plte = i - 4;
                break;
            }
        }
        // data skips the chunk's 4-byte length and 4-byte type fields.
        int data = plte + 8;
        for (int c = 0; c < n; c++) {
            // Each palette entry is 3 bytes R, G, B; colour 0x112233 at entry c becomes bytes
            // 0x11, 0x22, 0x33 at data + 3c.
            int i = data + 3 * c;
            int rgb = colors[c];
            b[i++] = (byte) (rgb >> 16);
            b[i++] = (byte) (rgb >> 8);
            b[i] = (byte) rgb;
        }
        // The bytes are changed in place, so the caller's array keeps the new palette; buildPng
        // then rewrites the CRC.
        return buildPng(b);
    }

    /**
     * CRC-32 lookup table, built on the first buildPng call that finds a palette and kept for
     * later calls.
     */
    private static int[] crcTable = null;

    // Recalcula el CRC del chunk PLTE (tipo + datos) y decodifica el PNG.
    private static Image buildPng(byte[] png) {
        try {
            // plte stays 0 when no PLTE type is found, and then no CRC is written.
            int plte = 0;
            int last = png.length - 4;
            int i;
            for (i = 0; i < last; i++) {
                if (png[i] == 0x50 && png[i + 1] == 0x4C && png[i + 2] == 0x54 && png[i + 3] == 0x45) {
                    plte = i - 4;
                    break;
                }
            }
            // The chunk length is a big-endian 32-bit value.
            int length = plte > 0
                ? ((png[plte] & 0xFF) << 24 | ((png[plte + 1] & 0xFF) << 16)
                   | ((png[plte + 2] & 0xFF) << 8) | (png[plte + 3] & 0xFF))
                : 0;
            if (plte > 0) {
                // i now points at the CRC field that follows the chunk's data.
                i = plte + 8 + length;
                // The CRC covers the 4 type bytes and the data but not the length field, so it
                // starts at plte+4 and runs length+4 bytes. Example: a 16-color palette has 48
                // data bytes, so 52 bytes are hashed.
                int off = plte + 4;
                int rem = length + 4;
                if (crcTable == null) {
                    crcTable = new int[256];
                    // Reflected CRC-32 table with polynomial 0xEDB88320, the CRC that PNG chunks
                    // use.
                    for (int n = 0; n < 256; n++) {
                        int c = n;
                        for (int k = 8; k > 0; k--) {
                            if ((c & 1) == 1) c = 0xEDB88320 ^ (c >>> 1);
                            else c = c >>> 1;
                        }
                        crcTable[n] = c;
                    }
                }
                // The CRC starts at all ones and is inverted at the end, as the PNG CRC requires.
                int crc = 0xFFFFFFFF;
                while (rem-- != 0) crc = crcTable[(crc ^ png[off++]) & 0xFF] ^ (crc >>> 8);
                crc = crc ^ 0xFFFFFFFF;
                // The CRC is stored big-endian.
                png[i++] = (byte)(crc >> 24);
                png[i++] = (byte)(crc >> 16);
                png[i++] = (byte)(crc >> 8);
                png[i] = (byte)crc;
            }
            // Decoding failures are caught below and reported as null.
            return Image.createImage(png, 0, png.length);
        }
        catch (Exception e)
        {
          System.out.println("PNG_createImage error 2! " + e);
        }
        return null;
    }

    /**
     * /6.bin is a run of palettes, each one a count byte followed by that many 3-byte RGB entries.
     * The loop skips the first index palettes. Example: reading palette 2 skips c0*3 and then
     * c1*3 bytes.
     */
    static int[] readPalette(int index) {
        try {
            InputStream in = midlet.getClass().getResourceAsStream("/6.bin");
            DataInputStream dataInputStream = new DataInputStream(in);
            for (int i = 0; i < index; i++) {
                dataInputStream.skipBytes(dataInputStream.readUnsignedByte() * 3);
            }
            // The count byte of the wanted palette sizes the array; asking past the last palette
            // runs off the stream and returns null.
            int[] colors = new int[dataInputStream.readUnsignedByte()];
            for (int c = 0; c < colors.length; c++) {
                // Packed as 0xRRGGBB, the form recolorPng writes back.
                colors[c] = dataInputStream.readUnsignedByte() << 16 | dataInputStream.readUnsignedByte() << 8 | dataInputStream.readUnsignedByte();
            }
            dataInputStream.close();
            return colors;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only when the Subscription_Enable application property is exactly "1"; a missing
     * property makes compareTo throw, which is caught and leaves false.
     */
    public static boolean isSubscriptionEnabled() {
        boolean result = false;
        try {
            String appProperty;
            if ((appProperty = midlet.getAppProperty("Subscription_Enable")).compareTo("1") == 0) {
                result = true;
            }
        } catch (Exception localException) {
        }
        return result;
    }

    /**
     * Reads the MG_ application properties into the static more-games tables. MG_Impl picks the
     * mode: wapstatic sets buyOk and catOk, wap only buyOk, static only catOk plus staticMode; a
     * missing or other value leaves moreGamesCount at 0 and the arrays as they were.
     */
    public static void loadMoreGames() {
        staticMode = false;
        try {
            String appProperty;
            if ((appProperty = midlet.getAppProperty("MG_Impl")) == null) {
                moreGamesCount = 0;
                return;
            }
            boolean buyOk = false, catOk = false;
            if (appProperty.compareTo("wapstatic") == 0) {
                buyOk = true;
                catOk = true;
            } else if (appProperty.compareTo("wap") == 0) {
                buyOk = true;
                catOk = false;
            } else if (appProperty.compareTo("static") == 0) {
                buyOk = false;
                catOk = true;
                staticMode = true;
            } else {
                moreGamesCount = 0;
                return;
            }
            String products = midlet.getAppProperty("MG_PRODUCTS");
            moreGamesCount = 0;
            if (products != null) {
                // The count is commas plus one after trimming, so "TET,SIM" gives 2; unrecognised
                // tokens are subtracted again below.
                if ((products = products.trim()).length() > 0) {
                    moreGamesCount ++;
                    for (int i = 0; i < products.length(); i ++) {
                        if (products.charAt(i) == ',') {
                            moreGamesCount ++;
                        }
                    }
                }

                System.out.println("numMoreGames = " + moreGamesCount);

                if (moreGamesCount > 0) {
                    // The arrays are sized for every listed entry, but only the first
                    // moreGamesCount slots, indexed by slot, are filled.
                    moreGamesUrls = new String[moreGamesCount][2];

                    buyEnabled = new boolean[moreGamesCount];

                    catEnabled = new boolean[moreGamesCount][2];
                    moreGamesTypes = new int[moreGamesCount];
                    String uri, product;
                    // tokenStart is where the current token begins, slot the next slot for a
                    // recognized product, and position the place in the list.
                    for (int i = 0, tokenStart = 0, slot = 0, position = 0; i < products.length(); i ++) {
                        // A token ends at a comma or at the last character; in the second case
                        // substring(tokenStart) keeps that last character.
                        if ((products.charAt(i) == ',') || ((i + 1) == products.length())) {
                            if (products.charAt(i) == ',') {
                                product = products.substring(tokenStart, i);
                            } else {
                                product = products.substring(tokenStart);
                            }

                            System.out.println(product);
                            // Example: "TET,XYZ,SMC" counts 3, XYZ drops it to 2, moreGamesTypes
                            // becomes {0, -1, 2} by position, and TET and SMC fill slots 0 and 1.
                            if (product.compareTo("TET") == 0) {
                                moreGamesTypes[position] = 0;
                            } else if (product.compareTo("SIM") == 0) {
                                moreGamesTypes[position] = 1;
                            } else if (product.compareTo("SMC") == 0) {
                                moreGamesTypes[position] = 2;
                            } else {
                                // An unknown token uses up a position but no slot.
                                moreGamesTypes[position] = -1;
                                position ++;
                                moreGamesCount --;
                                tokenStart = i + 1;
                                continue;
                            }

                            position ++;
                            if ((uri = midlet.getAppProperty("MG_BUYURI_" + product)) != null) {
                                moreGamesUrls[slot][0] = uri.trim();
                            }
                            // Buying needs a non-empty buy URI and buyOk.
                            buyEnabled[slot] = (moreGamesUrls[slot][0] != null && moreGamesUrls[slot][0].length() > 0 && buyOk);
                            if ((uri = midlet.getAppProperty("MG_CATURI_" + product)) != null) {
                                moreGamesUrls[slot][1] = uri.trim();
                            }

                            // [0] is true whenever catOk is set, or with buyOk and a non-empty
                            // MG_CATURI_ value; [1] needs both buyOk and that value.
                            catEnabled[slot][0] = (catOk || (moreGamesUrls[slot][1] != null && moreGamesUrls[slot][1].length() > 0 && buyOk));
                            catEnabled[slot][1] = (buyOk && moreGamesUrls[slot][1] != null && moreGamesUrls[slot][1].length() > 0);
                            tokenStart = i + 1;
                            slot ++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while parsing leaves the count at 0, so callers read none of the arrays.
            moreGamesCount = 0;
        }
    }

    /**
     * Order matters: midlet must be set before SaveStore, readPalette, loadSprite and loadStrings
     * touch resources, and strings must be loaded before the version splice below.
     */
    GameScreen2(Godfather godfather)
    {
        midlet = godfather;
        this.sound = new MusicPlayer(this);
        (this.saveData = new SaveStore(this)).load();
        // Twelve MIDI players: index i holds track /(3 + i).mid, and a track that fails to load
        // stays null.
        this.sound.players = new Player[12];
        for (int i = 0; i < 12; i++)
        {
            int track = 3 + i;
            try
            {
                this.sound.players[i] = Manager.createPlayer(this.sound.getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
                this.sound.players[i].addPlayerListener(this.sound.listener);
            }
            catch (Exception e)
            {
                this.sound.players[i] = null;
            }
        }
        this.fonts[3] = new BitmapFont(2, 0);
        this.fonts[1] = new BitmapFont(3, 0, readPalette(3));
        this.frameCounter = 0;
        this.spriteSheet = new Animation(5, 7, 22);
        this.bannerImage = loadSprite(4, 25, null);
        // 17 is the start-up state whose update creates the back buffer and moves on to the first
        // splash.
        this.screenState = 17;
        loadStrings();
        // Replaces the first '%' in string 294 with the MIDlet-Version property; the string must
        // contain '%', since indexOf returning -1 would make substring throw.
        this.strings[294] = this.strings[294].substring(0, this.strings[294].indexOf('%')) + midlet.getAppProperty("MIDlet-Version") + this.strings[294].substring(this.strings[294].indexOf('%') + 1);
        this.menu = new MenuScreen(this);
        this.timer = new TimerPanel(this);
        this.scoreScreen = new ScorePanel(this);
        // Matching previousState to screenState lets the first pass run state 17's update instead
        // of treating it as a transition.
        this.previousState = this.screenState;
        this.random = new Random();
        this.history = new Stack();
        paused = false;
        this.running = true;
        isHidden = false;
        // -1 means key handling is not held back.
        this.resumeTime = -1L;
        // No loading indicator is running yet.
        this.textDone = true;
        this.resultPending = false;
        this.lastKey = -1;

    }

    /**
     * Paints screenState using objects that run() has prepared; the only state it changes is lazy
     * image loading and the result scroll inside drawResultScreen.
     */
    private void drawState(Graphics g)
    {
        switch (this.screenState)
        {
        case 0:
        case 16:
        case 19:
          // State 19 uses a white background, 16 and 0 black.
          if (this.screenState == 19) {
            g.setColor(16777215);
          }
          else {
            g.setColor(0);
          }
          g.fillRect(0, 0, this.screenWidth, this.screenHeight);
          if (this.screenState == 19)
          {
            if (this.splashImage != null)
            {
              // Anchor 3 centres the image, placed 6 px above the screen centre, with strings[293]
              // near the bottom.
              g.drawImage(this.splashImage, this.screenWidth >> 1, (this.screenHeight >> 1) - 6, 3);
              this.fonts[2].drawString(g, this.strings[293], 64, 154, 33);
            }
            return;
          }
          if (this.screenState == 16)
          {
            if (this.splashImage != null)
            {
              // Anchor 17 is top-centre; logoTextY puts logo and text together in the middle of
              // the screen.
              g.drawImage(this.splashImage, 64, this.logoTextY, 17);
              this.fonts[0].drawString(g, this.loadingText, 64, this.logoTextY + this.splashImage.getHeight() + 2, 17);
            }
            return;
          }
          // State 0 draws only once both images exist; its update loads them.
          if ((this.splashImage == null) || (this.cornerImage == null)) break;
          // Splash at the bottom-left (anchor 36) and corner image at the top-right (anchor 24).
          g.drawImage(this.splashImage, 0, this.screenHeight, 36);
          g.drawImage(this.cornerImage, this.screenWidth, 0, 24);

          break;
        case 2:
          g.setColor(0);
          this.menu.paint(g);
          break;
        case 3:
          // With the menu in state 1, state 3 draws its own prompt screen instead of the menu.
          if (this.menu.state == 1)
          {
            if (this.menuImage == null) {
              this.menuImage = loadSprite(4, 25, null);
            }
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            g.drawImage(this.menuImage, 64, 160, 33);
            String str = null;
            String pressOk;
            // altText chooses the title and message pair, and run() treats FIRE on this screen
            // differently for each.
            if (!this.altText)
            {
              this.fonts[0].drawString(g, this.strings[4], this.screenWidth >> 1, 6, 1);
              pressOk = this.strings[3];
            }
            else {
              this.fonts[0].drawString(g, this.strings[203], this.screenWidth >> 1, 6, 1);
              pressOk = this.strings[202];
            }
            drawHudPair(g, 3, 2);
            str = new String(this.fonts[2].wrapText(pressOk, this.screenWidth - 19));
            this.fonts[0].drawString(g, str, this.screenWidth >> 1, this.screenHeight >> 1, 3);
            return;
          }
          this.menu.paint(g);
          break;
        case 15:
          this.scoreScreen.paint(g);
          break;
        case 9:
        case 13:
          // Before the transition only battleScene exists and afterwards only stageScene, so each
          // is null-checked.
          if (this.battleScene != null) {
            this.battleScene.paint(g);
          }
          if (this.stageScene != null) {
            this.stageScene.paint(g);
          }

          break;

        case 4:
        case 7:
            if (this.battleScene != null) {
                this.battleScene.paint(g);
            }
            break;

        case 10:
            this.arenaScene.paint(g);
            break;

        case 11:
        case 14:
          QuizScreen quiz = this.itemScreen;
          // lastState 1 shows the scrolling result box with the corner icons; every other quiz
          // state draws the quiz background, the timer and the HUD icon.
          if (quiz.lastState == 1)
          {
            this.drawResultScreen(g);
            this.drawHudPair(g, 3, 1);
          }
          else
          {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // The hard quiz always uses image 0 and the normal quiz the current category's image;
            // anchor 40 pins it to the bottom-right corner.
            if (quiz.hard)
            {
              g.drawImage(quiz.images[0], 128, 160, 40);
            }
            else
            {
              g.drawImage(quiz.images[quiz.category], 128, 160, 40);
            }
            switch(quiz.lastState)
            {
            case 2:
              String question = new StringBuffer().append(this.strings[338]).append(Integer.toString(quiz.round)).toString();
              g.setColor(16777215);
              // Header bar to the right of the timer icon, one font line plus 2 px tall, showing
              // strings[338] followed by the round number.
              g.drawRect(this.timer.timerIcon.getWidth() + 2, 2, 128 - (this.timer.timerIcon.getWidth() + 2), this.fonts[0].lineHeight + 2);
              g.setColor(8060928);
              g.fillRect(this.timer.timerIcon.getWidth() + 2, 2, 128 - (this.timer.timerIcon.getWidth() + 2), this.fonts[0].lineHeight + 2);
              this.fonts[0].drawString(g, question, 122, 2, 24);

              this.fonts[0].drawString(g, quiz.questionText, 14, this.timer.timerIcon.getHeight() + 2 + 2, 0);
              // y tracks the next free line: below the timer icon and the question, then a 6 px
              // gap before the four choices.
              int y = 2 + this.timer.timerIcon.getHeight() + 2;
              y += this.fonts[0].measureHeight(quiz.questionText.toCharArray());
              y += 6;

              for (int i = 0; i < 4; i++)
              {
                // The choice under the cursor is drawn with fonts[1] and the others
                // with fonts[0].
                int font = i == quiz.cursor ? 1 : 0;
                int height = this.fonts[0].measureHeight(quiz.choiceTexts[i].toCharArray());
                this.fonts[font].drawString(g, quiz.choiceTexts[i], 14, y, 0);
                y += height;
              }
              break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
              g.setColor(16777215);
              g.drawRect(this.timer.timerIcon.getWidth() + 2, 2, 128 - (this.timer.timerIcon.getWidth() + 2), this.fonts[0].lineHeight + 2);
              g.setColor(8060928);
              g.fillRect(this.timer.timerIcon.getWidth() + 2, 2, 128 - (this.timer.timerIcon.getWidth() + 2), this.fonts[0].lineHeight + 2);
              // Outcome states show strings[animState] in the header and strings[soundCue] wrapped
              // to 80 px below it; both are string indices set by QuizScreen.
              this.fonts[0].drawString(g, this.strings[quiz.animState], 124, 4, 24);
              this.fonts[0].drawString(g, new String(this.fonts[0].wrapText(this.strings[quiz.soundCue], 80)), 12, 42, 0);
              break;
            }

            this.timer.paint(g);
            this.drawHud(g, 1, true);
          }
          break;
        }
    }

    /**
     * Frames are drawn from run() through getGraphics; flushGraphics shows that buffer through
     * the GameCanvas paint.
     */
    public final void paint(Graphics g){ super.paint(g); }

    /**
     * While the loading indicator runs it redraws only the dots, at most every 40 ms, and
     * otherwise draws nothing; when the indicator is off and the canvas is not marked hidden, it
     * draws the state through the back buffer.
     */
    private void renderFrame(Graphics g)
    {
        String str;
        if (!this.textDone)
        {
            if (this.dotNextTime < System.currentTimeMillis())
            {
                if (System.currentTimeMillis() > this.textNextTime)
                {
                    this.dotCount += 1;
                    if (this.dotCount >= this.maxDots)
                    {
                        this.dotsText = this.strings[316];
                        this.dotCount = 0;
                    }
                    else
                    {
                        str = this.dotsText;
                        this.dotsText = (str + " .");
                    }

                    this.textNextTime = (System.currentTimeMillis() + 40L);
                }
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                // x comes from the width of the base text, so added dots extend to the right
                // without moving it.
                this.fonts[0].drawString(g, this.dotsText, 64 - (this.fonts[0].measureWidth(this.strings[316]) >> 1), 80, 4);

                this.dotNextTime = (System.currentTimeMillis() + 40L);
                return;
            }
        }
        if (this.textDone)
        {
            if (!this.hidden)
            {
                // The clip is widened to the whole screen before the frame is copied.
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.backBuffer != null)
                {
                    Graphics localGraphics = this.backBuffer.getGraphics();
                    drawState(localGraphics);
                    g.drawImage(this.backBuffer, 0, 0, 20);
                }
                else
                {
                    drawState(g);
                }
            }
         }
    }

    /**
     * Draws one spriteSheet frame at a point 2 px in from the bottom-right corner.
     */
    public final void drawHud(Graphics g, int frame, boolean paramBoolean)
    {
        this.spriteSheet.paintFrame(g, this.screenWidth - 2, this.screenHeight - 2, frame, 0, 40);
    }

    /**
     * Draws two frames, one 2 px in from each bottom corner.
     */
    public final void drawHudPair(Graphics g, int leftFrame, int rightFrame)
    {
        this.spriteSheet.paintFrame(g, 2, this.screenHeight - 2, leftFrame, 0, 36);
        this.spriteSheet.paintFrame(g, this.screenWidth - 2, this.screenHeight - 2, rightFrame, 0, 40);
    }

    /**
     * Main loop. Each visible pass handles resuming after a hide, consumes the buffered key under
     * the current screenState, and runs that state's update if the state did not change. On a
     * change it frees the old state's resources, then plays at most one queued sound request,
     * repaints and sleeps to frameDelay. Leaving the loop stops sound and destroys the MIDlet.
     */
    public final void run()
    {
        this.screenWidth = 128;
        this.screenHeight = 160;
        while (this.running)
        {
            this.frameCounter += 1;
            if (!isHidden)
            {
                if (this.hidden)
                {
                    this.pressedKey = 0;
                    this.hidden = false;
                    this.menu.dirty = true;
                    if (this.timer != null) {
                        this.timer.lastTickMillis = -1L;
                    }
                    // Coming back during play (states 4 to 14) auto-pauses into state 3 with menu
                    // state 10 and the timer stopped. Otherwise, when not paused or a prompt
                    // dismissal is pending, and saveData.flags[0] is set, the looping current
                    // track is queued again.
                    if ((this.screenState >= 4) && (this.screenState <= 14))
                    {
                        if (!paused)
                        {
                            this.savedMusicState = this.musicState;
                            this.musicState = 2;
                            paused = true;
                            this.savedState = this.screenState;
                            this.screenState = 3;
                            this.timer.running = false;
                            this.menu.changeState(10, false);
                        }
                    }
                    else if ((!paused) || (this.pendingDismiss))
                    {
                        if ((saveData.flags[0])
                                && (this.sound.currentTrack > -1) && (this.sound.looping))
                        {
                            this.sound.enqueue(this.sound.currentTrack, this.sound.looping);
                        }
                    }

                }

                // frameStart is also passed to the update calls and used for the sleep at the end.
                long frameStart = System.currentTimeMillis();
                // Lifts the input hold once a pass starts after resumeTime.
                if ((this.resumeTime >= 0L) && (frameStart > this.resumeTime)) {
                    this.resumeTime = -1L;
                }
                keyInput:
                if ((this.textDone) && (this.resumeTime < 0L))
                {
                    int key = this.pressedKey;
                    // In state 0 these two codes are dropped without further handling.
                    if ((this.screenState == 0) && ((key == -6) || (key == 53)))
                    {
                        this.pressedKey = 0;
                    }
                    else
                    {
                        if (key != 0)
                        {
                            // Raw codes -7 and -11 (keyPressed keeps them raw unless they map to
                            // FIRE) drive pausing and menu navigation; afterwards the same key
                            // still reaches the switch below under the possibly changed
                            // screenState.
                            if ((key == -7) || (key == -11))
                            {
                                if (System.currentTimeMillis() < this.resumeTime)
                                {
                                    this.pressedKey = 0;
                                    break keyInput;
                                }
                                else
                                {
                                    // resumeTime is now non-negative, so key handling stays off
                                    // until a pass starts after this moment.
                                    this.resumeTime = System.currentTimeMillis();
                                    if (this.screenState == 2)
                                    {
                                        // In menu.state 1 this toggles the prompt: the first press
                                        // pauses into state 3 with altText set, and a press while
                                        // paused returns to savedState.
                                        if (this.menu.state == 1)
                                        {
                                            this.altText = true;
                                            if (!paused)
                                            {
                                                paused = true;
                                                this.savedState = this.screenState;
                                                this.screenState = 3;
                                            }
                                            else
                                            {
                                                this.altText = false;
                                                paused = false;
                                                this.screenState = this.savedState;
                                            }
                                        }
                                        else if (this.menu.state == 0)
                                        {
                                            // In menu.state 0 only -7 acts: it clears
                                            // saveData.flags[0], saves, and enters the menu; -11
                                            // is ignored.
                                            if (key != -11)
                                            {
                                                saveData.flags[0] = false;
                                                saveData.save();
                                                this.menu.enter();
                                            }
                                        }
                                        else if (this.menu.state == 2)
                                        {
                                            this.menu.changeState(1, false);
                                        }
                                        else
                                        {
                                            this.menu.popState();
                                        }
                                    }
                                    else if ((this.screenState < 15) && (this.screenState >= 3))
                                    {
                                        // The first press during play pauses: music stopped,
                                        // musicState parked at 2, timer stopped, and the menu
                                        // switched to state 10.
                                        if (!paused)
                                        {
                                            this.sound.stop();
                                            this.savedMusicState = this.musicState;
                                            this.musicState = 2;

                                            paused = true;
                                            this.savedState = this.screenState;
                                            this.screenState = 3;
                                            this.timer.running = false;


                                            this.menu.changeState(10, false);
                                        }
                                        else if (this.pendingDismiss)
                                        {
                                            // After the state 1 prompt was marked for dismissal,
                                            // the back key returns to savedState without restoring
                                            // musicState.
                                            this.menu.cursor = 0;
                                            this.pendingDismiss = false;
                                            this.timer.lastTickMillis = System.currentTimeMillis();
                                            this.altText = false;
                                            paused = false;
                                            this.screenState = this.savedState;

                                            if (this.battleScene != null)
                                            {
                                            }
                                        }
                                        else if (this.menu.state == 10)
                                        {
                                            // Leaving the pause menu resumes savedState and its
                                            // music. The timer restarts only when no quiz exists
                                            // or the quiz is asking a question (lastState 2) that
                                            // is not yet answered (ready false), and no result
                                            // text is pending.
                                            this.timer.lastTickMillis = System.currentTimeMillis();
                                            this.altText = false;
                                            paused = false;
                                            this.screenState = this.savedState;
                                            this.musicState = this.savedMusicState;
                                            boolean timerResumes = true;
                                            if ((this.itemScreen != null) && (this.itemScreen.lastState != 2)) {
                                                timerResumes = false;
                                            }
                                            if (this.resultPending) {
                                                timerResumes = false;
                                            }
                                            if ((this.itemScreen != null) && (this.itemScreen.ready)) {
                                                timerResumes = false;
                                            }
                                            if (timerResumes) {
                                                this.timer.running = true;
                                            }
                                            if (this.screenState == 15) {
                                                this.overlayImage = null;
                                            }
                                            // Stage state 2 gets looping track 3 again, the track
                                            // its start plays.
                                            if ((this.screenState == 9) && (this.stageScene != null) && (this.stageScene.state == 2))
                                            {
                                                this.sound.enqueue(3, true);
                                            }
                                            this.menu.release();
                                            System.gc();
                                        }
                                        else
                                        {
                                            this.menu.popState();
                                        }
                                    }
                                    else if ((this.screenState != 15) && (this.screenState > 0) && (this.screenState < 16))
                                    {
                                        // Of the states that can still reach this branch, only 1
                                        // lies in these bounds: it returns to the menu, resets
                                        // frameDelay and starts track 3.
                                        this.screenState = 2;
                                        this.frameDelay = 100L;
                                        paused = false;
                                        this.menu.changeState(this.menu.state, true);
                                        key = 0;
                                        this.pressedKey = 0;
                                        this.sound.enqueue(3, true);
                                    }
                                }
                            }
                            // Per-state key handling. Keys are MIDP game actions 1, 2, 5, 6 and 8
                            // (UP, LEFT, RIGHT, DOWN, FIRE) alongside raw digit codes 50, 52, 54,
                            // 56 and 53 for the keys 2, 4, 6, 8 and 5.
                            switch (this.screenState)
                            {
                            case 2:
                                this.menu.handleKey(key);
                                break;
                            case 3:
                                // On the prompt screen FIRE (-6, 8 or 53) either quits, when
                                // altText is set, or abandons the paused game and returns to the
                                // menu; every non-zero key, FIRE included, then sets
                                // pendingDismiss.
                                if (this.menu.state == 1)
                                {
                                    switch (key)
                                    {
                                        case -6:
                                        case 8:
                                        case 53:
                                            if (this.altText)
                                            {
                                                this.running = false;
                                            }
                                            else
                                            {
                                                this.frameDelay = 100L;
                                                if ((this.screenState >= 3) && (this.screenState <= 14))
                                                {
                                                    // previousState is pointed at the paused scene so
                                                    // that releaseScreen frees it rather than the menu.
                                                    this.previousState = this.savedState;
                                                    releaseScreen();
                                                }
                                                this.screenState = 2;
                                                this.previousState = this.screenState;
                                                // Both take the value 2 from screenState, so
                                                // musicState ends up at the same value used while
                                                // paused.
                                                this.musicState = this.screenState;
                                                paused = false;
                                                this.menu.changeState(this.menu.state, true);
                                                this.pressedKey = 0;
                                            }

                                        break;
                                    }
                                    this.pendingDismiss = true;
                                }
                                else
                                {
                                    this.menu.handleKey(key);
                                }
                                break;
                            case 4:
                            case 7:
                                // battleScene must be non-null in states 4 and 7; there is no
                                // check here.
                                this.battleScene.keyPressed(key);

                             break;

                            case 9:
                            case 13:
                            {
                                if (this.battleScene != null) {
                                    this.battleScene.keyPressed(key);
                                }
                                // Stage input is ignored until the stage exists and while the swap
                                // from the slot scene is pending.
                                if ((this.stageScene == null) || (this.transitionPending)) {
                                    break;
                                }
                                GameScene stage = this.stageScene;
                                long now = System.currentTimeMillis();
                                switch (stage.state)
                                {
                                // Stage state 0 waits for FIRE; modes 2 to 4 then start play:
                                // stage state 2, looping track 3, timer.elapsedMillis set to 51000
                                // and the timer running.
                                case 0:
                                    switch (key)
                                    {
                                        case -6:
                                        case 8:
                                        case 53:
                                            switch (stage.mode)
                                            {
                                                case 2:
                                                case 3:
                                                case 4:
                                                    stage.state = 2;
                                                    this.sound.stop();
                                                    this.sound.enqueue(3, true);
                                                    this.timer.elapsedMillis = 51000L;
                                                    this.timer.running = true;
                                                    this.timer.lastTickMillis = now;
                                                    this.resultPending = false;
                                            }

                                            break;
                                    }
                                    break;
                                // Stage state 1 steers a target from the ball's position;
                                // ballPosition and ballOffset are read with >> 8. Each direction
                                // moves the target by 17, bounded using the stage size and the
                                // ball offset.
                                case 1:
                                    stage.targetX = (stage.ballPosition.x >> 8);
                                    stage.targetY = (stage.ballPosition.y >> 8);
                                    stage.stepY = 0;
                                    stage.stepX = 0;
                                    switch (key)
                                    {
                                    case 1:
                                    case 50:
                                        stage.stepY = 17;
                                        stage.targetY = Math.min(stage.screenHeight - (stage.ballOffset.y >> 8), stage.targetY - stage.stepY);
                                        break;
                                    case 2:
                                    case 52:
                                        stage.stepX = 17;
                                        stage.targetX = Math.max(0 - (stage.ballOffset.x >> 8), stage.targetX - stage.stepX);
                                        break;
                                    case 5:
                                    case 54:
                                        stage.stepX = 17;
                                        stage.targetX = Math.min(stage.screenWidth - (stage.ballOffset.x >> 8), stage.targetX + stage.stepX);
                                        break;
                                    case 6:
                                    case 56:
                                        stage.stepY = 17;
                                        stage.targetY = Math.max(0 - (stage.ballOffset.y >> 8), stage.targetY + stage.stepY);
                                        break;
                                    case 8:
                                    case 53:
                                        stage.state = 4;
                                        stage.stateDeadline = (now + 500L);
                                        }

                                    // After a move the target is clamped to the screen using half
                                    // the ball sprite's width and height, then ballPosition is
                                    // sent towards it with moveTo(..., 1000).
                                    if ((stage.stepX != 0) || (stage.stepY != 0))
                                    {
                                        int halfWidth = stage.ballImages[0].getWidth() >> 1;
                                        int halfHeight = stage.ballImages[0].getHeight() >> 1;
                                        if (stage.targetX + (stage.ballOffset.x >> 8) + halfWidth > this.screenWidth) {
                                            stage.targetX = (this.screenWidth - (stage.ballOffset.x >> 8) - halfWidth - 2);
                                        }
                                        if (stage.targetY + (stage.ballOffset.y >> 8) + halfHeight > this.screenHeight) {
                                            stage.targetY = (this.screenHeight - (stage.ballOffset.y >> 8) - halfHeight - 1);
                                        }
                                        if (stage.targetY + (stage.ballOffset.y >> 8) - halfHeight <= 0) {
                                            stage.targetY = (0 - (stage.ballOffset.y >> 8) + halfHeight);
                                        }
                                        stage.ballPosition.moveTo(stage.targetX, stage.targetY, 1000);
                                    }
                                    // FIRE also reaches this point after the inner switch: stage
                                    // state 4 with a 500 ms deadline, and one life is taken.
                                    if ((key != 8) && (key != 53))
                                    {
                                        break;
                                    }
                                    stage.state = 4;
                                    stage.stateDeadline = (now + 500L);
                                    stage.lives -= 1;

                                    break;
                                // In stage state 2 keys are queued for the stage's own update to
                                // consume.
                                case 2:
                                    if (key == 0) {
                                        break;
                                    }
                                    stage.keyQueue.addElement(new Integer(key));
                                    break;
                                case 6:
                                    switch (key)
                                    {
                                    case 8:
                                    case 53:
                                        // In stage state 6 FIRE ends the run. With gameOver and
                                        // lastKey 4 it goes to the score panel, setting newRecord
                                        // when saveData.hintUsed[4] is false. With gameOver
                                        // otherwise it goes to state 14, which builds the hard
                                        // quiz; without gameOver it goes to the score panel.
                                        if ((this.gameOver) && (this.lastKey == 4))
                                        {
                                            if (!saveData.hintUsed[this.lastKey])
                                            {
                                                this.scoreScreen.newRecord = true;
                                            }
                                            else {
                                                this.scoreScreen.newRecord = false;
                                            }
                                            this.screenState = 15;
                                            this.scoreScreen.needsUpdate = true;
                                            this.scoreScreen.update(-1L);
                                        }
                                        else if (this.gameOver)
                                        {
                                            this.screenState = 14;
                                        }
                                        else
                                        {
                                            this.screenState = 15;
                                            this.scoreScreen.needsUpdate = true;
                                            this.scoreScreen.update(-1L);
                                        }
                                        this.resultPending = false;
                                    }

                                    break;
                                }
                                break;
                            }
                            case 10:
                            {
                                GameScreen arena = this.arenaScene;
                                // Arena phase 0 waits for FIRE, then starts the timer and the
                                // first round.
                                if (arena.phase == 0)
                                {
                                    switch (key)
                                    {
                                    case -6:
                                    case 8:
                                    case 53:
                                        arena.phase = 1;
                                        this.timer.lastTickMillis = System.currentTimeMillis();
                                        this.timer.running = true;
                                        arena.nextRound();
                                        arena.roundOver = false;
                                        this.resultPending = false;
                                    }
                                    break;
                                }
                                // Walks the arena notes: each is stepped, and notes past the right
                                // edge are removed, with i-- keeping the index on the next note
                                // and lastNoteIndex following. A note in frame 0 becomes frame 3
                                // once its centre passes leftLimit while hitEdge is clear.
                                for (int i = 0; i < arena.notes.size(); i++)
                                {
                                    SpriteState note = (SpriteState)arena.notes.elementAt(i);
                                    note.motion.step();
                                    if (note.motion.x >> 8 > this.screenWidth)
                                    {
                                        arena.notes.removeElementAt(i--);
                                        arena.lastNoteIndex -= 1;
                                    }
                                    else
                                    {
                                        if ((note.frame == 0) && ((note.motion.x >> 8) + (arena.noteSprite.frameWidth >> 1) > arena.leftLimit) && (!arena.hitEdge)) {
                                            note.frame = 3;
                                        }
                                        if ((arena.roundOver) || (note.frame != 3)) {
                                            continue;
                                        }
                                        // A frame 3 note judges the key against its level: UP
                                        // matches 0, RIGHT 1, DOWN 2, LEFT 3 and FIRE 4. A match
                                        // sets frame 1; a mismatch sets frame 2 and hitEdge. The
                                        // key is applied to every note that is in frame 3.
                                        switch (key)
                                        {
                                        case 1:
                                        case 50:
                                            if (note.level == 0) {
                                                note.frame = 1;
                                            } else {
                                                note.frame = 2;
                                                arena.hitEdge = true;
                                            }
                                            break;
                                        case 2:
                                        case 52:
                                            if (note.level == 3) {
                                                note.frame = 1;
                                            } else {
                                                note.frame = 2;
                                                arena.hitEdge = true;
                                            }
                                            break;
                                        case 5:
                                        case 54:
                                            if (note.level == 1) {
                                                note.frame = 1;
                                            } else {
                                                note.frame = 2;
                                                arena.hitEdge = true;
                                            }
                                            break;
                                        case 6:
                                        case 56:
                                            if (note.level == 2) {
                                                note.frame = 1;
                                            } else {
                                                note.frame = 2;
                                                arena.hitEdge = true;
                                            }
                                            break;
                                        case 8:
                                        case 53:
                                            if (note.level == 4) {
                                                note.frame = 1;
                                            } else {
                                                note.frame = 2;
                                                arena.hitEdge = true;
                                            }
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                }

                                // A direction or FIRE key pressed while inHitZone is false also
                                // sets hitEdge.
                                if (!arena.inHitZone && (key == 1 || key == 6 || key == 5 || key == 2 || key == 8 || key == 50 || key == 56 || key == 54 || key == 52 || key == 53))
                                        arena.hitEdge = true;
                            break;
                            }
                            case 11:
                            case 14:
                            {
                                QuizScreen quiz = this.itemScreen;
                                switch (quiz.lastState)
                                {
                                // Quiz state 1 (the result box) waits for FIRE, then deals choices
                                // and requests state 2.
                                case 1:
                                    switch (key)
                                    {
                                    case -6:
                                    case 8:
                                    case 53:
                                        quiz.pickChoices();
                                        quiz.pendingState = 2;
                                        this.resultPending = false;
                                    }

                                    break;
                                case 2:
                                    // rightSlot becomes the cursor slot holding the correct answer, or
                                    // the last such slot if several match. chosen stays -1 unless FIRE
                                    // is pressed.
                                    int chosen = -1;
                                    int rightSlot = -1;
                                    int rightAnswer = 0;
                                    // The correct answer comes from hardAnswers in hard mode, and
                                    // from the category's own table otherwise.
                                    if (quiz.hard)
                                    {
                                        rightAnswer = LevelTables.hardAnswers[quiz.category][quiz.questionIndex];
                                    }
                                    else {
                                        switch (quiz.category)
                                        {
                                            case 0:
                                            rightAnswer = category0Answers[quiz.questionIndex];

                                            break;
                                            case 1:
                                            rightAnswer = category1Answers[quiz.questionIndex];
                                            break;
                                            case 2:
                                            rightAnswer = category2Answers[quiz.questionIndex];
                                        }
                                    }

                                    // rightSlot stays -1 if no dealt choice equals the answer.
                                    for (int m = 0; m < 4; m++) {
                                        if (quiz.choices[m] == rightAnswer) {
                                            rightSlot = m;
                                        }
                                    }
                                    // UP and DOWN move the cursor with wrap-around: UP from 0 goes
                                    // to 3, and DOWN from 3 goes to 0 through % 4.
                                    switch (key)
                                    {
                                    case 1:
                                    case 50:
                                        quiz.cursor -= 1;
                                        if (quiz.cursor < 0) {
                                            quiz.cursor = 3;
                                        }
                                        break;
                                    case 6:
                                    case 56:
                                        quiz.cursor += 1;
                                        quiz.cursor %= 4;
                                        break;
                                    case 8:
                                    case 53:
                                        chosen = quiz.cursor;
                                    }

                                    // A pick requests state 3 for the right slot and 4 otherwise;
                                    // with no pick, a finished timer requests 5. ready marks that
                                    // an outcome is waiting.
                                    if (chosen >= 0)
                                    {
                                        quiz.cursor = chosen;
                                        if (rightSlot == chosen) {
                                            quiz.pendingState = 3;
                                        } else {
                                            quiz.pendingState = 4;
                                        }
                                        quiz.ready = true;
                                    }
                                    else if (this.timer.finished)
                                    {
                                        quiz.pendingState = 5;
                                        quiz.ready = true;
                                    }
                                    // usedChoices is cleared after each handled key in the
                                    // question state.
                                    for (int m = 0; m < 4; m++) {
                                        quiz.usedChoices[m] = false;
                                    }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    // Outcome states wait for FIRE. In the normal quiz each 4 or 5
                                    // outcome raises slot, and the fourth sends play to the score
                                    // panel; outcomes 6 and 7 also go to the score panel, 6
                                    // setting gameOver. The breaks on those paths leave the key
                                    // switch and skip pickChoices.
                                    switch (key)
                                    {
                                    case 8:
                                    case 53:
                                        quiz.cursor = 0;
                                        quiz.ready = false;
                                        if ((quiz.lastState == 5) || (quiz.lastState == 4))
                                        {
                                            if (!quiz.hard)
                                            {
                                                quiz.slot += 1;
                                                if (quiz.slot >= 4)
                                                {
                                                    this.screenState = 15;
                                                    this.scoreScreen.needsUpdate = true;
                                                    this.scoreScreen.update(-1L);
                                                    break;
                                                }
                                            }
                                            else {
                                                quiz.slot += 1;
                                            }
                                        }
                                        if ((quiz.lastState == 7) || (quiz.lastState == 6))
                                        {
                                            this.screenState = 15;
                                            this.scoreScreen.needsUpdate = true;
                                            if (quiz.lastState == 6) {
                                                this.gameOver = true;
                                            }
                                            this.scoreScreen.update(-1L);
                                            break;
                                        }
                                        // After the last round of a category its correctCount is
                                        // turned into pendingPoints.
                                        if (quiz.round >= quiz.maxRound)
                                        {
                                            if (!quiz.hard)
                                            {
                                                // Category 0 gives 3 for 5 or more correct, 2 for 4,
                                                // else 1; category 1 gives 3 for 6 or more, 2 for 5,
                                                // else 1; category 2 gives 4 for 6 or more, 3 for 5,
                                                // 2 for 4, else 1. Example: category 1 with 5
                                                // correct adds 2.
                                                switch (quiz.category)
                                                {
                                                case 0:
                                                    if (quiz.correctCount >= 5) {
                                                        this.scoreScreen.pendingPoints += 3;
                                                    } else if (quiz.correctCount >= 4) {
                                                        this.scoreScreen.pendingPoints += 2;
                                                    } else {
                                                        this.scoreScreen.pendingPoints += 1;
                                                    }break;
                                                case 1:
                                                    if (quiz.correctCount >= 6) {
                                                        this.scoreScreen.pendingPoints += 3;
                                                    } else if (quiz.correctCount >= 5) {
                                                        this.scoreScreen.pendingPoints += 2;
                                                    } else {
                                                        this.scoreScreen.pendingPoints += 1;
                                                    }break;
                                                case 2:
                                                    if (quiz.correctCount >= 6) {
                                                        this.scoreScreen.pendingPoints += 4;
                                                    } else if (quiz.correctCount >= 5) {
                                                        this.scoreScreen.pendingPoints += 3;
                                                    } else if (quiz.correctCount >= 4) {
                                                        this.scoreScreen.pendingPoints += 2;
                                                    } else {
                                                        this.scoreScreen.pendingPoints += 1;
                                                    }
                                                }
                                                // In the normal quiz newRecord is set whenever
                                                // saveData.hintUsed[lastKey] is false, whatever the
                                                // count.
                                                if (!saveData.hintUsed[this.lastKey])
                                                {
                                                    this.scoreScreen.newRecord = true;
                                                }
                                                else {
                                                    this.scoreScreen.newRecord = false;
                                                }
                                            }
                                            else
                                            {
                                                // The hard quiz takes points from
                                                // LevelTables.hardPoints by lastKey and count, and
                                                // sets newRecord only above a threshold: at least 1
                                                // correct for lastKey 0 or less, 2 for lastKey 1, 3
                                                // above that.
                                                this.scoreScreen.pendingPoints += LevelTables.hardPoints[this.lastKey][quiz.correctCount];
                                                if (((this.lastKey <= 0) && (quiz.correctCount >= 1)) || ((this.lastKey <= 1) && (this.lastKey > 0) && (quiz.correctCount >= 2)) || ((this.lastKey > 1) && (quiz.correctCount >= 3)))
                                                {
                                                    if (!saveData.hintUsed[this.lastKey]) {
                                                        this.scoreScreen.newRecord = true;
                                                    } else {
                                                        this.scoreScreen.newRecord = false;
                                                    }
                                                }
                                                this.messageKey = -1;
                                            }
                                            quiz.slot = 0;
                                            quiz.correctCount = 0;
                                            // The hard quiz ends after one category; the normal
                                            // quiz moves to the next category and ends after
                                            // category 2, leaving category at 2.
                                            if ((quiz.hard) || (++quiz.category > 2))
                                            {
                                                this.screenState = 15;
                                                this.scoreScreen.needsUpdate = true;
                                                this.gameOver = true;
                                                quiz.category = 2;
                                                this.scoreScreen.update(-1L);
                                                break;
                                            }
                                            // A new category restarts the rounds, builds a
                                            // shuffled order over its question table, drops the
                                            // previous category's image and loads the new one from
                                            // entry 1 + category of /26.bin.
                                            quiz.round = 0;
                                            switch (quiz.category)
                                            {
                                                case 0:
                                                    quiz.choiceCount = category0Questions.length;
                                                    break;
                                                case 1:
                                                    quiz.choiceCount = category1Questions.length;
                                                    break;
                                                case 2:
                                                    quiz.choiceCount = category2Questions.length;
                                             }
                                             quiz.order = new int[quiz.choiceCount];
                                             for (int i = 0; i < quiz.choiceCount; i++) {
                                                 quiz.order[i] = i;
                                             }
                                             quiz.shuffleOrder();
                                             quiz.images[(quiz.category - 1)] = null;
                                             System.gc();
                                             quiz.images[quiz.category] = loadSprite(1 + quiz.category, 26, null);
                                        }
                                            // Reached by any FIRE that did not end the quiz: deal
                                            // the next choices and return to the question state.
                                            quiz.pickChoices();
                                            quiz.pendingState = 2;
                                    }
                                    break;
                                }
                                break;
                            }
                            case 15:
                            {
                                // FIRE on the score panel returns to the menu (switching it to
                                // menu state 2 unless it is in state 1), restarts track 3, and
                                // resets lastKey and the panel's message index.
                                ScorePanel panel = this.scoreScreen;
                                switch (key)
                                {
                                case 8:
                                case 53:
                                    this.sound.stop();
                                    if (this.menu.state != 1) {
                                        this.menu.changeState(2, false);
                                    }
                                    this.screenState = 2;
                                    this.returnState = 2;
                                    this.pressedKey = 0;
                                    this.frameDelay = 100L;
                                    this.sound.enqueue(3, true);
                                    this.lastKey = -1;
                                    panel.messageIndex = -1;
                                }

                                break;
                            }
                            }
                        }
                    }
                }
                // Each key is used for exactly one pass.
                this.pressedKey = 0;
                // Updates run only when the state did not change during key handling; a pass that
                // changes state goes straight to the release step below.
                if (this.previousState == this.screenState) {
                    switch (this.screenState)
                    {
                        case 0:

                        case 16:
                        case 19:

                            // Splash order is 19 for 4000 ms, then 16 for 3000 ms, then 0 for 3000
                            // ms, then 1. Each loads its image on its first update while
                            // splashImage is null.
                            if (this.splashImage == null)
                            {
                                if (this.screenState == 19)
                                {
                                    // fonts[2] is created here, for the state 19 caption.
                                    this.fonts[2] = new BitmapFont(3, 0);
                                    this.splashImage = loadSprite(6, 25, null);
                                    this.splashDeadline = (System.currentTimeMillis() + 4000L);
                                }
                                else if (this.screenState == 16)
                                {
                                    this.fonts[0] = new BitmapFont(3, 0, readPalette(2));
                                    this.splashImage = loadSprite(2, 25, null);
                                    this.loadingText = new String(this.fonts[0].wrapText(this.strings[295], 116));
                                    // The whole expression is halved, since >> binds looser than
                                    // -, which centres logo, 2 px gap and text in 160 px. Example:
                                    // a 60 px logo and 20 px of text give (160 - 60 - 2 - 20) >> 1
                                    // = 39.
                                    this.logoTextY = (160 - this.splashImage.getHeight() - 2 - this.fonts[0].measureHeight(this.loadingText.toCharArray()) >> 1);
                                    this.titleY = (80 - this.splashImage.getHeight());
                                    this.splashDeadline = (System.currentTimeMillis() + 3000L);
                                }
                                else
                                {
                                    this.splashImage = loadSprite(0, 25, null);
                                    this.cornerImage = loadSprite(1, 25, null);
                                    this.splashDeadline = (System.currentTimeMillis() + 3000L);
                                }
                            }
                            if (this.screenState == 16) {
                                if (System.currentTimeMillis() > this.splashDeadline)
                                {
                                    this.splashImage = null;
                                    this.screenState = 0;
                                }
                            }
                            else if (this.screenState != 19) {
                                if (System.currentTimeMillis() > this.splashDeadline)
                                {
                                    // menu.cursor -1 sends state 1 to its default branch, which
                                    // opens the menu.
                                    this.screenState = 1;
                                    this.menu.cursor = -1;
                                }
                            }
                            else if (System.currentTimeMillis() > this.splashDeadline)
                            {
                                this.splashImage = null;
                                this.cornerImage = null;
                                System.gc();
                                this.screenState = 16;
                            }
                            break;
                        // State 1 launches what menu.cursor selects, showing the loading indicator
                        // while the scene is built; updateTextScroll is called between the slow
                        // steps so the dots keep moving.
                        case 1:
                            this.gameOver = false;
                            this.transitionPending = false;
                            this.frameDelay = 100L;
                            // 0: slot scene start(2) in state 7; 1: start(4) in state 9; 2: arena
                            // at round 1 in state 10; 3: normal quiz in state 11; 4: start(5) in
                            // state 9. Any other cursor returns to the menu.
                            switch (this.menu.cursor)
                            {
                                case 0:
                                    this.sound.stop();
                                    startTextScroll();
                                    this.menu.release();
                                    System.gc();
                                    updateTextScroll();
                                    this.battleScene = new SlotGameScreen(this);
                                    updateTextScroll();
                                    this.battleScene.start(2);
                                    this.screenState = 7;
                                    this.subState = 3;
                                    break;
                                case 1:
                                    this.sound.stop();
                                    startTextScroll();
                                    this.frameDelay = 50L;
                                    updateTextScroll();
                                    this.menu.release();
                                    this.battleScene = new SlotGameScreen(this);
                                    updateTextScroll();
                                    this.battleScene.start(4);
                                    this.screenState = 9;
                                    this.subState = 5;
                                    break;

                                case 2:

                                    this.sound.stop();
                                    startTextScroll();
                                    this.menu.release();
                                    System.gc();
                                    updateTextScroll();
                                    this.arenaScene = new GameScreen(this);
                                    this.arenaScene.round = 1;
                                    updateTextScroll();
                                    this.arenaScene.init();
                                    this.screenState = 10;
                                    this.subState = 6;
                                    this.frameDelay = 50L;
                                    break;
                                case 3:
                                    this.sound.stop();
                                    startTextScroll();
                                    this.menu.release();
                                    System.gc();
                                    updateTextScroll();
                                    this.itemScreen = new QuizScreen(this);
                                    updateTextScroll();
                                    this.itemScreen.start(false);
                                    this.screenState = 11;
                                    break;
                                case 4:
                                    this.sound.stop();
                                    startTextScroll();
                                    this.frameDelay = 50L;
                                    updateTextScroll();
                                   this.menu.release();
                                    this.battleScene = new SlotGameScreen(this);
                                    updateTextScroll();
                                   this.battleScene.start(5);
                                   this.screenState = 9;
                                   this.subState = 8;
                                    break;
                                default:
                                    this.menu.changeState(this.menu.state, false);
                                    this.screenState = 2;
                            }

                         break;


                        case 2:

                            this.menu.update(frameStart);
                            break;
                        case 3:
                            // Updating the prompt screen sets pendingDismiss, so a later back key
                            // can leave it directly.
                            if (this.menu.state == 1)
                            {
                                this.pendingDismiss = true;
                            }
                            else {
                                this.menu.update(frameStart);
                            }

                            break;

                        case 4:
                        case 7:
                            this.battleScene.update(frameStart);
                            break;


                         case 9:
                        case 13:
                            if (this.transitionPending)
                            {
                                updateTextScroll();
                                this.transitionPending = false;
                                int mode = this.battleScene.mode;
                                this.battleScene.release();
                                this.battleScene = null;
                                System.gc();
                                // The slot scene's mode picks the stage level: 4 gives level 2, 5
                                // level 3, 6 level 4; any other mode releases the slot scene and
                                // creates no stage.
                                switch (mode)
                                {
                                    case 4:
                                        this.stageScene = new GameScene(this);
                                        this.stageScene.initLevel(2);
                                        break;
                                    case 5:
                                        this.stageScene = new GameScene(this);
                                        this.stageScene.initLevel(3);
                                        updateTextScroll();
                                        break;
                                    case 6:
                                        this.stageScene = new GameScene(this);
                                        this.stageScene.initLevel(4);
                                        break;
                                    }
                                this.pressedKey = 0;
                            }
                            if (this.battleScene != null) {
                                this.battleScene.update(frameStart);
                            }
                            if (this.stageScene != null) {
                                this.stageScene.update(frameStart);
                            }
                            break;
                        case 10:
                            this.arenaScene.update(frameStart);
                             break;
                        case 11:
                        case 14:
                            this.itemScreen.update(frameStart);

                             break;
                        case 15:
                            this.scoreScreen.update(frameStart);
                            break;
                        // Start-up: fixes the screen size, creates the back buffer and moves to
                        // the first splash.
                        case 17:
                            this.screenWidth = 128;
                            this.screenHeight = 160;
                            this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
                            this.screenState = 19;
                            break;
                        default:
                            break;
                        }
                }
                // A change of state frees what the previous state held unless paused, so a paused
                // scene survives the detour through state 3. Entering 14 from any state but 3
                // builds the hard quiz.
                if ((this.previousState != this.screenState) && (!paused))
                {
                    releaseScreen();
                    if ((this.screenState == 14) && (this.previousState != 3))
                    {
                        startTextScroll();
                        this.sound.stop();
                        this.itemScreen = new QuizScreen(this);
                        updateTextScroll();
                        this.itemScreen.start(true);
                    }
                }
                this.previousState = this.screenState;

                int[] request;
                // When MusicPlayer flags retryPending, a looping track is replayed and a one-shot
                // request is only cleared.
                if ((this.sound.retryPending) && (this.sound.looping))
                {
                    this.sound.retryPending = false;
                    this.sound.play(this.sound.currentTrack, true);
                }
                else if ((this.sound.retryPending) && (!this.sound.looping))
                {
                    this.sound.retryPending = false;
                }

                // Queued requests are int[] {track, loop flag}; one is played per pass, oldest
                // first.
                if (!this.sound.queue.isEmpty())
                {
                    request = (int[])this.sound.queue.firstElement();
                    this.sound.queue.removeElementAt(0);
                    this.sound.play(request[0], request[1] != 0);
                }

                // The repaint is skipped only when musicState is 2, the menu layout is 3 and the
                // menu is not dirty.
                if ((this.musicState != 2) || (this.menu.layout != 3) || (this.menu.dirty))
                {
                    Graphics localGraphics = getGraphics();
                    renderFrame(localGraphics);
                    flushGraphics();
                    this.menu.dirty = false;
                }

                // A loading indicator started during this pass ends here, unless a transition is
                // still pending.
                if ((!this.textDone) && (!this.transitionPending))
                {
                    this.pressedKey = 0;
                    this.textDone = true;
                }
                // Sleeps the rest of frameDelay: 100 ms with 30 ms of work sleeps 70 ms, and an
                // over-long pass does not sleep.
                if (System.currentTimeMillis() - frameStart < this.frameDelay) {
                    sleep(this.frameDelay - (System.currentTimeMillis() - frameStart));
                }
            }
        }
        this.sound.stop();
        midlet.notifyDestroyed();
    }

    /**
     * Interruptions and other exceptions just cut the sleep short.
     */
    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * /es-co.bin starts with 340 16-bit offsets stored low byte first, then the strings back to
     * back; string i is offsets[i+1] - offsets[i] bytes of ISO-8859-1. Only the differences are
     * used, so the strings must follow the table directly. Example: offsets 680 and 690 make
     * string 0 ten bytes long. An IOException stops loading and leaves later entries null.
     */
    private void loadStrings()
    {
        DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream("/es-co.bin"));
        int[] offsets = new int[340];
        try
        {
            for (int i = 0; i < offsets.length; i++)
            {
                int j = in.read();
                offsets[i] = ((in.read() << 8) + j);
            }
            for (int i = 0; i < strings.length; i++)
            {
                byte[] bytes = new byte[offsets[(i + 1)] - offsets[i]];
                in.readFully(bytes);
                if ((i >= 0) && (i <= 338)) {
                    this.strings[i] = new String(bytes, "ISO-8859-1");
                }
            }
            in.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Starts the dotted loading indicator unless it already runs, and paints it at once; keys are
     * dropped until textDone is set again, which run() does at the end of the pass.
     */
    final void startTextScroll()
    {
        if (this.textDone)
        {
            this.textDone = false;
            this.dotCount = 0;
           this.maxDots = 3;
            this.dotsText = this.strings[316];
            this.textNextTime = (System.currentTimeMillis() + 40L);
            this.dotNextTime = (System.currentTimeMillis() + 40L);
        }
        repaintNow();
    }

    /**
     * Advances the indicator by one step at most every 40 ms and repaints only when it did; does
     * nothing when no indicator runs. It also drops any key that arrived meanwhile.
     */
    final void updateTextScroll()
    {
        if (this.textDone) return;
        this.pressedKey = 0;
        boolean bool = false;
        String str;
        if (System.currentTimeMillis() > this.textNextTime)
        {
            this.dotCount += 1;
            if (this.dotCount >= this.maxDots)
            {
                this.dotsText = this.strings[316];
                this.dotCount = 0;
            }
            else
            {
                str = this.dotsText;
                this.dotsText = (str + " .");
            }
            this.textNextTime = (System.currentTimeMillis() + 40L);
            bool = true;
        }

        if (bool) {
            repaintNow();
        }
    }

    /**
     * Ends the indicator and drops the pending key; does nothing when none runs.
     */
    final void stopTextScroll()
    {
        if (this.textDone) return;
        this.pressedKey = 0;
        this.textDone = true;
    }

    /**
     * Paints at once from the calling thread; skipped only when the canvas is marked hidden and no
     * indicator runs.
     */
    private void repaintNow()
    {
        if ((this.hidden) && (this.textDone)) {
            return;
        }
        Graphics localGraphics = getGraphics();
        renderFrame(localGraphics);
        flushGraphics();
    }

    /**
     * Frees what previousState held, so callers set previousState to the state being left before
     * calling; it always ends with a garbage collection.
     */
    final void releaseScreen()
    {
        switch (this.previousState)
        {
            case 0:
                this.splashImage = null;
                this.cornerImage = null;
                break;

            // States 4 and 7 require battleScene to be non-null here.
            case 4:

             this.battleScene.release();
             this.battleScene = null;
             break;

            case 7:
            this.battleScene.release();
            this.battleScene = null;
            break;

            // In 9 and 13 either scene may be present, depending on whether the swap has happened.
            case 9:
            case 13:
            if (this.stageScene != null)
            {
                this.stageScene.releaseResources();
                this.stageScene = null;
            }
            if (this.battleScene != null)
            {
                this.battleScene.release();
                this.battleScene = null;
            }
            break;


                // Clears every arena image and sprite, plus menuImage, overlayImage and the
                // timer's image, before dropping the arena.
                case 10:
                this.arenaScene.healthBarImage = null;
                this.arenaScene.barSprite = null;
                this.arenaScene.hitEffect = null;
                this.arenaScene.noteSprite = null;
                this.arenaScene.noteHitSprite = null;
                this.arenaScene.noteFlashSprite = null;
                this.arenaScene.leftSheetImage = null;
                this.arenaScene.rightSheetImage = null;
                this.arenaScene.backgroundImage = null;
                this.arenaScene.leftSprites = null;
                this.arenaScene.rightSprites = null;
                this.menuImage = null;
                this.overlayImage = null;
                this.timer.releaseImage();
                this.arenaScene = null;



             break;
            case 11:
                if (this.itemScreen != null)
                {
                    this.itemScreen.release();
                    this.itemScreen = null;
                }
                break;
            case 14:
                if (this.itemScreen != null)
                {
                    this.itemScreen.release();
                    this.itemScreen = null;
                }
                break;
            // Leaving the score panel drops its images and re-enters the menu's current state.
            case 15:
                this.overlayImage = null;
                this.scoreScreen.barImage = null;
                this.menu.changeState(this.menu.state, true);
                break;

          case 16:
              this.splashImage = null;
              break;


            case 19:
                this.splashImage = null;
                break;
         }
        System.gc();
    }

    /**
     * Acts once per hide: sets isHidden, clears hidden, invalidates the timer's tick base, records
     * the playing track in lastTrack (or -1 when nothing plays) and drops the pending key.
     */
    protected final void hideNotify()
    {
        if (!isHidden)
        {
            isHidden = true;
            this.hidden = false;
            if (this.timer != null) {
                this.timer.lastTickMillis = -1L;
            }
            if (this.sound.playing)
            {
                this.sound.lastTrack = this.sound.currentTrack;
            }
            else
            {
                this.sound.lastTrack = -1;
            }
            this.pressedKey = 0;
        }
    }

    /**
     * Acts only after a hide: hidden tells run() to do its resume handling, and resumeTime holds
     * key handling for about 10 ms.
     */
    protected final void showNotify() {
        if (isHidden)
        {
            isHidden = false;
            this.hidden = true;
            this.pressedKey = 0;
            this.resumeTime = System.currentTimeMillis() + 10L;
        }
    }

    /**
     * Code -31 is handled as a hide. pressedKey takes the game action when it is FIRE or when the
     * code is not -6, -7 or -11. If pressedKey is still 0 afterwards, the raw code is stored, so
     * -7 with no game action is stored as -7 when no earlier key is waiting. While the indicator
     * runs the key is dropped.
     */
    public final void keyPressed(int keyCode)
    {
        if (keyCode == -31)
        {
            hideNotify();
        }
        if ((getGameAction(keyCode) == 8) || ((keyCode != -6) && (keyCode != -7) && (keyCode != -11))) {
            this.pressedKey = getGameAction(keyCode);
        }

        if (this.pressedKey == 0) {
            this.pressedKey = keyCode;
        }

        if (!this.textDone) {
            this.pressedKey = 0;
        }
    }

    /**
     * Formats milliseconds as minutes:seconds with two-digit seconds, truncated to whole seconds:
     * 75000 gives "1:15" and 5000 gives "0:05".
     */
    private String formatTime(long millis)
    {
        int totalSeconds;
        int seconds = (totalSeconds = (int)(millis / 1000L)) % 60;
        int minutes = totalSeconds / 60;
        return Integer.toString(minutes) + ":" + (seconds <= 9 ? "0" : "") + Integer.toString(seconds);
    }

    /**
     * Builds resultText and resultDetail for the result box and starts its first 4500 ms hold.
     * With withDetail and messageKey 5 it appends strings[333 + lastKey] and strings[237]; with
     * withDetail otherwise it appends a table of time bands from LevelTables.timingTable.
     */
    final void prepareResultText(boolean withDetail)
    {
        this.resultPending = true;
        String text = this.strings[this.messageKey];
        updateTextScroll();

        if (withDetail)
        {

         if (this.messageKey == 5)
             text = text + "||" + this.strings[333 + this.lastKey] + "||" + this.strings[237];
         else
         {
             // k is the table offset for the active scene: arena round 1 or 2 gives 55 or 60, slot
             // modes 0 to 6 give 0, 5, 30, 35, 50, 65 and 70. timingTable[k] is the top value and
             // the entries after it are time bounds.
             int k = -1;
             this.resultDetail = "";

             if (this.battleScene == null)
             {
               if (this.arenaScene != null)
               {
                 if (this.arenaScene.round == 1) {
                   k = 55;
                 }
                 else if (this.arenaScene.round == 2)
                 {
                   k = 60;
                 }
               }
             }
             else
             {
               if (this.battleScene.mode == 0) {
                 k = 0;
               }
               else if (this.battleScene.mode == 1) {
                 k = 5;
               }
               else if (this.battleScene.mode == 2) {
                 k = 30;
               } else if (this.battleScene.mode == 3) {
                 k = 35;
               } else if (this.battleScene.mode == 4) {
                 k = 50;
               } else if (this.battleScene.mode == 5) {
                 k = 65;
               } else if (this.battleScene.mode == 6) {
                 k = 70;
               }
             }

             // The first line gives n for times up to timingTable[k + 1]; n drops by one for each
             // later band.
             int n = LevelTables.timingTable[k];
             this.resultDetail = "" + this.strings[330] + formatTime(LevelTables.timingTable[(k + 1)]) + " = " + Integer.toString(n) + this.strings[331];
             n -= 1;

             // Slot modes above 1 always get 3 bands, the others timingTable[k] - 1. Example: with
             // timingTable[k] = 4 and bounds t1 to t3, the lines read up to t1 = 4, t1+1s to t2 =
             // 3, t2+1s to t3 = 2, t3+1s and over = 1.
             int bandCount = this.battleScene != null && this.battleScene.mode > 1 ? 3 : LevelTables.timingTable[k] - 1;
             System.out.println("numScoreBounds = " + bandCount);



             for (int i = 1; i < bandCount; i++)
             {
               this.resultDetail = this.resultDetail + "|";
               this.resultDetail = this.resultDetail + this.strings[330] + formatTime(LevelTables.timingTable[(k + i)] + 1000) + "-" + formatTime(LevelTables.timingTable[(k + i + 1)]) + " = " + Integer.toString(n) + this.strings[331];
               n -= 1;
             }
             this.resultDetail = this.resultDetail + "|";
             // The closing band ends with strings[331] for slot modes above 1 and strings[332]
             // otherwise.
             if ((this.battleScene != null) && (this.battleScene.mode > 1))
             {
               this.resultDetail = this.resultDetail + this.strings[330] + formatTime(LevelTables.timingTable[(k + bandCount)] + 1000) + "+" + " = " + Integer.toString(n) + this.strings[331];
               if (this.battleScene.mode == 3)
                 text = text + "||Mata a 35 enemigos lo mas rapido posible.";
             }
             else
             {
               this.resultDetail = this.resultDetail + this.strings[330] + formatTime(LevelTables.timingTable[(k + bandCount)] + 1000) + "+" + " = " + Integer.toString(n) + this.strings[332];
               System.out.println("2");
             }
             // For the arena the detail is kept apart, wrapped 16 px narrower than the screen and
             // drawn under the legend; otherwise it is folded into the main text.
             if (this.arenaScene != null)
             {
               this.resultDetail = this.resultDetail + "||" + this.strings[237];
               this.resultDetail = new String(this.fonts[0].wrapText(this.resultDetail, this.screenWidth - 16));
             }
             else {
               text = text + "||" + this.resultDetail + "||" + this.strings[237];
             }

         }
        }
         updateTextScroll();
         this.scroller = new Motion(0, 0);
         // Wrapped 24 px narrower than the screen, to fit the box drawn from x = 12.
         char[] wrapped = this.fonts[0].wrapText(text, this.screenWidth - 24);
         this.resultText = new String(wrapped);
         this.resultHeight = this.fonts[0].measureHeight(wrapped);
         // The arena adds five legend rows, then one line plus 6 px, then the detail's height.
         if (this.arenaScene != null) {
             this.resultHeight = (this.resultHeight + 5 * (this.arenaScene.noteSprite.frameHeight + 2) + this.fonts[0].lineHeight + 6 + this.fonts[0].measureHeight(this.resultDetail.toCharArray()));
         }
         this.resultDeadline = (System.currentTimeMillis() + 4500L);

         this.scrollingResult = true;
         System.out.println("4");
    }

    /**
     * Draws the result text in a box four lines tall and scrolls it when longer: hold 4500 ms at
     * the top, glide down over 4500 ms per extra line, hold 4500 ms, jump back to the top.
     */
    final void drawResultScreen(Graphics g)
    {
        if (this.bannerImage == null) {
            this.bannerImage = loadSprite(4, 25, null);
        }
        int i = this.screenWidth - 12;
        // Box height is 12 plus four lines: (lineHeight + 1) << 2, since + binds tighter than <<.
        int j = 12 + (this.fonts[0].lineHeight + 1 << 2);
        if (this.scrollingResult)
        {
            if (System.currentTimeMillis() > this.resultDeadline)
            {
                this.scrollingResult = false;
                // A glide starts only from the top and only if the content is at least four lines
                // tall; otherwise the text snaps to the top and holds again.
                if ((this.scroller.y >> 8 == 0) && (this.resultHeight >= this.fonts[0].lineHeight + 1 << 2))
                {
                    int k;
                    // Example: lineHeight 9 and resultHeight 90 give 10 lines, so the glide target
                    // is (10 - 4) * 10 = 60 and the glide runs for 6 * 4500 = 27000.
                    int m = (k = this.resultHeight / this.fonts[0].lineHeight) - 4;
                    m *= (this.fonts[0].lineHeight + 1);
                    this.scroller.glideTo(0, m, (k - 4) * 4500);
                }
                else
                {
                    this.scroller.y = 0;
                    this.scrollingResult = true;
                    this.resultDeadline = (System.currentTimeMillis() + 4500L);
                }
            }
        }
        else
        {
            // While gliding the scroller advances with the clock, and reaching targetY starts the
            // next hold.
            this.scroller.advance(System.currentTimeMillis());
            if (this.scroller.y == this.scroller.targetY)
            {
                this.scrollingResult = true;
                this.resultDeadline = (System.currentTimeMillis() + 4500L);
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.bannerImage, this.screenWidth >> 1, this.screenHeight, 33);
        g.setColor(16777215);
        g.drawRect(6, 6, i, j);
        // The clip keeps text inside the box below its top border, and is reset to the full screen
        // at the end.
        g.setClip(6, 12, i, j - 12);
        this.fonts[0].drawString(g, this.resultText, 12, 12 - (this.scroller.y >> 8), 20);
        if (this.arenaScene != null)
        {
            int k = 12 + this.fonts[0].measureHeight(this.resultText.toCharArray());
            // Arena legend: strings 232 to 236, each beside noteSprite frame m; frame 4 is drawn 5
            // px higher, and rows 3 and 4 leave an extra 10 px below them.
            for (int m = 0; m < 5; m++)
            {
                this.fonts[0].drawString(g, new String(this.fonts[0].wrapText(this.strings[(232 + m)], this.screenWidth - 16)), 12 + this.arenaScene.noteSprite.frameWidth, k + (this.arenaScene.noteSprite.frameHeight >> 1) - (this.scroller.y >> 8), 6);
                if (m == 4) {
                    this.arenaScene.noteSprite.paintFrame(g, 12, k - (this.scroller.y >> 8) - 5, m, 0, 20);
                } else {
                    this.arenaScene.noteSprite.paintFrame(g, 12, k - (this.scroller.y >> 8), m, 0, 20);
                }
                if ((m == 3) || (m == 4)) {
                    k += this.arenaScene.noteSprite.frameHeight + 2 + 10;
                } else {
                    k += this.arenaScene.noteSprite.frameHeight + 2;
                }
            }
            this.fonts[0].drawString(g, this.resultDetail, 12, k - (this.scroller.y >> 8), 20);
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
}
