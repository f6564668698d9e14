package com.inet.xportal.web.action;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the host's request action: the user's organ and roles, the request, its parameters
 * and body, the violations found and the redirect asked for.
 */
public class AbstractBaseAction {
	private final HttpServletRequest request;
	private final String organId;
	private final List<String> roles;
	private final Map<String, Object> requestParams;
	private final List<Object> violation = new ArrayList<>();
	private final Map<String, String> redirectParams = new LinkedHashMap<>();
	private String redirectPage;

	public AbstractBaseAction(HttpServletRequest request, String organId, List<String> roles, Map<String, Object> requestParams) {
		this.request = request;
		this.organId = organId;
		this.roles = roles;
		this.requestParams = requestParams;
	}

	/** Fills a new model of the given type from the request parameters. */
	public <T> T getModel(Class<T> type) {
		Gson gson = new Gson();
		return gson.fromJson(gson.toJson(requestParams), type);
	}

	public boolean matchedRoles(String[] wanted) {
		return Arrays.stream(wanted).anyMatch(roles::contains);
	}

	public String getOrganId() {
		return organId;
	}

	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	public String getRequestBody() throws IOException {
		StringBuilder body = new StringBuilder();
		request.getReader().lines().forEach(line -> body.append(line).append('\n'));
		return body.toString().trim();
	}

	public Map<String, Object> getRequestParams() {
		return requestParams;
	}

	public List getViolation() {
		return violation;
	}

	public String getRedirectPage() {
		return redirectPage;
	}

	public void setRedirectPage(String redirectPage) {
		this.redirectPage = redirectPage;
	}

	/** There is no saved request to return to here, so the redirect page alone decides. */
	public void setRedirectToSavedRequest(boolean redirectToSavedRequest) {
	}

	public Map<String, String> getRedirectParams() {
		return redirectParams;
	}

	public void addRedirectParam(String name, String value) {
		redirectParams.put(name, value);
	}

	public String getCurrenPath() {
		return request.getRequestURI();
	}
}
