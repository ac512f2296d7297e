/*
 * Declares the public player type, which combines playback control with the video surface methods,
 * and the Builder that creates it. The Builder collects the context, looper, lifecycle owner and
 * cache settings. build then loads an engine class by name through reflection, trying the Exo
 * engine first and the Ijk one second, and passes the Builder to that engine's constructor. A
 * Builder builds only once, and its setters refuse changes after that.
 */
package com.ts.lib.player;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;

import com.ts.lib.common.Logger;
import com.ts.lib.common.util.Assertions;
import com.ts.lib.common.util.Util;
import com.ts.lib.player.cache.CacheProxyFactory;
import com.ts.lib.player.cache.LocalCacheProxy;

import java.lang.reflect.Constructor;

/**
 * 播放器，通过 {@link Builder} 构建
 */
public interface TsPlayer extends Player, Player.VideoSurface {

    final class Builder {
        public final Context context;
        public LifecycleOwner lifecycleOwner;
        public Looper looper;
        /**
         * False unless enableCache is called; the BasePlayer constructor reads it to turn on the
         * cache proxy.
         */
        public boolean cacheEnabled;
        /**
         * Set by build. Every setter and build itself check it, so a Builder can be used only
         * once.
         */
        public boolean built;
        public CacheProxyFactory cacheProxyFactory;

        public Builder(Context context) {
            this(context, null, new LocalCacheProxy.Factory(context));
        }

        public Builder(Context context, LifecycleOwner lifecycleOwner) {
            this(context, lifecycleOwner, new LocalCacheProxy.Factory(context));
        }

        public Builder(Context context, CacheProxyFactory cacheProxyFactory) {
            this(context, null, cacheProxyFactory);
        }

        public Builder(Context context, LifecycleOwner lifecycleOwner, CacheProxyFactory cacheProxyFactory) {
            // Keeps only the application context, so an Activity passed in is not retained.
            this.context = context.getApplicationContext();
            this.lifecycleOwner = lifecycleOwner;
            if (this.looper == null) {
                // Defaults to the calling thread's looper, or to the main looper when that thread
                // has none.
                this.looper = Util.getCurrentOrMainLooper();
            }
            this.cacheProxyFactory = cacheProxyFactory;
        }

        /**
         * Sets the {@link Looper} for the player.
         * By default, the {@link Looper} of the thread that this builder was created is used,
         * or if that is not available, the application's main {@link Looper}.
         *
         * @param looper A {@link Looper}.
         */
        public Builder setLooper(Looper looper) {
            Assertions.checkState(!built);
            this.looper = looper;
            return this;
        }

        public Builder setLifecycleOwner(LifecycleOwner lifecycleOwner) {
            Assertions.checkState(!built);
            this.lifecycleOwner = lifecycleOwner;
            return this;
        }

        public Builder setCacheProxyFactory(CacheProxyFactory cacheProxyFactory) {
            Assertions.checkState(!built);
            this.cacheProxyFactory = cacheProxyFactory;
            return this;
        }

        public Builder enableCache() {
            Assertions.checkState(!built);
            cacheEnabled = true;
            return this;
        }

        /**
         * 按以下顺序构建播放器：
         * <ul>
         *     <li>{@code TsExoPlayer}
         *     <li>{@code TsIjkPlayer}
         * </ul>
         *
         * @return the build {@link TsPlayer}.
         */
        public TsPlayer build() {
            Assertions.checkState(!built);
            // Set before any engine is instantiated, so a build that throws still leaves the
            // builder used up.
            built = true;
            TsPlayer tsPlayer = buildTsExoPlayer();
            // A null result means the Exo class was not found; any other failure throws instead of
            // falling through to the next engine.
            if (tsPlayer == null) {
                tsPlayer = buildTsIjkPlayer();
            }
            Assertions.checkNotNull(tsPlayer, "未集成任何一个播放引擎模块");

            return tsPlayer;
        }

        public TsPlayer buildTsExoPlayer() {
            return instantiatePlayer("com.ts.lib.exo.TsExoPlayer", this);
        }

        public TsPlayer buildTsIjkPlayer() {
            return instantiatePlayer("com.ts.lib.exo.TsIjkPlayer", this);
        }

        public final TsPlayer instantiatePlayer(String className, Object... constructorParameters) {
            TsPlayer player = null;
            try {
                Class<?> clazz = Class.forName(className);
                // The engine must declare a constructor that takes exactly one TsPlayer.Builder;
                // passing the builder as the single vararg matches it.
                Constructor<?> builderConstructor = clazz.getDeclaredConstructor(TsPlayer.Builder.class);
                player = (TsPlayer) builderConstructor.newInstance(constructorParameters);
            } catch (ClassNotFoundException e) {
                // A missing class is logged and gives null, which lets build try the next engine.
                Logger.w("Player engine class not found-->" + className);
            } catch (Exception e) {
                // The engine class was present, but instantiating it failed.
                throw new RuntimeException("Error instantiating player engine:" + className, e);
            }
            return player;
        }
    }
}
