package progress.message.interbroker;

import progress.message.util.EAssertFailure;
import progress.message.zclient.ILabelVisitor;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * Reference counts for one subject across an interbroker connection. Guaranteed, persistent and
 * global (route limit 7) references are counted separately.
 */
class IBSubscription
{
  static final int NOP          = 0x00;
  static final int SUBSCRIBE    = 0x01;
  static final int UNSUBSCRIBE  = 0x02;
  // most of the time a label change is not interesting, that is,
  // IB connection does not care about persistency, routing, etc.,
  // so we need to check before sending SPI
  static final int LABEL_CHANGE = SUBSCRIBE | UNSUBSCRIBE;

  private ISubject m_subject;

  private int m_refcount;

  private LabelState m_addLabelState;
  private LabelState m_removeLabelState;

  int m_guarcount;
  int m_persistcount;
  int m_globalcount;

  /**
   * m_ret holds the result of one call. addRef and removeRef reset it before each visit, so the
   * visitors are shared state of this subscription.
   */
  private abstract class LabelState implements ILabelVisitor 
  {
    int m_ret;
  }

  private class AddLabelState extends LabelState 
  {
    private AddLabelState() {} // needed to set private access in inner class

    public void setGuaranteed(boolean value)
    {
      if (value)
      {
        // Same precedence as the total count: a first reference returns SUBSCRIBE even if it is
        // also the first guaranteed one.
        if (m_guarcount++ == 0 && m_ret != SUBSCRIBE)
          m_ret = LABEL_CHANGE;
      }
    }

    public void setPersistent(boolean value)
    {
      if (value)
      {
        if (m_persistcount++ == 0 && m_ret != SUBSCRIBE)
          m_ret = LABEL_CHANGE;
      }
    }

    public void setRouteLimit(int limit)
    {
      // Route limit 7 counts as global, matching getLabel.
      if (limit == 7)
      {
        if (m_globalcount++ == 0 && m_ret != SUBSCRIBE)
          m_ret = LABEL_CHANGE;
      }
    }

  }

  // gsa subscriptions are over IB persistent, guaranteed unicast connections
  // so these fields do not need to be stored for GSA subscriptions.
  private class AddGSALabelState extends AddLabelState 
  {
    private AddGSALabelState() {} // needed to set private access in inner class

    public void setGuaranteed(boolean value) {}
    public void setPersistent(boolean value) {}
  }

  private class RemoveLabelState extends LabelState 
  {
    private RemoveLabelState() {} // needed to set private access in inner class

    public void setGuaranteed(boolean value)
    {
      if (value)
      {
        if (--m_guarcount == 0 && m_ret != UNSUBSCRIBE)
          m_ret = LABEL_CHANGE;
      }
    }

    public void setPersistent(boolean value)
    {
      if (value)
      {
        if (--m_persistcount == 0 && m_ret != UNSUBSCRIBE)
          m_ret = LABEL_CHANGE;
      }
    }

    public void setRouteLimit(int limit)
    {
      if (limit == 7)
      {
        if (--m_globalcount == 0 && m_ret != UNSUBSCRIBE)
          m_ret = LABEL_CHANGE;
      }
    }
  }

  // gsa subscriptions are over IB persistent, guaranteed unicast connections
  // so these fields do not need to be stored for GSA subscriptions.
  private class RemoveGSALabelState extends RemoveLabelState
  {
    private RemoveGSALabelState() {} // needed to set private access in inner class

    public void setGuaranteed(boolean value) {}
    public void setPersistent(boolean value) {}
  }
  
  private class GetLabelState extends LabelState
  {
    boolean m_isGlobal = false;
    boolean m_isPersistent = false;
    boolean m_isGuaranteed = false;
    
    private GetLabelState() {} // needed to set private access in inner class
    
    public void setGuaranteed(boolean value) { m_isGuaranteed = value; }
    public void setPersistent(boolean value) { m_isPersistent = value; }
    public void setRouteLimit(int limit)
    {
      if (limit == 7)
      {
        m_isGlobal = true;
      }
    }
    
    boolean isGuaranteed() { return m_isGuaranteed;}
    boolean isPersistent() { return m_isPersistent;}
    boolean isGlobal()     { return m_isGlobal;}
    
  };
  
