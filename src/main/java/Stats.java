/**
 * The points won in this session, spent in the Bonus shop.
 */
public final class Stats
{
    public static int count;
}
