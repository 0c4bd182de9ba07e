/*
 * A Log4j appender that, once built, is attached to the root logger and stores each event's
 * formatted message until it is closed. toString gives the stored list, so tests compare or search
 * the logged lines as one string. Tests open it with try-with-resources, so it is removed even
 * when an assertion fails.
 */
package com.quasato.reflex.test.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Collects the messages that the kit logs at INFO and above while it is open.
 */
class LogLines extends AbstractAppender implements AutoCloseable {

	private final List<String> lines = new ArrayList<>();

	LogLines() {
		// Named LogLines with no filter or layout, ignoring exceptions; close removes it from the
		// root logger by that name.
		super("LogLines", null, null, true, Property.EMPTY_ARRAY);
		// Started before it is attached so it accepts events at once.
		start();
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		context.getConfiguration().getRootLogger().addAppender(this, null, null);
		// updateLoggers makes the loggers already in use pick up the changed root configuration.
		context.updateLoggers();
	}

	@Override
	public synchronized void append(LogEvent event) {
		lines.add(event.getMessage().getFormattedMessage());
	}

	@Override
	public synchronized String toString() {
		return lines.toString();
	}

	@Override
	public void close() {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		context.getConfiguration().getRootLogger().removeAppender(getName());
		context.updateLoggers();
	}
}
