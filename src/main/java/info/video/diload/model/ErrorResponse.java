/*
 * Exposes the reason from that 406 body's msg field, read-only.
 */
package info.video.diload.model;

/**
 * The body the backend sends with HTTP 406.
 */
public class ErrorResponse {
    private String msg;

    public String getMsg() {
        return msg;
    }
}
