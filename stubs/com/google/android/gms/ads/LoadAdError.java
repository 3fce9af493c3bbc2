// Stand-in for Google Mobile Ads' LoadAdError: the AdView stand-in never fails, so nothing makes one.
package com.google.android.gms.ads;

public class LoadAdError {
}
