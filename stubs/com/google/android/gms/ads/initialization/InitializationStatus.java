// Stand-in for the ad SDK (not rebuilt): the status handed to OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization;

/**
 * Empty here; the SDK's interface has getAdapterStatusMap().
 */
public interface InitializationStatus {
}
