/**
 * Keeps sprites for reuse. acquire hands out a free one, making grow new copies of the prototype
 * when none is left; release takes one back.
 */
public final class ObjectPool
{
	private Sprite prototype;
	private Sprite[] free;
	private int freeCount;
	private int grow;

	public ObjectPool(Sprite prototype, int size, int grow)
	{
		this.prototype = prototype;
		this.grow = grow;
		free = new Sprite[size];
		fill(size);
	}

	private void fill(int count)
	{
		for (int i = 0; i < count; i++) free[freeCount++] = prototype.createCopy();
	}

	public Sprite acquire()
	{
		if (freeCount == 0) {
			if (free.length < grow) free = new Sprite[grow];
			fill(grow);
		}
		Sprite sprite = free[--freeCount];
		free[freeCount] = null;
		return sprite;
	}

	public void release(Sprite sprite)
	{
		if (freeCount == free.length) {
			Sprite[] larger = new Sprite[free.length + grow];
			System.arraycopy(free, 0, larger, 0, freeCount);
			free = larger;
		}
		free[freeCount++] = sprite;
	}
}
