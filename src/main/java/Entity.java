/**
 * A thing in a room: its state (0 stands on what is solid), its feet position and its sprite.
 */
public final class Entity
{
    public int state;
    public int x;
    /**
     * Feet height; Game.enterRoom resets it to 0, the room top.
     */
    public int y;
    public AnimatedSprite sprite;
}
