/*
 * Hosts one BFormFragment, found or added by tag, forwards its buttons to it, and turns a picked
 * image into a scaled bitmap on the fragment's photo button. onCreate calls setup, which reads the
 * form URL extra and creates or reuses the fragment, and only then puts the saved description back
 * into it. An image pick result stores the returned URI on the fragment, and after layout setImage
 * reads the file path through the media store, decodes a downsampled bitmap and fits it to the
 * button. Analytics sessions open in onStart and close in onStop.
 */
package com.mividex.views;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.mividex.R;
import com.mividex.controllers.AnalyticsController;
import com.mividex.controllers.ErrorController;
import com.mividex.helpers.BError;
import com.mividex.models.ImageFile;

public class BFormActivity extends ActionBarActivity {

    /**
     * Request code: any result for a request made with it closes this form, whatever the result
     * code.
     */
    public static final int FORM_ACTIVITY_RESULT = 3443;

    public static final String FORM_URL ="com.mividex.views.BFormActivity.FORM_URL";

    @SuppressWarnings("unused")
    protected static final String FORM_FRAGMENT_KEY ="com.mividex.views.BFormActivity.FORM_FRAGMENT_KEY";

    protected static final String TAG = "BFormActivity";

    @SuppressWarnings("unused")
    protected static final String SAVE_DESC = "SAVE_DESC";

    /**
     * Set from the FORM_URL extra; stays null when the intent lacks it.
     */
    public String url;

    protected BFormFragment fragment;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getContentView());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setup();

        // Runs after setup because the fragment is only known once setupFragment has found or
        // added it.
        if ((savedInstanceState != null) && (fragment != null)) {
            fragment.setDesc(savedInstanceState.getString(SAVE_DESC));
        }
    }

    @SuppressWarnings("unused")
    protected int getContentView() {
        return R.layout.frag_generic;
    }

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // When the superclass stored nothing, a placeholder boolean is added so the bundle is not
        // empty.
        if (savedInstanceState.isEmpty()) {
            savedInstanceState.putBoolean("bug:fix", true);
        }
        // Reads the description from the fragment, so setup must already have assigned it.
        savedInstanceState.putString(SAVE_DESC, fragment.mDesc);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FORM_ACTIVITY_RESULT) {
            finish();
        } else if (requestCode == BFormFragment.ACTIVITY_SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
            // With no returned data, the fragment's existing imageUri is kept and shown again.
            if (data != null && data.getData() != null) {
                fragment.imageUri = data.getData();
            }
            // A screen recreated while the camera or album was in front is not laid out yet, so
            // setImage waits for the first layout.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    setImage(fragment.imageUri);
                }
            });
        }
    }

    public void setImage(Uri selectedImage) {
        Bitmap bitmap = null;
        String filePath = null;
        BFormFragment f = fragment;

        if (selectedImage != null) {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            try {
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor != null) {
                    // No row or no DATA column leaves filePath null, and the decode below fails.
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (cursor.moveToFirst() && columnIndex != -1) {
                        filePath = cursor.getString(columnIndex);
                    }
                    cursor.close();

                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, bounds);

                    int size = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight : bounds.outWidth;

                    BitmapFactory.Options options = new BitmapFactory.Options();

                    float density = getResources().getDisplayMetrics().density;
                    // Aims at about 300 dp on the longest side. A 3000 px side at density 2 gives
                    // 3000 / 600 = 5, which the decoder rounds down to a power of two, 4. Sides
                    // under 600 px give 0, which decodes at full size.
                    options.inSampleSize = (int)(size / (300.0f * density));

                    float ratio = (float)bounds.outWidth / (float)bounds.outHeight;
                    // Fits the image into the button's inner area. Wide or square images fill its
                    // width: 4000x3000 in a 600 px width gives ratio 1.33 and height 450. Taller
                    // images fill its height instead: 3000x4000 in a 400 px height gives width
                    // 300.
                    int w = f.mPhotoButton.getWidth() - f.mPhotoButton.getPaddingLeft() - f.mPhotoButton.getPaddingRight();
                    int hh = f.mPhotoButton.getHeight() - f.mPhotoButton.getPaddingTop() - f.mPhotoButton.getPaddingBottom();
                    int h = (int)(w / ratio);
                    if (bounds.outHeight > bounds.outWidth) {
                        h = hh;
                        w = (int)(h * ratio);
                    }
                    Bitmap b = BitmapFactory.decodeFile(filePath, options);
                    bitmap = Bitmap.createScaledBitmap(b, w, h, true);
                }
            } catch (Exception ex) {
                // The picked image could not be read or scaled: the user is told.
                ex.printStackTrace();
                showError(ErrorController.genericError());
            }
        }

        // The fragment's image changes only when both a bitmap and a path were obtained, so a null
        // URI leaves it as it was.
        if (bitmap != null && filePath != null) {
            f.mPhotoButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            f.mPhotoButton.setImageBitmap(bitmap);
            f.mImageFile = new ImageFile();
            f.mImageFile.filepath = filePath;
            f.mImageFile.bitmap = bitmap;
        }
    }

    /**
     * Shows the dialog only when one was built; any exception is printed rather than thrown.
     */
    public void showError(BError error) {
        try {
            DialogFragment df = ErrorController.getInstance(getBaseContext()).errorDialogFragmentFor(error);
            if (df != null && getSupportFragmentManager() != null) {
                df.show(getSupportFragmentManager(), "ERROR_DIALOG");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The action bar's up button closes this screen; other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {

        case android.R.id.home:
            finish();
            success = true;
            break;

        default:
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    protected void onStart() {
        super.onStart();

        AnalyticsController.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AnalyticsController.stopSession(this);
    }

    protected void setup() {
        if (getIntent() != null && getIntent().getStringExtra(FORM_URL) != null) {
            url = getIntent().getStringExtra(FORM_URL);
        }

        setupFragment();
    }

    protected void setupFragment() {
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so reusing it avoids adding a second copy.
        fragment = (BFormFragment)getSupportFragmentManager().findFragmentByTag(FORM_FRAGMENT_KEY);
        if (fragment == null) {
            fragment = (BFormFragment)BFormFragment.instantiate(this, BFormFragment.class.getName(), null);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, FORM_FRAGMENT_KEY).commit();
        }
    }

    /**
     * The three button handlers forward to the fragment and assume onCreate has run.
     */
    public void onSubmitButton(View v) {
        fragment.post();
    }

    public void onSecondaryButton(View v) {
        fragment.skip();
    }

    public void onSplitPayButton(View v) {
        fragment.splitPaySelected();
    }
}
