package com.fenlenix.de.utility.logging.impl;

import org.slf4j.helpers.NOPLogger;

/**
 * Logger handed out by DELoggerFactory until init is called; it drops every message.
 */
class NoopLogger extends NOPLogger {
}
