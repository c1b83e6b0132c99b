package it.jalririo.controlloingressi;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Form-encoded POST over HTTPS, with the client of EnteDescriptor. Answers the body of the
 * reply, or on failure a text that is not JSON, which the callers report as subcode 200.
 */
public class PostRequestToHttp {
    public String PostRequestToHttp(String requestURL, HashMap<String, String> postDataParams) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : postDataParams.entrySet())
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        Request request = new Request.Builder().url(requestURL).post(form.build()).build();
        try (Response response = new EnteDescriptor(null, null, 0).getHttpClient().newCall(request).execute()) {
            return response.body().string();
        } catch (Exception e) {
            return "Exception: " + e.getMessage();
        }
    }
}
