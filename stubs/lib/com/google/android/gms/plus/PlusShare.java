package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Google Play services' Google+ PlusShare (not available here; Google+ is gone): its
 * Builder makes a plain ACTION_SEND intent carrying the text and the content URL, which any share
 * target can take. The call-to-action and deep-link id are not used.
 */
public final class PlusShare {

    private PlusShare() {
    }

    public static class Builder {

        private String type = "text/plain";
        private CharSequence text;
        private Uri contentUrl;

        public Builder(Activity activity) {
        }

        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            return this;
        }

        public Builder setType(String mimeType) {
            this.type = mimeType;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            this.contentUrl = uri;
            return this;
        }

        public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
            return this;
        }

        public Intent getIntent() {
            StringBuilder s = new StringBuilder();
            if (text != null) {
                s.append(text);
            }
            if (contentUrl != null) {
                if (s.length() > 0) {
                    s.append(' ');
                }
                s.append(contentUrl);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_TEXT, s.toString());
            return intent;
        }
    }
}
