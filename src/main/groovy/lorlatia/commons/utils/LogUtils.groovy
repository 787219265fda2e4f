/*
 * Turns exceptions into text for log messages.
 */
package lorlatia.commons.utils

import org.apache.commons.lang3.exception.ExceptionUtils

class LogUtils {

	/**
	 * Returns the full stack trace of the exception, with its class, message, 'at' lines and
	 * causes, as printed by printStackTrace.
	 */
	static String logStackTrace(Exception e) {
		return ExceptionUtils.getStackTrace(e)
	}
}
