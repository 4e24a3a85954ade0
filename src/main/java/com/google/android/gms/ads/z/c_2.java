/*
 * Declares one method, g, whose b_2 argument is annotated @RecentlyNonNull.
 */
package com.google.android.gms.ads.z;

import androidx.annotation.RecentlyNonNull;

public interface c_2 {

	void g(@RecentlyNonNull b_2 value);
}
