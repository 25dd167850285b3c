package com.mividex.helpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.mividex.models.ApiObject;

public class ActionHelper {
    private static final String TAG = "ActionHelper";

    // Events
    public static void toggleFav(ApiObject model) {
        Log.d(TAG, "toggleFav " + model);

        // TODO implement toggle fav
    }

    // Navigate Events
    public static Intent showComments(ApiObject model) {
        // Returns null for a null model, so callers must check the result before starting an
        // activity with it.
        Intent intent = null;

        if(model != null) {
            // The path has no item segment, so it matches MividexProvider's "comment" collection
            // pattern, whose MIME type is vnd.android.cursor.dir/vnd.mividex.comment.
            Uri uri = Uri.parse("content://com.mividex/comment/");
            intent  = new Intent(Intent.ACTION_VIEW, uri);

            Bundle b = new Bundle();
            b.putSerializable(uri.toString(), model);
            intent.putExtras(b);
        }

        return intent;
    }

    public static Intent showReviews(ApiObject model) {
        Intent intent = null;

        if(model != null) {
            // Matches the REVIEWS collection code in MividexProvider; single review items have no
            // MIME type there.
            Uri uri = Uri.parse("content://com.mividex/review/");
            intent  = new Intent(Intent.ACTION_VIEW, uri);

            Bundle b = new Bundle();
            b.putSerializable(uri.toString(), model);
            intent.putExtras(b);
        }

        return intent;
    }

    public static DialogFragment showSharing(FragmentManager fragmentManager, ApiObject model, DialogInterface.OnClickListener listener) {
        DialogFragment dialog = DialogHelper.sharingDialogFor(model, listener);
        // The "SHARING_DIALOG" tag lets the fragment manager find the dialog again by tag; the
        // dialog is also returned so the caller can keep it.
        dialog.show(fragmentManager, "SHARING_DIALOG");

        return dialog;
    }

    public static Intent showRelatedProducts(ApiObject model) {
        Intent intent = null;

        if(model != null) {
            // This method and the three after it repeat the same pattern, and each path matches a
            // collection code in MividexProvider.
            Uri uri = Uri.parse("content://com.mividex/product/");
            intent  = new Intent(Intent.ACTION_VIEW, uri);

            Bundle b = new Bundle();
            b.putSerializable(uri.toString(), model);
            intent.putExtras(b);
        }

        return intent;
    }

    public static Intent showRelatedArticles(ApiObject model) {
        Intent intent = null;

        if(model != null) {
            Uri uri = Uri.parse("content://com.mividex/article/");
            intent  = new Intent(Intent.ACTION_VIEW, uri);

            Bundle b = new Bundle();
            b.putSerializable(uri.toString(), model);
            intent.putExtras(b);
        }

        return intent;
    }

    public static Intent showRelatedPhotos(ApiObject model) {
        Intent intent = null;

        if(model != null) {
            Uri uri = Uri.parse("content://com.mividex/photo/");
            intent  = new Intent(Intent.ACTION_VIEW, uri);

            Bundle b = new Bundle();
            b.putSerializable(uri.toString(), model);
            intent.putExtras(b);
        }

        return intent;
    }

    public static Intent showRelatedVideos(ApiObject model) {
        Intent intent = null;

        if(model != null) {
            Uri uri = Uri.parse("content://com.mividex/video/");
            intent  = new Intent(Intent.ACTION_VIEW, uri);

            Bundle b = new Bundle();
            b.putSerializable(uri.toString(), model);
            intent.putExtras(b);
        }

        return intent;
    }
}
