package pl.com.valnovia.emegrencycare;

// Czy aplikacja jest na pierwszym planie: StartActivity odpowiada, PushNotificatonsBackgroundService pyta
public interface CheckAppInForeground {
    /**
     * Answered at the moment of the call; the interface itself keeps no state.
     */
    boolean isAppInForGround();
}
