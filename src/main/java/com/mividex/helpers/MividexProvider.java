package com.mividex.helpers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class MividexProvider extends ContentProvider {
    private static final String TAG = "MividexProvider";

    /**
     * Must match the host used in this app's content URIs, such as the ones ActionHelper builds.
     */
    public static final String AUTHORITY = "com.mividex";

    /**
     * For 0–25 the codes come in pairs, with even numbers for collections and odd numbers for
     * single items.
     */
    private static final int ARTICLES           = 0;
    private static final int ARTICLE_ITEM       = 1;
    private static final int PHOTOS             = 2;
    private static final int PHOTO_ITEM         = 3;
    private static final int PRODUCTS           = 4;
    private static final int PRODUCT_ITEM       = 5;
    private static final int TOPICS             = 6;
    private static final int TOPIC_ITEM         = 7;
    private static final int USERS              = 8;
    private static final int USER_ITEM          = 9;
    private static final int VIDEOS             = 10;
    private static final int VIDEO_ITEM         = 11;
    private static final int BRANDS             = 12;
    private static final int BRAND_ITEM         = 13;
    private static final int VARIANTS           = 14;
    private static final int VARIANT_ITEM       = 15;
    private static final int SECTIONS           = 16;
    private static final int SECTION_ITEM       = 17;
    private static final int COMMENTS           = 18;
    private static final int COMMENT_ITEM       = 19;
    private static final int REVIEWS            = 20;
    private static final int REVIEW_ITEM        = 21;
    private static final int IMAGES             = 22;
    private static final int IMAGE_ITEM         = 23;
    private static final int TAGS               = 24;
    private static final int TAG_ITEM           = 25;
    /**
     * Codes 26–29 exist only as items, with no collection partner.
     */
    private static final int PRODUCTCOLLECTION_ITEM = 26;
    private static final int CAROUSEL_ITEM      = 27;
    private static final int HEROSEL_ITEM       = 28;
    private static final int TITLEDCAROUSEL_ITEM       = 29;

    /**
     * Built once when the class loads. Its root is NO_MATCH, so a URI that fits no pattern yields
     * -1 and falls to getType's default branch.
     */
    private static final UriMatcher mUriMatcher;
    static {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        mUriMatcher.addURI(AUTHORITY, "article",  ARTICLES);
        // "*" matches exactly one path segment of any text: article/42 gives ARTICLE_ITEM, while
        // article/42/x matches nothing.
        mUriMatcher.addURI(AUTHORITY, "article/*",  ARTICLE_ITEM);
        mUriMatcher.addURI(AUTHORITY, "brand",    BRANDS);
        mUriMatcher.addURI(AUTHORITY, "brand/*",    BRAND_ITEM);
        mUriMatcher.addURI(AUTHORITY, "comment",  COMMENTS);
        mUriMatcher.addURI(AUTHORITY, "comment/*",  COMMENT_ITEM);
        mUriMatcher.addURI(AUTHORITY, "image",    IMAGES);
        mUriMatcher.addURI(AUTHORITY, "image/*",    IMAGE_ITEM);
        mUriMatcher.addURI(AUTHORITY, "photo",    PHOTOS);
        mUriMatcher.addURI(AUTHORITY, "photo/*",    PHOTO_ITEM);
        mUriMatcher.addURI(AUTHORITY, "product",  PRODUCTS);
        mUriMatcher.addURI(AUTHORITY, "product/*",  PRODUCT_ITEM);
        mUriMatcher.addURI(AUTHORITY, "review",   REVIEWS);
        mUriMatcher.addURI(AUTHORITY, "review/*",   REVIEW_ITEM);
        mUriMatcher.addURI(AUTHORITY, "section",    SECTIONS);
        mUriMatcher.addURI(AUTHORITY, "section/*",  SECTION_ITEM);
        mUriMatcher.addURI(AUTHORITY, "tag",      TAGS);
        mUriMatcher.addURI(AUTHORITY, "tag/*",      TAG_ITEM);

        mUriMatcher.addURI(AUTHORITY, "forum-topic",  TOPICS);
        mUriMatcher.addURI(AUTHORITY, "forum-topic/*",  TOPIC_ITEM);

        mUriMatcher.addURI(AUTHORITY, "user", USERS);
        mUriMatcher.addURI(AUTHORITY, "user/*", USER_ITEM);

        mUriMatcher.addURI(AUTHORITY, "product-variant",    VARIANTS);
        mUriMatcher.addURI(AUTHORITY, "product-variant/*",  VARIANT_ITEM);
        mUriMatcher.addURI(AUTHORITY, "video", VIDEOS);
        mUriMatcher.addURI(AUTHORITY, "video/*", VIDEO_ITEM);

        // These four kinds register only the item pattern, so a bare "carousel" path doesn't
        // match, and getType throws for it.
        mUriMatcher.addURI(AUTHORITY, "product-collection/*", PRODUCTCOLLECTION_ITEM);
        mUriMatcher.addURI(AUTHORITY, "carousel/*", CAROUSEL_ITEM);
        mUriMatcher.addURI(AUTHORITY, "herosel/*", HEROSEL_ITEM);
        mUriMatcher.addURI(AUTHORITY, "titledcarousel/*", TITLEDCAROUSEL_ITEM);

    }

    /**
     * A public no-argument constructor is needed because the platform creates providers itself.
     */
    public MividexProvider() {
    }

    /**
     * Nothing is stored, so no rows are ever deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        // Some matched codes have no case here: image, section and tag in both forms, and single
        // review and comment items. They reach default and throw, just like unknown URIs.
        switch(mUriMatcher.match(uri)) {
            case ARTICLES:
                // Collections use the "vnd.android.cursor.dir" prefix and single items use
                // "vnd.android.cursor.item". The subtype is "vnd.mividex." followed by the path
                // name.
                type = "vnd.android.cursor.dir/vnd.mividex.article";
                break;
            case ARTICLE_ITEM:
                type = "vnd.android.cursor.item/vnd.mividex.article";
                break;
            case PHOTOS:
                type = "vnd.android.cursor.dir/vnd.mividex.photo";
                break;
            case PHOTO_ITEM:
                type = "vnd.android.cursor.item/vnd.mividex.photo";
                break;
            case PRODUCTS:
                type = "vnd.android.cursor.dir/vnd.mividex.product";
                break;
            case PRODUCT_ITEM:
                type = "vnd.android.cursor.item/vnd.mividex.product";
                break;
            case TOPICS:
                type = "vnd.android.cursor.dir/vnd.mividex.forum-topic";
                break;
            case TOPIC_ITEM:
                type = "vnd.android.cursor.item/vnd.mividex.forum-topic";
                break;
            case USERS:
                type = "vnd.android.cursor.dir/vnd.mividex.user";
                break;
            case USER_ITEM:
                type = "vnd.android.cursor.item/vnd.mividex.user";
                break;
            case VIDEOS:
                type = "vnd.android.cursor.dir/vnd.mividex.video";
                break;
            case VIDEO_ITEM:
                type = "vnd.android.cursor.item/vnd.mividex.video";
                break;
            case BRANDS:
                type = "vnd.android.cursor.dir/vnd.mividex.brand";
                break;
            case BRAND_ITEM:
                type = "vnd.android.cursor.item/vnd.mividex.brand";
                break;
            case VARIANTS:
                type = "vnd.android.cursor.dir/vnd.mividex.product-variant";
                break;
            case VARIANT_ITEM:
                type = "vnd.android.cursor.item/vnd.mividex.product-variant";
                break;
            case REVIEWS:
                type = "vnd.android.cursor.dir/vnd.mividex.review";
                break;
            case COMMENTS:
                type = "vnd.android.cursor.dir/vnd.mividex.comment";
                break;

            case PRODUCTCOLLECTION_ITEM:
                type = "vnd.android.cursor.item/vnd.mividex.product-collection";
                break;

            case CAROUSEL_ITEM:
                type = "vnd.android.cursor.item/vnd.mividex.carousel";
                break;

            case HEROSEL_ITEM:
                type = "vnd.android.cursor.item/vnd.mividex.herosel";
                break;

            case TITLEDCAROUSEL_ITEM:
                type = "vnd.android.cursor.item/vnd.mividex.titledcarousel";
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is inserted, so no new row URI is returned.
        return null;
    }

    @Override
    public boolean onCreate() {
        // No setup is done here.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns no cursor for any URI, so callers must handle null.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is stored, so zero rows are reported as updated.
        return 0;
    }
}
