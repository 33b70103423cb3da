/*
 * Writes a REST method's result, or an error, into a servlet response. writeToResponse first sets
 * the status, content type and UTF-8 encoding. It then picks a path by payload: a String is
 * written as text, and any other object goes through a MessageBodyWriter chosen for the method's
 * return type and the negotiated media type, or through Jackson plus angle-bracket escaping when
 * encoding is requested for JSON. A null payload writes either an empty body or null.
 * handleException maps a Throwable to a 404 or to a JSON error body, consulting the handler
 * installed by setHandler before falling back to ServiceException formatting or a generic 500.
 */
package com.huawei.bsp.roa.web;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.exception.ROAException;
import com.huawei.bsp.roa.exception.builder.ROAExceptionBuilder;
import com.huawei.bsp.roa.exceptionFrame.ExServiceExceptionHandler;
import com.huawei.bsp.roa.exceptionFrame.FormatExceptionInfo;
import com.huawei.bsp.roa.provider.MediaTypeHeaderDelegate;
import com.huawei.bsp.roa.provider.ProviderFactory;
import com.huawei.bsp.roa.provider.jackson.JsonJacksonProvider;
import com.huawei.bsp.util.StringEscapeUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.ext.MessageBodyWriter;

public class ResponseWriter {
	
	private static OssLog log = OssLogFactory.getLogger(ResponseWriter.class);
	/**
	 * Shared by all calls; while it is null, handleException skips the custom formatting branch
	 * and goes on to the ServiceException or generic cases.
	 */
	private static ExServiceExceptionHandler handler;

	public static void setHandler(ExServiceExceptionHandler handler) {
		ResponseWriter.handler = handler;
	}

	public static void writeToResponse(HttpContext httpContext,
			HttpServletResponse response, Object data, RestMethodItem methodItem, boolean isNeedEncode)
			throws IOException {

		// Status, content type and charset are set before any writer or stream is obtained,
		// because a servlet response ignores a character encoding set after getWriter.
		String contentType = setResponseInformation(httpContext, response,
				methodItem);
		MessageBodyWriter writer = null;
		if (data != null) {
			if (data instanceof String) {
				appendWriterString(response, data, isNeedEncode);
			} else {
				MediaType mediaType = null;
				Method method = methodItem.getMethod();
				// A null content type means negotiation found no acceptable produces type, so
				// writer stays null and the error path below runs; String payloads are written
				// regardless.
				if (contentType != null) {
					mediaType = MediaTypeHeaderDelegate.mediaType(contentType);
					writer = ProviderFactory.getInstance().getMessageBodyWriter(method.getReturnType(),
							method.getGenericReturnType(),
							method.getAnnotations(), mediaType);
				}
				if (writer == null) {
					ROAException exception = ROAExceptionBuilder.build(2,
							"Could not find message body reader for type: "
									+ method.getReturnType()
									+ " of content type: " + contentType, null);
					// This replaces the 200 status set earlier, which still takes effect because
					// nothing has been written to the body yet.
					handleException(httpContext.getHttpServletRequest(),
							response, exception);
					return;
				}
				// For a JSON writer with encoding requested, the provider is bypassed so the
				// serialized text can be run through escapeAngleBrackets before it is written.
				if (isNeedEncode && writer instanceof JsonJacksonProvider) {
					appendWriterData(response, data, isNeedEncode);
				} else {
					// Raw bytes go through the output stream here, while the other paths use
					// getWriter; a servlet response allows only one of the two.
					OutputStream outputStream = response.getOutputStream();
					writer.writeTo(data, method.getReturnType(),
							method.getGenericReturnType(),
							method.getAnnotations(), mediaType,
							new MultivaluedHashMap(), outputStream);
				}
			}
		} else {
			appendWriterNoData(response, methodItem);
		}

	}

	private static void appendWriterNoData(HttpServletResponse response,
			RestMethodItem methodItem) throws IOException {
		PrintWriter pw = null;
		try {
			pw = response.getWriter();
			// A method declared void leaves the body empty; any other return type that yielded
			// null gets the characters null, which PrintWriter.append writes for a null argument.
			if (!methodItem.getMethod().getReturnType().equals(Void.TYPE)) {
				pw.append(null);
			}
		} finally {
			// Closing the writer ends the response body, so nothing can be appended after these
			// helpers return.
			if (pw != null) {
				pw.close();
			}
		}
	}

	private static String setResponseInformation(HttpContext httpContext,
			HttpServletResponse response, RestMethodItem methodItem) {
		setResponseStatus(httpContext, response);
		String contentType = getResponseContentType(
				httpContext.getHttpServletRequest(), methodItem);
		response.setContentType(contentType);
		response.setCharacterEncoding("UTF-8");
		return contentType;
	}

