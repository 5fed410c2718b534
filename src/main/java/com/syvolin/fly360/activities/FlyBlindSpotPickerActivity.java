package com.syvolin.fly360.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.ETC1Util;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.syvolin.fly360.R;
import com.syvolin.library360.utils.BitmapUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks what covers the blind spot of the video in the videoUri extra; opened from the player
 * when CUSTOM is chosen and the video has no ".pkm" beside it. The image the user chooses on the
 * phone (through the system picker) is cropped to a square, compressed to ETC1 and written as the
 * video's ".pkm", which BlindSpotRenderer draws into the blind spot; the picker then finishes, back
 * to the player, where CUSTOM can now be chosen.
 */
public class FlyBlindSpotPickerActivity extends AppCompatActivity {

    private static final String TAG = FlyBlindSpotPickerActivity.class.getSimpleName();
    private static final int PICK_IMAGE = 1;
    /** Side of the square texture; ETC1 codes blocks of 4x4 pixels. */
    private static final int SIDE = 512;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_blind_spot_picker);

        ((TextView) findViewById(R.id.blind_spot_title)).setText(R.string.blind_spot_title);
        findViewById(R.id.blind_spot_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null
                && writeTexture(data.getData(), PropertyUtils.resolvePropertyPath(getIntent().getStringExtra("videoUri"), ".pkm"))) {
            finish();
        }
    }

    /**
     * Writes the middle square of the image, as RGB 565 (what BitmapUtils.compressToEtc1 takes),
     * to pkmPath in the PKM form ETC1Util.loadTexture reads. Nothing is written if the image can't
     * be read.
     */
    private boolean writeTexture(Uri image, String pkmPath) {
        try {
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(image)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                Log.e(TAG, "Could not read the image " + image);
                return false;
            }
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int left = (bitmap.getWidth() - side) / 2;
            int top = (bitmap.getHeight() - side) / 2;
            Bitmap square = Bitmap.createBitmap(SIDE, SIDE, Bitmap.Config.RGB_565);
            new Canvas(square).drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, SIDE, SIDE), new Paint(Paint.FILTER_BITMAP_FLAG));
            ETC1Util.ETC1Texture texture = BitmapUtils.compressToEtc1(square);
            if (texture == null) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(pkmPath)) {
                ETC1Util.writeTexture(texture, out);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not write the blind spot image " + pkmPath, e);
            return false;
        }
    }
}
