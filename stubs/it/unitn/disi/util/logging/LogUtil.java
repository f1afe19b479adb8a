/*
 * Stand-in for the maker's logging utility, which no registry serves. It holds only the
 * members that this project calls: a static log whose methods format a
 * java.text.MessageFormat pattern and hand the message on to java.util.logging.
 */
package it.unitn.disi.util.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUtil {

	public static final LogUtil log = new LogUtil();

	private final Logger logger = Logger.getLogger(LogUtil.class.getName());

	public void debug(String pattern, Object... args) {
		write(Level.FINE, pattern, args);
	}

	public void info(String pattern, Object... args) {
		write(Level.INFO, pattern, args);
	}

	public void warn(String pattern, Object... args) {
		write(Level.WARNING, pattern, args);
	}

	public void error(String pattern, Object... args) {
		write(Level.SEVERE, pattern, args);
	}

	private void write(Level level, String pattern, Object[] args) {
		if (logger.isLoggable(level)) {
			logger.log(level, MessageFormat.format(pattern, args));
		}
	}
}
