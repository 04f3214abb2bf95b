package com.melmenex.koreanclass.core.data;

/**
 * 评论返回
 */
public class VideoCommentResult extends BaseListData<VideoCommentInfo> {
}
