package unnamed;

/**
 * Receives the result of an AddressCommand request.
 */
public interface ResponseListener {
    /** The response body of a request of the given type. */
    void onData(int updateType, byte[] data);

    /** The request failed; type is "timeout", "noConnect" or "error". */
    void onFailure(int updateType, Throwable t, Object type, String msg);
}
