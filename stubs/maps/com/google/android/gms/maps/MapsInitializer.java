// Plain stand-in for the Google Maps SDK, which cannot render here: it keeps what the app gives it.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Nothing to set up: the stand-in needs no renderer. */
    public static void initialize(Context context) {
    }
}
