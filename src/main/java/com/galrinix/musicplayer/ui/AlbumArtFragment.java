/*
 * Shows the player's album art in a circular image view and fades in each new picture. When the
 * view is created, background mode 5 with a saved gallery path decodes that image in LoadArtTask.
 * Otherwise, or if decoding gives no bitmap, loadAlbumArt fetches the player's placeholder art
 * through Universal Image Loader. Either path stores the bitmap in the shared Player's coverBitmap
 * and hands it to crossFade. showBitmap lets other code push a bitmap, which is also remembered
 * and shown again when the view is recreated.
 */
package com.galrinix.musicplayer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.playback.Player;

import de.hdodenhof.circleimageview.CircleImageView;

public class AlbumArtFragment extends Fragment {
    Bitmap albumBitmap;
    Player appState = Player.getInstance();
    CircleImageView albumArtView;
    String albumPath;
	/**
	 * Last bitmap passed to showBitmap while a view existed; it is applied again in onCreateView
	 * after the load has been started.
	 */
	Bitmap pendingBitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_single_imageview,
				container, false);
        albumArtView = (CircleImageView) rootView.findViewById(R.id.img_album_art);
		if(AppPreferences.getInstance(getActivity()).getBackground() == 5){ // background mode 5 loads the saved image path
            albumPath = AppPreferences.getInstance(getActivity()).getGalleryImage();
            if(!albumPath.equals("")){
                new LoadArtTask().execute("");
            }else{loadAlbumArt();}
        }else{loadAlbumArt();}
		// Shows again a bitmap that was pushed before the view was rebuilt.
		if (pendingBitmap != null) {
			showBitmap(pendingBitmap);

		}
   return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 // Registers the fragment for options menu callbacks; the overrides below add no items of
		 // their own.
		 setHasOptionsMenu(true);
	}
	
	@Override
	  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	  }
	
	@Override
	  public void onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	  }
	
    private void loadAlbumArt(){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.showImageOnFail(R.drawable.gradientbg1)
					.build();

		// The failure callback is empty, so a failed load leaves the view as it is; loaded images
		// are cached in memory for later requests.
		ImageLoader.getInstance().loadImage(appState.placeholderArt, options, new SimpleImageLoadingListener() {
		
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {  
                appState.coverBitmap = loadedImage;
                crossFade(getActivity(), albumArtView, loadedImage);
			}

		});
    }

	public void showBitmap(final Bitmap bitmap) {
		// Ignored until onCreateView has found the image view, so a bitmap sent earlier is neither
		// shown nor remembered.
		if (bitmap != null && albumArtView != null) {
			pendingBitmap = bitmap;
			crossFade(getActivity(), albumArtView, bitmap);
		}
	}

    /**
     * Fades the view out, swaps in the bitmap when that animation ends, then fades it back in. Any
     * exception while setting up the animations is swallowed and the image stays unchanged.
     */
    public void crossFade(Context context, final ImageView view, final Bitmap bitmap) {
        try {
            final Animation animationFadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
            final Animation animationFadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

            animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    view.setImageBitmap(bitmap);

                    animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }

                    });
                    view.startAnimation(animationFadeIn);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });

           view.startAnimation(animationFadeOut);
        } catch (Exception e){}

    }


    private class LoadArtTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * Runs off the UI thread and leaves its result in albumBitmap; the returned string is
         * fixed and showResult doesn't use it.
         */
        protected String loadBitmap(String... args) {

            if (albumPath != null) {
                // Passes the screen density and 300 to MediaUtils.decodeScaledFile; a null result
                // makes showResult fall back to the placeholder art.
                albumBitmap = MediaUtils.decodeScaledFile(albumPath, getDisplayDensity(),300);
            }

            return "Executed";
        }

        /**
         * Runs on the UI thread; with no decoded bitmap it falls back to the placeholder art.
         */
        protected void showResult(String result) {
            if (albumBitmap != null) {
                Player.getInstance().coverBitmap = albumBitmap;
                crossFade(getActivity(), albumArtView, albumBitmap);
            } else {
                loadAlbumArt();
            }
        }
    }

    private float getDisplayDensity() {
        return getResources().getDisplayMetrics().density;
    }

}