  // gsa subscriptions are over IB persistent, guaranteed unicast connections
  // so these fields do not need to be stored for GSA subscriptions.
  private class GetGSALabelState extends GetLabelState
  {
    private GetGSALabelState() {} // needed to set private access in inner class
    public void setGuaranteed(boolean value) {}
    public void setPersistent(boolean value) {}
  }
  
  /**
   * A single subject starting with "$ISYS.GSA." gets visitors that ignore the guaranteed and
   * persistent flags, so those counts stay zero for it.
   */
  IBSubscription(ISubject subject)
  {
    m_subject = subject;
    if (subject != null && 
        !subject.isMultiSubject() &&
        subject.getSubjectString().startsWith("$ISYS.GSA."))
    {
      m_addLabelState = new AddGSALabelState();
      m_removeLabelState = new RemoveGSALabelState();
    }
    else
    {
      m_addLabelState = new AddLabelState();
      m_removeLabelState = new RemoveLabelState();
    }
  }

  int addRef(Label lab)
  {
    m_addLabelState.m_ret = NOP;

    // An old value of 0 means this is the first reference.
    if (m_refcount++ == 0)
      m_addLabelState.m_ret = SUBSCRIBE;

    // The visitor updates the flag counts and may turn m_ret into LABEL_CHANGE.
    lab.visit(m_addLabelState);

    verifyCounts();
    return m_addLabelState.m_ret;
  }

  int removeRef(Label lab)
  {
    m_removeLabelState.m_ret = NOP;
    
    if (--m_refcount == 0)
      m_removeLabelState.m_ret = UNSUBSCRIBE;

    lab.visit(m_removeLabelState);

    verifyCounts();
    return m_removeLabelState.m_ret;
  }

  int updateRef(Label from, Label to)
  {
    int ret = NOP;

    GetLabelState fromState = null;
    GetLabelState toState   = null;
    
    // Must match the constructor's GSA test. Otherwise counts could be decremented here that
    // addRef never incremented.
    if (m_subject != null && 
                        !m_subject.isMultiSubject() &&
                        m_subject.getSubjectString().startsWith("$ISYS.GSA."))
    {
        fromState = new GetGSALabelState();
        toState   = new GetGSALabelState();
    }
    else
    {
        fromState = new GetLabelState();
        toState   = new GetLabelState();
    }
    
    from.visit(fromState);
    to.visit(toState);

    boolean gfrom = fromState.isGuaranteed();
    boolean gto   = toState.  isGuaranteed();

    // Each flag is checked on its own, and any count crossing zero yields LABEL_CHANGE. Example:
    // going from guaranteed to not guaranteed with m_guarcount 1 drops it to 0 and reports
    // LABEL_CHANGE.
    if (gfrom != gto)
      if ((gfrom && --m_guarcount == 0 || gto && m_guarcount++ == 0))
        ret = LABEL_CHANGE;
    
    boolean pfrom = fromState.isPersistent();
    boolean pto   = toState.  isPersistent();

    if (pfrom != pto)
      if ((pfrom && --m_persistcount == 0 || pto && m_persistcount++ == 0))
        ret = LABEL_CHANGE;
    
    boolean fromglobal = fromState.isGlobal();
    boolean toglobal   = toState.  isGlobal();
    
    if (fromglobal != toglobal)
      if ((fromglobal && --m_globalcount == 0 || toglobal && m_globalcount++ == 0))
        ret = LABEL_CHANGE;
      
    verifyCounts();
    return ret;
  }



  /**
   * For GSA subjects the guaranteed and persistent flags come out false here, because those counts
   * are never incremented.
   */
  Label getLabel()
  {
    Label lab = new Label();
    lab.setGuaranteed(m_guarcount > 0);
    lab.setPersistent(m_persistcount > 0);
    // If registered by at least one global subscription,
    // then set to global (7), otherwise route limit 2.
    lab.setRouteLimit(m_globalcount > 0 ? 7 :
                                          2);
    return lab;
  }

  ISubject getSubject() { return m_subject; }

  private void verifyCounts()
  {
    if (m_refcount < 0 || m_guarcount < 0 || m_persistcount < 0)
      throw new EAssertFailure("Negative count in IB subscription to "+m_subject+": refcount "+m_refcount+", guarcount "+m_guarcount+", persistcount "+m_persistcount);
  }

}
