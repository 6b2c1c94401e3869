/*
 * Rejects servlet requests whose parameter values contain forbidden characters before they reach
 * the rest of the filter chain. init reads the search mode, the comma-separated parameter list and
 * any extra forbidden characters into fields that doFilter later reads. doFilter checks either
 * only the listed parameters (include mode) or every parameter not listed (exclude mode). On the
 * first offending value it writes an HTML error page, logs to standard output and stops the chain;
 * otherwise it forwards the request.
 */
package com.milavik.techoffice;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class URLParameterFilter implements Filter 
{
	private static final String HEADER = "%PID%";
	
	/**
	 * Names of the filter init parameters read in init; SCR is the request parameter name forced
	 * into or out of the list depending on mode.
	 */
	private static final String SEARCH_MODE = "searchMode";
	private static final String INCLUDE = "include";
	private static final String PARAMETERS = "parameters";
	private static final String INVALID_CHARS = "invalidChars";
	private static final String SCR = "scr";
	private static final String PARAM_TOK = ",";
	
	/** The list of parameters to handle. */
	private ArrayList parameters = null;

	/** The string of invalid parameter characters. */
	private String invalidChars = String.valueOf((char)0);

	/** The flag indicating include search. */
	private boolean includeSearch = false;

	public void init(FilterConfig cfg) throws ServletException
	{
		String searchMode = cfg.getInitParameter(SEARCH_MODE);
		// Must be set before buildParameterArray runs, since that method reads includeSearch to
		// decide whether to add or drop "scr".
		includeSearch = (searchMode != null && searchMode.equalsIgnoreCase(INCLUDE));
		buildParameterArray(cfg.getInitParameter(PARAMETERS));
		String ic = cfg.getInitParameter(INVALID_CHARS);
		if (ic != null)
      	{
      		// Configured characters are appended, so the NUL character stays forbidden in every
      		// configuration.
      		invalidChars = invalidChars + ic;
      	}
	}

	/**
	 * Fills the ArrayList with parameter names from
	 * the comma-separated filter init parameter.
	 */
	private void buildParameterArray(String parms) throws ServletException
	{
		parameters = new ArrayList();
		if (parms != null)
		{
			// StringTokenizer skips empty tokens, so "a,,b" yields just "a" and "b"; trimming lets
			// "a, b" match "b".
			StringTokenizer tok = new StringTokenizer(parms, PARAM_TOK);
			while (tok.hasMoreTokens())
			{
				parameters.add(tok.nextToken().trim());
			}
		}
		// In include mode "scr" is always checked; in exclude mode removing it from the exemption
		// list means it is checked too.
		if (includeSearch && !parameters.contains(SCR))
		{
			parameters.add(SCR);
		}
		else if (!includeSearch && parameters.contains(SCR))
		{
			parameters.remove(SCR);
		}
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) 
		throws IOException, ServletException 
	{
		// reject invalid requests
		Enumeration enu = req.getParameterNames();
		String paramName = null;
		String invalidParamValue = null;
		while (enu.hasMoreElements()) 
		{
			paramName = (String) enu.nextElement();
			// Include mode checks listed names; exclude mode treats the list as exemptions and
			// checks everything else.
			if ((includeSearch && parameters.contains(paramName)) ||
				(!includeSearch && !parameters.contains(paramName)))
			{
				String[] paramVals = req.getParameterValues(paramName);
				if ((invalidParamValue = getInvalidParameterValue(paramVals)) != null)
				{
					displayErrorHTML(res);
					// The value is URL-encoded so control characters such as NUL appear as
					// readable escapes in the log.
					System.out.println(getErrorHeader() + "Parameter \"" + paramName + 
						"\" contains an invalid character: " +
						URLEncoder.encode(invalidParamValue, "UTF-8") + ". The request is rejected.");
					// Returning without chain.doFilter ends the request with only the error page
					// as the response.
					return;
				}
			}
		}
		
		// pass the request on
		chain.doFilter(req, res);
	}

	/**
	 * Returns the first invalid value in the parameter value array passed.
	 * @param values The array of parameter values to check.
	 * @return The first invalid value or null if all are valid.
	 */
	private String getInvalidParameterValue(String values[])
	{
		int i = values.length;
		int j = 0;
		// Scans values and characters from the end, so for {"ab", "c<"} with "<" forbidden it
		// returns "c<"; an empty value never matches.
		while (--i >= 0)
		{
			j = values[i].length();
			while (--j >= 0)
			{
				if (invalidChars.indexOf(values[i].charAt(j)) > -1)
				{
					return values[i];
				}
			}
		}
		return null;
	}

	private void displayErrorHTML(ServletResponse res) throws IOException
	{
		PrintWriter out = res.getWriter();
		res.setContentType("text/html");
		out.println("<html><head><title>Invalid Parameter Value</title></head>");
		out.println("<body><center><h1>Invalid Parameter Value</h1><hr><h3>");
		out.println("<p><p>A URL parameter contains invalid data. The request is rejected.");
		out.println("<p><hr><center></body></html>");
		out.flush();
	}

	/**
	 * Returns the error header for the filter.
	 */
	private String getErrorHeader()
	{
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		return "[" + ts.toString() + "] " + "com.milavik.techoffice.URLParameterFilter: ";
	}

	public void destroy() {};
}
