package progress.message.broker;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A single log filter built from a user specified string of the form
 *    key:value,key:value;passcount:N;firecount:N;action:a,b,...
 *
 *    filter    - key/value pairs matched against the event (appid, rw, transacted, ltype).
 *    passcount - the filter fires on every Nth match.
 *    firecount - limits the number of times the filter will fire.
 *    action    - the strings returned when the filter fires.
 */
public class LogFilter {

  /**
   * Fires on every m_passcount-th match and m_countdown counts down to the next firing. A value of
   * 0 or less returns the actions on every match without counting firings.
   */
  private int m_passcount = 1;
  private int m_countdown = 1;
  /**
   * -1 means no limit. Once m_firings reaches m_firecount, match returns m_nomatch.
   */
  private int m_firecount = -1;
  private int m_firings = 0;
  
  private String m_appid=null;
  private String m_rw=null;
  private String m_transacted=null;
  private Hashtable m_filters = new Hashtable();
  // ltypes
  private HashSet m_types = null;
  
  /**
   * the filter will return back this strings when it
   * matches.  This is usually a List of operations.
   */
  private String[] m_actions = null;
  /**
   * match returns null for no match and {"pass"} for a match held back by the pass count, so
   * callers can tell the two apart.
   */
  private String[] m_nomatch = null;
  private String[] m_matchbutpass = {"pass"};
  
  
  /**
   * Build a filter from taking a user specified params
   * String.
   * @param s
   */
  public LogFilter(String s){
    // Delimiters come back as tokens, so an empty field between two semicolons still takes its
    // position. Each field must sit in its place and carry its keyword: "appid:A;;;action:x" sets
    // only the filter and the actions.
    StringTokenizer strtok = new StringTokenizer(s, ";", true);
    // first element is the filter
    String tok = "";
    
    tok = nextOrZeroLenString(strtok, ";");
    initFilters(tok);

    // second element is passcount
    tok = nextOrZeroLenString(strtok, ";");
    initPassCount(tok);

    // third element is firecount
    tok = nextOrZeroLenString(strtok, ";");
    initFireCount(tok);

    // fourth element is actions
    tok = nextOrZeroLenString(strtok, ";");
    initActions(tok);
  }
  
  /**
   * Returns the next field and consumes the semicolon after it. A delimiter token in place of a
   * field means the field was empty.
   */
  final String nextOrZeroLenString(StringTokenizer strtok, String delim){
    if(!strtok.hasMoreTokens()){
      return "";
    }
    
    String tok = strtok.nextToken(delim);
    if(tok.equals(delim)){
      return "";
    }
    
    // eat the delim
    if(strtok.hasMoreTokens()){
      strtok.nextToken(delim);
    }
    
    return tok;
  }
  
  /**
   * Parses the comma separated key:value pairs of the filter.
   */
  private void initFilters(String list) {
    // Pairs without a colon are skipped and a repeated key keeps its last value. Only the first
    // colon splits, so a value may hold colons.
    StringTokenizer strtok = new StringTokenizer(list, ",");
    String tok = null;
    String key=null, value=null;
    int idx =-1;
    
    while(strtok.hasMoreTokens()){
      tok = strtok.nextToken();
      // key value
      idx = tok.indexOf(":");
      if(idx == -1){
        continue;
      }
      
      key = tok.substring(0,idx);
      value = tok.substring(idx+1);
      
      m_filters.put(key,value);
    }
    
    // decode appid, transacted, rw
    m_appid = (String)m_filters.get("appid");
    m_rw = (String)m_filters.get("rw");
    m_transacted = (String)m_filters.get("transacted");
    
    String s = (String) m_filters.get("ltype");
    if(s != null){
      m_types = new HashSet();
      // ltype lists type names separated by '|'. Any one of them matches.
      strtok = new StringTokenizer(s, "|");
      while(strtok.hasMoreTokens()){
        tok = strtok.nextToken();
        m_types.add(tok);
      }
    }
  }
  
  private void initPassCount(String s){
    int idx = s.indexOf("passcount:");
    
    if(idx == -1){
      return;
    }
    
    // The rest of the field must be a bare integer. If it does not parse, the default of 1 is
    // kept.
    String passcount = s.substring(idx+"passcount:".length());
    
    try{
      m_passcount = Integer.parseInt(passcount);
      m_countdown = m_passcount;
    }
    catch(Exception e){
      // not specified
      return;
    }
  }
  
  private void initFireCount(String s){
    int idx = s.indexOf("firecount:");
    
    if(idx == -1){
      return;
    }
    
    // If the value does not parse, -1 is kept and there is no limit.
    String firecount = s.substring(idx+"firecount:".length());
    
    try{
      m_firecount = Integer.parseInt(firecount);
      m_firings = 0;
    }
    catch(Exception e){
      // not specified
      return;
    }
  }
  
  private void initActions(String actions){
    int idx = actions.indexOf("action:");
    
    if(idx == -1){
      return;
    }
    
    String list = actions.substring(idx+"action:".length());
    
    if(list == null){
      return;
    }
    StringTokenizer strtok = new StringTokenizer(list, ",");
    
    String tok = null;
    Vector v = new Vector();
    while(strtok.hasMoreTokens()){
      tok = strtok.nextToken();
      v.add(tok);
    }
    
    m_actions = new String[v.size()];
    v.toArray(m_actions);
  }
  
  private boolean matchType(LogEvent m) {
    if(m_types == null){
      return true;
    }
    
    String s = LogTrace.typeToString(m.type());
    return m_types.contains(s);
  }
  
  /**
   * Checks run in order: firecount, type, transacted, appid, rw. Only a full match touches the
   * pass counters. appid matches as a substring of the event's appid. rw matches when the filter
   * value contains the given rw, so "rw" accepts both "r" and "w". The counters change without
   * locking here; LogFilterSupport.match calls this under its class lock.
   */
  public String[] match(String rw, LogEvent m){
    boolean ok = true;
    
    if(m_firecount != -1 && m_firings >= m_firecount){
      ok = false;
    }
    else if(ok && !matchType(m)){
      ok = false;
    }

    if(ok && m_transacted != null){
      // Any value other than "true", case ignored, means non-transacted.
      boolean tx = Boolean.valueOf(m_transacted);
      if(tx != LogTrace.isTransacted(m)){
        ok = false;
      }
    }
    
    // app id
    if(ok && m_appid != null){
      String s = LogTrace.getAppid(m);
      if(s == null || s.indexOf(m_appid) == -1){
        ok = false;
      }
    }
    
    if(ok && m_rw != null){
      if( rw == null || m_rw.indexOf(rw) == -1){
        ok = false;
      }
    }
    
    if(!ok){
      return m_nomatch;
    }
    
    // check the pass count
    if(m_passcount <= 0){ // disabled
      return m_actions;
    }
    
    // With passcount 3, matches 1 and 2 return {"pass"}. Match 3 returns the actions, counts a
    // firing and reloads the countdown.
    m_countdown--;
    if(m_countdown == 0){
      m_firings++;
      m_countdown = m_passcount;
      return m_actions;
    }
    else{
      return m_matchbutpass;
    }
  }

  public int getCountdown() {
    return m_countdown;
  }

  public int getPasscount() {
    return m_passcount;
  }

  public int getFirings() {
    return m_firings;
  }

}
