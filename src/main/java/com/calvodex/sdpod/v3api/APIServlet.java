/*
 * The /api/v3 route. It signs the caller in (the stand-in sign-in: the header X-User names a user
 * by LOGIN_NAME, or X-Integration-Key names a stored integration key, which acts as the system
 * user), reads /api/v3/<entities>[/<id>][/_<operation>] or
 * /api/v3/<parents>/<parent id>/<entities>[/<id>] with its input_data, hands the call, as the
 * thread's APIContext, to the entity's handler and records GET calls in the user audit log.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UserAuditLogHandler;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Each call carries thread-local state (the security request, credentials, helpdesk context and
 * APIContext), and service clears all of it in its finally block before the thread serves anything
 * else.
 */
public class APIServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(APIServlet.class.getName());

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject result;
		// Stays 200 for every call a handler answers; only the refusal and failure branches change
		// it.
		int httpStatus = HttpServletResponse.SC_OK;
		try {
			// Set first so code deeper in the call can reach the current request.
			SecurityUtil.setCurrentRequest(request);
			Long userId = signIn(request);
			// Null means neither a known X-User login nor a known integration key was sent, and
			// the answer is 401 with status 4000 naming X-User.
			if (userId == null) {
				httpStatus = HttpServletResponse.SC_UNAUTHORIZED;
				result = new JSONObject().put("response_status", new SDPAPIException(4000, "X-User").toResponseStatus());
			} else {
				APIRequest apiRequest = parse(request, userId);
				// Set even when null, which removes any APIRequest left over on the thread.
				APIContext.setAPIRequest(apiRequest);
				if (apiRequest == null) {
					httpStatus = HttpServletResponse.SC_NOT_FOUND;
					result = new JSONObject().put("response_status", new SDPAPIException(4007, request.getPathInfo()).toResponseStatus());
				} else {
					result = handle(apiRequest, request, response);
					// A handler that writes the response itself returns null, and the early return
					// skips the body write here; the finally block still clears the thread state.
					if (result == null) {
						return;
					}
					// Added to the handler's own JSON and replaces any response_status the handler
					// put there.
					result.put("response_status", new JSONObject().put("status_code", 2000).put("status", "success"));
					// Only reads are logged, and only after the handler succeeded, so a GET that
					// throws is not recorded.
					if (apiRequest.operation == EntityOperation.GET) {
						UserAuditUtil.getInstance().logUserAuditforGetCall(apiRequest);
					}
				}
			}
		} catch (SDPAPIException e) {
			// A refusal from parse or from a handler becomes a 400 with its own status code and
			// fields.
			httpStatus = HttpServletResponse.SC_BAD_REQUEST;
			result = new JSONObject().put("response_status", e.toResponseStatus());
		} catch (Exception e) {
			// Any other exception is logged and answered with a 500, with the exception's toString
			// as the field.
			LOGGER.log(Level.SEVERE, "API call " + request.getPathInfo() + " failed", e);
			httpStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			result = new JSONObject().put("response_status", new SDPAPIException(4000, e.toString()).toResponseStatus());
		} finally {
			// Runs on every path, including the early return, so the next request on a pooled
			// thread does not inherit this call's user, integration key or APIRequest.
			AuthUtil.flushCredentials();
			MDHThreadLocal.remove();
			APIContext.setAPIRequest(null);
			SecurityUtil.setCurrentRequest(null);
		}
		// The body is written after the finally block, so the thread state is already cleared by
		// then.
		response.setStatus(httpStatus);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(result.toString());
	}

	/**
	 * Signs the caller of a request in and returns the user, null when the request names none.
	 */
	public static Long signIn(HttpServletRequest request) throws Exception {
		Long userId = null;
		// X-User wins when both headers are sent, and an unknown login leaves the user null.
		if (request.getHeader("X-User") != null) {
			userId = SDQueryExecutor.execQuery("SELECT USERID FROM SDUser WHERE LOGIN_NAME = ?",
					ds -> ds.next() ? ((Number) ds.getValue(1)).longValue() : null, request.getHeader("X-User"));
		} else if (request.getHeader("X-Integration-Key") != null) {
			// The integration key is only checked to exist in the table; the call then runs as the
			// system user, and the key is kept in the thread's helpdesk context.
			boolean known = SDQueryExecutor.execQuery("SELECT 1 FROM IntegrationKeyDefinition WHERE INTEGRATION_KEY = ?", ds -> ds.next(),
					request.getHeader("X-Integration-Key"));
			if (known) {
				MDHThreadLocal.setIntegrationKey(request.getHeader("X-Integration-Key"));
				userId = ServiceDeskUtil.getInstance().getSystemUser();
			}
		}
		if (userId != null) {
			// Credentials and the context user are set only when sign-in succeeds, and service
			// clears both afterwards.
			AuthUtil.setUserCredential(userId);
			MDHThreadLocal.setUserId(userId);
		}
		return userId;
	}

	/**
	 * Null when the path names no entity or has more parts than a call takes.
	 */
	private APIRequest parse(HttpServletRequest request, Long userId) throws Exception {
		// Slashes at both ends are stripped before splitting: /requests/12/notes/ gives [requests,
		// 12, notes], and an empty path gives a single empty part, which the entity lookup at the
		// next step is given as the plural name.
		List<String> parts = Arrays.asList((request.getPathInfo() == null ? "" : request.getPathInfo()).replaceAll("^/+|/+$", "").split("/"));
		APIRequest apiRequest = new APIRequest(request);
		apiRequest.entity = Entity.getByPluralName(parts.get(0));
		int next = 1;
		// A number followed by a part that is not an _operation is a parent id. For
		// /requests/12/notes/5, requests with 12 becomes the navigation parent, notes the entity
		// and 5 its id, and next ends at 4. For /requests/12/_close, requests stays the entity,
		// with id 12 and operation _close.
		if (parts.size() > 2 && parts.get(1).matches("\\d+") && !parts.get(2).startsWith("_")) {
			apiRequest.navigationInfo = new NavigationInfo(apiRequest.entity, Long.valueOf(parts.get(1)));
			apiRequest.entity = Entity.getByPluralName(parts.get(2));
			next = 3;
		}
		if (next < parts.size() && parts.get(next).matches("\\d+")) {
			apiRequest.entityId = Long.valueOf(parts.get(next++));
		}
		if (next < parts.size() && parts.get(next).startsWith("_")) {
			apiRequest.convenienceOperationName = parts.get(next++);
		}
		// An unknown plural name or leftover parts, as in /requests/12/_close/x, give null, which
		// service answers with a 404.
		if (apiRequest.entity == null || next < parts.size()) {
			return null;
		}
		// The path is checked before the method, so a DELETE on an unknown path gets a 404, while
		// one on a known path is refused with 4000 naming the method.
		switch (request.getMethod()) {
		case "GET":
			apiRequest.operation = EntityOperation.GET;
			break;
		case "POST":
			apiRequest.operation = EntityOperation.ADD;
			break;
		case "PUT":
			apiRequest.operation = EntityOperation.UPDATE;
			break;
		default:
			throw new SDPAPIException(4000, request.getMethod());
		}
		try {
			// input_data comes from the request parameters. An absent or empty value becomes an
			// empty object, and malformed JSON becomes 4001 on input_data.
			apiRequest.inputData = new InputData(request.getParameter("input_data"));
		} catch (org.json.JSONException e) {
			throw new SDPAPIException(4001, "input_data");
		}
		apiRequest.userId = userId;
		return apiRequest;
	}

	private JSONObject handle(APIRequest apiRequest, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// user_audit_log is served by its own handler, which gets the servlet request and response
		// and may write the response itself.
		if ("user_audit_log".equals(apiRequest.entity.getName())) {
			return new UserAuditLogHandler().handle(apiRequest, request, response);
		}
		Object handler = apiRequest.entity.getHandlerInstance();
		// A null handler (an entity without a table) or one that is not a DefaultEntityHandler is
		// refused with 4007. Because the exception is thrown here, the answer is a 400, not the
		// 404 that an unknown path gets.
		if (handler instanceof DefaultEntityHandler) {
			return ((DefaultEntityHandler) handler).handle(apiRequest);
		}
		throw new SDPAPIException(4007, apiRequest.entity.getPluralName());
	}
}
