// Stand-in for the maker's shared HTTP helper: the outcome of one request (status code and parsed JSON body).
package common.base.app.http;

public class HttpResult {
    private final boolean success;
    private final int statusCode;
    private final Object data;

    public HttpResult(boolean success, int statusCode, Object data) {
        this.success = success;
        this.statusCode = statusCode;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
