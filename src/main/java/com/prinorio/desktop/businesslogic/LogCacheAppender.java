/*
 * A Log4j appender plugin that keeps formatted log text in a caller-supplied StringBuffer. Until
 * setLogCache supplies a buffer, append drops every event. Each event is formatted by the layout,
 * and then, while the buffer's lock is held, the oldest text is cut at a line end before the new
 * message is appended.
 */
package com.prinorio.desktop.businesslogic;

import java.io.Serializable;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Collects the proxy recorder log (logger LogCacheLogger) in the StringBuffer of the RealLoad
 * Companion context, which the main window shows on "Refresh log". The cache is kept to about
 * 1,000,000 characters, like AboutLogCacheAppender.
 */
@Plugin(name = "LogCacheAppender", category = "Core", elementType = "appender", printObject = true)
public final class LogCacheAppender extends AbstractAppender {

	private static final Logger logger = LogManager.getLogger(LogCacheAppender.class);
	/**
	 * Stays null until setLogCache runs; it is volatile so logging threads see a buffer set from
	 * another thread.
	 */
	private volatile StringBuffer logCache;

	protected LogCacheAppender(String name, Filter filter,
							   Layout<? extends Serializable> layout, final boolean ignoreExceptions) {
		super(name, filter, layout, ignoreExceptions, Property.EMPTY_ARRAY);
	}

	@Override
	public void append(LogEvent event) {
		final String message = String.valueOf(getLayout().toSerializable(event));
		// The field is read once, so the null check and the lock use the same buffer even if
		// setLogCache replaces it meanwhile.
		final StringBuffer cache = logCache;
		if (cache != null) {
			// StringBuffer locks on itself, so trimming and appending run as one step.
			synchronized (cache) {
				trimTextIfExceeded(cache);
				cache.append(message);
			}
		}
	}

	@PluginFactory
	public static LogCacheAppender createAppender(
			@PluginAttribute("name") final String name,
			@PluginElement("Layout") Layout<? extends Serializable> layout,
			@PluginElement("Filter") final Filter filter) {

		if (name == null) {
			logger.error("No name provided for LogCacheAppender");
			return null;
		}

		if (layout == null) {
			layout = PatternLayout.createDefaultLayout();
		}

		// Passing true for ignoreExceptions tells Log4j to swallow append failures instead of
		// passing them to the logging caller.
		return new LogCacheAppender(name, filter, layout, true);
	}

	public void setLogCache(final StringBuffer logCache) {
		this.logCache = logCache;
	}

	private void trimTextIfExceeded(final StringBuffer text) {
		// For example, at 1,000,050 characters the excess is 50; with '\n' at 60 and '\r' at 59,
		// the text up to and including index 60 is deleted, leaving 999,989.
		final int exceededNumberOfCharacters = text.length() - 1000000;
		if (exceededNumberOfCharacters > 0) {
			final int slashNIndex = text.indexOf("\n", exceededNumberOfCharacters);
			final int slashRIndex = text.indexOf("\r", exceededNumberOfCharacters);
			// max takes the later of the two line ends and skips a missing one (-1); with no line
			// end after the excess, nothing is trimmed.
			final OptionalInt optionalInt = IntStream.of(slashNIndex, slashRIndex).max();
			if (optionalInt.isPresent() && optionalInt.getAsInt() > -1) {
				text.delete(0, optionalInt.getAsInt() + 1);
			}
		}
	}

}
