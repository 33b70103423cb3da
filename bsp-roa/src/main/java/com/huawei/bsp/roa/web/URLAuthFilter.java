/*
 * Restricts browser-marked requests by URL. At init it reads operation-to-URL-prefix mappings from
 * an XML file under the application root and instantiates an Authentication implementation, and
 * the filter turns on only if both succeed. For each request whose x-reqfrom header is er, the
 * longest configured prefix matching the request path selects the operation IDs mapped to it.
 * Those IDs and the x-user-roles header go to the authentication object: if any operation is
 * granted, the request continues, otherwise a 403 is sent. Requests without that header, outside
 * every prefix, not HTTP, or arriving while the filter is disabled pass through unchanged.
 */
package com.huawei.bsp.roa.web;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.Authentication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class URLAuthFilter implements Filter {
	private static final String CONFIG_FILE = DefaultEnvUtil.getAppRoot() + "/etc/framework/url.auth.xml";
	private static final String CLIENT_ADDR_HEADER = "x-real-client-addr";
	private static final String USERNAME_HEADER = "x-user-name";
	private static final String HEADER_ROLE = "x-user-roles";
	private static final String HEADER_FROM_BROWSER = "x-reqfrom";
	private static final String DEFAULT_AUTH_CLASS_PROPERTY = "com.huawei.bsp.roa.web.auth.class";
	private static final String DEFAULT_AUTH_CLASS = "com.huawei.bsp.biz.common.boot.AuthenticationAdapter";
	private static final OssLog LOGGER = OssLogFactory.getLogger(URLAuthFilter.class);
	/**
	 * Written only by init; it stays false when reading the config or loading the auth class
	 * fails, in which case filter is never called.
	 */
	private boolean enabled;
	private Authentication auth;
	/**
	 * Kept in descending URL order by init, so entries with the same URL sit next to each other.
	 */
	private List<AuthItem> authItems;

	public URLAuthFilter() {
		this.enabled = false;

		this.auth = null;

		this.authItems = null;
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		// Non-HTTP request or response objects skip the check and go straight to the chain.
		if (this.enabled) {
			if ((req instanceof HttpServletRequest)) {
				if ((res instanceof HttpServletResponse)) {
					HttpServletRequest request = (HttpServletRequest) req;
					HttpServletResponse response = (HttpServletResponse) res;
					boolean authorrized = filter(request, response, chain);
					if (!authorrized) {
						StringBuilder sb = new StringBuilder();
						sb.append("Access unauthorized url : ");
						sb.append(request.getRequestURI());
						sb.append("; User name : " + request.getHeader(USERNAME_HEADER));
						sb.append("; Remote address : " + request.getHeader(CLIENT_ADDR_HEADER));
						LOGGER.error(sb.toString());
						response.sendError(HttpServletResponse.SC_FORBIDDEN, "URL access error : no right.");

						// Returning without calling the chain stops the request here.
						return;
					}
				}
			}
		}
		chain.doFilter(req, res);
	}

	private boolean filter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String flag = request.getHeader(HEADER_FROM_BROWSER);
		// Only requests carrying this marker, compared case-insensitively, are checked; all others
		// count as authorized.
		if (!"er".equalsIgnoreCase(flag)) {
			return true;
		}

		// The path includes the context path, so configured prefixes must include it too. Example:
		// context /app, servlet /rest and path info /users/1 give /app/rest/users/1.
		String path = request.getContextPath() + request.getServletPath();
		String pathinfo = request.getPathInfo();
		if (null != pathinfo) {
			path = path + pathinfo;
		}

		String roles = request.getHeader(HEADER_ROLE);

		// Because of the descending sort, the first matching entry has the longest matching
		// prefix: for /app/rest/users/1, /app/rest/users sorts before /app/rest. Every entry with
		// that URL is collected, and the next matching entry with a different URL ends the scan,
		// so shorter prefixes never add operations. Entries that do not match are skipped.
		String lastURL = null;
		List<String> operationIDs = new ArrayList();
		for (AuthItem item : this.authItems) {
			if (startWith(path, item.url)) {
				if (lastURL == null) {
					lastURL = item.url;
					operationIDs.add(item.operation);
				} else {
					if (!lastURL.equals(item.url)) {
						break;
					}
					operationIDs.add(item.operation);
				}
			}
		}

		// A path under no configured prefix is not restricted.
		if (lastURL == null) {
			return true;
		}
		try {
			// Access is granted if at least one operation is allowed; an all-false or empty
			// result, or a ServiceException from the auth service, denies.
			boolean[] result = this.auth.auth(operationIDs.toArray(new String[0]), roles);
			for (int i = 0; i < result.length; i++) {
				if (result[i]) {
					return true;
				}
			}
			return false;
		} catch (ServiceException e) {
			LOGGER.error("auth service not available.");
		}
		return false;
	}

	/**
	 * Matches only on whole path segments: prefix /app/rest matches /app/rest and /app/rest/x but
	 * not /app/restx.
	 */
	private boolean startWith(String url, String prefix) {
		if (url.startsWith(prefix)) {
			String ends = url.substring(prefix.length());
			if ((ends.isEmpty()) || (ends.startsWith("/"))) {
				return true;
			}
		}
		return false;
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		try {
			this.authItems = readAuthItems();
			this.auth = newAuth();
			this.enabled = true;
		} catch (IllegalStateException e) {
			// Disabling instead of throwing lets the web application start without the config file
			// or the auth class.
			LOGGER.warn("URLAuthFilter disabled. " + e.getMessage());
			this.enabled = false;
		}
	}

	private Authentication newAuth()
			throws IllegalStateException {
		try {
			// The class can be replaced through the system property; it needs an accessible
			// no-argument constructor because Class.newInstance is used.
			String name = System.getProperty(DEFAULT_AUTH_CLASS_PROPERTY,
					DEFAULT_AUTH_CLASS);

			Class<?> clazz = Class.forName(name);
			return (Authentication) clazz.newInstance();
		} catch (ClassNotFoundException e) {
			// Reflection failures become IllegalStateException so that the single catch in init
			// disables the filter.
			throw new IllegalStateException("ClassNotFoundException");
		} catch (InstantiationException e) {
			throw new IllegalStateException("InstantiationException");
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("IllegalAccessException");
		}
	}

	private List<AuthItem> readAuthItems() throws IllegalStateException {
		File config = new File(CONFIG_FILE);
		if ((!config.isFile()) || (!config.canRead())) {
			throw new IllegalStateException("No config file.");
		}
		try {
			List<AuthItem> items = new ArrayList();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			// DOCTYPE declarations, external entities and XInclude are switched off, so the parser
			// reads only the file's own elements.
			String feature = "http://apache.org/xml/features/disallow-doctype-decl";
			dbf.setFeature(feature, true);

			feature = "http://xml.org/sax/features/external-general-entities";
			dbf.setFeature(feature, false);

			feature = "http://xml.org/sax/features/external-parameter-entities";
			dbf.setFeature(feature, false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);

			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(config);
			// Only the first auth element is read. Each of its element children is an operation
			// with an id attribute, and each element child of an operation holds one URL prefix as
			// its text content.
			NodeList authList = doc.getElementsByTagName("auth");
			NodeList operationList = authList.item(0).getChildNodes();

			for (int i = 0; i < operationList.getLength(); i++) {
				Node operation = operationList.item(i);
				if (operation.getNodeType() == Node.ELEMENT_NODE) {
					String operationID = operation.getAttributes().getNamedItem("id").getNodeValue();

					NodeList urlList = operation.getChildNodes();
					for (int j = 0; j < urlList.getLength(); j++) {
						Node url = urlList.item(j);
						if (url.getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}
						addTtemInformation(items, operationID, url);
					}
				}
			}

			// Collections.sort is stable, so items with equal URLs, which compareTo ranks as 0,
			// keep their file order.
			Collections.sort(items);
			return items;
		} catch (DOMException e) {
			throw new IllegalStateException("DOMException:" + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("ParserConfigurationException:" + e.getMessage());
		} catch (SAXException e) {
			throw new IllegalStateException("SAXException:" + e.getMessage());
		} catch (IOException e) {
			throw new IllegalStateException("IOException:" + e.getMessage());
		}
	}

	private AuthItem addTtemInformation(List<AuthItem> items, String operationID, Node url) {
		AuthItem item = new AuthItem();
		// Text content is used untrimmed, so whitespace around a URL in the XML becomes part of
		// the prefix.
		item.url = url.getTextContent();
		item.operation = operationID;
		items.add(item);
		return item;
	}

	static class AuthItem implements Comparable<AuthItem> {
		String url;
		String operation;

		/**
		 * Equality and hashCode look only at url, so two items with the same URL but different
		 * operations are equal; this is what keeps them adjacent after sorting.
		 */
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof AuthItem)) {
				return false;
			}
			AuthItem other = (AuthItem) obj;
			if (this.url == null) {
				if (other.url != null) {
					return false;
				}
			} else if (!this.url.equals(other.url)) {
				return false;
			}
			return true;
		}

		// Descending order, so longer URL prefixes are checked first.
		public int compareTo(AuthItem authItem) {
			// Equal URLs give 0; otherwise the argument's URL is compared to this one, which
			// reverses natural string order.
			if (equals(authItem)) {
				return 0;
			}
			return authItem.url.compareTo(this.url);
		}

		public int hashCode() {
			int primer = 31;
			int result = 1;
			result = primer * result + (this.url == null ? 0 : this.url.hashCode());
			return result;
		}
	}
}
