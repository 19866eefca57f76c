/**
 * The tutorial: while on, each tip is shown once as a choice-less Dialog.
 */
public final class Hints
{
    public static final int WALK = 0;
    public static final int TAKE = 1;
    public static final int COLLECTION = 2;
    private static boolean enabled;
    private static boolean[] shown = new boolean[3];

    public static void start() {
        enabled = true;
        show(WALK);
    }

    public static void show(int tip) {
        if (enabled && !shown[tip] && !Dialog.active) {
            shown[tip] = true;
            Dialog.open(155 + tip, null);
        }
    }

    public static void reset() {
        enabled = false;
        shown = new boolean[3];
    }
}
