// Stand-in for the MVPArms framework (not served): sees every request before it is sent and every response.
package com.jess.arms.http;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public interface GlobalHttpHandler {
    Request onHttpRequestBefore(Interceptor.Chain chain, Request request);

    /** httpResult is the body text for text and JSON responses, else null. */
    Response onHttpResultResponse(String httpResult, Interceptor.Chain chain, Response response);
}
