/*
 * Describes a propagation rule by its id, topic and target nodes, given both as a Vector and as a
 * string; the constants number the rule operations from 1 to 4.
 */
package progress.message.broker.gs;

import java.util.Vector;

/**
 * Delegates evaluation of enforcements of predefined routing rules to this interface.
 */
public interface IGSPropagationRule 
{
  public  static final int GS_RULES_GET                   = 1;
  public  static final int GS_RULE_SET                    = 2;
  public  static final int GS_RULE_DELETE                 = 3;
  public  static final int GS_RULES_SET_FORWARDING        = 4;
  
  public int getID();
  
  public String getTopic();
  
  public Vector getToNodeList();
  
  public String getToNodeListString();
  
  public String toString();
}
