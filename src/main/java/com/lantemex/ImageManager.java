/*
 * Loads images by URL for ImageViews and listeners. It serves an image from an AdCache when it
 * can, and otherwise starts at most one BitmapLoadTask per URL while an entry for it is pending;
 * that task reports back through onSuccess or onError. While a load runs, each waiting view is
 * wrapped in a RelativeLayout with a centered ProgressBar, tagged with the URL and kept in
 * viewsByUrl, and each listener is kept in pendingCallbacks. Both maps also tell display whether a
 * load is already under way. On completion the URL's entries are removed, listeners are notified,
 * and only views still tagged with that URL get the image and lose the wrapper.
 */
package com.lantemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lantemex.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

class ImageManager implements BitmapLoadTask.LoadCallback {

	/**
	 * Holds finished bitmaps by URL; display reads it first and onSuccess fills it.
	 */
	AdCache cache;

	// url and the listeners waiting for its image
	protected HashMap<String, List<LoadListener>> pendingCallbacks = new HashMap<String, List<LoadListener>>();

	// url and the views waiting for its image
	protected HashMap<String, Set<ImageView>> viewsByUrl = new HashMap<String, Set<ImageView>>();

	/**
	 * Base64-encoded image data, decoded by getPlaceholder and shown on views whose load failed.
	 */
	private final String placeholderData =
			"iVBORw0KGgoAAAANSUhEUgAAAQAAAAEACAYAAABccqhmAAAH6klEQVR42u3dT6hcZxkH4BJCKSWEIiGIiGRRgnQh4kpEuhLpKgtxUVy4KOLClYvgQkrBpQspXXRVRERC6EKKiy5EQilSpCn33sycmbncFClSpEgJUkIIUkJ9P7xXY5rc3Hdm7nnPnDwPvBAIM+fc78/vfN/8OfPYYwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADBeXdddUI9uVY8/im1vb3+mHt2qHn8Uqx6ASgBQqHoAKgFAoeoBqAQAhaoHoBIAFKoegEoAUKh6ACoBQKHqAagEAIWqB6ASABSqHoBKAFCoegAqAUCh6gGoBACFsgNmZ2fn5cVicV4Nr1rfCABSlrhq/Lz6nLm/1jcCgBQBMB4CgDQBMB4CgDQBMB4CgDQBMB4CgDQBMB4CgDQBMB4CgDQBMB4CgLQhBkDXdae2trbOzmazx6vbZ5MIANKGEgDXrl37bjz35aiP7jrWnajdnZ2dX00mk/PVbTV0AoC06gCIif90POfbRzjupxEEr8zn8yeq22yoBABplQEQE/rb8Xz/zBw/HvNebA2+UN1uQyQASKsKgLjyfzWe65Mljt9C4J29vT2vD9xDAJBWEQBxBT8Rz/PuMpP/oCJAXqxuu6ERAKRVBEBM3u+tMvn36+bu7u5T1e03JAKAtIoAiOd4cw0B8NlkMvlxdfsNiQAgre8AiP37yXiOW+sIgFhJvF7dfkMiAEjrOwCm0+lX1jH5918M3KluvyERAKT1HQDz+fyZdQVArAD2+m6vOP/TXdcN8h0IAUBawQrgS2tcAbzXd3tF6FyK477U93GPQgCQ1ncAXLlypb0FeGNNK4Df9tlWk8nkB/vH/lf8+2t9HvsoBABpfQfA/jEvryMAYjXxfF/tFMv+9trFfz+1GKuArdgOnOzr+EdsVwFATkUAxJX72TUs/z+6fv16L98LiIl+Io731n3OYVBfjRYApFUEQBOT5w+rBEAswV/oq43iWD97wHncjv97pq/zeBgBQFpVAMTy/Ww81wdL7v0v99U+sfT/etvzH7IS+Uv8LYPYCggA0qoCoImJ83RMoPeTk//1xWLRy9twcZwn4vzmR9iOXOzjfB5GAJBWGQBN7K+fikn9Wjzvpw+ZZDdiuf2TPtsmzuuVI7bJ7SHcsEQAkFYdAAdiqX2ufcOvvdgW9WGb8G11EPX7tt+Pq/GpPtslVifPJV+UfCcec6LPc7yXACBtKAEwJLPZ7Ex7l2GJ1yZ+WnneAoA0AfB5MZHfWObFyahb7XWNqvMWAKQJgP8X240fLTn5D7YCb0eAlGwFBABpAuB/uq5rNyi9uUoA7G8Fen2x8oAAIG1sARBX8Bfbx3azj1ssFifbe/qrTv79uhnnca7vv10AkDamAIgr78X9ZfhfZ7PZl5OP/cWaJv/BVuBPff/9AoC0sQRAXHGf3/7PD4kcTMC9WAl88SiPnU6n39x+yOcQltwK9HrLMgFA2hgCICZ/+3LR7ftchbv5fH7msMfG/5/KfhoxUZ9EuKRWIqsQAKRtegDEBGt3GHrgj4u0r+3GSuCBdw+Oq/Svj2nyHxz/zb7aQgCQtskBEBO73V3ob0eYhO+2W3nd+/hYOazj9uRH2Qr8sKe+FADkbGoAzGaz0+2moIkr8Z/v/jhxPL6Fx8d9BEDUjVipHOn1iBX7UgCQs4kBEJO3vWX3xyWW429FCDx59erVE3FVTj9+xa3AGz30pQAgZxMDYJV9ewuOWPpf7HPy37UVONZbmAkA0jYtANb9fn3P9XGEz9lj7EsBQM4mBUBM/hcGMIlX3Qoc268ZCQDSNiUA4srZvp+/9g/rFG0Fvn9MfSkAyNmEAIjJ/43tNXxJZ0D1j67rzqzeMp/rSwFAztADYDqdnotjpm/OMfSKrcClY+hLAUDOkAOgfYIvJspu9WQ9xq3AhTX3pQAgZ6gBMJ/PH7/fj3GMrP5+2MeUl+hLAUDOEAMgJkX7JZ61/HzY0Cv+zt+ssS8FADlDDIBYGv+yemL2vBV4bk19KQDIGVoAtNtpVU/IgvpwOp2eXrXtBABpQwqAyWRyYfuum3o8ShVbgdfW0JcCgJyhBEBM/nZXnlvVE7GyYvXznRX7UgCQM4QAaPfS3+7vq7lDrg+6rlv6F5AEAGnVAdA+ERfPeVy35Nq4iq3Aqyv0pQAgpzIAZrPZk2u8FfdY6k5sBZ5dsi8FADlVAbBYLNp7/cv+BNfY6/0Wjkv0pQAgpyoA4ir36gAm2mArwvHlJfpSAJBTEQAHP+ChDq07k8nkW8m+FADk9B0A7Sez4jl+t7W1dUkdXtFOLyX7UgCQU7UFYP0EAGkCYDwEAGkCYDwEAGkCYDwEAGkCYDwEAGkCYDwEAGkCYDwEAGkCYDwEAGkCYDwEAGkCYDwEAGnZAdO+pLJYLM6r4VXrGwFAyhIrADWiqh5/FKsegEoAUKh6ACoBQKHqAagEAIWqB6ASABSqHoBKAFCoegAqAUCh6gGoBACFqgegEgAUqh6ASgBQqHoAKgFAoeoBqAQAhbquu6Ae3aoefwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAHCM/g0LA09buJHfMAAAAABJRU5ErkJggg==";

