/*
 * Central cache for the game's images and sounds. Each is held in a static field, loaded on first
 * request through loadImage (which wraps ResourceCache), and then returned as the same object.
 * Per-level backgrounds and relics live in five-slot arrays indexed by level. loadLevelImages
 * fills them and unloadLevelImages clears them, while loadUiImages and unloadUiImages handle the
 * public UI set. The unload methods only drop references and call System.gc, so memory comes back
 * only once no other code still holds those images.
 */
import javax.microedition.lcdui.Image;

public final class GameImages {

    // Item images
    private static Image       itemImages[];

    // Other images (Only load once)
    private static Image       cursedAnim;
    private static Image       goldImage;
    private static Image       silverImage;
    private static Image       cursorImage;
    private static Image       dirtImage;
    private static Image       hintImage;
    /**
     * Five slots indexed by level 0 to 4, created on the first getBackground call.
     */
    private static Image       backgrounds[];
    private static Image       parchment;
    private static Image       timerHead;
    private static Image       timerEnd;
    private static Image       pauseImage;
    private static Image       completeImage;
    private static Image       timesUpImage;
    private static Image       noMovesImage;
    /**
     * Same five-slot, level-indexed layout as backgrounds, filled by getRelic.
     */
    private static Image       relics[];
    /**
     * Gold variants of the relics, also five slots indexed by level, filled by getRelicGold.
     */
    private static Image       relicGolds[];
    private static Image       stoneTile;

    // Public images (for general use)
    public static Image        buttons[];
    public static Image        tsBackground;
    public static Image        tstImage;
    public static Image        leftRightArrows;
    public static Image        upDownArrows;

    // Sound player
    public static SoundPlayer  sounds;

    /**
     * The loop exits normally only once ResourceCache returns a non-null image; a null result
     * makes it ask again with the same path.
     */
    public static final Image loadImage(String name) {
        String path = name;
        Image image = null;
        try {
            // Loop until we at least get something back from this function.. may be null, in which case we ignore it
            while (image == null) {
                image = ResourceCache.loadImage(path);
            }
        }
        catch (Exception e) {
            // Only an exception breaks the retry loop, so image is still null here and the caller
            // receives null after the error is logged.
            Log.printError("Couldn't load " + path);
            Log.logException(e);
        }
        return image;
    }

    /**
     * Warms the cache for one level by calling the three lazy getters, so level must be 0 to 4
     * like their array index.
     */
    public static final void loadLevelImages(int level) {
        // Background images
        getBackground(level);
        // Relic images
        getRelic(level);
        getRelicGold(level);
    }

    /**
     * Clears all five slots whatever level was loaded; relicGolds is cleared under the relics
     * check because both arrays are created together by loadLevelImages.
     */
    public static final void unloadLevelImages() {
        // Background images
        if (backgrounds != null) {
            for (int i = 0; i < 5; i++) {
                backgrounds[i] = null;
            }
        }
        // Relic images
        if (relics != null) {
            for (int i = 0; i < 5; i++) {
                relics[i]       = null;
                relicGolds[i]   = null;
            }
        }
        System.gc();
    }

    public static final void loadUiImages() {
        buttons = new Image[3];
        buttons[0] = loadImage("/pics/iplay.png");
        buttons[1] = loadImage("/pics/iwin.png");
        buttons[2] = loadImage("/pics/bbb.png");
        tsBackground    = loadImage("/pics/tsbg.png");
        tstImage        = loadImage("/pics/tst.png");
        leftRightArrows = loadImage("/pics/lrarrows.png");
        upDownArrows    = loadImage("/pics/udarrows.png");
    }

