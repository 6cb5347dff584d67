/*
 * Declares a message browser: header arrays fetched by getNext or getLast, a header resolved to
 * its JMS message, search by id, deletion, a fetch size and a local flag, with failures raised as
 * BrowserException.
 */
package com.bradetec.mq.gui.runtime.browser;

import com.bradetec.mq.common.runtime.IMessageHeader;

import javax.jms.Message;

public interface IBrowser
{
	public void cleanup();
	public void reset() throws BrowserException;
	public IMessageHeader[] getNext() throws BrowserException;
	public IMessageHeader[] getLast() throws BrowserException;
	public Message getMessage( IMessageHeader msgRef ) throws BrowserException;
	public IMessageHeader searchMessage( String idToSearch ) throws BrowserException;
	public void deleteMessages(IMessageHeader msgRefs[]) throws BrowserException;
	public void setFetchSize( int fetchSize );
	public int getFetchSize();
	public void setLocal(boolean local);
	public boolean isLocal();	

}
