package backend;

/** Paths of one area of the backend stand-in (see Backend). */
final class NetworkApi {
    private NetworkApi() {
    }

    static void register(Backend b) {
    }
}
