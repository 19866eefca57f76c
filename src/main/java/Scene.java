/**
 * What goes on in the room shown: the drop on entering (the cutscene), the hint, the question
 * open, and the keys of play.
 */
public final class Scene
{
    /**
     * Time since the hint began, -1 when none runs.
     */
    public static long hintTime = -1L;
    public static boolean hintVisible;
    public static boolean hintBlink;
    /**
     * The question open: 0 none, 1 take the entry.
     */
    public static int dialogState;
    public static int viewWidth = 176;
    static boolean cutscene;
    public static final long HINT_TIME = 3000L;

    public static void reset() {
        hintTime = -1L;
        hintVisible = false;
        hintBlink = false;
        dialogState = 0;
        viewWidth = 176;
        cutscene = false;
    }

    public static boolean isCutscene() {
        return cutscene;
    }

    /**
     * The hint shows the room's spot for HINT_TIME ms while icon 13 blinks.
     */
    public static void update(long elapsed) {
        if (hintTime != -1L) {
            hintTime += elapsed;
            hintBlink = hintTime / 250L % 2L == 0L;
            if (hintTime >= HINT_TIME) {
                hintTime = -1L;
                hintVisible = false;
            }
        }
    }

    public static void handleInput(int dx, int dy, int action) {
        if (Dialog.active) {
            if (Dialog.hasChoice() && dy != 0) {
                GameCanvas.moveOptionCursor(0, dy);
            } else if (action == 4 || action == 5) {
                answer(Dialog.hasChoice() ? Dialog.selection : -1);
            } else if (action == 6) {
                answer(-1);
            }
            return;
        }
        switch (action) {
            case 4:
                if (!cutscene && Game.canTake()) {
                    dialogState = 1;
                    Dialog.open(154, new short[]{104, 105});
                }
                return;
            case 5:
                if (Game.hasItem(0) && hintTime == -1L) {
                    hintTime = 0L;
                    hintVisible = true;
                    hintBlink = true;
                }
                return;
            case 6:
                GameCanvas.openInGameMenu();
                return;
            case 7:
                GameCanvas.toggleCollection();
                return;
            case 8:
                Bonus.openMap();
                return;
            case 9:
                Bonus.openShop();
                return;
            default:
                Game.walk(dx);
        }
    }

    /**
     * Closes the open Dialog; yes (0) to the take question collects the entry.
     */
    private static void answer(int choice) {
        int question = dialogState;
        dialogState = 0;
        Dialog.close();
        GameCanvas.setSoftKeys(13, 22);
        if (question == 1 && choice == 0) {
            Game.collect();
        }
    }
}
