package backend;

/** Paths of one area of the backend stand-in (see Backend). */
final class StoreApi {
    private StoreApi() {
    }

    static void register(Backend b) {
    }
}
