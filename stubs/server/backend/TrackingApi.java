package backend;

/** Paths of one area of the backend stand-in (see Backend). */
final class TrackingApi {
    private TrackingApi() {
    }

    static void register(Backend b) {
    }
}
