/*
 * Shows one photo in a zoomable image view and refreshes it from the API. init takes a Photo or a
 * URL from the arguments, shows the small image right away and starts a loader. The loader's
 * background run fetches the item and replaces photo when exactly one Photo comes back.
 * onLoadFinished posts messages instead of acting directly: MSG_SETUP loads the large image and
 * may hand the photo to PhotoActivity, and MSG_SHOW_ERROR calls the activity's showError by
 * reflection.
 */
package com.mividex.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.mividex.R;
import com.mividex.controllers.ApiController;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.misc.BAsyncTaskLoader;
import com.mividex.models.ApiObject;
import com.mividex.models.Photo;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class PhotoFragment extends Fragment implements ImageViewTouch.ImageViewListener, LoaderManager.LoaderCallbacks<Void> {
    
    protected static final String TAG = "PhotoFragment";
    protected static final int MSG_SHOW_ERROR = 41561;
    protected static final int MSG_SETUP = 0;

    public static final String PHOTO_KEY = "PHOTO_KEY";
    public static final String URL_KEY = "URL_KEY";
    public static final String SET_KEY = "SET_KEY";
    
    protected ImageViewTouch mImageView;
    protected ProgressBar mSpinner;
    
    public Photo photo;
    public int index;
    public String urlString;
        
    public BError error;
    
    /**
     * Set by PhotoActivity's adapter for URL-only pages. It is not in the arguments, so it is
     * saved and restored under SET_KEY to survive recreation.
     */
    public boolean shouldSetActivityPhoto = false;
    
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SETUP) {
                setup();
            }            
        }
    };
    
    
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_ERROR && error != null) {
                
                try {
                    // Looked up by name, so any activity with a public showError(BError) works. An
                    // activity without one throws NoSuchMethodException, which is caught and
                    // printed, and the error is then not shown.
                    Method showErrorMethod = getActivity().getClass().getMethod("showError", BError.class);
                    if (showErrorMethod != null) {
                        showErrorMethod.invoke(getActivity(), error);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }    
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            
            // Saved values are read back here, but init later overwrites photo and urlString with
            // the arguments' values when those are present.
            if (savedInstanceState.getSerializable(PHOTO_KEY) != null) {
                photo = (Photo) savedInstanceState.getSerializable(PHOTO_KEY);
            }
            if (savedInstanceState.getSerializable(URL_KEY) != null) {
                urlString = savedInstanceState.getString(URL_KEY);
            }
            if (savedInstanceState.getSerializable(SET_KEY) != null) {
                shouldSetActivityPhoto = savedInstanceState.getBoolean(SET_KEY);
            }

        }
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_photo, container, false);

        mSpinner = (ProgressBar) v.findViewById(R.id.spinner);
        mImageView = (ImageViewTouch) v.findViewById(R.id.imageView);
        
        return v;
    }
    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState); 
        init();
    }
    
    protected void init() {
        
        Bundle args = getArguments();
        
        if (args != null) {
            
            if (args.getSerializable(PHOTO_KEY) != null) {
                photo = (Photo) args.getSerializable(PHOTO_KEY);
            }
            if (args.getString(URL_KEY) != null) {             
                urlString = args.getString(URL_KEY);
            }

        }
        
        // The small image shows while the loader runs; setup later swaps in the large one.
        if (photo != null && photo.image != null) {
            ApiHelper.setUrlForImageView(photo.image.smallbox_url, mImageView);            
        }
        // Loader id 0 is scoped to this fragment, since each fragment has its own LoaderManager.
        getLoaderManager().initLoader(0, null, this);
    }
    
    protected void setup() {
        
        if (shouldSetActivityPhoto && getActivity() instanceof PhotoActivity) {
            ((PhotoActivity) getActivity()).setPhoto(photo);
        }
        
        mImageView.addListener(this);
        
        if (photo != null && photo.image != null ) {
            ApiHelper.setUrlForImageView(photo.image.largebox_url, mImageView);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(PHOTO_KEY, photo);
        outState.putString(URL_KEY, urlString);
        outState.putBoolean(SET_KEY, shouldSetActivityPhoto);
    }

    @Override
    public Loader<Void> onCreateLoader(int id, Bundle args) {        
        BAsyncTaskLoader<Void> loader = new BAsyncTaskLoader<Void>(getActivity()) {
            @Override
            public Void loadInBackground() {
                
                ArrayList<ApiObject> results = new ArrayList<ApiObject>();
                ApiController api = new ApiController(getContext());
                ArrayList<ApiObject> parsed = null;                
                String url = null;
                
                // A known photo is reloaded from its own item URL; otherwise the URL from the
                // arguments is used, and with neither no request is made.
                if (photo != null) {
                    url = ApiHelper.urlStringForItem(photo);
                }
                else if (urlString != null) {
                    url = urlString;
                }
                
                if (url != null)
                    parsed = api.parse(api.dataFor(url, null, null));
                
                if (parsed != null && !parsed.isEmpty())
                    results.addAll(parsed);

                // Only a single Photo result replaces photo; zero results, several results or a
                // non-Photo result keep the old value.
                if (!results.isEmpty() && results.size() == 1) {
                    if (results.get(0) instanceof Photo) {
                        photo = (Photo) results.get(0);
                    }
                }

                // The API's error is kept on the fragment, but a dialog is posted below only when
                // the loader itself reports an error.
                error = api.error;
                
                return null;
            }        
        };
        
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Void> loader, Void v) {
        
        BError err = ((BAsyncTaskLoader<Void>) loader).error;
        
        if (err != null) {
            error = err;
            errorHandler.sendEmptyMessage(MSG_SHOW_ERROR);
        }
         
        // Setup always runs, even after an error, so the listener is attached and any photo
        // already known gets its large image.
        handler.sendEmptyMessage(MSG_SETUP);
    }

    @Override
    public void onLoaderReset(Loader<Void> loader) {

    }

    @Override
    public void didSetImageBitmap() { 
        // Removing the listener makes this run once, so the spinner is hidden when the first
        // bitmap arrives after setup and later image changes do not touch it.
        mImageView.removeListener(this);       
        mSpinner.setVisibility(View.GONE);
    }
}
