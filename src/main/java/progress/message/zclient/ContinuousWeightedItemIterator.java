package progress.message.zclient;

import java.util.Collection;
import java.util.Iterator;

/**
* Endless iterator over the sorted items of a WeightedItemTable.
* Each item is returned as many times in a row as its weight,
* then the next item follows; after the last item it starts over.
*/
public class ContinuousWeightedItemIterator implements Iterator
{
  private Collection m_collection=null;
  private Iterator   m_iterator  =null;
  private WeightedItemTable m_wit=null;
  private WeightedItem      m_current=null;
  private long              m_currentWeightToLose=0;



  ContinuousWeightedItemIterator(WeightedItemTable wit)
  {
    m_wit = wit;
    m_collection = m_wit.sort();
  }

  public boolean hasNext()
  {
    // The sorted collection is taken once at construction, so later table changes are not seen.
    return m_collection.size () > 0;
  }


  /**
  * while the current item has weight left, return it again;
  * otherwise move on to the next item.
  * we always decrement the weight...
  */
  public Object next()
  {
    //we still have weight to burn...
    if( m_currentWeightToLose > 0 )
    {
        m_currentWeightToLose--;
        return (Object) m_current;
    }


    //start over from the beginning when the items are exhausted
    if (m_iterator == null || ! m_iterator.hasNext() )
      {
      m_iterator = m_collection.iterator();
      }

    m_current = (WeightedItem) m_iterator.next();
    m_currentWeightToLose = m_current.getWeight();
    // Counts the copy being returned now, so weight 1 returns the item once.
    m_currentWeightToLose--;

    return (Object) m_current;
  }

  //dummy routine...
  public void remove(){}
}
