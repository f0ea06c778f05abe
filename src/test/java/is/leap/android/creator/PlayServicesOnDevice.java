package is.leap.android.creator;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device has Google Play services (the scanner's barcode detector runs on them). Robolectric
 * has no Play services package, so this shadow answers as a device that has them does.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesOnDevice {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
