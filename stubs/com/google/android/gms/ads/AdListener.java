// Stand-in for the ads library's ad listener: an empty callback the app may override.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
