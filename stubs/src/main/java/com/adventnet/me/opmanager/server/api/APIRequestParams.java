/* Stand-in for the host's APIRequestParams: one API call's request, response and output format. */
package com.adventnet.me.opmanager.server.api;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APIRequestParams {

    /** Writes answers of this call. */
    public final APIResponse resp;

    public APIRequestParams(HttpServletRequest request, HttpServletResponse response, String format, String jsoncallback) {
        this.resp = new APIResponse(format);
    }

    /** Formats and sends answers. */
    public static class APIResponse {

        private final String format;

        APIResponse(String format) {
            this.format = format;
        }

        /** {"error":{"code":code,"message":message}} */
        public String getErrorResponse(int code, String message) {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("message", message == null ? JSONObject.NULL : message);
            return new JSONObject().put("error", error).toString();
        }

        /** Writes the body as the whole answer and commits the response. */
        public void sendResponse(HttpServletResponse response, String body) throws IOException {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("json".equalsIgnoreCase(format) ? "application/json" : "text/plain");
            response.getWriter().write(body == null ? "" : body);
            response.flushBuffer();
        }
    }
}
