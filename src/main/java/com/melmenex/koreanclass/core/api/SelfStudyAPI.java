/*
 * Wraps the self-study course and video endpoints: chapter lists and details, paged video lists,
 * video comments, sharing and likes. Each request method builds a GET request whose action query
 * parameter picks the server operation and adds its arguments as query parameters. It then passes
 * the request to the inherited execute with a result class matching the listener. convertShareType
 * turns a share target from the Umeng social library into the numeric code that shareVideo can
 * send as share_type. Nothing is shared between calls.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.ChapterListResult;
import com.melmenex.koreanclass.core.data.ChapterResult;
import com.melmenex.koreanclass.core.data.CommentVideoResult;
import com.melmenex.koreanclass.core.data.LikeResult;
import com.melmenex.koreanclass.core.data.ShareResult;
import com.melmenex.koreanclass.core.data.VideoCommentResult;
import com.melmenex.koreanclass.core.data.VideoInfoResult;
import com.melmenex.koreanclass.core.data.VideoListResult;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class SelfStudyAPI extends BaseAPI {

    /**
     * Numeric share target codes 0 to 5 sent as share_type; convertShareType produces them and
     * falls back to 0.
     */
    public static final int SHARE_TYPE_WEIXIN_CIRCLE = 0;
    public static final int SHARE_TYPE_TENXUN_WEIBO = 1;
    public static final int SHARE_TYPE_SINA_WEIBO = 2;
    public static final int SHARE_TYPE_QQ_ZONE = 3;
    public static final int SHARE_TYPE_WEIXIN = 4;
    public static final int SHARE_TYPE_QQ = 5;
    //课程列表
    private static final String ACTION_ISSUE_LIST = "studylist";
    private static final String ACTION_ISSUE_DETAIL_INFO = "chapterinfo";
    //视频
    private static final String ACTION_VIDEO_LIST = "videolist";
    private static final String ACTION_VIDEO_DETAIL = "videoinfo";
    private static final String ACTION_COMMENT_VIDEO = "commentvideo";
    private static final String ACTION_VIDEO_COMMENT_LIST = "videocommentlist";
    private static final String ACTION_DELETE_VIDEO_COMMENT = "delvideocomment";
    private static final String ACTION_SHARE_VIDEO = "sharevideo";
    private static final String ACTION_LIKE_VIDEO = "favvideo";
    private static final String ACTION_UNLIKE_VIDEO = "unfavvideo";

    /**
     * PARAM_ISSUE_ID and PARAM_ID are both the id key, so chapter details, video details and
     * comment deletion all send their id under the same name.
     */
    private static final String PARAM_ISSUE_ID = "id";
    private static final String PARAM_CONTENT = "content";
    private static final String PARAM_VIDEO_ID = "video_id";
    private static final String PARAM_ID = "id";
    private static final String PARAM_SHARE_TYPE = "share_type";
    private static final String PARAM_IMG = "img";

    private static final String PARAM_TO_COMMENT_ID = "tocommentid";

    /**
     * Sends the action alone; the reply uses ChapterListResult, the same type as
     * P2pChatAPI.requestChapterSection.
     */
    public static void requestCourseList(APIRequestListener<ChapterListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_ISSUE_LIST);
        execute(request, ChapterListResult.class, listener);
    }

    public static void requestChapterInfo(int issueId, APIRequestListener<ChapterResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_ISSUE_DETAIL_INFO)
                .addQueryParam(PARAM_ISSUE_ID, issueId);
        execute(request, ChapterResult.class, listener);
    }

    /**
     * offset is passed through as offsetid to page the video list.
     */
    public static void requestVideoList(int offset, APIRequestListener<VideoListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_VIDEO_LIST)
                .addQueryParam("offsetid", offset);
        execute(request, VideoListResult.class, listener);
    }

    public static void requestVideoDetailInfo(int videoId, APIRequestListener<VideoInfoResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_VIDEO_DETAIL)
                .addQueryParam(PARAM_ID, videoId);
        execute(request, VideoInfoResult.class, listener);
    }

    /**
     * The comment text is sent as a query parameter of a GET request, with the video id under
     * video_id.
     */
    public static void commentVideo(int videoId, String content, APIRequestListener<CommentVideoResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_COMMENT_VIDEO)
                .addQueryParam(PARAM_VIDEO_ID, videoId)
                .addQueryParam(PARAM_CONTENT, content);
        execute(request, CommentVideoResult.class, listener);
    }

    /**
     * Pages the comments of one video; offset goes as offsetid and the video id under video_id.
     */
    public static void requestVideoComments(int videoId, int offset, APIRequestListener<VideoCommentResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_VIDEO_COMMENT_LIST)
                .addQueryParam("offsetid", offset)
                .addQueryParam(PARAM_VIDEO_ID, videoId);
        execute(request, VideoCommentResult.class, listener);
    }

    /**
     * Deletes by comment id alone, sent under the shared id key, with no video id.
     */
    public static void deleteVideoComment(int commentId, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_DELETE_VIDEO_COMMENT)
                .addQueryParam(PARAM_ID, commentId);
        execute(request, BaseData.class, listener);
    }

    /**
     * type is sent unchanged as share_type; convertShareType yields values in the SHARE_TYPE range
     * 0 to 5.
     */
    public static void shareVideo(int videoId, int type, APIRequestListener<ShareResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_SHARE_VIDEO)
                .addQueryParam(PARAM_VIDEO_ID, videoId)
                .addQueryParam(PARAM_SHARE_TYPE, type);
        execute(request, ShareResult.class, listener);
    }

    /**
     * likeVideo and unlikeVideo differ only in the action sent; both reply with LikeResult.
     */
    public static void likeVideo(int videoId, APIRequestListener<LikeResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_LIKE_VIDEO)
                .addQueryParam(PARAM_VIDEO_ID, videoId);
        execute(request, LikeResult.class, listener);
    }

    public static void unlikeVideo(int videoId, APIRequestListener<LikeResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_UNLIKE_VIDEO)
                .addQueryParam(PARAM_VIDEO_ID, videoId);
        execute(request, LikeResult.class, listener);
    }

    /**
     * Compares the media against each known target by reference. Anything unmatched, including
     * null, keeps the starting value 0, so an unknown target is reported as
     * SHARE_TYPE_WEIXIN_CIRCLE. For example, SHARE_MEDIA.QQ yields 5 and SHARE_MEDIA.QZONE yields
     * 3.
     */
    public static int convertShareType(SHARE_MEDIA mMedia) {
        int result = SHARE_TYPE_WEIXIN_CIRCLE;
        if (SHARE_MEDIA.WEIXIN_CIRCLE == mMedia) {
            result = SHARE_TYPE_WEIXIN_CIRCLE;
        } else if (SHARE_MEDIA.TENCENT == mMedia) {
            result = SHARE_TYPE_TENXUN_WEIBO;
        } else if (SHARE_MEDIA.SINA == mMedia) {
            result = SHARE_TYPE_SINA_WEIBO;
        } else if (SHARE_MEDIA.QZONE == mMedia) {
            result = SHARE_TYPE_QQ_ZONE;
        } else if (SHARE_MEDIA.QQ == mMedia) {
            result = SHARE_TYPE_QQ;
        } else if (SHARE_MEDIA.WEIXIN == mMedia) {
            result = SHARE_TYPE_WEIXIN;
        }
        return result;
    }
}
