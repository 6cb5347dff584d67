package com.bradetec.sdf;

/**
 * Splits history recording into capture on the calling thread and formatting on the service
 * thread, so the work done by the caller stays small.
 */
public interface IDiagnosticsHistoryTracker
{
	//create the history item to be entered into the history queue.  This
	//routine will be called on the thread that will record the history item 
	//into the history buffer

	//seperating the process into two steps allows the work for the historyItem
	//creation to be done on the thread that invoked the operation.  The
	//formating of that object to be dumped is then done on the service thread.
	//a tracker should implement getHistoryItem and generate an object that 
	//will provide the desired history content and implement the appendHistory
	//to create the context that will actually be recorded.

	public Object getHistoryItem();

	//createHistory tracker relates to the implementation of IDiagnosticContext in the DiagnosticManager
	public void appendHistory(StringBuffer sb);
}
