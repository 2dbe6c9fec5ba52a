package px.mw.android.screen;

// Marker interface without members.
public interface Marker {
}
