package unnamed;

// Runs on a finished task's result.
public interface TaskContinuation {
    Object parseNotificationData(AsyncResult result);
}
