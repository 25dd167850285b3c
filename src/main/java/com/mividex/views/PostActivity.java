/*
 * Hosts the post form: it attaches a PostFragment, lets the user add a photo from the camera or
 * the gallery, and passes the results of the image picker and the product tagger back into that
 * fragment. onPhoto shows the photo dialog. PhotoListener sends the choice to camera() or album(),
 * and both start with ACTIVITY_SELECT_IMAGE. onActivityResult then resolves the image URI, shows a
 * thumbnail through setImage and records the file path on the fragment. imageUri is shared state:
 * camera() sets it before launching, and onActivityResult falls back to it when the result carries
 * no URI.
 */
package com.mividex.views;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mividex.R;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.DialogHelper;
import com.mividex.models.ApiObject;
import com.mividex.models.ImageFile;

import java.util.ArrayList;

public class PostActivity extends BFormActivity {
    public static final int POSTED_RESULT_CODE = 451;
    public static final int CANCELLED_RESULT_CODE = 451;

    public static final String POSTED_ITEM = "POSTED_ITEM";

    protected static final String TAG = "PostActivity";

    /**
     * The same tag is used to look up and to add the fragment, so a recreated activity finds the
     * one it already has instead of adding a second.
     */
    protected static final String POST_FRAGMENT_KEY = "com.mividex.views.BFormActivity.POST_FRAGMENT_KEY";

    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to tell a
     * picked image from a tagger result.
     */
    public static final int ACTIVITY_SELECT_IMAGE = 55130;
    public static final int ACTIVITY_TAG_PRODUCTS = 55131;

    /**
     * Set only by setImage, and only when a thumbnail decoded; it holds the file path and the
     * scaled bitmap. The fragment's own mImageFile is set separately in onActivityResult.
     */
    private ImageFile mImageFile;
    private ImageButton mPhotoButton;
    /**
     * Created in onCreate and handed by onPhoto to the photo dialog, which reports the chosen item
     * index to it.
     */
    public DialogInterface.OnClickListener photoListener = null;
    /**
     * Content URI of the image being picked. camera() sets it before launching, and it is kept
     * across the round trip so a result without data can still be resolved.
     */
    public Uri imageUri = null;

    public static String getTopicCreateUrl(){
         return ApiHelper.getUrlPrefix() + "forum-topic/create";
    }

    public static String getPhotoCreateUrl(){
        return ApiHelper.getUrlPrefix() + "photo/create";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         mPhotoButton = (ImageButton) findViewById(R.id.photoButton);

         photoListener = new PhotoListener();
    }

    @Override
    protected int getContentView(){
        return R.layout.frag_post;
    }

