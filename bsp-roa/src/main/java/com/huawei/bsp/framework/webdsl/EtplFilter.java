/*
 * Maps a requested page URI to a prebuilt HTML file and forwards the request there. init reads a
 * "debug" init parameter once into a filter-wide flag. Each request then picks the "debug/" or
 * "min/" copy beside the requested file, and a request parameter debug=true turns on the debug
 * copy for that request alone. The chain is never continued, so the forward supplies the whole
 * response.
 */
package com.huawei.bsp.framework.webdsl;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EtplFilter implements Filter {
	private boolean globalDebugFlag = false;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String flag = filterConfig.getInitParameter("debug");
		if (flag != null) {
			globalDebugFlag = Boolean.valueOf(flag);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			throw new ServletException("Only support http requests");
		}
		HttpServletRequest httpReq = (HttpServletRequest) request;
		HttpServletResponse httpResp = (HttpServletResponse) response;
		doHttpFilter(httpReq, httpResp, chain);

	}

	private void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		boolean debugFlag = globalDebugFlag || "true".equals(request.getParameter("debug"));
		String filePath = request.getRequestURI();
		String context = request.getContextPath();
		int nameIndex = filePath.lastIndexOf("/");
		int extNameIdx = filePath.lastIndexOf(".");
		// Example: with context "/app" and URI "/app/pages/home.etpl", name is "home" and path is
		// "/pages/", so the forward goes to "/pages/min/home.html", or to "/pages/debug/home.html"
		// when debugging.
		String name = filePath.substring(nameIndex + 1, extNameIdx);
		String path = "";
		if ("/".equals(context)) {
			path = filePath.substring(0, nameIndex + 1);
		} else {
			path = filePath.substring(context.length(), nameIndex + 1);
		}
		path += (debugFlag) ? "debug/" : "min/";
		path += name + ".html";
		RequestDispatcher dispatcher = request.getRequestDispatcher(path);
		if (dispatcher != null) {
			dispatcher.forward(request, response);
		}
	}

	@Override
	public void destroy() {
	}

}
