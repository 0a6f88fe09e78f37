/*
 * Routes SLF4J logging to Android logcat through logback and hands out loggers through one static
 * bridge instance. Until init runs, getLogger returns a shared no-op logger, and loggers obtained
 * earlier stay no-op. init resets the logback context, sets the root level and attaches a single
 * logcat appender that uses the given pattern. The level getter and setter act on the root logger,
 * which only init looks up.
 */
package com.fenlenix.de.utility.logging.impl;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DELoggerFactory {
	/**
	 * Prints the thread, the level padded to five characters, the class name abbreviated to about
	 * 36 characters, the method, the line number and the message.
	 */
	public static final String DEFAULT_PATTERN = "[%thread] %-5level %class{36}.%M %L - %msg%n";
	private static InternalLoggerBridge loggerBridge = new InternalLoggerBridge();

	private static void allowSetupInternalLogger() {
		loggerBridge.allowsInternalLoggingTransport();
	}

	/**
	 * Set logging to echo the log messages to the Android Logging with level
	 * WARN. DEFAULT_PATTERN is '[%thread] %-5level %class{36}.%M %L - %msg%n'.
	 */
	public static void init() {
		init("WARN", DEFAULT_PATTERN);
	}

	public static void init(String logLevel) {
		init(logLevel, DEFAULT_PATTERN);
	}

	public static void init(String logLevel, String pattern) {
		loggerBridge.init(logLevel, pattern);
	}

	public static String getLogLevel() {
		return loggerBridge.getLogLevel();
	}

	public static void setLogLevel(String logLevel) {
		loggerBridge.setLogLevel(logLevel);
	}

	public static Logger getLogger() {
		return getLogger(DELoggerFactory.class);
	}

	public static Logger getLogger(Class<?> clazz) {
		return loggerBridge.getLogger(clazz);
	}

	private static class InternalLoggerBridge {

		private static final String UNKNOWN = "UNKNOWN";
		private static final Object lock = new Object();
		private static final Logger NOOP_LOGGER = new NoopLogger();
		private ch.qos.logback.classic.Logger root;
		/**
		 * Starts true, so loggers requested before init are the no-op logger; it is only ever set
		 * to false, never back.
		 */
		private boolean useNoop = true;

		InternalLoggerBridge() {
			// Prevent creation from other classes. A singleton instance is
			// allowed from the static context of DELoggerFactory
		}

		void allowsInternalLoggingTransport() {
			useNoop = false;
		}

		private void initRoot() {
			synchronized (lock) {
				if (root == null) {
					root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
				}
			}
		}

		String getLogLevel() {
			return root == null ? UNKNOWN : root.getLevel().levelStr;
		}

		void setLogLevel(String level) {
			// Logback maps unrecognised or null names to the WARN default, e.g. "debug" gives
			// DEBUG but "verbose" gives WARN.
			setLogLevel(Level.toLevel(level, Level.WARN));
		}

		void setLogLevel(Level level) {
			if (root != null) {
				root.setLevel(level);
			}
		}

		void init(String logLevel, String pattern) {
			allowsInternalLoggingTransport();
			initRoot();
			LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
			// Reset clears the appenders and configuration added earlier, so a second init does
			// not stack another logcat appender; the level is therefore set only after the reset.
			lc.reset();

			setLogLevel(logLevel);

			PatternLayoutEncoder encoder = new PatternLayoutEncoder();
			encoder.setContext(lc);
			encoder.setPattern(pattern);
			// The encoder has to be started before the appender that uses it is started.
			encoder.start();

			LogcatAppender logcatAppender = new LogcatAppender();
			logcatAppender.setContext(lc);
			logcatAppender.setEncoder(encoder);
			logcatAppender.start();

			root.addAppender(logcatAppender);
		}

		Logger getLogger(Class<?> clazz) {
			return useNoop ? NOOP_LOGGER : LoggerFactory.getLogger(clazz);
		}
	}

}
