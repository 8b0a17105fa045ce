package backend;

/** Paths of one area of the backend stand-in (see Backend). */
final class MainApi {
    private MainApi() {
    }

    static void register(Backend b) {
    }
}
