// Stand-in for the social SDK's Sina Weibo handler.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {

    @Override
    public SHARE_MEDIA getPlatform() {
        return SHARE_MEDIA.SINA;
    }

    @Override
    public int getRequestCode() {
        return 5657;
    }
}
