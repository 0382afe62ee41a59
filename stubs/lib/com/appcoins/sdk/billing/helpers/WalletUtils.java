// Stand-in for the AppCoins billing SDK: setting the context does nothing; no wallet is contacted.
package com.appcoins.sdk.billing.helpers;

import android.content.Context;

public final class WalletUtils {
    private WalletUtils() {
    }

    public static void setContext(Context context) {
    }
}
