/*
 * Mutable settings for one queue, named at construction. Setters and getters pass values through
 * with no checks. The flags default to false, both thresholds to -1, and the maximum size to
 * Config.MAX_TEMPORARY_QUEUE_SIZE.
 */
package progress.message.broker;

public class  QueueAttributes{

    private String queueName = null;
    private boolean readOnly = false;
    private boolean readExclusive = false;
    private boolean writeOnly = false;
    private boolean writeExclusive = false;
    private int retrieveThreshold = -1;
    private int saveThreshold = -1;
    /**
     * The default is read from Config when each instance is created; setMaxQSize overrides it for
     * that instance only.
     */
    private int maxQSize = Config.MAX_TEMPORARY_QUEUE_SIZE;
    private boolean global = false;
    
    /**
     * Only the name is set here; every other field keeps its default until its setter is called.
     */
    public QueueAttributes(String name){
    	queueName = name;
    }
    
    public void setReadOnly(boolean t){
	readOnly = t;
    }
    
    public void setReadExclusive(boolean t){
	readExclusive = t;
    }
    
    public void setWriteOnly(boolean t){
	writeOnly = t;
    }
    
    public void setWriteExclusive(boolean t){
	writeExclusive = t;
    }
    
    public void setRetrieveThreshold(int t){
	retrieveThreshold = t;
    }
    
    public void setSaveThreshold(int t){
	saveThreshold = t;
    }
   
	public void setMaxQSize(int t){
		maxQSize = t;
	}
	
	public void setGlobal(boolean t){
		global = t;
	}
   
    
    public String getName(){
	return queueName;
    }
    
    public boolean getReadOnly(){
	return readOnly;
    }
    
    public boolean getReadExclusive(){
	return readExclusive;
    }
    
    public boolean getWriteOnly(){
	return writeOnly;
    }
    
    public boolean getWriteExclusive(){
	return writeExclusive;
    }
    
    public int getRetrieveThreshold(){
	return retrieveThreshold;
    }
    
    public int getSaveThreshold(){
	return saveThreshold;
    }
   
	public int getMaxQSize(){
		return maxQSize;
	}
    
	public boolean getGlobal(){
		return global;
	}
    
}
