public final class HighScores {

    public int      count     = 10;
    public byte[][] names     = new byte[10][16];  // 12 bytes of name used, the rest is padding
    public int[]    scores    = new int[10];

    // Public interface functions
    public HighScores() {
        load();
    }

    public final int addScore(byte[] name, int score) {
        Log.print("CHECK SCORE");
        int place = -1;
        // Find our place
        for (int i = 0; i < scores.length; i++) {
            if (score > scores[i]) {
                place = i;
                break;
            }
        }
        if (place >= 0) {
            for (int i = scores.length - 1; i > place; i--) {
                scores[i] = scores[i - 1];
                names[i]  = names[i - 1];
            }
            scores[place] = score;
            names[place]  = name;
        }
        save();
        return place;
    }

    public final void load() {
        byte[] buf = new byte[10 * 16];
        boolean hasData = SaveStore.readRecord("HighScores", buf);
        // Go through, and extract all names and scores..
        for (int i = 0; i < 10; i++) {
            int offset = i * 16;
            byte[] string = null;
            if (!hasData) {
                // Fill in a default high scores list
                string = GameCanvas.font.getGlyphs(77);
                System.arraycopy(string, 0, names[i], 0, string.length - 1);
                scores[i] = (10000 - 1000 * i);
            }
            else {
                // Extract the saved scores
                for (int k = 0; k < 12; k++) {
                    names[i][k] = buf[k + offset];
                }
                scores[i] = (buf[offset + 12] & 0xFF) << 24;
                scores[i] |= (buf[offset + 13] & 0xFF) << 16;
                scores[i] |= (buf[offset + 14] & 0xFF) << 8;
                scores[i] |= (buf[offset + 15] & 0xFF);
            }
        }
    }

    public final void save() {
        byte[] buf = new byte[10 * 16];
        // Save off all names and all scores
        for (int i = 0; i < 10; i++) {
            // For each entry, copy the name to our array, then copy the integer
            int offset = i * 16;
            // Name (12 bytes exactly)
            for (int k = 0; k < 12; k++) {
                buf[k + offset] = names[i][k];
            }
            // Score as 4 bytes
            buf[offset + 12] = (byte)  ((scores[i] & 0xFF000000) >>> 24);
            buf[offset + 13] = (byte)  ((scores[i] & 0x00FF0000) >>> 16);
            buf[offset + 14] = (byte)  ((scores[i] & 0x0000FF00) >>>  8);
            buf[offset + 15] = (byte)  ((scores[i] & 0x000000FF));
        }
        // Write the buffer to our recordstore
        SaveStore.writeRecord("HighScores", buf, buf.length);
    }
}
