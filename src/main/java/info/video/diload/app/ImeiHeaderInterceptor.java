/*
 * Rewrites every outgoing request through a new builder to add an "app-version" header. Only
 * requests whose URL starts with the backend prefix also get an imei header, and responses pass
 * through untouched.
 */
package info.video.diload.app;

import com.jess.arms.http.GlobalHttpHandler;

import info.video.diload.util.DownloadUtil;
import info.video.diload.util.ImeiGenerator;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 为每个请求的Header添加版本号, 并为本应用服务器的请求添加 imei
 */
public class ImeiHeaderInterceptor implements GlobalHttpHandler  {
    /**
     * Created lazily on the first backend request and reused for all later ones.
     */
    ImeiGenerator imeiGenerator;

    @Override
    public Request onHttpRequestBefore(Interceptor.Chain chain, Request request) {
        Request.Builder builder = request.newBuilder();
        builder.addHeader("app-version", "11");
        // The check is a plain string prefix match on the full URL, so an https URL or a different
        // host never gets the imei header.
        if (request.url().toString().startsWith("http://backend.example/")) {
            if (imeiGenerator == null) {
                imeiGenerator = new ImeiGenerator();
            }
            // The value is computed from the device seed and the current time in milliseconds, so
            // it is recalculated for every request.
            builder.addHeader("imei", imeiGenerator.generate(DownloadUtil.getDeviceSeed(), System.currentTimeMillis()));
        }
        return builder.build();
    }

    @Override
    public Response onHttpResultResponse(String httpResult, Interceptor.Chain chain, Response response) {
        return response;
    }
}
