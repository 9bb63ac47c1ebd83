/*
 * Each constant carries its method string in value, which equals the constant's own name.
 */
package in.netcore.smartechfcm.network;

/**
 * Request methods, with the name HttpURLConnection takes.
 */
public enum HttpMethod {
    GET("GET"),
    POST("POST");

    public final String value;

    HttpMethod(String value) {
        this.value = value;
    }
}
