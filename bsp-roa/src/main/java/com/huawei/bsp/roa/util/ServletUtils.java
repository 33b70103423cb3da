/*
 * Static helpers for servlet code that set caching and download headers, answer conditional GETs
 * with 304, gather prefixed request parameters and strip parameters from content types. It also
 * keeps a process-wide ETag suffix that clearCache sets to the current time.
 */
package com.huawei.bsp.roa.util;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.Assert;

/**
 * ServletUtils.
 *
 */
public class ServletUtils {
    // Http Content-Type
    public static final String ENCODING_HW = "UTF-8";

    public static final String TEXT_TYPE_HW = "text/plain";

    /**
     * 31,536,000 seconds.
     */
    public static final long ONE_YEAR_SECONDS_HW = 60 * 60 * 24 * 365;

    public static final String JSON_TYPE_HW = "application/json";

    public static final String AUTHENTICATION_HEADER_HW = "Authorization";

    public static final String XML_TYPE_HW = "text/xml";

    public static final String APPLICATION_XML_TYPE_HW = "application/xml";

    public static final String APPLICATION_FORM_URLENCODED_TYPE_HW = "application/x-www-form-urlencoded";

    public static final String HEADER_FORWARD_HW = "x-forwarded-for";

    public static final String HTML_TYPE_HW = "text/html";

    public static final String EXCEL_TYPE_HW = "application/vnd.ms-excel";

    public static final String JS_TYPE_HW = "text/javascript";

    public static final String JS_TYPE_APP_HW = "application/x-javascript";

    public static final String CSS_TYPE_APP_HW = "text/css";

    /**
     * Same value as APPLICATION_FORM_URLENCODED_TYPE_HW.
     */
    public static final String FORM_ENCODED =  "application/x-www-form-urlencoded";
    private static final String HEADER_CACHE_CONTROL_HW = "Cache-Control";

    private static final String HEADER_EXPIRES_HW = "Expires";

    private static final String HEADER_NO_CACHE_HW = "no-cache";

    private static final String HEADER_ETAG_HW = "ETag";

    private static final String HEADER_ISO_ENCODE_HW = "ISO8859-1";

    /**
     * Empty until clearCache is first called.
     */
    private static String etagSuffix = "";

    private static final OssLog LOGGER = OssLogFactory.getLogger(ServletUtils.class);

    /**
     * Set http resp header expires.
     */
    public static void setExpiresHeader(HttpServletResponse response, long expiresSeconds) {
        // Http 1.0 header
        response.setDateHeader(HEADER_EXPIRES_HW, System.currentTimeMillis() + expiresSeconds * 1000);
        // Http 1.1 header
        response.setHeader(HEADER_CACHE_CONTROL_HW, "private, max-age=" + expiresSeconds);
    }

    /**
     * Return parameters which starts with.
     */
    public static Map<String, Object> getParametersStartingWith(ServletRequest request, String prefix) {
        // Spring's Assert throws IllegalArgumentException for a null request.
        Assert.notNull(request, "Request must not be null");
        Enumeration<String> paramNames = request.getParameterNames();
        // A TreeMap, so results are sorted by the unprefixed name.
        Map<String, Object> params = new TreeMap<String, Object>();
        // A null or empty prefix takes every parameter unchanged.
        if (prefix == null) {
            prefix = "";
        }
        while (paramNames != null && paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            if (!prefix.equals("") && !paramName.startsWith(prefix)) {
                continue;
            }
            // With prefix "search_", the parameter "search_name" is stored as "name".
            String unprefixed = paramName.substring(prefix.length());
            // Skip parameters that reach the class loader
            if (unprefixed.contains("class.classLoader")) {
                LOGGER.info("Parameters cannot contain classLoader");
                continue;
            }
            String[] paramValues = request.getParameterValues(paramName);
            // Several values are stored as a String[] and one value as a plain String, so callers
            // must check the type.
            if (paramValues == null || paramValues.length == 0) {
                // Do nothing, no values found at all.
            } else if (paramValues.length > 1) {
                params.put(unprefixed, paramValues);
            } else {
                params.put(unprefixed, paramValues[0]);
            }
        }
        return params;
    }

