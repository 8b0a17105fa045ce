package backend;

/** Paths of one area of the backend stand-in (see Backend). */
final class ProfileApi {
    private ProfileApi() {
    }

    static void register(Backend b) {
    }
}