	private static void appendWriterData(HttpServletResponse response,
			Object data, boolean isNeedEncode) throws IOException {
		PrintWriter pw = null;
		try {
			pw = response.getWriter();
			ObjectMapper objectMapper = new ObjectMapper();
			String jsonStr = objectMapper.writeValueAsString(data);
			if (isNeedEncode) {
				// Escaping acts on the finished JSON text after Jackson has serialized the object,
				// not on individual field values.
				jsonStr = StringEscapeUtils.escapeAngleBrackets(jsonStr);
			}
			writerAppend(pw, jsonStr);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	private static void appendWriterString(HttpServletResponse response,
			Object data, boolean isNeedEncode) throws IOException {
		PrintWriter pw = null;
		try {
			String resData = (String) data;
			pw = response.getWriter();
			if (isNeedEncode) {
				resData = StringEscapeUtils.escapeAngleBrackets(resData);
			}
			pw.append(resData);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	private static void setResponseStatus(HttpContext httpContext,
			HttpServletResponse response) {
		// A status chosen by the REST method through the context wins; otherwise every normal
		// write reports 200.
		if (httpContext.isHaveResponseSetStatus()) {
			response.setStatus(httpContext.getResponseStatus());
		} else {
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}

	public static void handleException(HttpServletRequest request,
			HttpServletResponse response, Throwable throwable)
			throws IOException {
		Object data = null;
		// Branch order matters: a ROAException with code 4 is always a 404, even if the custom
		// handler would accept it, and the handler gets first refusal before the ServiceException
		// and catch-all branches.
		if (((throwable instanceof ROAException))
				&& (((ROAException) throwable).getCode() == 4)) {
			// sendError lets the container produce the 404 body, unlike the other branches, which
			// write JSON themselves.
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "not exist rest service");
			log.error("not exist rest service", throwable);
		} else if ((handler != null) && (handler.needFormat(request, throwable))) {
			data = handler.formatException(request, throwable);
			responseExceptionJSON(response, data, handler.getHttpCode(throwable));
			log.error("ExServiceException", throwable);
		} else if ((throwable instanceof ServiceException)) {
			data = FormatExceptionInfo
					.formatMessage((ServiceException) throwable);
			responseExceptionJSON(response, data,
					((ServiceException) throwable).getHttpCode());
			log.error("ServiceException", throwable);
		} else {
			// Unknown throwables get a fixed message key rather than their own message, paired
			// with status 500.
			data = FormatExceptionInfo
					.formatMessage("com.huawei.bsp.roa.unknow.exception");
			responseExceptionJSON(response, data,
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			log.error("SC_INTERNAL_SERVER_ERROR", throwable);
		}
	}

	private static void responseExceptionJSON(HttpServletResponse response,
			Object data, int httpCode) throws IOException {
		response.setStatus(httpCode);
		writeJsonImpl(response, data);
	}

	private static void writeJsonImpl(HttpServletResponse response, Object data)
			throws IOException, JsonGenerationException, JsonMappingException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter pw = response.getWriter();
		try {
			if (data != null) {
				// Strings are taken as already-formatted JSON and written unchanged; passing them
				// to ObjectMapper would wrap them in quotes.
				if ((data instanceof String)) {
					pw.append(data.toString());
				} else {
					ObjectMapper objectMapper = new ObjectMapper();
					String jsonStr = objectMapper.writeValueAsString(data);
					pw.append(jsonStr);
				}
			} else {
				pw.append(null);
			}
		} finally {
			pw.close();
		}
	}

	private static void writerAppend(PrintWriter pw, String str) {
		if (null != pw) {
			pw.append(str);
		}
	}

	private static String getResponseContentType(
			HttpServletRequest httpServletRequest, RestMethodItem methodItem) {
		// Without a method item the type defaults to JSON; with one, its produces list decides.
		if (methodItem == null) {
			return "application/json";
		}
		String[] producesType = methodItem.getProducesType();
		if ((producesType != null) && (producesType.length > 0)) {
			// A single produces type is used as-is, without reading the Accept header.
			if (producesType.length == 1) {
				return producesType[0];
			}
			List<String> accepts = parseAccept(httpServletRequest
					.getHeader("Accept"));
			if ((accepts == null) || (accepts.size() == 0)) {
				return producesType[0];
			}
			for (String accept : accepts) {
				// The q test counts 0, 0. and 0.000 as refusals but not 0.5, and an entry without
				// q counts as 1.
				MediaType acceptType = MediaTypeHeaderDelegate.mediaType(accept);
				// q=0 marks a type the client does not accept
				if (acceptType.getParameters().getOrDefault("q", "1").matches("0(\\.0*)?")) {
					continue;
				}
				for (String type : producesType) {
					if (acceptType.isCompatible(MediaTypeHeaderDelegate.mediaType(type))) {
						return type;
					}
				}
			}
			// Reached when no Accept entry fits any produces type; for non-String data the caller
			// then reports that no writer was found.
			return null;
		}
		return "application/json";
	}

	private static List<String> parseAccept(String accept) {
		if (accept == null) {
			return null;
		}
		// Entries keep their parameters, such as ;q=0.5, so the caller can read q from each one.
		List<String> types = new ArrayList();
		String[] medias = accept.split(",");
		for (int i = 0; i < medias.length; i++) {
			types.add(medias[i].trim());
		}
		return types;
	}
}
