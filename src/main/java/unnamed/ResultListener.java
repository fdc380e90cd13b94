package unnamed;

// Receives the result of an asynchronous operation.
public interface ResultListener {
    /**
     * Called with the outcome once the operation finishes.
     */
    void onResult(AsyncResult result);
}
