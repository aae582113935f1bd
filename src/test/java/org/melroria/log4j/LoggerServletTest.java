/*
 * Exercises LoggerServlet by posting Java-serialized bytes through mocked request and response
 * objects, then checking what reaches a capturing appender. The servlet and its logger are fields,
 * so JUnit builds them fresh for each test. The logger's only appender records events into a list,
 * so both re-logged remote events and the servlet's own messages land there. Accepted events must
 * keep every field except the thread name, which gains the sender host. Refused bodies must
 * produce a 400 error with a specific reason and exactly one logged error.
 */
package org.melroria.log4j;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;
import org.junit.Test;

public class LoggerServletTest {
	/**
	 * Collects every event the test logger receives, whether re-logged from a request body or
	 * written by the servlet itself.
	 */
	private final List<LoggingEvent> appended = new ArrayList<LoggingEvent>();
	private final Logger logger = Logger.getLogger(LoggerServletTest.class);
	private final LoggerServlet servlet = new LoggerServlet(logger);
	private HttpServletResponse resp;

	public LoggerServletTest() {
		logger.removeAllAppenders();
		// Removing existing appenders and turning off additivity keeps parent appenders out, so
		// the list holds only this logger's output.
		logger.setAdditivity(false);
		logger.addAppender(new AppenderSkeleton() {
			protected void append(final LoggingEvent event) { appended.add(event); }
			public void close() {}
			public boolean requiresLayout() { return false; }
		});
	}

	/**
	 * Feeds the body through the servlet input stream and runs the full service dispatch. resp is
	 * replaced on each call, so verifications in assertRefused target the latest response.
	 */
	private void post(final byte[] body) throws Exception {
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		final HttpServletRequest req = mock(HttpServletRequest.class);
		resp = mock(HttpServletResponse.class);
		when(req.getMethod()).thenReturn("POST");
		when(req.getRemoteHost()).thenReturn("127.0.0.1");
		when(req.getInputStream()).thenReturn(new ServletInputStream() {
			public int read() { return in.read(); }
			// Reports finished once no unread bytes remain in the array.
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(final ReadListener listener) {}
		});
		servlet.service(req, resp);
	}

	private static byte[] serialize(final Object object) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Fills every event field (throwable, NDC, location, MDC) so a round trip checks that each one
	 * survives. The caller picks the type of one MDC value, which decides whether the class check
	 * passes.
	 */
	private static LoggingEvent event(final Object mdcValue) {
		final Map<String, Object> mdc = new HashMap<String, Object>();
		mdc.put("user", "ann");
		mdc.put("value", mdcValue);
		return new LoggingEvent("remote.Caller", Logger.getLogger("remote.Caller"), 1234L, Level.WARN, "hello", "main",
				new ThrowableInformation(new IllegalStateException("boom")), "ndc1",
				new LocationInfo("Caller.java", "remote.Caller", "run", "42"), mdc);
	}

	/**
	 * A refusal must send 400 with exactly this reason and log one error event, with nothing
	 * re-logged.
	 */
	private void assertRefused(final String reason) throws Exception {
		verify(resp).sendError(HttpServletResponse.SC_BAD_REQUEST, reason);
		assertEquals(1, appended.size());
		assertEquals("error deserializing LoggingEvent", appended.get(0).getMessage());
	}

	@Test
	public void initLogsStarting() throws Exception {
		// The servlet is expected to log "Starting " followed by its own toString.
		servlet.init(null);
		assertEquals("Starting " + servlet, appended.get(0).getMessage());
	}

	@Test
	public void relogsEventWithSenderHost() throws Exception {
		post(serialize(event(Integer.valueOf(7))));
		verify(resp, never()).sendError(anyInt(), any());
		assertEquals(1, appended.size());
		final LoggingEvent event = appended.get(0);
		assertEquals("remote.Caller", event.getLoggerName());
		assertEquals(Level.WARN, event.getLevel());
		assertEquals("hello", event.getRenderedMessage());
		assertEquals(1234L, event.getTimeStamp());
		assertEquals("main@127.0.0.1", event.getThreadName());
		assertEquals("ndc1", event.getNDC());
		assertEquals("ann", event.getMDC("user"));
		// An Integer MDC value passes the class check and arrives as 7, while a Date in the same
		// slot is refused.
		assertEquals(7, event.getMDC("value"));
		assertEquals("java.lang.IllegalStateException: boom", event.getThrowableStrRep()[0]);
		assertEquals("42", event.getLocationInformation().getLineNumber());
	}

	@Test
	public void refusesUnlistedNestedClass() throws Exception {
		post(serialize(event(new Date())));
		assertRefused("java.util.Date; class not accepted in a logging event");
	}

	@Test
	public void refusesProxy() throws Exception {
		// The intersection cast makes the handler Serializable, so writeObject succeeds and the
		// servlet sees a proxy class in the stream.
		post(serialize(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Runnable.class },
				(InvocationHandler & Serializable) (proxy, method, args) -> null)));
		assertRefused("proxy; class not accepted in a logging event");
	}

	@Test
	public void refusesBodyThatIsNotAStream() throws Exception {
		post("plain text".getBytes("UTF-8"));
		assertRefused("invalid stream header: 706C6169");
		// Cleared so the second refusal again finds exactly one logged event. An empty body fails
		// with an exception that has no message, so the reason sent is null.
		appended.clear();
		post(new byte[0]);
		assertRefused(null);
	}
}
