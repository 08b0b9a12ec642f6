// Stands in for the host's GPU display pipeline, which Robolectric lacks: on a phone a TextureView
// gets its SurfaceTexture, and its listener hears onSurfaceTextureAvailable, at its first
// hardware-accelerated draw after it is attached; Robolectric never gives it one, so the camera
// preview (SnapshotTaker1/2 over the camera screen's PortraitTextureView) would wait forever. This
// does the same on the first frame after the view is attached. Named in robolectric.properties.
package com.dordanor.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class TextureViewStandIn extends ShadowTextureView {

    @RealObject
    private TextureView mTextureView;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, mTextureView).onAttachedToWindow();
        mTextureView.post(() -> {
            if (!mTextureView.isAttachedToWindow() || mTextureView.getSurfaceTexture() != null)
                return;
            // No default buffer size is set, unlike the platform, which sizes the buffer to the
            // view.
            SurfaceTexture surface = new SurfaceTexture(false);
            reflector(TextureViewReflector.class, mTextureView).setSurface(surface);
            TextureView.SurfaceTextureListener listener = mTextureView.getSurfaceTextureListener();
            if (listener != null)
                listener.onSurfaceTextureAvailable(surface, mTextureView.getWidth(), mTextureView.getHeight());
        });
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);
    }
}
