/*
 * Shows a swipeable pager of photos, one PhotoFragment per page, and keeps the action bar, a
 * collapsible description and a row of labelled menu icons in step with the photo on screen.
 * onCreate fills mPhotos from one of several sources: saved state, a list stored in GhettoRedis
 * under the intent's key, a single Photo carried by the intent, or a photo URL built from a link's
 * last path segment. The inner adapter turns that list, or the lone URL, into pages, and
 * onPageSelected hands the chosen Photo to setPhoto, which sets mApiObject and updates the screen.
 * Fragments opened from a URL call setPhoto themselves once their load finishes.
 */
package com.mividex.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.controllers.ErrorController;
import com.mividex.controllers.LoginController;
import com.mividex.controllers.PostController;
import com.mividex.helpers.ActionHelper;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.helpers.DrawHelper;
import com.mividex.helpers.GhettoRedis;
import com.mividex.helpers.MailHelper;
import com.mividex.models.Photo;
import com.google.android.gms.plus.PlusShare;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.sample.HackyViewPager;

public class PhotoActivity extends BDetailFragmentActivity implements ViewPager.OnPageChangeListener {
    
    private static final String TAG = "PhotoActivity";
    /**
     * Bundle keys used only by onSaveInstanceState and the restore branch of onCreate.
     */
    private static final String SAVE_PHOTO = "com.mividex.views.PhotoActivity.SAVE_PHOTO";
    private static final String SAVE_PHOTOS = "com.mividex.views.PhotoActivity.SAVE_PHOTOS";
    private static final String SAVE_URL = "com.mividex.views.PhotoActivity.SAVE_URL";

    /**
     * Intent extras: PHOTOS_KEY holds the GhettoRedis key under which a photo list is stored, not
     * the list itself, and POSITION_KEY holds the index of the page to open first.
     */
    public static final String PHOTOS_KEY = "com.mividex.views.PhotoActivity.PHOTOS_KEY";
    public static final String POSITION_KEY = "com.mividex.views.PhotoActivity.POSITION_KEY";
    
    protected static final int MSG_SETUP = 0;
    
    HackyViewPager mViewPager;
    PhotoFragmentAdapter mAdapter;
    PhotoFragment mCurrentFragment;
    
    ArrayList <Photo> mPhotos;
    Photo mPhoto;

    int mPosition;
    
    String mUrlString; // for photo urls from intent data
    