    /**
     * Must follow loadUiImages, since buttons is read without a null check; tsBackground, tstImage
     * and the arrow images stay referenced.
     */
    public static final void unloadUiImages() {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = null;
        }
        buttons = null;
        System.gc();
    }

    // Get the item images (items 1 to 10, slot 0 is empty)
    public static final Image[] getItemImages() {
        if (itemImages == null) {
            itemImages = loadItemImages();
        }
        return itemImages;
    }

    // Gets the cursed tile animation
    public static final Image getCursedAnimation() {
        if (cursedAnim == null) {
            cursedAnim = loadImage("/pics/cursedanim.png");
        }
        return cursedAnim;
    }

    // Gets the height of an item's tiles
    public static final int getItemHeight() {
        if (itemImages == null) {
            itemImages = loadItemImages();
        }
        // The height of item 1 is taken as the tile height for every item.
        return itemImages[1].getHeight();
    }

    private static Image[] loadItemImages() {
        Image[] im = new Image[11];
        im[0] = null;
        // Load the tiled item images
        for (int i = 1; i <= 10; i++) {
            // Item number i loads into slot i, for example item 3 reads /pics/item3m.png into
            // im[3].
            im[i] = loadImage("/pics/item" + i + "m.png");
        }
        return im;
    }

    public static final Image getParchment() {
        if (parchment == null) {
            parchment = loadImage("/pics/parch.png");
        }
        return parchment;
    }

    public static final Image getGold() {
        if (goldImage == null) {
            goldImage = loadImage("/pics/gold.png");
        }
        return goldImage;
    }

    public static final Image getSilver() {
        if (silverImage == null) {
            silverImage = loadImage("/pics/silver.png");
        }
        return silverImage;
    }

    public static final Image getCursor() {
        if (cursorImage == null) {
            cursorImage = loadImage("/pics/cursor.png");
        }
        return cursorImage;
    }

    public static final Image getDirt() {
        if (dirtImage == null) {
            dirtImage = loadImage("/pics/dirt.png");
        }
        return dirtImage;
    }

    public static final Image getHint() {
        if (hintImage == null) {
            hintImage = loadImage("/pics/hint.png");
        }
        return hintImage;
    }

    public static final Image getBackground(int level) {
        // Array of background images, one per level (5)
        if (backgrounds == null) {
            backgrounds = new Image[5];
        }
        // Only the requested level is loaded, for example level 2 reads /pics/bg2.png into slot 2;
        // a level outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        if (backgrounds[level] == null) {
            backgrounds[level] = loadImage("/pics/bg" + level + ".png");
        }
        return backgrounds[level];
    }

    public static final Image getRelic(int level) {
        // Array of Relic images, one per level (5)
        if (relics == null) {
            relics = new Image[5];
        }
        if (relics[level] == null) {
            relics[level] = loadImage("/pics/relic" + level + ".png");
        }
        return relics[level];
    }

    public static final Image getRelicGold(int level) {
        // Array of golded Relic images, one per level (5)
        if (relicGolds == null) {
            relicGolds = new Image[5];
        }
        if (relicGolds[level] == null) {
            // For example level 4 reads /pics/relic4gold.png into slot 4.
            relicGolds[level] = loadImage("/pics/relic" + level + "gold.png");
        }
        return relicGolds[level];
    }

    public static final Image getStoneTile() {
        if (stoneTile == null) {
            stoneTile = loadImage("/pics/stone_tile.png");
        }
        return stoneTile;
    }

    public static final Image getTimerHead() {
        if (timerHead == null) {
            timerHead = loadImage("/pics/timerhead.png");
        }
        return timerHead;
    }

    public static final Image getTimerEnd() {
        if (timerEnd == null) {
            timerEnd = loadImage("/pics/timerend.png");
        }
        return timerEnd;
    }

    public static final Image getPause() {
        if (pauseImage == null) {
            pauseImage = loadImage("/pics/pause.png");
        }
        return pauseImage;
    }

    public static final Image getComplete() {
        if (completeImage == null) {
            completeImage = loadImage("/pics/complete.png");
        }
        return completeImage;
    }

    public static final Image getTimesUp() {
        if (timesUpImage == null) {
            timesUpImage = loadImage("/pics/timesup.png");
        }
        return timesUpImage;
    }

    public static final Image getNoMoves() {
        if (noMovesImage == null) {
            noMovesImage = loadImage("/pics/nomoves.png");
        }
        return noMovesImage;
    }

    /**
     * Builds and fills the player only on the first call; later calls return the same instance.
     */
    public static final SoundPlayer getSounds() {
        if (sounds == null) {
            sounds = new SoundPlayer();
            sounds.setEnabled(true);

            // Capacity 8 covers the slot indices 0 to 7 used below.
            sounds.setCapacity(8);

            sounds.loadSound(0, "/gemclick");
            // Each sound is prepared right after it is loaded, so it is ready before first
            // playback.
            sounds.prepare(0);

            sounds.loadSound(1,  "/gemland");
            sounds.prepare(1);

            sounds.loadSound(2,  "/match");
            sounds.prepare(2);

            sounds.loadSound(4,  "/mismatch");
            sounds.prepare(4);

            sounds.loadSound(5,  "/gamewin");
            sounds.prepare(5);

            sounds.loadSound(6,  "/hint");
            sounds.prepare(6);

            sounds.loadSound(7,  "/title");
            sounds.prepare(7);
        }
        return sounds;
    }
}
