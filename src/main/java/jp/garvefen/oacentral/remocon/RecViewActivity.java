package jp.garvefen.oacentral.remocon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.view.ScaleImageView;

/**
 * Shows the rec-view image RemoconActivity wrote to the private file Recview.jpg, turned by the
 * "CaptureAngle" extra, and tells where the shot was saved ("FileDest": 1 card, 2 phone). A square
 * thumbnail of it goes to the private file Thumbnail.jpg, which RemoconActivity shows on its play
 * button. Close returns result 100, which closes the remote screen too; Back returns to it.
 */
public class RecViewActivity extends Activity {

    private static final String RECVIEW_FILE = "Recview.jpg";
    private static final String THUMBNAIL_FILE = "Thumbnail.jpg";
    private static final int THUMBNAIL_SIZE = 160;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec_view);

        int angle = getIntent().getIntExtra("CaptureAngle", 0);
        int destination = getIntent().getIntExtra("FileDest", 1);

        Bitmap recView = null;
        try {
            FileInputStream fis = openFileInput(RECVIEW_FILE);
            recView = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (recView != null) {
            if (0 != angle) {
                Matrix matrix = new Matrix();
                matrix.postRotate((float) angle);
                recView = Bitmap.createBitmap(recView, 0, 0, recView.getWidth(), recView.getHeight(), matrix, true);
            }
            ScaleImageView image = findViewById(R.id.imgRecView);
            image.setImageBitmap(recView);
            image.setScalingEnabled(true);

            Bitmap thumb = ImageUtils.scaleAndRotate(recView, THUMBNAIL_SIZE, 0, true);
            if (thumb != null) {
                try {
                    FileOutputStream fos = openFileOutput(THUMBNAIL_FILE, MODE_PRIVATE);
                    thumb.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        TextView txtDest = findViewById(R.id.txtRecViewDest);
        txtDest.setText(2 == destination ? R.string.IDS_OA_RECVIEW_SAVED_DEVICE : R.string.IDS_OA_RECVIEW_SAVED_CARD);

        findViewById(R.id.txtRecViewClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(100, new Intent());
                finish();
            }
        });
    }
}