    TextView mDesc;
    LinearLayout mDescContainer;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_photo);

        mViewPager = (HackyViewPager) findViewById(R.id.viewpager);
        mViewPager.setOnPageChangeListener(this);

        mAdapter = new PhotoFragmentAdapter(getSupportFragmentManager(), this);

        // toggles the description between collapsed and full height
        View.OnClickListener v = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                
                // A container shorter than the pager is expanded to the pager's full height and
                // allows up to 20 lines; otherwise it goes back to wrapping its content with 2
                // lines, so each tap flips between the two states.
                if (mDescContainer.getHeight() < mViewPager.getHeight()) {
                    android.widget.RelativeLayout.LayoutParams clp = (android.widget.RelativeLayout.LayoutParams) mDescContainer.getLayoutParams();
                    clp.height = mViewPager.getHeight();
                    mDescContainer.setLayoutParams(clp);
                    mDesc.setMaxLines(20);                    
                }   
                else {
                    android.widget.RelativeLayout.LayoutParams clp = (android.widget.RelativeLayout.LayoutParams) mDescContainer.getLayoutParams();
                    clp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    mDescContainer.setLayoutParams(clp);
                    mDesc.setMaxLines(2);                    
                }            
            }
            
        };

        mDescContainer = (LinearLayout) findViewById(R.id.descContainer);
        mDesc = (TextView) findViewById(R.id.desc);
        
        // Both the container and the text take the same listener, so a tap on either one toggles
        // the description.
        mDescContainer.setOnClickListener(v);
        mDesc.setOnClickListener(v);
 
        
        // On restore mPosition is not read back, so it stays 0 and the pager opens on the first
        // page.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable(SAVE_PHOTO) != null) {
                mPhoto = (Photo) savedInstanceState.getSerializable(SAVE_PHOTO);
            }
            if (savedInstanceState.getSerializable(SAVE_PHOTOS) != null) {
                mPhotos = (ArrayList<Photo>) savedInstanceState.getSerializable(SAVE_PHOTOS);
            }            
            mUrlString = savedInstanceState.getString(SAVE_URL);
        }
        else {
            
            if (getIntent() != null) {

                // This case is checked first, so a photo list from GhettoRedis wins over a Photo
                // object or link data in the same intent; a missing or non-list value leaves
                // mPhotos null.
                if (getIntent().getExtras() != null && getIntent().getExtras().getString(PHOTOS_KEY) != null) {
                    String pk = getIntent().getExtras().getString(PHOTOS_KEY);
                    Object pv = GhettoRedis.get(pk);
                    
                    if (pv != null && pv instanceof ArrayList<?>) {
                        mPhotos = (ArrayList<Photo>) pv;
                    }
                    // getInt returns 0 when POSITION_KEY is absent, so the first page is shown.
                    mPosition = getIntent().getExtras().getInt(POSITION_KEY);            
                }
                
                else if ((ApiHelper.getObject(getIntent()) instanceof Photo)) {
                    mPhoto = (Photo) ApiHelper.getObject(getIntent());    
                }
                else if (getIntent().getData() != null) {
                    // For a link whose path ends in "/photos/123", photoId is "123" and the URL
                    // becomes the API prefix followed by "photo/123"; when mQuery is set, it is
                    // appended after a "?".
                    List<String> pathSegments = getIntent().getData().getPathSegments();
                    String photoId = pathSegments.get((pathSegments.size() - 1));
                    mUrlString = ApiHelper.getUrlPrefix() + "photo/" + photoId;
                    
                    if (mQuery != null)
                        mUrlString = mUrlString + "?" + mQuery;                    
                }
                
                // In the intent branch this leaves mPhotos non-null for the adapter. It holds the
                // single mPhoto, or stays empty in the link case, where the adapter falls back to
                // mUrlString.
                if (mPhotos == null) { // might have passed in one photo
                    mPhotos = new ArrayList<Photo>();                    
                    if (mPhoto != null) {
                        mPhotos.add(mPhoto);
                    }
                }

            }
        }
        
        mViewPager.setAdapter(mAdapter);        
        // Passing false jumps straight to the page without a scroll animation.
        if (mPosition > 0) {
            mViewPager.setCurrentItem(mPosition, false);
            mCurrentFragment = (PhotoFragment)mAdapter.getItem(mPosition);
        }
        else {
            mCurrentFragment = (PhotoFragment)mAdapter.getItem(0);
        }
        
        // Called directly so the starting photo appears in the action bar and description without
        // waiting for a page change. With an empty list it does nothing, and a URL-based fragment
        // fills in the photo later.
        onPageSelected(mPosition);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail_photo, menu);
        // The menu is kept so hackMenu can redraw the icons, here and on later calls; nothing is
        // drawn until mPhoto is set.
        mMenu = menu;
        hackMenu();
        return true;
    }
    
    /**
     * localLiked is read before super.toggleLike runs, so a photo that is currently liked loses
     * one like and an unliked one gains one. For example, a count of 7 becomes 8 on a first like.
     */
    protected void toggleLike() {
        if (mPhoto != null) {
            if (localLiked)
                mPhoto.likes_count--;
            else
                mPhoto.likes_count++;
        }
        super.toggleLike();
    }

    /**
     * Redraws each known menu icon with a label written onto it: the like, product or comment
     * count, or the share or related string. Like, share and comment are enabled only for a
     * logged-in user, and related products only when products_count is not 0. Disabled icons are
     * drawn at alpha 128, half of 255, and the related-photos item keeps its enabled state.
     */
    public void hackMenu() {
        if (mMenu != null && mPhoto != null) {
            for (int i = 0; i < mMenu.size(); i++) {
                MenuItem item = mMenu.getItem(i);
                int id = R.drawable.stat_heart;
                switch(item.getItemId()) {   
                    case R.id.fav:
                        id = R.drawable.stat_heart;
                        if (localLiked)
                            id = R.drawable.stat_heart_selected;
                        Drawable d = DrawHelper.writeOnDrawable(this, id, String.valueOf(mPhoto.likes_count));
                        item.setEnabled(LoginController.getInstance(getBaseContext()).isLoggedIn());
                        d.setAlpha(item.isEnabled() ? 255 : 128);
                        item.setIcon(d);

                    break;
                    case R.id.share:
                        id = R.drawable.stat_share;
                        d = DrawHelper.writeOnDrawable(this, id, getResources().getString(R.string.share));
                        item.setEnabled(LoginController.getInstance(getBaseContext()).isLoggedIn());
                        d.setAlpha(item.isEnabled() ? 255 : 128);
                        item.setIcon(d);
                    break;
                    case R.id.rproduct:
                        id = R.drawable.stat_rproduct;
                        d = DrawHelper.writeOnDrawable(this, id, String.valueOf(mPhoto.products_count));
                        item.setEnabled(mPhoto.products_count != 0);
                        d.setAlpha(item.isEnabled() ? 255 : 128);
                        item.setIcon(d);
                    break;
                    case R.id.comment:
                        id = R.drawable.stat_comment;
                        d = DrawHelper.writeOnDrawable(this, id, String.valueOf(mPhoto.comments_count));
                        item.setEnabled(LoginController.getInstance(getBaseContext()).isLoggedIn());
                        d.setAlpha(item.isEnabled() ? 255 : 128);
                        item.setIcon(d);
                    break;
                    case R.id.rphotos:
                        id = R.drawable.stat_rphotos;
                        item.setIcon(DrawHelper.writeOnDrawable(this, id, getResources().getString(R.string.related)));
                    break;
                }
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean handled = true;
        Intent i = null;
        switch(item.getItemId()) {           
            
            // The like is sent to PostController, and the local count and icon state are flipped
            // at once; this case returns true without starting an activity.
            case R.id.fav:
                PostController pc = PostController.getInstance(getBaseContext());
                pc.toggleLike(mPhoto);
                toggleLike();
                return handled;
            case R.id.share:
                // Sharing opens a dialog and leaves i null, so this case ends by returning false.
                ActionHelper.showSharing(getSupportFragmentManager(), mPhoto, sharingListener);                   
            break;
            case R.id.rproduct:
                i = ActionHelper.showRelatedProducts(mPhoto);
            break;
            case R.id.comment:
                i = ActionHelper.showComments(mPhoto);
            break;
            case R.id.rphotos:
                i = ActionHelper.showRelatedPhotos(mPhoto);
            break;
            default:
                return super.onOptionsItemSelected(item);
        }
        
        // Related products, comments and related photos each start the Intent returned by
        // ActionHelper; a null Intent makes the call report the item as unhandled.
        if (i != null) {
            startActivity(i);
        }
        else {
            handled = false;
        }
        
        return handled;
    }


    /**
     * Kept public with a BError parameter because PhotoFragment finds and calls it by name through
     * reflection. Renaming it or changing its parameter stops fragment errors from being shown.
     */
    public void showError(BError error) {
        DialogFragment df = ErrorController.getInstance(getBaseContext()).errorDialogFragmentFor(error);
        df.show(getSupportFragmentManager(), "ERROR_DIALOG");
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The single photo, the list and the link's URL are saved; the position is not.
        outState.putSerializable(SAVE_PHOTO, mPhoto);
        outState.putSerializable(SAVE_PHOTOS, mPhotos);
        outState.putString(SAVE_URL, mUrlString);
    }

    /**
     * Builds pages from the activity's mPhotos and mUrlString, which it reads on every call, so
     * both must be set before setAdapter runs in onCreate.
     */
    private class PhotoFragmentAdapter extends FragmentPagerAdapter {

        FragmentManager mFragmentManager;
        Activity mActivity;
        
        public PhotoFragmentAdapter(FragmentManager fm, Activity activity) {
            super(fm);
            mFragmentManager = fm;
            mActivity = activity;
        }

        @Override
        public Fragment getItem(int position) {   
            
           
            Fragment f = null;
            
            // With no photos but a URL there is a single page whose fragment loads the photo
            // itself. shouldSetActivityPhoto makes that fragment pass the loaded photo back
            // through setPhoto, since onPageSelected has nothing to select.
            if (mPhotos.isEmpty()) {
                if (mUrlString != null) {
                    Bundle b = new Bundle();
                    b.putString(PhotoFragment.URL_KEY, mUrlString);
                    f =  Fragment.instantiate(mActivity, PhotoFragment.class.getName(), b);
                    ((PhotoFragment) f).shouldSetActivityPhoto = true;
                }
            }
            else {                
                // Each Photo goes into the fragment's arguments, so the fragment can show its
                // image at once and then refresh it from the API.
                Photo p = mPhotos.get(position);
                Bundle b = new Bundle();
                b.putSerializable(PhotoFragment.PHOTO_KEY, p);                        
                f =  Fragment.instantiate(mActivity, PhotoFragment.class.getName(), b);
            }
            
  
            return f;
        }

        @Override
        public int getCount() {
            
                // The page count is the list size, or 1 for an empty list with a URL, or 0 when
                // there is neither.
                int r = 0;
                
                if (mPhotos.isEmpty()) {
                    if (mUrlString != null)
                        r = 1;
    
                }
                else {
                    r = mPhotos.size();
                }
                
                return r;
        }
    }
    
    public void setPhoto(Photo photo) {
        mPhoto = photo;
        // mApiObject is the object that doShareGPlus builds its links and title from.
        mApiObject = mPhoto;
        
        if (mPhoto != null) {
        
            logView();
            ApiHelper.setActionBarTitles(getSupportActionBar(), mPhoto);
            
            // A null or empty description hides the whole container; otherwise the trimmed text is
            // shown with web URLs made clickable.
            if (mPhoto.description != null && !mPhoto.description.equals("")) {                
                mDesc.setText(mPhoto.description.trim());
                ApiHelper.bLinkify(mDesc, Linkify.WEB_URLS);
                mDescContainer.setVisibility(View.VISIBLE);
            }
            else {
                mDesc.setText(null);
                mDescContainer.setVisibility(View.GONE);
            }
            
            // The like state is synced from the photo's is_liked flag each time a photo is set.
            if (mPhoto.is_liked) {
                setLiked();
            }
            else {
                setUnliked();
            }
        }
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
        
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    
    }

    @Override
    public void onPageSelected(int position) {

        // This guards the link case, where the list is empty and position 0 has no photo.
        if (mPhotos != null && mPhotos.size() > 0) {
            setPhoto(mPhotos.get(position));
        }

    }
    

    @Override
    public void doShareGPlus() {
        // Every URL field of the Google+ share uses the same link, built by MailHelper for
        // mApiObject, and the item's title is used as the text.
        PlusShare.Builder builder = new PlusShare.Builder(this)
        .addCallToAction("VIEW", Uri.parse(MailHelper.urlStringFor(mApiObject)), MailHelper.urlStringFor(mApiObject))
        .setType("text/plain")              
        .setText(MailHelper.titleFor(mApiObject))
        .setContentUrl(Uri.parse(MailHelper.urlStringFor(mApiObject)))
        .setContentDeepLinkId(MailHelper.urlStringFor(mApiObject),
                null, null,
                Uri.parse(MailHelper.urlStringFor(mApiObject)));
        startActivityForResult(builder.getIntent(), 0);      
    }




}
