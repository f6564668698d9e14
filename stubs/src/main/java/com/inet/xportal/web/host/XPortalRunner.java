package com.inet.xportal.web.host;

import com.google.gson.Gson;
import com.inet.xportal.module.web.bo.FirmInformationBO;
import com.inet.xportal.module.web.model.FirmInformation;
import com.inet.xportal.nosql.web.discovery.DiscoveryMethodDataservice;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalAnnotationScanner;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.context.WebContext;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.interfaces.BeanInitiateInvoke;
import com.inet.xportal.web.interfaces.DataServiceMarker;
import com.inet.xportal.web.scanner.AnnotationScanner;
import com.inet.xportal.web.util.HttpRequestUtil;
import com.paypal.core.rest.PayPalResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import net.authorize.Environment;
import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host program (not available here): it loads the firms, runs the annotation
 * scanners over the project's classes, and serves each data service at its URI over HTTP on
 * 127.0.0.1. The organ id comes from header X-Organ-Id, the roles from X-Roles (comma-separated).
 */
public class XPortalRunner extends AbstractHandler {
	private static final Logger logger = LoggerFactory.getLogger(XPortalRunner.class);
	private final Map<String, Class<?>> routes = new HashMap<>();

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]).join();
	}

	/**
	 * Starts the host on the port (0 for any free one) with the firms of the JSON file. The settings
	 * paypal.endpoint and authorizenet.url, where given, point those SDKs at a gateway.
	 */
	public static Server start(int port, String firmsFile) throws Exception {
		if (System.getProperty("paypal.endpoint") != null) {
			Properties paypal = new Properties();
			paypal.setProperty("service.EndPoint", System.getProperty("paypal.endpoint"));
			PayPalResource.initConfig(paypal);
		}
		if (System.getProperty("authorizenet.url") != null) {
			Environment.createEnvironment(System.getProperty("authorizenet.url"), System.getProperty("authorizenet.url"));
		}
		for (FirmInformation firm : new Gson().fromJson(Files.readString(Paths.get(firmsFile)), FirmInformation[].class)) {
			WebContext.INSTANCE.cache().getBean(FirmInformationBO.class).add(firm);
		}
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(new XPortalRunner(projectClasses()));
		server.start();
		logger.info("XPortal host stand-in serves http://127.0.0.1:{}/", connector.getLocalPort());
		return server;
	}

	XPortalRunner(List<Class<?>> classes) throws Exception {
		List<String> names = classes.stream().map(Class::getName).collect(Collectors.toList());
		for (Class<?> type : classes) {
			if (type.isAnnotationPresent(XPortalAnnotationScanner.class)) {
				AnnotationScanner scanner = (AnnotationScanner) type.getDeclaredConstructor().newInstance();
				names.forEach(scanner::analysis);
			}
			if (type.isAnnotationPresent(XPortalPageRequest.class)) {
				routes.put("/" + type.getAnnotation(XPortalPageRequest.class).uri(), type);
			}
		}
	}

	/** The top-level classes found beside this one, in the build's class folder or jar. */
	private static List<Class<?>> projectClasses() throws Exception {
		Path root = Paths.get(XPortalRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path base = Files.isDirectory(root) ? root : FileSystems.newFileSystem(root, (ClassLoader) null).getPath("/");
		try (Stream<Path> files = Files.walk(base)) {
			List<Class<?>> classes = new ArrayList<>();
			for (Path file : files.filter(f -> f.toString().endsWith(".class") && !f.toString().contains("$")).collect(Collectors.toList())) {
				String name = base.relativize(file).toString();
				classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, XPortalRunner.class.getClassLoader()));
			}
			return classes;
		}
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
		baseRequest.setHandled(true);
		Class<?> type = routes.get(target);
		if (type == null) {
			write(response, 404, message("No data service at " + target).toString());
			return;
		}
		String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, Object> params = new LinkedHashMap<>();
		List<NameValuePair> pairs = new ArrayList<>(URLEncodedUtils.parse(request.getQueryString() == null ? "" : request.getQueryString(), StandardCharsets.UTF_8));
		if (String.valueOf(request.getContentType()).startsWith("application/x-www-form-urlencoded")) {
			pairs.addAll(URLEncodedUtils.parse(body, StandardCharsets.UTF_8));
		}
		pairs.forEach(pair -> params.put(pair.getName(), pair.getValue()));
		HttpServletRequest cached = new HttpServletRequestWrapper(request) {
			@Override
			public BufferedReader getReader() {
				return new BufferedReader(new StringReader(body));
			}
		};
		String roles = request.getHeader("X-Roles");
		AbstractBaseAction action = new AbstractBaseAction(cached, request.getHeader("X-Organ-Id"),
				roles == null ? List.of() : Arrays.asList(roles.split("\\s*,\\s*")), params);
		XPortalDataService annotation = type.getAnnotation(XPortalDataService.class);
		if (annotation.roles().length > 0 && !action.matchedRoles(annotation.roles())) {
			write(response, 403, message("Access denied").toString());
			return;
		}
		try {
			DataServiceMarker service = (DataServiceMarker) type.getDeclaredConstructor().newInstance();
			inject(service);
			if (service instanceof BeanInitiateInvoke) {
				((BeanInitiateInvoke) service).init();
			}
			Object content = service.execute(action, params).getContent();
			if (annotation.systemLog() && service instanceof DiscoveryMethodDataservice) {
				logger.info("System log {}: {}", target, ((DiscoveryMethodDataservice) service).systemLog(content));
			}
			if (action.getRedirectPage() != null) {
				String query = action.getRedirectParams().entrySet().stream()
						.map(e -> e.getKey() + "=" + HttpRequestUtil.urlEncode(e.getValue())).collect(Collectors.joining("&"));
				response.setHeader("Location", action.getRedirectPage()
						+ (query.isEmpty() ? "" : (action.getRedirectPage().contains("?") ? "&" : "?") + query));
				write(response, 302, "");
			} else {
				write(response, 200, toJson(content));
			}
		} catch (WebOSBOException e) {
			JSONObject error = message(e.getMessage());
			error.put("violations", JSONArray.fromObject(action.getViolation().stream()
					.map(v -> JSONObject.fromObject(v)).collect(Collectors.toList())));
			write(response, 400, error.toString());
		} catch (Exception e) {
			logger.error("Data service {} failed", target, e);
			write(response, 500, message(String.valueOf(e)).toString());
		}
	}

	private static void inject(Object service) throws IllegalAccessException {
		for (Class<?> type = service.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(Inject.class)) {
					field.setAccessible(true);
					field.set(service, WebContext.INSTANCE.cache().getBean(field.getType()));
				}
			}
		}
	}

	private static String toJson(Object content) {
		if (content == null || content instanceof String || content instanceof JSON || content instanceof org.json.JSONObject) {
			return String.valueOf(content);
		}
		return content instanceof Collection ? JSONArray.fromObject(content).toString() : JSONObject.fromObject(content).toString();
	}

	private static JSONObject message(String text) {
		JSONObject message = new JSONObject();
		message.put("message", text);
		return message;
	}

	private static void write(HttpServletResponse response, int status, String body) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().write(body);
	}
}
