package progress.message.util;

/**
 * One entry of a LongHashTable bucket chain.
 */
public class ListItem<V>
{
    public long key;
    public V data;
    public ListItem<V> next;

    public ListItem(long key, V data, ListItem<V> next)
    {
        this.key = key;
        this.data = data;
        // New items go to the front of their chain, so next is the bucket's previous head.
        this.next = next;
    }

    /** True for the last item of its bucket's chain. */
    public final boolean isEnd()
    {
        return next == null;
    }
}
