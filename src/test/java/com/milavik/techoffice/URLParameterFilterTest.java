/*
 * Tests URLParameterFilter inside an embedded Jetty server that is reached through a local
 * connector, with a servlet behind it that prints "reached". Each test sends raw HTTP requests and
 * checks whether the response holds the rejection text or the servlet's output. start or
 * startFilter must run first, because they set the server and connector fields that get and stop
 * use. Two tests load the web app under src/main/webapp. The others configure the filter alone
 * through the init-params searchMode, parameters and invalidChars.
 */
package com.milavik.techoffice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

public class URLParameterFilterTest
{
	/**
	 * A rejected request is recognised only by this text appearing somewhere in the response.
	 */
	private static final String REJECTED = "Invalid Parameter Value";
	private static final String REACHED = "reached";

	private Server server;
	private LocalConnector connector;

	/** Stands behind the filter and answers when the chain reaches it. */
	public static class Behind extends HttpServlet
	{
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
		{
			res.getWriter().print(REACHED);
		}
	}

	/**
	 * Starts the context, with the servlet behind the filter, on a connector
	 * that takes no port.
	 */
	private void start(ServletContextHandler context) throws Exception
	{
		server = new Server();
		connector = new LocalConnector(server);
		server.addConnector(connector);
		context.addServlet(Behind.class, "/*");
		server.setHandler(context);
		server.start();
	}

	/**
	 * Starts the filter alone, with its init-params given as name, value pairs.
	 */
	private void startFilter(String... initParams) throws Exception
	{
		ServletContextHandler context = new ServletContextHandler();
		FilterHolder holder = context.addFilter(URLParameterFilter.class, "/*",
			EnumSet.of(DispatcherType.REQUEST));
		// Names and values are read two at a time, so an odd number of arguments throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < initParams.length; i += 2)
		{
			holder.setInitParameter(initParams[i], initParams[i + 1]);
		}
		start(context);
	}

	/**
	 * Returns the whole answer to a GET of / with the query passed.
	 */
	private String get(String query) throws Exception
	{
		// The query goes into the request line as written, so escapes such as %3C reach the server
		// still encoded.
		return connector.getResponse("GET /?" + query + " HTTP/1.0\r\n\r\n");
	}

	@After
	public void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void webAppRejectsInvalidValueAndLogsIt() throws Exception
	{
		start(new WebAppContext("src/main/webapp", "/"));
		// The log is captured by swapping System.out for a buffer, and finally restores the old
		// stream even if the request throws.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		String answer;
		try
		{
			answer = get("q=%3Cb%3E");
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(answer.contains(REJECTED));
		assertFalse(answer.contains(REACHED));
		assertTrue(log.toString().contains("com.milavik.techoffice.URLParameterFilter: Parameter \"q\" "
			+ "contains an invalid character: %3Cb%3E. The request is rejected."));
	}

	@Test
	public void webAppPassesCleanRequest() throws Exception
	{
		start(new WebAppContext("src/main/webapp", "/"));
		assertTrue(get("q=hello&r=world").contains(REACHED));
	}

	@Test
	public void includeModeChecksOnlyListedNamesAndScr() throws Exception
	{
		// Listing "a, b" with a space still gets b checked. scr is checked even though it is not
		// listed.
		startFilter("searchMode", "INCLUDE", "parameters", "a, b", "invalidChars", "<");
		assertTrue(get("b=%3C").contains(REJECTED));
		assertTrue(get("scr=%3C").contains(REJECTED));
		assertTrue(get("c=%3C").contains(REACHED));
	}

	@Test
	public void otherModesSkipListedNamesButNeverScr() throws Exception
	{
		// Lowercase exclude, an unknown word and a null value all behave the same here.
		String[] modes = {"exclude", "unknown", null};
		for (String mode : modes)
		{
			startFilter("searchMode", mode, "parameters", "a,scr", "invalidChars", "<");
			assertTrue(mode, get("a=%3C").contains(REACHED));
			assertTrue(mode, get("scr=%3C").contains(REJECTED));
			assertTrue(mode, get("c=%3C").contains(REJECTED));
			// Each round needs its own stopped server before the next startFilter, and @After
			// stops the last one.
			server.stop();
		}
	}

	@Test
	public void nulStaysInvalidAndEveryValueIsChecked() throws Exception
	{
		startFilter("invalidChars", "<");
		// %00 is rejected even though only "<" is configured, while ">" passes.
		assertTrue(get("q=%00").contains(REJECTED));
		// The request is rejected although the second q is clean, so every value of a repeated
		// name is checked.
		assertTrue(get("q=%3C&q=ok").contains(REJECTED));
		assertTrue(get("q=%3E").contains(REACHED));
	}
}
