/*
 * A stand-in for the renderer's display surface: a Robolectric shadow of SurfaceView. Robolectric's
 * own shadow hands out a holder without a Surface and never reports one, so a GL renderer could
 * never start. This holder holds a valid Surface, and, as Android does when a SurfaceView is laid
 * out, the callbacks hear surfaceCreated and surfaceChanged with the view's size, and
 * surfaceDestroyed when the view leaves its window. Nothing is ever shown on the surface.
 * Registered for all tests in src/test/resources/robolectric.properties.
 */
package standin.renderer;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SurfaceView.class)
public class ShadowRendererSurfaceView extends ShadowSurfaceView {

	private final RendererSurfaceHolder mHolder = new RendererSurfaceHolder();
	private boolean mCreated = false;
	private int mWidth = 0;
	private int mHeight = 0;

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return mHolder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return mHolder;
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		boolean changed = reflector(SurfaceViewReflector.class, realView).setFrame(left, top, right, bottom);
		int width = right - left;
		int height = bottom - top;
		if (width > 0 && height > 0) {
			if (!mCreated) {
				mCreated = true;
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(mHolder.getCallbacks())) {
					callback.surfaceCreated(mHolder);
				}
				mWidth = 0;
			}
			if (width != mWidth || height != mHeight) {
				mWidth = width;
				mHeight = height;
				mHolder.emitSurfaceChanged(PixelFormat.RGB_565, width, height);
			}
		}
		return changed;
	}

	@Implementation
	protected void onDetachedFromWindow() {
		if (mCreated) {
			mCreated = false;
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(mHolder.getCallbacks())) {
				callback.surfaceDestroyed(mHolder);
			}
		}
		reflector(SurfaceViewReflector.class, realView).onDetachedFromWindow();
	}

	/** The holder with a Surface that stays valid. */
	public static class RendererSurfaceHolder extends FakeSurfaceHolder {
		private final Surface mSurface = new Surface(new SurfaceTexture(0));

		@Override
		public Surface getSurface() {
			return mSurface;
		}
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);

		@Direct
		void onDetachedFromWindow();
	}
}
