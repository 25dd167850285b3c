/*
 * Plays a video from a URL in a VideoView with media controls. The host must call setVideoUrl
 * before the activity is created, because onActivityCreated hands the stored URI to the view and
 * starts playback at once.
 */
package com.mividex.views;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mividex.R;

public class VideoPlayerFragment extends Fragment {
	
	// Constants
	private static final String TAG = "VideoPlayerFragment";
	
	// Views
	private VideoView mVideoView;
	private Uri mVideoUri;
	private MediaController mMediaController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The instance is retained across configuration changes, so mVideoUri survives a rotation
		// while onCreateView rebuilds the view and controller.
		super.onCreate(savedInstanceState);

		// Retain
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.video_player, container, false);
		
		mVideoView = (VideoView) v.findViewById(R.id.videoView);
		mMediaController = new MediaController(getActivity());
		
		return v;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mVideoView.setVideoURI(mVideoUri);
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();
        mVideoView.start();
    }
	
    public void setVideoUrl(String url)
    {
    	mVideoUri = Uri.parse(url);
    }
	
	
}
