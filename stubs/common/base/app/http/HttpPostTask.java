// Stand-in for the maker's shared HTTP helper: an HttpTask that POSTs a JSON body.
package common.base.app.http;

import android.content.Context;

import org.json.JSONObject;

public abstract class HttpPostTask<T> extends HttpTask<T> {
    private JSONObject requestBody;

    public HttpPostTask(Context context) {
        super(context);
    }

    public void setRequestBody(JSONObject body) {
        requestBody = body;
    }

    @Override
    protected HttpResult doInBackground(String... urls) {
        return request(urls[0], requestBody.toString());
    }
}
