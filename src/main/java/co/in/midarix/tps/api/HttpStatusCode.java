package co.in.midarix.tps.api;

/**
 * The interface containing the HTTP response status codes.
 *
 */
public interface HttpStatusCode {

    /**
     * The informational status range includes all status codes of the form 1XX.
     */
    int INFORMATIONAL = 1;
    /**
     * The success status code range includes all status codes of the form 2XX.
     */
    int SUCCESS = 2;

    /**
     * The redirect status code range includes all status codes of the form 3XX.
     */
    int REDIRECTION = 3;

    /**
     * The client error status code range includes all status codes of the form
     * 4XX.
     */
    int CLIENT_ERROR = 4;

    /**
     * The server error status code range includes all status codes of the form
     * 5XX.
     */
    int SERVER_ERROR = 5;

    /**
     * The unofficial status code range includes all status codes of the form
     * 6XX.
     */
    int UNOFFICIAL_CODE = 6;
}
