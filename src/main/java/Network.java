/**
 * The client for the online parts. For now it only holds the session id the hub shows; a later
 * step adds the requests.
 */
public final class Network {
    /** The server session; null until a later step logs in. */
    public static String sessionId;
}
