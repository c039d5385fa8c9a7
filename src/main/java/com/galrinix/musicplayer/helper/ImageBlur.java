/*
 * Blurs a bitmap for display. It re-encodes the bitmap as full-quality JPEG and decodes it back,
 * downsampled by the user's blur-level preference. A RenderScript intrinsic blur of radius 8 then
 * runs over that smaller copy, and the result is wrapped in a BitmapDrawable. The blur is written
 * into the decoded copy, so the caller's bitmap stays as it was.
 */
package com.galrinix.musicplayer.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageBlur {
    public static Drawable blurBitmap(Bitmap img, Context context, int option) {
        RenderScript rs = RenderScript.create(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The blur level becomes the decoder's sample size. A value of 4 decodes a 1000x1000 image
        // as about 250x250, so the fixed 8-pixel radius covers a larger share of the picture.
        options.inSampleSize = AppPreferences.getInstance(context).getBlurLevel();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // This JPEG round trip exists only so that the sample size can be applied while decoding.
        // JPEG also drops any alpha channel.
        img.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        byte[] b = bytes.toByteArray();

        InputStream in = new ByteArrayInputStream(b);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);

        final Allocation input = Allocation.createFromBitmap(rs, bitmap);
        // The output allocation has the same type and size as the input, so copyTo can write the
        // blurred pixels back into the same bitmap.
        final Allocation output = Allocation.createTyped(rs, input.getType());
        final ScriptIntrinsicBlur script;

        if (option == 0) {
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(8f);
        } else {
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(8f);
        }
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);
        // the renderer's objects are released on every call
        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();

        Drawable dr = new BitmapDrawable(context.getResources(), bitmap);
        return dr;
    }
}
