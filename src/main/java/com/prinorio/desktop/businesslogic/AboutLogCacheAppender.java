/*
 * Log4j appender plugin that keeps recent log output in a StringBuilder handed in through
 * setLogCache, for showing in the JavaFX interface. append formats each event on the calling
 * thread and posts a task to the JavaFX application thread, which does the appending. Before
 * adding to a non-empty cache, trimTextIfExceeded cuts whole lines off the front once the text
 * passes 1,000,000 characters. Until setLogCache is given a builder, formatted events are dropped.
 */
package com.prinorio.desktop.businesslogic;

import java.io.Serializable;
import java.util.OptionalInt;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.IntStream;

import javafx.application.Platform;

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
 * This implementation ensures that the program does not use too much memory when logging
 */
@Plugin(name = "AboutLogCacheAppender", category = "Core", elementType = "appender", printObject = true)
public final class AboutLogCacheAppender extends AbstractAppender {

	private static final Logger logger = LogManager.getLogger(AboutLogCacheAppender.class);
	private StringBuilder logCache;
	private final Lock readLock = new ReentrantReadWriteLock().readLock();

	protected AboutLogCacheAppender(String name, Filter filter,
									Layout<? extends Serializable> layout, final boolean ignoreExceptions) {
		super(name, filter, layout, ignoreExceptions, Property.EMPTY_ARRAY);
	}

	@Override
	public void append(LogEvent event) {
		readLock.lock();
		// The event is formatted on the logging thread, so the posted task captures only the
		// finished string, which the layout makes as text, so no charset comes between.
		final String message = String.valueOf(getLayout().toSerializable(event));
		try {
			Platform.runLater(() -> {
				try {
					if (logCache != null) {
						// An empty cache has nothing to trim, so the message goes straight in.
						if (logCache.length() == 0) {
							logCache.append(message);
						} else {
							// StringBuilder.delete returns the same builder, so the reassignment
							// keeps the caller's StringBuilder as the cache. The limit is checked
							// before this message is added, so the text can run past 1,000,000 by
							// one message.
							final StringBuilder trimmedText = trimTextIfExceeded(logCache);
							logCache = trimmedText.append(message);
						}
					}
				} catch (final Throwable t) {
					logger.warn("Error while append to TextArea: ", t);
				}
			});
		} catch (final IllegalStateException ex) {
			// Platform.runLater throws this when the JavaFX runtime is not running, so the event
			// is dropped instead of being passed back to the logging framework.
			logger.warn("An unexpected error while post the runnable to the queue: ", ex);
			return;
		} finally {
			readLock.unlock();
		}
	}

	@PluginFactory
	public static AboutLogCacheAppender createAppender(
			@PluginAttribute("name") final String name,
			@PluginElement("Layout") Layout<? extends Serializable> layout,
			@PluginElement("Filter") final Filter filter) {

		if (name == null) {
			logger.error("No name provided for AboutLogCacheAppender");
			return null;
		}

		if (layout == null) {
			layout = PatternLayout.createDefaultLayout();
		}

		return new AboutLogCacheAppender(name, filter, layout, true);
	}

	public void setLogCache(final StringBuilder logCache) {
		this.logCache = logCache;
	}

	private StringBuilder trimTextIfExceeded(final StringBuilder text) {
		// Example: with 1,000,050 characters the excess is 50, so each line break is searched from
		// index 50. If \r\n starts at 60, then \r is at 60 and \n at 61, and the largest index,
		// 61, is used. Deleting indices 0 to 61 makes the cache start on a fresh line. With no
		// break after the excess, all three are -1 and nothing is cut.
		final int exceededNumberOfCharacters = text.length() - 1000000;
		if (exceededNumberOfCharacters > 0) {
			final int slashNIndex = text.indexOf("\n", exceededNumberOfCharacters);
			final int slashRslashNIndex = text.indexOf("\r\n", exceededNumberOfCharacters);
			final int slashRIndex = text.indexOf("\r", exceededNumberOfCharacters);

			final IntStream stream = IntStream.of(slashNIndex, slashRslashNIndex, slashRIndex);
			// Find max
			final OptionalInt optionalInt = stream.max();
			if (optionalInt.isPresent() && optionalInt.getAsInt() > -1) {
				return text.delete(0, optionalInt.getAsInt() + 1);
			}
		}
		return text;
	}

}
