/*
 * Runs the image picker's gallery path end to end: the choose dialog, the chooser intent, feeding
 * a picked file back, the crop screen, and the final callback. The test stands in for the system
 * by reading the intents the host started and passing results back through
 * ImagePicker.onActivityResult, in the order the picker started them. NATIVE graphics mode makes
 * bitmap encoding and decoding real, so the saved file's bytes and size can be checked.
 */
package com.mellatec.common.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.melmenex.common.R;
import com.mellatec.common.StoreConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {

    /**
     * Request code handed to showPickDialog; the callback must return it unchanged.
     */
    private static final int REQUEST_AVATAR = 0x12;

    @Test
    public void galleryPickIsCroppedToAJpegAtTheOutputPath() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = new File(host.getCacheDir(), "photo.png");
        // A 400x300 source, wider than tall, so a square result shows the crop changed its shape.
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String outputPath = StoreConfig.getExternalImageCachePath(host) + "/avatar/crop.jpg";

        final List<String> picked = new ArrayList<String>();
        // The callback records the path and the request code joined by '#'.
        ImagePicker picker = new ImagePicker(host, (path, requestCode) -> picked.add(path + "#" + requestCode));
        picker.showPickDialog(REQUEST_AVATAR, "设置头像", 160, 160, outputPath);
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.pick_from_gallery).performClick();

        ShadowActivity shadowHost = shadowOf(host);
        ShadowActivity.IntentForResult gallery = shadowHost.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // Hands the chosen file back as the gallery's result data.
        picker.onActivityResult(gallery.requestCode, new Intent().setData(Uri.fromFile(photo)));

        ShadowActivity.IntentForResult crop = shadowHost.getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // Builds the crop activity from the exact intent the picker started.
        CropImageActivity cropActivity = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        cropActivity.findViewById(R.id.linearylayout_crop_save).performClick();
        // Save sets RESULT_OK and finishes the crop screen.
        assertEquals(Activity.RESULT_OK, shadowOf(cropActivity).getResultCode());
        assertTrue(cropActivity.isFinishing());

        // The crop result is passed with null data; the picker still reports the output path with
        // the original request code.
        picker.onActivityResult(crop.requestCode, null);
        assertEquals(outputPath + "#" + REQUEST_AVATAR, picked.get(0));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(outputPath)) {
            in.read(head);
        }
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the crop was saved as JPEG even though
        // the source was PNG.
        assertEquals(0xFF, head[0] & 0xFF);
        assertEquals(0xD8, head[1] & 0xFF);
        // a square frame, scaled down to the asked width
        Bitmap cropped = BitmapFactory.decodeFile(outputPath);
        assertEquals(160, cropped.getWidth());
        assertEquals(160, cropped.getHeight());
    }
}
