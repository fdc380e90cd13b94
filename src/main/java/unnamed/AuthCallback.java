package unnamed;

// Receives the outcome of a biometric prompt.
public interface AuthCallback {
    void onAuthenticated(Object obj);

    void onAuthenticationError(Exception exc);
}
