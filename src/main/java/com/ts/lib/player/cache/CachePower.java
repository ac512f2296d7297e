package com.ts.lib.player.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p> 描述：是否拥有 cache 能力
 */
public interface CachePower {
    /**
     * Source-only marker. It is dropped at compile time and does not restrict the values passed.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.LOCAL_VARIABLE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
    public @interface CachePowerState {
    }

    /**
     * Each flag is a separate bit (1, 2, 4, 8), so several can be held in one byte and combined
     * with OR.
     */
    byte CACHE_DISABLE = 1;             // 开启cache能力 【禁止状态】
    byte CACHE_ENABLE = 1 << 1;         // 开启cache能力 【生效状态】
    byte CACHE_NET_URI = 1 << 2;        // 开启cache能力 【播放 网络资源】，本地资源不开启
    byte CACHE_ERROR = 1 << 3;          // 当前cache错误，本地资源不开启


    /**
     * 添加标志位
     *
     * @param flags @see {@link CachePowerState} 系列；
     */
    void addFlags(@CachePowerState byte flags);

    /**
     * 去除标志位
     *
     * @param flags @see {@link CachePowerState} 系列；
     */
    void clearFlags(@CachePowerState byte flags);

    /**
     * 开启 cache 能力
     */
    void enableCache();

    /**
     * 关闭 cache 能力；
     */
    void disableCache();

    /**
     * 不需要 cache
     */
    void noNeed();

    /**
     * 需要 cache
     * <p> 默认为 没有权限，需要主动调用该方法开启权限，才能正常走缓存逻辑
     */
    void need();

    /**
     * cache 是否可用；cache能力是否开启；
     */
    boolean isEnable();

    /**
     * 缓存配置 是否初始化
     */
    boolean isInitialized();
}