	/**
	 * Held weakly so the decoded placeholder can be reclaimed under memory pressure;
	 * getPlaceholder decodes it again when the reference has been cleared.
	 */
	protected WeakReference<Bitmap> placeholderRef = null;

	public ImageManager(Context context){
		cache = new AdCache(context);
	}

	Bitmap getPlaceholder(){
		Bitmap placeholder = placeholderRef == null ? null : placeholderRef.get();
		if(placeholder == null) {
			byte[] decodedString = Base64.decode(placeholderData, Base64.DEFAULT);
			placeholder = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			placeholderRef = new WeakReference<Bitmap>(placeholder);
		}
		return placeholder;
	}

	// wraps the view in a RelativeLayout with a centered progress bar
	public View showProgressBar(ImageView iv) {
		if(iv == null) return null;

		// The view is taken out of its parent and the wrapper is put in its place, so the parent
		// must be a ViewGroup.
		ViewGroup parent = (ViewGroup) iv.getParent();
		if(parent == null) return null;

		Context context = iv.getContext();
		View progressBarView = null;

		// The index and layout params are captured before removal so the wrapper can take the
		// exact slot and size the view had, e.g. child 2 of a LinearLayout stays child 2.
		int index = parent.indexOfChild(iv);
		ViewGroup.LayoutParams presentParams = iv.getLayoutParams();
		parent.removeView(iv);

		RelativeLayout relt = new RelativeLayout(context);
		try {
			progressBarView = new ProgressBar(context,null, android.R.attr.progressBarStyle);
		}catch(Exception e){
			// fall back to the default constructor
			progressBarView = new ProgressBar(context);
		}

		RelativeLayout.LayoutParams pb = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pb.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		relt.addView(progressBarView, pb);

		// A view never laid out may have no params, in which case the wrapper and the view inside
		// it fall back to WRAP_CONTENT.
		if(presentParams == null) presentParams =
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

		relt.setLayoutParams(presentParams);

		// The view keeps its own width and height inside the wrapper and is centered, so it sits
		// under the centered progress bar.
		RelativeLayout.LayoutParams iP = new RelativeLayout.LayoutParams(presentParams.width, presentParams.height);
		iP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		relt.addView(iv, iP);

		parent.addView(relt, index);

		relt.requestLayout();
		// The wrapper takes the view's id, so id lookups in the parent still find the slot the
		// view used to occupy.
		relt.setId(iv.getId());

		return progressBarView;
	}

