/*
 * Maps each error number a server reply carries (httpCode) to the code handed to callbacks
 * (appCode); fromHttpCode returns the first match in declaration order, and any unlisted number,
 * such as 304, becomes UnknownError (111, the same appCode as NetworkError).
 */
package unnamed;

public enum ErrorCode {
    Success(0, 0),
    TokenError(301, 102),
    RpUserNotBelongHost(302, 103),
    ServerError(303, 104),
    FacetIdError(305, 106),
    NetworkError(398, 111),
    UnknownError(399, 111);
    public final int httpCode;
    public final int appCode;

    private ErrorCode(int http, int app) {
        this.httpCode = http;
        this.appCode = app;
    }

    public static ErrorCode fromHttpCode(int code) {
        ErrorCode[] codes = ErrorCode.values();
        for (ErrorCode c :
                codes) {
            if (code == c.httpCode) {
                return c;
            }
        }
        return UnknownError;
    }

}
