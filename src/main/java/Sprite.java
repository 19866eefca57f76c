/**
 * Base of the pooled sprites: a pool makes new ones as copies of its prototype.
 */
public abstract class Sprite
{
	public abstract Sprite createCopy();
}