	// Loads an image without displaying it
	public void load(String url) {
		this.display(url, null, null);
	}
	/*
	* Loads image based on URL 
	*/
	public void display(String url, ImageView view){
		this.display(url, view, null);
	}
	
	/*
	 * Loads image to be displayed based on URL and the displaying ImageView
	 */
	public void display(String url, ImageView view, LoadListener cb) {
		// Clears any earlier image right away, so a reused view shows nothing stale while the new
		// URL loads.
		if(view != null)
			view.setImageBitmap(null);

		Bitmap image = cache.getBitmap(url);
		if (image != null) {
			if(view != null) {
				view.setImageBitmap(image);
				// A load still pending for this view's earlier url must not overwrite this image.
				view.setTag(url);
				// A ProgressBar tag on the parent marks the wrapper made by showProgressBar, which
				// is removed once the image is set.
				if(view.getParent() instanceof View && ((View)view.getParent()).getTag() instanceof ProgressBar)
					unwrapProgressBar(view);
			}

			if(cb != null) cb.onSuccess(url, image);

		} else {
			boolean inProgress = false;

			// request have been already queued
			if (pendingCallbacks.containsKey(url) || viewsByUrl.containsKey(url))
				inProgress = true;

			// A view with no parent gets no progress bar and is not tracked, so it is not updated
			// when the load finishes.
			if(view != null && view.getParent() != null) {
				ProgressBar bar = null;
				if(view.getParent() instanceof View) {
					Object tag = ((View)view.getParent()).getTag();
					if (tag instanceof ProgressBar)
						bar = (ProgressBar) tag;
				}
				// Reuses the existing wrapper's bar when the view is already wrapped, so repeated
				// display calls don't nest wrappers; a new bar is stored as the wrapper's tag for
				// later lookups.
				if(bar == null) {
					bar = (ProgressBar) showProgressBar(view);
					((View)view.getParent()).setTag(bar);
				}
				bar.setVisibility(View.VISIBLE);

				// Tagging the view with this URL makes it the latest request for the view, so an
				// older pending load for a different URL skips it in updateViews.
				trackView(url, view);
			}

			if( cb != null ) {
				addCallback(url, cb);
			}

			// Only the first request for a URL starts a task; later requests just add views and
			// listeners to the same entries.
			if(inProgress == false ) {
				// From Honeycomb on, execute runs tasks one after another, so the thread pool
				// executor is named explicitly to load several images in parallel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new BitmapLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				else
					new BitmapLoadTask(this).execute(url);
			}
		}
	}

