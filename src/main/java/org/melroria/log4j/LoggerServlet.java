/*
 * Accepts POST requests whose body is a single Java-serialized log4j LoggingEvent and replays it
 * through this servlet's logger. Deserialization resolves only the class names in an allowlist and
 * refuses any proxy class. The decoded event is rebuilt with the sender's host appended to its
 * thread name before being passed to the appenders. Every read, filter or type failure is logged
 * and answered with HTTP 400.
 */
package org.melroria.log4j;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class LoggerServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Matched exactly against stream class names, so arrays use the descriptor form; Number is
	 * needed because boxed values such as Integer also send their superclass descriptor.
	 */
	private static final Set<String> ACCEPTED_CLASSES = Collections.unmodifiableSet(
			new HashSet<String>(Arrays.asList(
					"org.apache.log4j.spi.LoggingEvent",
					"org.apache.log4j.spi.ThrowableInformation",
					"org.apache.log4j.spi.LocationInfo",
					"org.apache.log4j.Level",
					"java.lang.String",
					"[Ljava.lang.String;",
					"java.lang.Number",
					"java.lang.Boolean",
					"java.lang.Byte",
					"java.lang.Character",
					"java.lang.Short",
					"java.lang.Integer",
					"java.lang.Long",
					"java.lang.Float",
					"java.lang.Double",
					"java.util.Hashtable",
					"java.util.HashMap")));

	private final Logger logger;

	/**
	 * The given logger's appenders receive every replayed event; the no-argument form uses this
	 * class's logger.
	 */
	public LoggerServlet(final Logger logger) {
		this.logger = logger;
	}

	public LoggerServlet() {
		this(Logger.getLogger(LoggerServlet.class));
	}

	@Override
    public void init(final ServletConfig config) {
		logger.info("Starting " + this);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		try {
			final ObjectInputStream ois = new ObjectInputStream(
					req.getInputStream()) {
				@Override
				protected Class<?> resolveClass(final ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Runs for each class descriptor before any instance is built, so one unlisted
					// field type aborts the read with an IOException.
					if (!ACCEPTED_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"class not accepted in a logging event");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(final String[] interfaces)
						throws IOException, ClassNotFoundException {
					// Proxy classes are refused whatever interfaces they name.
					throw new InvalidClassException("proxy",
							"class not accepted in a logging event");
				}
			};
			IOException ioException = null;
			try {
				final Object object = ois.readObject();
				// A stream holding only an allowed String passes the filter but is refused here.
				if (!(object instanceof LoggingEvent)) {
					throw new InvalidObjectException("not a LoggingEvent");
				}
				final LoggingEvent event = (LoggingEvent) object;
				// Re-log the remote event locally, tagging the thread name with the sender's host
				final LoggingEvent localEvent = new LoggingEvent(
						event.getLoggerName(), 
						Logger.getLogger(event.getLoggerName()), 
						event.getTimeStamp(), 
						event.getLevel(), 
						event.getMessage(),
						event.getThreadName() + "@" + req.getRemoteHost(),
						event.getThrowableInformation(), 
						event.getNDC(), 
						event.getLocationInformation(),
						event.getProperties());
				// Thread "main" sent from host build1 becomes "main@build1".
				logger.callAppenders(localEvent);
			} catch (final ClassNotFoundException cnf) {
				logger.error("error deserializing object", cnf);
				// Answered here without rethrowing, so the outer catch does not report it again.
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
						cnf.getMessage());
			} catch (final IOException io) {
				// Recorded so a close failure in finally does not hide this error.
				ioException = io;
				throw io;
			} finally {
				try {
					ois.close();
				} catch (IOException e) {
					// A read failure takes precedence over a failure on close
					if (null == ioException) { throw e; }
				}
			}
		} catch (final IOException io) {
			// Reached by filter, type-check, read and close failures alike.
			logger.error("error deserializing LoggingEvent", io);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, io.getMessage());
		}
	}

}
