/* Stand-in for the host's APIRequestParams: what an API handler gets about one call, including the writer of its answers. */
package com.adventnet.me.opmanager.server.api;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APIRequestParams {

    /** Writes answers of this call. */
    public final APIResponse resp;

    public APIRequestParams(HttpServletRequest request, HttpServletResponse response, String format, String jsoncallback) {
        this.resp = new APIResponse();
    }

    /** Formats and sends answers (JSON text). */
    public static class APIResponse {

        /** {"error":{"code":code,"message":message}} */
        public String getErrorResponse(int code, String message) {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("message", message == null ? JSONObject.NULL : message);
            return new JSONObject().put("error", error).toString();
        }

        /** Writes the body (UTF-8) as the whole answer and commits the response. */
        public void sendResponse(HttpServletResponse response, String body) throws IOException {
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(body == null ? "" : body);
            response.flushBuffer();
        }
    }
}
