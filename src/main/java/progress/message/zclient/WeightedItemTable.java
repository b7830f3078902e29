/*
 * Keeps one WeightedItem per key in a HashMap, each with a weight and a secondary weight that
 * breaks ties, and returns the items sorted heaviest first. loadInitialItems resets the table and
 * numbers items by their place after a rotated start, so equal weights come out in that rotated
 * order. updateItem changes a weight in place or adds a new item numbered after the existing ones,
 * and sort, dump and totalWeight all read the current map.
 */
package progress.message.zclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WeightedItemTable extends DebugObject
{
  /**
   * Keyed by the item itself, so a duplicate item overwrites its earlier entry.
   */
  private HashMap              m_hashmap    = null;
  private WeightedItemComparator m_comparator = null;

  public WeightedItemTable()
  {
    m_hashmap = new HashMap();
    m_comparator = new WeightedItemComparator();
  }

  public void removeItem(Object item)
  {
    m_hashmap.remove(item);
  }

  public void loadInitialItems(Object item, long initialWeight)
  {
    m_hashmap.clear();
              
    WeightedItem wi = new WeightedItem(item, initialWeight);
    wi.setSecondaryWeight(0);
    m_hashmap.put(item, wi);
  }
              
  public void loadInitialItems(Object[] item, long initialWeight)
  {
    loadInitialItems(item, 0, initialWeight);
  }

  /**
   * Rotation example: items [A,B,C] with startItem 1 give B secondary 0, C 1 and A 2, so equal
   * weights sort B, C, A. The modulo lets a startItem past the end wrap; an empty array leaves the
   * table empty.
   */
  public void loadInitialItems(Object[] items, int startItem, long initialWeight)
  {
    m_hashmap.clear();
              
    int numItems = items.length;
              
    for (int i = 0; i < numItems; ++i)
    {
	    int itemIndex = (i+startItem) % numItems;
	    Object item = items[itemIndex];
	    WeightedItem wi = new WeightedItem(item, initialWeight);
	    wi.setSecondaryWeight(i); // secondary weight is a round robin
      m_hashmap.put(item, wi);
    }
  } 
              

  public WeightedItem updateItem(Object item, 
                                    long     weight)
  {
    WeightedItem wi = (WeightedItem) m_hashmap.get(item);
              
    if (wi != null)
	    wi.setWeight(weight);
    else
	  {
	    wi = new WeightedItem(item, weight);
	    // size()+1 is taken before the put, so a new item ranks after every existing one of equal
	    // weight.
	    wi.setSecondaryWeight(m_hashmap.size() + 1);
	    m_hashmap.put(item, wi);
	  }
              
    return wi;
  } 
              

  public long totalWeight()
  {
    long weight = 0;
              
    Set entries = m_hashmap.entrySet();
    Iterator it = entries.iterator();
    Map.Entry entry = null;
              
    while (it.hasNext())
    {
	    entry = ((Map.Entry) it.next());
	    WeightedItem wi = ((WeightedItem) entry.getValue());
	    weight += wi.getWeight();
	  }
              
    return weight;
  } 
              

  public long size()
  {
    return m_hashmap.size();
  } 
              

  public void clear()
  {
    m_hashmap.clear();
  } 
              

  /**
   * Returns a new list, so reordering or changing it leaves the map as it is.
   */
  public Collection sort()
  {
    ArrayList al = new ArrayList();
    al.addAll(m_hashmap.values());
    Collections.sort(al, m_comparator);
    return al;
  } 
              

  public String dump()
  {
    StringBuffer sb = new StringBuffer("WeightedItemTable Dump\n");
    Collection sorted = sort();
    Iterator it = sorted.iterator();
              
    while (it.hasNext())
	  {
      WeightedItem wi = (WeightedItem) it.next();
	    sb.append("WEIGHT=" + wi.getWeight() + "," + "ITEM=" + wi.getItem() + 
                "\n");
	  }
              
    sb.append("End Of Dump\n");
    return sb.toString();
  } 
              

  class WeightedItemComparator implements Comparator
  {
    private static final int BEFORE = -1;
    private static final int AFTER = 1;
    private static final int EQUALS = 0;
              
              
    /**
     * Heavier items come first; for equal weights the smaller secondary weight comes first.
     * Example: weights 5 and 3 put the 5 first; two weights of 4 with secondaries 0 and 2 put the
     * 0 first. Fully equal items keep the order HashMap.values() gave, since Collections.sort is
     * stable.
     */
    public int compare(Object o1, Object o2)
    {
	    WeightedItem wi1 = (WeightedItem) o1;
	    WeightedItem wi2 = (WeightedItem) o2;
              
	    long w1 = wi1.getWeight();
	    long w2 = wi2.getWeight();
              
	    if (w1 > w2)
        return BEFORE;
	    else 
        if (w1 == w2)
        {
	        long secondary1 = wi1.getSecondaryWeight();
	        long secondary2 = wi2.getSecondaryWeight();
              
          if (secondary1 < secondary2)
            return BEFORE; // secondary is round-robin
          else 
            if (secondary1 == secondary2)
              return EQUALS;
            else
              return AFTER;
	      }
	      else
          return AFTER;
    } 
  } 
}
