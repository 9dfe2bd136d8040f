/*
 * A one-shot log setup: once this adds its appender, later calls find an appender and change
 * nothing.
 */
package com.bravotor.tyven.client;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Writes the client's own log lines to the console, unless the program has already given the
 * com.bravotor.tyven logger an appender.
 */
class ClientLoggerInit {

	static void initLog() {
		final Logger logger = Logger.getLogger("com.bravotor.tyven");
		if (!logger.getAllAppenders().hasMoreElements()) {
			logger.addAppender(new ConsoleAppender(new PatternLayout(
					"%d %-5p [%t] %c{1} - %m%n")));
			logger.setLevel(Level.INFO);
			// With additivity on, each line would also reach the root logger's appenders and could
			// print twice.
			logger.setAdditivity(false);
		}
	}
}
