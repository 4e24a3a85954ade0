// Stand-in for the ad SDK (not rebuilt): the value type that c_2 takes. It carries nothing.
package com.google.android.gms.ads.z;

public class b_2 {
}
