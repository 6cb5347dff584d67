/*
 * Mutable holder for an operation's outcome: a constructor fixes the socket, broker name and
 * thread it concerns, and callers then record a return code and error details through paired
 * setters and getters.
 */
package progress.message.broker;

import java.net.Socket;

/**
 * Holds a return code, optional error details (code, message, class and
 * method), and an associated socket, broker name and thread.
 */

class ReturnValue
{
	public static final int	RETURN_SUCCESS = 1;
	public static final int	RETURN_FAILURE = 0;

	/**
	 * Starts at 0, which equals RETURN_FAILURE, so a new instance reads as failed until
	 * SetReturnCode(RETURN_SUCCESS) is called.
	 */
	private int			m_return_code;
	private int			m_error_code;
	private String		m_error_msg;
	private String		m_error_class;
	private String		m_error_method;
	private Socket		m_socket;
	private String		m_broker;
	private Thread		m_thread;

	public ReturnValue()
	{
	}

	public ReturnValue(Socket s, String b, Thread t)
	{
		m_socket = s;
		m_broker = b;
		m_thread = t;
	}

	/**
	 * Leaves the broker name null.
	 */
	public ReturnValue(Socket s, Thread t)
	{
		m_socket = s;
		m_thread = t;
	}

	void SetReturnCode(int c)
	{
		m_return_code = c;
	}

	int GetReturnCode()
	{
		return m_return_code;
	}

	void SetErrorCode(int e)
	{
		m_error_code = e;
	}

	int GetErrorCode()
	{
		return m_error_code;
	}

	void SetErrorMsg(String e)
	{
		m_error_msg = e;
	}

	String GetErrorMsg()
	{
		return m_error_msg;
	}

	void SetErrorClass(String e)
	{
		m_error_class = e;
	}

	String GetErrorClass()
	{
		return m_error_class;
	}

	void SetErrorMethod(String e)
	{
		m_error_method = e;
	}

	String GetErrorMethod()
	{
		return m_error_method;
	}
}
