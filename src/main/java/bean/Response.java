package bean;

/**
 * A gateway answer: the HTTP status code and the body as text.
 */
public class Response {
    /**
     * 0 when the gateway could not be reached; data then holds the exception text.
     */
    int code;
    String data;

    public Response(int code, String data){
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
