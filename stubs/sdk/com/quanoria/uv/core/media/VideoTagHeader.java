// Stand-in for the stream SDK's VideoTagHeader: fields of the first byte of an FLV video tag.
package com.quanoria.uv.core.media;

public final class VideoTagHeader {

    private VideoTagHeader() {
    }

    /** Upper four bits: 1 keyframe, 2 inter frame, 3 disposable, 4 generated keyframe, 5 info/command. */
    public static int frameType(int tag) {
        return (tag >> 4) & 0x0F;
    }

    /** Lower four bits: 2 H.263, 4 VP6, 7 AVC, ... */
    public static int codecId(int tag) {
        return tag & 0x0F;
    }
}
