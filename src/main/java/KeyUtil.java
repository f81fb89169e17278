/**
 * Turns raw key codes into action numbers: pairs such as -1 and 50 share action 2, and unmatched
 * codes pass through unchanged. The mapping reads GameCanvas.currentState on every call, so one
 * key can give different actions in different states. invertFlag toggles a 0 or 1 flag.
 */
public final class KeyUtil {
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;
    public static final int MODE_NONE = 0;
    public static final int MODE_ACTIVE = 1;

    public static int toGameAction(int keyCode) {
        if (GameCanvas.currentState == -9 && keyCode > 48) {
            return keyCode;
        } else {
            switch(keyCode) {
                case -7:
                    return 3;
                case -6:
                    return 10;
                case -5:
                    return GameCanvas.currentState == -5 ? 5 : 10;
                case -4:
                case 54:
                    return 6;
                case -3:
                case 52:
                    return 4;
                case -2:
                case 56:
                    return 8;
                case -1:
                case 50:
                    return 2;
                case 53:
                    return 5;
                default:
                    return keyCode;
            }
        }
    }

    /**
     * Any value but 1, such as 0 or -3, gives 1.
     */
    public static int invertFlag(int flag) {
        return flag == 1 ? 0 : 1;
    }
}
