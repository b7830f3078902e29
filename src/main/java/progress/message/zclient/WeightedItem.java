package progress.message.zclient;

/**
 * An item with a weight for a weighted random choice, and a secondary weight that orders items of
 * the same weight.
 */
public class WeightedItem {
  private final Object m_item;
  private long m_weight;
  /**
   * Defaults to 0 until it is set.
   */
  private int m_secondaryWeight;

  public WeightedItem(Object item, long weight) {
    m_item = item;
    m_weight = weight;
  }

  public Object getItem() {
    return m_item;
  }

  public long getWeight() {
    return m_weight;
  }

  /**
   * The weight can change after the item is built, so a choice made earlier may no longer reflect
   * it.
   */
  public void setWeight(long weight) {
    m_weight = weight;
  }

  public int getSecondaryWeight() {
    return m_secondaryWeight;
  }

  public void setSecondaryWeight(int weight) {
    m_secondaryWeight = weight;
  }

  public String toString() {
    return m_item + "(" + m_weight + "/" + m_secondaryWeight + ")";
  }
}
