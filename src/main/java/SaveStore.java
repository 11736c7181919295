/*
 * Keeps profile names, an options byte and each profile's game state in MIDP record stores, one
 * store per name holding a single record. Profile names load lazily into three 16-byte buffers.
 * setProgress, recordBest and saveGame only change the 141-byte gameState buffer in memory;
 * flushGame writes it to the current profile's store, and selectProfile flushes the old profile
 * before loading the new one. readRecord and writeRecord open, use and close a store on each call,
 * logging exceptions instead of throwing them.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore {

    private static byte[][]  profiles;
    /**
     * -1 means no profile is selected. getCurrentName indexes profiles with this value, so it
     * needs selectProfile with 0 to 2 and an earlier getProfiles call.
     */
    private static int       currentProfile = -1;

    private static byte[]    options;

    /**
     * Layout: 0 level, 1 lives, 2 saved flag, 3 world, 4 streak, 5 best world, 6 best level, 7-10
     * score, 11-12 time left, 13-76 cell flags, 77-140 board.
     */
    private static byte[]    gameState      = new byte[141];

    public static final byte[][] getProfiles() {
        if (profiles == null) {
            profiles = new byte[3][];
            for (int i = 0; i < 3; i++) {
                profiles[i] = new byte[16];
            }
            // Grab the profile data
            readRecord("name0", profiles[0]);
            readRecord("name1", profiles[1]);
            readRecord("name2", profiles[2]);
        }
        return profiles;
    }

    public static final boolean hasProfiles() {
        byte[][] p = getProfiles();
        // A slot counts as empty when its first byte is zero, as in the zero-filled buffer left
        // when no record exists.
        if (p[0][0] == 0 && p[1][0] == 0 && p[2][0] == 0) {
            return false;
        }
        return true;
    }

    public static final byte[] getCurrentName() {
        return profiles[currentProfile];
    }

    public static final void saveCurrentName(byte[] n) {
        if (currentProfile == -1) {
            return;
        }
        // Copies n.length bytes, so n must be no longer than the 16-byte profile buffer.
        System.arraycopy(n, 0, profiles[currentProfile], 0, n.length);
        // Now save the profile right away
        switch (currentProfile) {
            case 0:
                writeRecord("name0", profiles[0], 16);
            break;
            case 1:
                writeRecord("name1", profiles[1], 16);
            break;
            case 2:
                writeRecord("name2", profiles[2], 16);
            break;
        }
    }

    public static final byte getOptions() {
        // Make sure we have the data
        if (options == null) {
            options = new byte[1];
        }
        // Re-reads the store on every call, overwriting the cached byte. With no record, setOption
        // sets the sound flag and writes the store.
        if (!readRecord("gameoptions", options)) {
            // Set the default option
            setOption(TitleScreen.OPTION_SOUND);
        }
        return options[0];
    }

    public static final boolean hasOption(int option) {
        if ((getOptions() & option) != 0) {
            return true;
        }
        return false;
    }

    /**
     * options must already exist, which getOptions ensures.
     */
    public static final void setOption(int option) {
        options[0] = (byte) (options[0] | option);
        writeRecord("gameoptions", options, 1);
    }

    public static final void clearOption(int option) {
        options[0] = (byte) (options[0] & (~option));
        writeRecord("gameoptions", options, 1);
    }

    // Release/Reset game data
    public static final void resetGame(boolean resetBest) {
        gameState[0] = 0;    // Level
        gameState[1] = 5;    // Lives
        gameState[3] = 0;    // World
        if (resetBest) {
            gameState[5] = 0;    // NO WORLDS COMPLETED (best world)
            gameState[6] = 0;    // NO LEVELS COMPLETED (best level in it)
        }
        gameState[4] = 0;    // losses in a row
	    gameState[2] = 0;    // FALSE : is the game saved
        gameState[7] = 0;
        gameState[8] = 0;
        gameState[9] = 0;
        gameState[10] = 0;
    }

    public static final void setProgress(int lives, int score, int level, int world, int streak) {
        gameState[1] = (byte) lives;
        gameState[0] = (byte) level;
        // Any progress update marks the game as not saved until saveGame sets the flag again.
        gameState[2] = 0;            // FALSE : is there a saved game
        gameState[3] = (byte) world;
        gameState[4] = (byte) streak;
        // Score is stored big-endian, e.g. 70000 = 0x00011170 gives bytes 0x00, 0x01, 0x11, 0x70.
        // getScore masks each byte with 0xFF so sign extension doesn't corrupt it.
        gameState[7] = (byte) (score >> 24);
        gameState[8] = (byte) ((score >> 16) & 0xFF);
        gameState[9] = (byte) ((score >> 8)  & 0xFF);
        gameState[10]= (byte) (score & 0xFF);
    }

    public static final void recordBest(int world, int level) {
        // A new best world resets the best level, and the second test can then raise it in the
        // same call: best (1,4) with recordBest(2,3) becomes (2,0), then (2,3).
        if (world > gameState[5]) {
            gameState[5] = (byte) world;
            gameState[6] = 0;    // NO LEVELS COMPLETED
        }
        if (world == gameState[5]) {
            if (level > gameState[6]) {
                gameState[6] = (byte) level;
            }
        }
    }

    public static final void saveGame(int lives, int score, int level, int world, int streak, int timeLeft, byte cellFlags[][], byte board[][]) {
        int i;
        setProgress(lives, score, level, world, streak);
        // Set after setProgress, which clears this flag.
        gameState[2] = 1;
        // Time left
        gameState[11] = (byte) ((timeLeft >> 8) & 0xFF);
        gameState[12] = (byte) (timeLeft & 0xFF);
        // Cell flags (all bytes)    64
        i = 13;
        // Index 13 + 8x + y holds cellFlags[y][x]; loadCellFlags walks the same order.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                gameState[i++] = cellFlags[y][x];
            }
        }
        // Board (all bytes)         64
        i = 77;
        // Index 77 + 8y + x holds board[x][y]. loadBoard loops the other way and writes
        // board[y][x], which maps each index back to the same cell.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                gameState[i++] = board[x][y];
            }
        }
    }

    public static final int getBestLevel() {
        return gameState[6];
    }

    public static final int getBestWorld() {
        return gameState[5];
    }

    public static final int getLevel() {
        return gameState[0];
    }

    public static final int getLives() {
        return gameState[1];
    }

    public static final int getScore() {
        return ((gameState[7] & 0xFF) << 24)
             | ((gameState[8] & 0xFF) << 16)
             | ((gameState[9] & 0xFF) << 8)
             | (gameState[10] & 0xFF);
    }

    // Save slot only
    public static final int getWorld() {
        return gameState[3];
    }

    public static final int getStreak() {
        return gameState[4];
    }

    public static final int getTimeLeft() {
        return ((gameState[11] & 0xFF) << 8) | (gameState[12] & 0xFF);
    }

    public static final void loadCellFlags(byte cellFlags[][]) {
        // Cell flags (all bytes)    64
        int i = 13;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                cellFlags[y][x] = gameState[i++];
            }
        }
    }

    public static final void loadBoard(byte board[][]) {
        // Board (all bytes)         64
        int i = 77;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                board[y][x] = gameState[i++];
            }
        }
    }

    public static final boolean isGameSaved() {
        if (gameState[2] == 1) {
            return true;
        }
        return false;
    }

    public static final void flushGame() {
        // Only 0 to 2 write; selectProfile turns any other value into -1.
        switch (currentProfile) {
            case -1:
                return;
            case 0:
                writeRecord("game0", gameState, 141);
            break;
            case 1:
                writeRecord("game1", gameState, 141);
            break;
            case 2:
                writeRecord("game2", gameState, 141);
            break;
        }
    }

    public static final void selectProfile(int profile) {
        // The previous profile's state must be written before gameState is overwritten with the
        // new profile's record.
        SaveStore.flushGame();
        boolean erase = true;
        currentProfile = profile;
        switch (currentProfile) {
            case -1:
            break;
            case 0:
                // With no saved record the profile starts fresh.
                erase = !readRecord("game0", gameState);
            break;
            case 1:

                erase = !readRecord("game1", gameState);
            break;
            case 2:
                erase = !readRecord("game2", gameState);
            break;
            default:
                Log.printError("Attempt to set invalid profile number!");
                currentProfile = -1;
            break;
        }
        if (erase) {
            // Also runs for -1 and invalid numbers, because erase stays true; resetting best
            // progress too.
            resetGame(true);
        }
    }

    public static final boolean readRecord(String filename, byte[] buffer) {
        boolean exists = false;
        RecordStore store = null;
        try {
            // Passing true creates a missing store, so a first read finds an empty enumeration and
            // returns false instead of throwing.
            store = RecordStore.openRecordStore(filename, true);
            RecordEnumeration e = store.enumerateRecords(null, null, true);
            if (e.hasNextElement()) {
                int record = e.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(record));
                // Copies at most buffer.length bytes; a shorter record leaves the rest of buffer
                // as it was.
                bais.read(buffer, 0, buffer.length);
                exists = true;
            }
        }
        catch (Exception excp) {
            Log.logException(excp);
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception e) {
            }
        }
        return exists;
    }

    public static final void writeRecord(String filename, byte[] data, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(filename, true);
            RecordEnumeration e = store.enumerateRecords(null, null, true);
            // Each store holds one record: an existing record is overwritten, otherwise one is
            // added, so repeated writes don't pile up.
            if (e.hasNextElement()) {
                store.setRecord(e.nextRecordId(), data, 0, length);
            } else {
                store.addRecord(data, 0, length);
            }
        }
        catch (Exception e) {
            Log.logException(e);
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception e) {
            }
        }
    }
}
