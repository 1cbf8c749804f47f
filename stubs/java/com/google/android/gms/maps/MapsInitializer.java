// Stand-in for the Google Maps SDK's MapsInitializer: nothing to set up without Google Play services.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static int initialize(Context context) { return 0; }
}
