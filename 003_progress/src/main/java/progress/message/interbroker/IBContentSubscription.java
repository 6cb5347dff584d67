package progress.message.interbroker;

import progress.message.util.EAssertFailure;
import progress.message.zclient.Label;

/**
 * Reference counts for one content subscription across an interbroker connection. The return codes
 * tell the caller whether anything has to be sent to the neighbor.
 */
class IBContentSubscription
{
  static final int NOP          = 0x00;
  static final int SUBSCRIBE    = 0x01;
  static final int UNSUBSCRIBE  = 0x02;
  // most of the time a label change is not interesting, that is,
  // IB connection does not care about persistency, routing, etc.,
  // so we need to check before sending SPI
  static final int LABEL_CHANGE = SUBSCRIBE | UNSUBSCRIBE;

  private String m_format;
  private short  m_version;
  private String m_query;

  private int m_refcount;
  private int m_guarcount;


  IBContentSubscription(String format, short ver, String query)
  {
    this.m_format  = format;
    this.m_version = ver;
    this.m_query   = query;
  }

  /**
   * @return an integer representing the effect of the refcount change:
   * NOP - subscription was already on, or
   * SUBSCRIBE - this is the first reference, or
   * LABEL_CHANGE - the first guaranteed reference was added.
   */
  int addRef(Label lab)
  {
    int ret = NOP;

    // The post-increment compares the old value, so only the first reference (count 0 to 1)
    // reports SUBSCRIBE.
    if (m_refcount++ == 0)
      ret = SUBSCRIBE;

    if (lab.isGuaranteed())
      if (m_guarcount++ == 0 && ret != SUBSCRIBE)
        ret = LABEL_CHANGE;

    return validateCount(ret);
  }

  /**
   * @return an integer representing the effect of the refcount change:
   * NOP - other references remain, or
   * UNSUBSCRIBE - the last reference was removed, or
   * LABEL_CHANGE - the last guaranteed reference was removed.
   */
  int removeRef(Label lab)
  {
    int ret = NOP;

    if (--m_refcount == 0)
      ret = UNSUBSCRIBE;

    if (lab.isGuaranteed())
      if (--m_guarcount == 0 && ret != UNSUBSCRIBE)
        ret = LABEL_CHANGE;

    return validateCount(ret);
  }

  int updateRef(Label from, Label to)
  {
    int ret = NOP;

    boolean gfrom = from.isGuaranteed();
    boolean gto   = to  .isGuaranteed();

    // Only a change in guaranteed status touches a count here; the total refcount stays the same.
    if (gfrom != gto)
      if ((gfrom && --m_guarcount == 0 || gto && m_guarcount++ == 0))
        ret = LABEL_CHANGE;

    return validateCount(ret);
  }


  private int validateCount(int ret)
    throws EAssertFailure
  {
    if (m_refcount < 0 || m_guarcount < 0)
      throw new EAssertFailure("Negative count in IB subscription to "+this.m_format+": refcount "+m_refcount+", guarcount "+m_guarcount);
    else
      return ret;
  }


  /**
   * The label is guaranteed while at least one guaranteed reference remains.
   */
  Label getLabel()
  {
    Label lab = new Label();
    lab.setGuaranteed(m_guarcount > 0);
    return lab;
  }

  String getFormatName() { return m_format;  }
  short  getVersion()    { return m_version; }
  String getQuery()      { return m_query;   }
}