    /**
     * Set disable web browser cache.
     */
    public static void setDisableCacheHeader(HttpServletResponse response) {
        // Http 1.0 header
        response.setDateHeader(HEADER_EXPIRES_HW, 1L);
        response.setHeader("Pragma", HEADER_NO_CACHE_HW);
        // Http 1.1 header
        response.setHeader(HEADER_CACHE_CONTROL_HW, HEADER_NO_CACHE_HW + ", no-store, max-age=0");
    }

    /**
     * Set cache last modified time.
     */
    public static void setLastModifiedHeader(HttpServletResponse response, long lastModifiedDate) {
        // The value is epoch milliseconds, written as an HTTP date.
        response.setDateHeader("Last-Modified", lastModifiedDate);
    }

    /**
     * Set cache Etag.
     */
    public static void setEtag(HttpServletResponse response, String etag) {
        response.setHeader(HEADER_ETAG_HW, etag);
    }

    /**
     * Compare last modified time with request time to determine whether data is new.
     */
    public static boolean checkIfModifiedSince(HttpServletRequest request, HttpServletResponse response,
            long lastModified) {
        long ifModifiedSince = request.getDateHeader("If-Modified-Since");
        // getDateHeader returns -1 when the header is absent. The 1000 ms margin allows for HTTP
        // dates having only second precision: a header of 10:00:00.000 and a lastModified of
        // 10:00:00.500 count as unmodified.
        if ((ifModifiedSince != -1) && (lastModified < ifModifiedSince + 1000)) {
            // data is not modified since the request time
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            // false means a 304 is already set and the caller should not write a body.
            return false;
        }
        return true;
    }

    /**
     * Set file and export character set.
     */
    public static void setFileDownloadHeader(HttpServletResponse response, String fileName) {
        try {
            // Round-tripping through ISO-8859-1 turns characters outside Latin-1 into '?', so the name
            // also goes percent-encoded UTF-8 in filename* (RFC 6266), which browsers prefer; a null
            // fileName throws a NullPointerException.
            String encodedfileName = new String(fileName.getBytes(HEADER_ISO_ENCODE_HW), HEADER_ISO_ENCODE_HW);
            // URLEncoder does form encoding, so '+' becomes %20 and '*' becomes %2A to fit
            // filename*; "a b.txt" becomes "a%20b.txt".
            response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedfileName
                    + "\"; filename*=UTF-8''" + URLEncoder.encode(fileName, ENCODING_HW).replace("+", "%20").replace("*", "%2A"));
        } catch (UnsupportedEncodingException ex) {
            // On failure the error is logged with an empty message and no header is set.
            LOGGER.error("", ex);
        }
    }

    /**
     * Compare generated Etag with request Etag, to determine whether data is new.
     */
    public static boolean checkIfNoneMatchEtag(HttpServletRequest request, HttpServletResponse response, String etag) {
        String headerValue = request.getHeader("If-None-Match");
        if (headerValue != null) {
            boolean conditionSatisfied = false;
            // "*" matches any current representation.
            if (!"*".equals(headerValue)) {
                StringTokenizer commaTokenizer = new StringTokenizer(headerValue, ",");
                while (!conditionSatisfied && commaTokenizer.hasMoreTokens()) {
                    String currentToken = commaTokenizer.nextToken();
                    // Tokens are trimmed and compared exactly, so etag must be in the form the
                    // client echoes, quotes included; for example "\"b\"" matches the header
                    // "\"a\", \"b\"".
                    if (currentToken.trim().equals(etag)) {
                        conditionSatisfied = true;
                    }
                }
            } else {
                conditionSatisfied = true;
            }

            if (conditionSatisfied) {
                // Etag matched, set status code 304, return false
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                response.setHeader(HEADER_ETAG_HW, etag);
                // true, returned below, means no match and the caller should send the full
                // response.
                return false;
            }
        }
        return true;
    }

    public static void clearCache() {
        // The suffix becomes the current epoch milliseconds as a string.
        etagSuffix = new Date().getTime() + "";
    }

    public static String getEtagSuffix() {
        return etagSuffix;
    }

    /**
     * Format contentType, drop parameters such as charset after ';'.
     */
    public static String formatContentType(String contentType) {
        if (contentType == null) {
            return null;
        }

        int semicolonIndex = contentType.indexOf(';');
        if (semicolonIndex < 0) {
            return contentType;
        }

        // "application/json; charset=UTF-8" becomes "application/json"; values with no ';' are
        // returned untrimmed.
        return contentType.substring(0, semicolonIndex).trim();
    }

}
