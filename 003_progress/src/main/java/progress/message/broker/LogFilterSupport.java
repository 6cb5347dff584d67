/*
 * Holds the broker's list of LogFilter objects, built from a '#'-separated filter string. The
 * string comes from a system property outside the broker, or from SessionConfig inside it, and can
 * be replaced later through changeFilters or updateFilters. match asks the filters in order and
 * returns the first non-empty answer, so earlier filters take precedence.
 */
package progress.message.broker;

import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.zclient.SessionConfig;

public class LogFilterSupport {
  private static LogFilter[] m_filters = null;

  static{
    String filters = null;
    if(!SessionConfig.IN_BROKER){
      filters = System.getProperty("SonicMQ.DEBUG_FILTERS");  
    }
    else{
      filters = SessionConfig.DEBUG_FILTERS;
    }
    
    changeFilters(filters);
  }
  
  public synchronized static void updateFilters(Object params){
    Object[] o = (Object[]) params;
    changeFilters((String)o[0]);
  }
  
  
  public synchronized static void changeFilters(String filters) {

    if (filters != null) {
      Vector v = new Vector();
      StringTokenizer strtok = new StringTokenizer(filters, "#");

      while (strtok.hasMoreTokens()) {
        String filterString = strtok.nextToken();
        v.add(new LogFilter(filterString));
      }

      m_filters = new LogFilter[v.size()];
      v.toArray(m_filters);
    }
    else{
      m_filters = new LogFilter[0];
    }
  }
  
  public synchronized static String[] match(String rw, LogEvent e){
    String[] result = null;
    
    if(m_filters == null){
      return new String[0];
    }
    
    for(int i=0; i<m_filters.length; i++){
      result = m_filters[i].match(rw,e);
      // A filter that matched but is still counting down its passcount returns the one-element
      // "pass" array. That array is non-empty, so it also ends the search.
      if(result != null && result.length > 0){
        return result;
      }
    }
    
    return new String[0];
  }
}
