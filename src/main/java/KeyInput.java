/*
 * Turns MIDP key presses into bits of one static int, keyState. Bits build up with each press
 * until clearKeys resets the int, and testKeys reads it by masking. keyPressed first tries a fixed
 * bit for the raw key code (keypad digits, star, pound and some negative soft-key codes). Only
 * when none matched does it fall back to the canvas's game action to set the direction, fire and
 * game A to D bits.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyInput {

    /**
     * Set by the constructor and used by keyPressed for getGameAction, so an instance must exist
     * before the first key arrives.
     */
    private static GameCanvas canvas;

    /**
     * Shared by every instance; keyPressed only ORs bits in, so they stay set until clearKeys.
     */
    private static int        keyState;

    public KeyInput(GameCanvas canvas) {
        KeyInput.canvas = canvas;
    }

    public final void keyPressed(int keyCode) {
        // Key code -10 is treated as -5
        if (keyCode == -10) {
            // The remap happens before getGameAction, so the game action is looked up for -5.
            keyCode = -5;
        }

        int bitFlag = 0;
        int gameKey = canvas.getGameAction(keyCode);

        switch (keyCode) {
            default:
                bitFlag = 0;
            break;

            case -10:
                keyState |= 0x20000000;
                bitFlag = 1;
            break;

            case -11:
                keyState |= 0x40000000;
                bitFlag = 1;
            break;

            case Canvas.KEY_POUND:
                keyState |= 0x80;
                bitFlag = 1;
            break;

            case Canvas.KEY_STAR:
                keyState |= 0x20;
                bitFlag = 1;
            break;

            case Canvas.KEY_NUM0:
                keyState |= 0x40;
                bitFlag = 1;
            break;

            case Canvas.KEY_NUM1:
                keyState |= 0x100;
                bitFlag = 1;
            break;

            case Canvas.KEY_NUM2:
                // 0x201 is the digit bit 0x200 plus the UP bit 1, so keypad 2 also counts as up.
                // Keypads 4, 5, 6 and 8 follow the same pattern with LEFT 4, FIRE 0x10, RIGHT 8
                // and DOWN 2.
                keyState |= 0x201;
                bitFlag = 1;
            break;

            case Canvas.KEY_NUM3:
                keyState |= 0x400;
                bitFlag = 1;
            break;

            case Canvas.KEY_NUM4:
                keyState |= 0x804;
                bitFlag = 1;
            break;

            case Canvas.KEY_NUM5:
                keyState |= 0x1010;
                bitFlag = 1;
            break;

            case Canvas.KEY_NUM6:
                keyState |= 0x2008;
                bitFlag = 1;
            break;

            case Canvas.KEY_NUM7:
                keyState |= 0x4000;
                bitFlag = 1;
            break;

            case Canvas.KEY_NUM8:
                keyState |= 0x8002;
                bitFlag = 1;
            break;

            case Canvas.KEY_NUM9:
                keyState |= 0x10000;
                bitFlag = 1;
            break;

            case -6:
                // Each of the codes -6 and -7 gets its own bit, 0x20000 and 0x40000.
                keyState |= 0x20000;
                bitFlag = 1;
            break;

            case -7:
                keyState |= 0x40000;
                bitFlag = 1;
            break;
        }
        // Only keys without their own bit are mapped through their game action
        if (bitFlag == 0) {
            switch (gameKey) {
                case Canvas.UP:
                    keyState |= 1;
                    if (keyCode != Canvas.KEY_NUM2) {
                        // The extra high bit marks up from a non-digit key, so testKeys(0x100000)
                        // can tell it apart from keypad 2, which sets only bit 1.
                        keyState |= 0x100000;
                    }
                break;

                case Canvas.DOWN:
                    keyState |= 2;
                    if (keyCode != Canvas.KEY_NUM8) {
                        keyState |= 0x200000;
                    }
                break;

                case Canvas.LEFT:
                    keyState |= 4;
                    if (keyCode != Canvas.KEY_NUM4) {
                        keyState |= 0x400000;
                    }
                break;

                case Canvas.RIGHT:
                    keyState |= 8;
                    if (keyCode != Canvas.KEY_NUM6) {
                        keyState |= 0x800000;
                    }
                break;

                case Canvas.FIRE:
                    // Uses the same bit 0x10 that keypad 5 sets, so testKeys(0x10) catches either.
                    keyState |= 0x10;
                    if (keyCode != Canvas.KEY_NUM5) {
                        keyState |= 0x10000000;
                    }
                    return;

                case Canvas.GAME_A:
                    // Game A to D each set their own high bit from 0x1000000 to 0x8000000; a game
                    // action not listed adds no bits.
                    keyState |= 0x1000000;
                return;

                case Canvas.GAME_B:
                    keyState |= 0x2000000;
                return;

                case Canvas.GAME_C:
                    keyState |= 0x4000000;
                return;

                case Canvas.GAME_D:
                    keyState |= 0x8000000;
                return;
            }
        }
    }

    public final void clearKeys() {
        // Resets every bit at once; nothing in this class clears single keys.
        keyState = 0;
    }

    public static final int testKeys(int mask) {
        // Non-zero when any key in mask was pressed since the last clear, for example testKeys(1)
        // after keypad 2 returns 1.
        return keyState & mask;
    }
}  // end public final class KeyInput
