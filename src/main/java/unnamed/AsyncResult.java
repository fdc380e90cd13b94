package unnamed;

// The outcome of an asynchronous task.
public interface AsyncResult {
    Object getResult();
}
