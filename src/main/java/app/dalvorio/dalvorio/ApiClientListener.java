/*
 * Callbacks through which ApiClient reports results asynchronously; the error strings ApiClient
 * passes are always empty.
 */
package app.dalvorio.dalvorio;

public interface ApiClientListener {
    public void onAuthenticationSuccess(String _jwt);
    public void onAuthenticationFailed(String _error);

    public void onGetProgramSuccess(String series, String header, String url, String description);
    public void onGetProgramFailed(String _error);

    public void onGetScheduleSuccess(String description);
    public void onGetScheduleFailed(String _error);
}