	public void load(String url, LoadListener cb) {
		this.display(url, null, cb);
	}

	@Override
	public void onSuccess(String url, Bitmap bitmap) {
		cache.putBitmap(url, bitmap);
		notifyCallbacks(url, bitmap);
		updateViews(url, bitmap);
	}

	@Override
	public void onError(String url, String error) {
		// Failed views get the placeholder and lose their progress bar; listeners get onError
		// through the null image.
		updateViews(url, getPlaceholder());
		notifyCallbacks(url, null);
		Logger.report(Logger.LogLevel.ERROR,"Could not load image : "+error, "ImageManager",null,"URL",url);
	}

	public void unwrapProgressBar(ImageView iv) {
		if(iv == null) return;
		ViewGroup rlParent = (ViewGroup) iv.getParent();
		// Only a view sitting in a RelativeLayout whose parent is a ViewGroup is unwrapped;
		// otherwise nothing changes.
		if(rlParent instanceof RelativeLayout == false) return;

		ViewParent grandParent = rlParent.getParent();
		if(grandParent instanceof ViewGroup == false) return;
		ViewGroup parent = (ViewGroup) grandParent;

		int index = parent.indexOfChild(rlParent);
		// The wrapper's params are the ones the view had before showProgressBar, so the view
		// returns to the same index with its original layout.
		ViewGroup.LayoutParams params = rlParent.getLayoutParams();
		parent.removeView(rlParent);
		rlParent.removeView(iv);
		parent.addView(iv, index, params);
		parent.requestLayout();
	}

	/*
     * Notify all attached listeners of the load result
     */
	protected void notifyCallbacks(String url, Bitmap image) {
		if (pendingCallbacks.containsKey(url)) {
			// The entry is removed before notifying, so a listener that requests this url again
			// starts a new load, or is served from the cache.
			Iterator<LoadListener> iter = pendingCallbacks.remove(url).iterator();
			// Each listener's exceptions are swallowed so one failing listener can't stop the rest
			// from being notified.
			while (iter.hasNext()) {
				LoadListener listener = iter.next();
				try {
					if (image != null)
						listener.onSuccess(url, image);
					else
						listener.onError(url);
				} catch (Exception cbError) { }
			}
		}

	}

	/* 
	 * add listener to the pending callbacks
	 */
	protected void addCallback(String url, LoadListener cb) {
		// callback for image load
		List<LoadListener> list;
		if (pendingCallbacks.containsKey(url)) {
			list = pendingCallbacks.get(url);
		} else {
			list = new ArrayList<LoadListener>();
		}
		// A list, not a set, so a listener added twice for one URL is notified twice.
		list.add(cb);
		pendingCallbacks.put(url, list);
	}

	/* remember the views waiting for the image of this url */
	protected void trackView(String url, ImageView view) {
		Set<ImageView> views;
		if (viewsByUrl.containsKey(url)) {
			views = viewsByUrl.get(url);
		} else {
			// The set holds views weakly, so views that are otherwise unreachable drop out before
			// the load completes.
			views = Collections.newSetFromMap(new WeakHashMap<ImageView, Boolean>());
		}
		view.setTag(url);
		views.add(view);
		viewsByUrl.put(url, views);
	}

	/*
	 * set the image on the views still tagged with this url
	 */
	protected void updateViews(String url, Bitmap image) {
		if (viewsByUrl.containsKey(url)) {
			Iterator<ImageView> iter = viewsByUrl.get(url).iterator();
			while (iter.hasNext()) {
				ImageView view = iter.next();
				// A view is skipped when its tag no longer equals the URL, because a later display
				// call has retagged it for another image; any other error on one view is ignored
				// so the rest still update.
				if(view != null) {
					try {
						String taggedUrl = (String)view.getTag();
						if(taggedUrl != null && TextUtils.equals(taggedUrl, url)) {
							view.setImageBitmap(image);
							unwrapProgressBar(view);
						}
					} catch(Exception e) {

					}
				}
			}
			// The entry is dropped after the pass, so a later display for this URL starts fresh or
			// hits the cache.
			viewsByUrl.remove(url);
		}
	}
}
