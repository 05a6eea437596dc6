/*
 * Receives the outcome of one request: the parsed response on success, or an integer appCode from
 * ErrorCode on failure.
 */
package unnamed;

public interface ResultCallback<T> {
    void onSuccess(T response);

    void onError(int error);
}
