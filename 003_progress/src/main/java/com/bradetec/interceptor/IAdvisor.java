/*
 * Contract for advisors that collect interceptors and report a type code; AdvisorRegistrar uses
 * the codes 1, 2, 3 and 101 to pick an advisor.
 */
package com.bradetec.interceptor;

public interface  IAdvisor
{ 
	public final static int TYPE_AGENT = 1;
	public final static int TYPE_HTTP = 2;
	public final static int TYPE_SOAP = 3;
	public final static int TYPE_JMS = 101;
	
	public boolean addInterceptor(IInterceptor interceptor);		
	public void removeInterceptor(int type) throws UnsupportedOperationException;
	public int getAdvisorType();	
	
}
