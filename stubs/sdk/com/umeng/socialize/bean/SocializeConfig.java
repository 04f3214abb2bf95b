// Stand-in for the social SDK's config: the SSO handlers by request code.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.LinkedHashMap;
import java.util.Map;

public class SocializeConfig {

    private final Map<Integer, UMSsoHandler> mSsoHandlers = new LinkedHashMap<Integer, UMSsoHandler>();

    public void setSsoHandler(UMSsoHandler handler) {
        mSsoHandlers.put(handler.getRequestCode(), handler);
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        return mSsoHandlers.get(requestCode);
    }

    /** the handler of a platform, or null */
    public UMSsoHandler getSsoHandler(SHARE_MEDIA platform) {
        for (UMSsoHandler handler : mSsoHandlers.values()) {
            if (handler.getPlatform() == platform) {
                return handler;
            }
        }
        return null;
    }
}
