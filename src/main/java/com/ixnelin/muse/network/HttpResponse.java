/*
 * Holds a parsed server reply: a status with code and timestamp, an untyped data payload and an
 * error map.
 */
package com.ixnelin.muse.network;

import java.util.Date;
import java.util.Map;

public class HttpResponse {

    public Response response;

    public static class Response {
        public Status status;
        public Object data;
        public Map<String, Object> error;
    }

    public static class Status {
        Integer code;
        Date timestamp;
    }
}
