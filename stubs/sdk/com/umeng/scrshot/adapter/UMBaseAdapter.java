// Stand-in for the social SDK's screenshot adapter base: a subclass hands the SDK the bitmap to share.
package com.umeng.scrshot.adapter;

import android.graphics.Bitmap;

public abstract class UMBaseAdapter {

    public abstract Bitmap getBitmap();
}
