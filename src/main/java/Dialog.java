/*
 * Holds the one open box as static state. open stores the text code, resets selection and, when
 * options are given, hands them to GameCanvas; close undoes this. getMode and getStyle derive the
 * box kind from choice alone.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The box open over play: a text, and either yes/no options (a question, mode 4) or none (a tip,
 * mode 1, style 3: no cancel key). While open, each key press gives one event, so the press that
 * closes it does not act again in play.
 */
public final class Dialog
{
    public static boolean active;
    public static int selection;
    private static int text;
    private static boolean choice;

    public static void open(int code, short[] options) {
        text = code;
        selection = 0;
        // A null options array makes the box a plain tip. This flag drives getMode, getStyle,
        // close and draw.
        choice = options != null;
        active = true;
        if (choice) {
            GameCanvas.showOptions(options);
        }
        GameCanvas.setInputMode(2);
        GameCanvas.setSoftKeys(21, 23);
    }

    public static boolean hasChoice() {
        return choice;
    }

    public static int getMode() {
        return choice ? 4 : 1;
    }

    public static int getStyle() {
        return choice ? 0 : 3;
    }

    public static void close() {
        // Input and options are undone only if the box was open; both flags are cleared either
        // way.
        if (active) {
            if (choice) {
                GameCanvas.clearOptions();
            }
            GameCanvas.setInputMode(0);
        }
        active = false;
        choice = false;
    }

    public static void draw(Graphics g) {
        GameCanvas.drawPanel(g, 4, 24, 168, 132);
        int lines = Engine.lineCount(text, 156);
        Engine.drawText(g, text, 10, 30, 156, 120, 0, Graphics.HCENTER);
        if (choice) {
            // The options start just below the wrapped text. With 3 lines of height 12, they start
            // at y 70 and get 80 px.
            GameCanvas.drawOptions(g, 34 + lines * Engine.lineHeight, 142, 116 - lines * Engine.lineHeight);
        }
    }
}
