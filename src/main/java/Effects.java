/*
 * Keeps two parallel Vectors, one holding a sprite and one its position. play adds to both
 * together and update removes from both together, so index i in each always belongs to the same
 * effect.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Sprites played once where something happened; each goes back to the pool when done.
 */
public final class Effects
{
    private static Vector sprites = new Vector();
    private static Vector places = new Vector();

    public static void play(int set, int x, int y) {
        AnimatedSprite sprite = AnimatedSprite.createSprite(set);
        sprite.setFrame(0);
        sprite.restart(true);
        sprites.addElement(sprite);
        places.addElement(new int[]{x, y});
    }

    public static boolean isPlaying() {
        return !sprites.isEmpty();
    }

    public static void update(long elapsed) {
        // Walks backwards, so removing element i does not shift the elements still to be visited.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            AnimatedSprite sprite = (AnimatedSprite) sprites.elementAt(i);
            sprite.advance(elapsed);
            if (!sprite.isPlaying()) {
                // The sprite goes back to the pool before both of its entries are dropped.
                sprite.release();
                sprites.removeElementAt(i);
                places.removeElementAt(i);
            }
        }
    }

    public static void draw(Graphics g) {
        for (int i = 0; i < sprites.size(); i++) {
            int[] place = (int[]) places.elementAt(i);
            ((AnimatedSprite) sprites.elementAt(i)).paint(g, place[0], place[1]);
        }
    }

    public static void reset() {
        // Releases every sprite still playing before both lists are emptied, as update does one by
        // one.
        for (int i = 0; i < sprites.size(); i++) {
            ((AnimatedSprite) sprites.elementAt(i)).release();
        }
        sprites.removeAllElements();
        places.removeAllElements();
    }
}
