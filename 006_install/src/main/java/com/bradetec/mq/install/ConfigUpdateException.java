/*
 * Checked exception that can carry a linked throwable, whose toString becomes the message; the
 * client's printStackTrace unwraps it before printing.
 */
package com.bradetec.mq.install;

public class ConfigUpdateException extends Exception {

	Throwable m_linkedThrowable = null;

	public ConfigUpdateException(String message) {
		super(message);
	}

	public ConfigUpdateException(Throwable throwable) {
		super(throwable.toString());
		m_linkedThrowable = throwable;
	}

	public Throwable getLinkedThrowable() {
		return m_linkedThrowable;
	}

}
