package com.velrozo.muell;

/**
 * Fixed values of the app.
 */
public final class ApplicationDefines {

    /**
     * Value of the Authorization header of the app's server requests. It names the app and holds
     * no secret.
     */
    public static final String AUTHORIZATION = "App muell-android";

    /**
     * Manufacturers whose devices are known to hold back push messages.
     */
    public static final String[] PUSH_PROBLEM_MANUFACTURER = {
            "Huawei", "Xiaomi", "Samsung", "OnePlus", "Oppo", "Vivo", "Asus", "Sony", "Nokia", "Lenovo"
    };

    private ApplicationDefines() {
    }
}
