package oracle.pgx.client;

import java.net.URI;

/**
 * The server's answer to an asynchronous request: where its future lives and the future's id.
 */
public class RemoteResponse {

    private final URI remoteFutureLocation;
    private final String futureUuid;

    public RemoteResponse(URI remoteFutureLocation, String futureUuid) {
        this.remoteFutureLocation = remoteFutureLocation;
        this.futureUuid = futureUuid;
    }

    /**
     * Returns the future's URL, ending with a slash; status, value and progress resolve against it.
     */
    public URI getRemoteFutureLocation() {
        return remoteFutureLocation;
    }

    public String getFutureUuid() {
        return futureUuid;
    }
}