    @Override
     protected void setupFragment() {
        // After recreation the fragment manager already holds the fragment under this tag, so it
        // is reused rather than instantiated again.
        fragment = (PostFragment) getSupportFragmentManager().findFragmentByTag(POST_FRAGMENT_KEY);

        if(fragment==null){
            fragment= (PostFragment) Fragment.instantiate(this, PostFragment.class.getName(), null);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, POST_FRAGMENT_KEY).commit();
        }
     }

    protected PostFragment getFragment(){
        return (PostFragment)fragment;
    }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         if (requestCode == ACTIVITY_SELECT_IMAGE) {
             if (resultCode == RESULT_OK) {
                 Uri selectedImage = null;
                 // Camera apps that write to EXTRA_OUTPUT may return no intent or no data URI, so
                 // both cases fall back to the URI stored by camera().
                 if (data != null) {
                     if (data.getData() != null) {
                         selectedImage = data.getData();
                         imageUri = selectedImage;
                     } else {
                         selectedImage = imageUri;
                     }
                 } else {
                     selectedImage = imageUri;
                 }

                 // A screen recreated while the camera or album was in front is not laid out yet,
                 // so setImage waits for the photo button's size.
                 final Uri picked = selectedImage;
                 mPhotoButton.post(new Runnable() {
                     @Override
                     public void run() {
                         setImage(picked);
                     }
                 });

                 // The path is resolved here a second time, for the fragment's upload file,
                 // independently of setImage, which runs later on the button's message queue.
                 String filePath = null;
                 if (selectedImage != null) {
                     //columns to query
                     String[] filePathColumn = {MediaStore.Images.Media.DATA};

                     //get the cursor
                     Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                     if (cursor != null) {
                         //get the column index in MediaStore.Images.Media.DATA
                         int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                         //get the path of the image on the SD card from the first row, if it has one
                         if (cursor.moveToFirst() && columnIndex != -1) {
                             filePath = cursor.getString(columnIndex);
                         }
                         cursor.close();
                     }
                 }

                 // Only a resolved path replaces the fragment's image file; otherwise the file
                 // from any earlier pick stays in place.
                 if (filePath != null) {
                     getFragment().mImageFile = new ImageFile();
                     getFragment().mImageFile.filepath = filePath;
                 }
             }
         } else if (requestCode == ACTIVITY_TAG_PRODUCTS) {
             // A missing or empty tagged list leaves the fragment's previous tagging unchanged.
             if (data != null && data.getSerializableExtra(ProductTaggerActivity.TAGGED_ITEMS) != null
                     && !((ArrayList<ApiObject>) data.getSerializableExtra(ProductTaggerActivity.TAGGED_ITEMS)).isEmpty()) {

                 ArrayList<ApiObject> taggedProducts = (ArrayList<ApiObject>) data.getSerializableExtra(ProductTaggerActivity.TAGGED_ITEMS);
                 String o = taggedProducts.size() + " " + getResources().getString(R.string.products_used);
                 if (taggedProducts.size() == 1)
                     o = "1 " + getResources().getString(R.string.product_used);
                 
                 // Replacing the list and notifying the adapter redraws the tagger row with the
                 // new selection.
                 getFragment().productTagger.taggedProducts = taggedProducts;
                 getFragment().mAdapter.notifyDataSetChanged();
             }

         }
     }

    public void onPhoto(View v){
        DialogFragment photoDialog = DialogHelper.photoDialog(photoListener);
        photoDialog.show(getSupportFragmentManager(), "SHARING_DIALOG");
    }

    class PhotoListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Index 0 starts the camera and 1 the gallery; any other index does nothing.
            switch (which) {
                case 0:
                    camera();
                    break;
                case 1:
                    album();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * take a photo
     */
    public void camera() {
        String fileName = "mividex_tmp.jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DESCRIPTION, "Mividex Photo Upload");

        // Inserting an empty MediaStore row yields a content URI for the camera to write the photo
        // into. It is stored in imageUri because the result may not return it.
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
    }

    /**
     * select an image from a gallery
     */
    public void album() {
        // ACTION_PICK over external images returns the chosen item's content URI as the result's
        // data.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
    }

    /**
     * Resolves the URI to a file path through MediaStore, decodes a reduced bitmap sized to the
     * photo button's inner area, and shows it cropped. It records the path and bitmap in
     * mImageFile. A null URI, an unresolved path or an undecodable file leaves the button and
     * mImageFile unchanged.
     */
    @Override
    public void setImage(Uri selectedImage) {
        Bitmap b = null;
        String filePath = null;
        if (selectedImage != null) {
            //columns to query
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            //get the cursor
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor != null) {
                //get the column index in MediaStore.Images.Media.DATA
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                //get the path of the image on the SD card from the first row, if it has one
                if (cursor.moveToFirst() && columnIndex != -1) {
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }

            if (filePath != null) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so
                // the dimensions are known before the real decode.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, bounds);
                int requiredSize = bounds.outHeight > bounds.outWidth ? bounds.outHeight : bounds.outWidth;
                BitmapFactory.Options o = new BitmapFactory.Options();
                float density = getResources().getDisplayMetrics().density;
                // The longer side is integer-divided by 60, then scaled by display density. For
                // example, 3000 px on a density-2.0 screen gives (3000 / 60) * 2.0 = 100.
                o.inSampleSize = (int) ((requiredSize / 60) * density);

                //resize and crop to fit
                float r = (float) bounds.outWidth / (float) bounds.outHeight;
                int ww = mPhotoButton.getWidth() - mPhotoButton.getPaddingLeft() - mPhotoButton.getPaddingRight();
                int hh = mPhotoButton.getHeight() - mPhotoButton.getPaddingTop() - mPhotoButton.getPaddingBottom();
                // Landscape and square images fill the inner width and derive the height from the
                // aspect ratio. For a 4000x3000 image, r = 1.333, and an inner width of 300 gives
                // h = 225. Portrait images instead fill the inner height and derive the width.
                int w = ww;
                int h = (int) ((float) w / r);
                if (bounds.outHeight > bounds.outWidth) {
                    h = hh;
                    w = (int) ((float) h * r);
                }
                b = BitmapFactory.decodeFile(filePath, o);
                // A file that is not a readable image decodes to null, which leaves b null.
                if (b != null) {
                    b = Bitmap.createScaledBitmap(b, w, h, true);
                }
            }
        }
        // The button and mImageFile change only when both a path and a decoded bitmap exist.
        if (b != null && filePath != null) {
            mPhotoButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mPhotoButton.setImageBitmap(b);

            mImageFile = new ImageFile();
            mImageFile.filepath = filePath;
            mImageFile.bitmap = b;
        }
    }
}
