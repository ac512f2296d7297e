/*
 * Tracks the single Surface that video should render into and reports changes to an
 * OnSurfaceListener. The Surface can come straight from a caller, from a SurfaceHolder or
 * SurfaceView, or from a TextureView. Each set call first unbinds the previous view, then
 * registers this object as the holder callback or texture listener, so later system callbacks flow
 * into updateSurface and updateSurfaceSize. updateSurface swaps the current surface, releasing the
 * old one only if this class built it from a SurfaceTexture, then reports size and availability.
 * release detaches the listener and views and frees any self-built surface.
 */
package com.ts.lib.player.common;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;

import com.ts.lib.common.Logger;
import com.ts.lib.player.Player;

/**
 * <p> 描述：视频帧 生命周期
 */
public class VideoSurfaceLifeCycle implements SurfaceHolder.Callback,
        TextureView.SurfaceTextureListener, Player.VideoSurface {
    /**
     * Last reported size; updateSurfaceSize compares new values against these so the listener
     * fires only on a real change.
     */
    public int surfaceWidth;
    public int surfaceHeight;
    /**
     * A Surface this class built from a SurfaceTexture; it is the only kind this class ever
     * releases.
     */
    public Surface textureSurface;
    public OnSurfaceListener listener;
    /**
     * Current output, which may come from a holder, a texture or the caller; it is null when
     * nothing is bound.
     */
    public Surface surface;
    public TextureView textureView;
    public SurfaceHolder surfaceHolder;

    //传入监听
    public VideoSurfaceLifeCycle(OnSurfaceListener listener) {
        this.listener = listener;
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.w("-------------surfaceCreated--------------");
        // surfaceCreated carries no size, so the size is read from the holder's frame.
        Rect surfaceFrame = holder.getSurfaceFrame();
        updateSurface(holder.getSurface(), surfaceFrame.width(), surfaceFrame.height());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.w("-------------surfaceChanged--------------" + width + "x" + height);
        // Only the size changes here; the holder keeps the same Surface, so the current surface is
        // left alone.
        updateSurfaceSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.w("-------------surfaceDestroyed--------------");
        // Reports a null surface with size 0x0, which also fires onSurfaceChanged(0, 0) when the
        // previous size was nonzero.
        updateSurface(null, 0, 0);
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.w("onSurfaceTextureAvailable------------>" + surface.hashCode() + "  [" + width + ", " + height + "]");
        Surface localSurface = new Surface(surface);
        updateSurface(localSurface, width, height);
        // Assigned after updateSurface, so updateSurface can still release the previous self-built
        // surface and does not release the new one.
        textureSurface = localSurface;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.w("onSurfaceTextureSizeChanged--->" + width + "x" + height);
        updateSurfaceSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.w("-------------onSurfaceTextureDestroyed--------------");
        // If the current surface was built from this texture, updateSurface releases it here,
        // before the system frees the SurfaceTexture underneath.
        updateSurface(null, 0, 0);
        // 返回 true，由系统释放 SurfaceTexture
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        //这里在播放的时候会频繁的调用
    }


    // ----------- setVideoSurface ------------- start
    @Override
    public void setVideoSurface(Surface surface, int width, int height, boolean auto) {
        unbindViews();
        // The caller's surface is never stored in textureSurface, so this class never releases it;
        // a previous self-built surface is released in updateSurface.
        updateSurface(surface, width, height);
    }

    @Override
    public void setVideoSurfaceHolder(final SurfaceHolder surfaceHolder, int width, int height) {
        if (surfaceHolder == null) {
            clearVideoSurface();
        } else {
            unbindViews();
            this.surfaceHolder = surfaceHolder;
            // The callback is added before the surface is read, so later create, change and
            // destroy events still arrive.
            surfaceHolder.addCallback(this);
            Surface surface = surfaceHolder.getSurface();
            // The holder may not have a valid surface yet; null is reported now, and
            // surfaceCreated supplies the real one later.
            if (surface == null || !surface.isValid()) {
                updateSurface(null, 0, 0);
            } else {
                Rect surfaceFrame = surfaceHolder.getSurfaceFrame();
                updateSurface(surface, surfaceFrame.width(), surfaceFrame.height());
            }
        }
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        final SurfaceHolder surfaceHolder = surfaceView == null ? null : surfaceView.getHolder();
        setVideoSurfaceHolder(surfaceHolder, surfaceView == null ? 0 : surfaceView.getWidth(),
                surfaceView == null ? 0 : surfaceView.getHeight());
    }

    @Override
    public void setVideoTextureView(TextureView textureView) {
        if (textureView == null) {
            clearVideoSurface();
        } else {
            unbindViews();
            this.textureView = textureView;
            // A TextureView keeps only one SurfaceTextureListener, so setting this object replaces
            // whatever was there.
            if (textureView.getSurfaceTextureListener() != null) {
                Logger.w("Note: 将替换外部已经设置的 SurfaceTextureListener");
            }
            SurfaceTexture surfaceTexture;
            // If the texture is not available yet, onSurfaceTextureAvailable will deliver it once
            // this listener is installed.
            if (textureView.isAvailable()) {
                surfaceTexture = textureView.getSurfaceTexture();
            } else {
                surfaceTexture = null;
            }

            textureView.setSurfaceTextureListener(this);

            if (surfaceTexture != null) {
                int width = textureView.getWidth();
                int height = textureView.getHeight();
                Surface surface = new Surface(surfaceTexture);
                updateSurface(surface, width, height);
                // Same order as in onSurfaceTextureAvailable: assigned after updateSurface so only
                // the previous texture surface gets released.
                textureSurface = surface;
            }
        }
    }

    @Override
    public void clearVideoSurface() {
        unbindViews();
        updateSurface(null, 0, 0);
    }

    @Override
    public void clearVideoSurface(Surface surface) {
        // Identity check, so a clear aimed at a surface that is no longer current has no effect.
        if (surface != null && surface == this.surface) {
            clearVideoSurface();
        }
    }

    @Override
    public void clearVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        if (surfaceHolder != null && surfaceHolder == this.surfaceHolder) {
            clearVideoSurface();
        }
    }

    @Override
    public void clearVideoSurfaceView(SurfaceView surfaceView) {
        // A null view gives a null holder, which clearVideoSurfaceHolder ignores.
        final SurfaceHolder surfaceHolder = surfaceView == null ? null : surfaceView.getHolder();
        clearVideoSurfaceHolder(surfaceHolder);
    }

    @Override
    public void clearVideoTextureView(TextureView textureView) {
        if (textureView != null && textureView == this.textureView) {
            clearVideoSurface();
        }
    }
    // ----------- setVideoSurface ------------- end


    /**
     * 获取surface宽度
     */
    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    /**
     * 获取surface高度
     */
    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    /**
     * 获取 surface
     */
    public Surface getVideoOutput() {
        return surface;
    }


    /**
     * video surface 是否可用
     */
    public boolean isSurfaceAvailable() {
        // Every branch reduces to surface != null. With no views and no surface it gives false,
        // with views but no surface it gives false, and any non-null surface gives true.
        if ((surfaceHolder == null && textureView == null) || surface != null) {
            return surface != null;
        }
        return false;
    }

    /**
     * 移除监听窗口
     */
    public void release() {
        // Cleared first, so no later size or surface update reaches the old listener.
        listener = null;
        Logger.d("SurfaceLifeCycle-->release");
        unbindViews();
        // Only a self-built surface is released and cleared; a caller-supplied surface stays in
        // the surface field.
        if (textureSurface != null) {
            textureSurface.release();
            textureSurface = null;
            surface = null;
        }
        surfaceWidth = 0;
        surfaceHeight = 0;
    }


    // ----------- private ---------------

    /**
     * surface 宽高变换 ，回调
     */
    public final void updateSurfaceSize(int width, int height) {
        // Example: stored 1920x1080 with new 1920x1080 fires nothing, while 1080x1920 updates both
        // fields and notifies.
        if (width != surfaceWidth || height != surfaceHeight) {
            surfaceWidth = width;
            surfaceHeight = height;
            if (listener != null) {
                listener.onSurfaceChanged(width, height);
            }
        }
    }

    public final void updateSurface(Surface newSurface, int width, int height) {
        // Release happens only when the current surface is the self-built one and is being
        // replaced. Setting the same surface again, or replacing a caller or holder surface,
        // releases nothing.
        if (surface != null && surface != newSurface && surface == textureSurface) {
            textureSurface.release();
            textureSurface = null;
        }
        surface = newSurface;
        // The size is updated first, so when the size changes the listener gets onSurfaceChanged
        // before onSurfaceAvailable.
        updateSurfaceSize(width, height);

        if (listener != null) {
            listener.onSurfaceAvailable(newSurface, width, height);
        }
    }

    /**
     * 解除 listener 监听
     */
    public final void unbindViews() {
        if (textureView != null) {
            final SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
            // Cleared only while this object is still the installed listener, so a listener set
            // later by other code is not removed.
            if (listener != this) {
                Logger.i("SurfaceTextureListener already unset or replaced.");
            } else {
                textureView.setSurfaceTextureListener(null);
            }
            textureView = null;
        }
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
            surfaceHolder = null;
        }
    }


    // ---------------------------------------------------------------------------------------------

    /**
     * 窗口 变换监听
     */
    public interface OnSurfaceListener {
        /**
         * surface 宽高 发生变化时回调
         *
         * @param width  窗口宽度
         * @param height 窗口高度
         */
        void onSurfaceChanged(int width, int height);

        /**
         * 创建 新的Surface
         *
         * @param surface 新的 surface，可能为 null
         * @param width   窗口宽度
         * @param height  窗口高度
         */
        void onSurfaceAvailable(Surface surface, int width, int height);
    }
}
