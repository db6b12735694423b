package com.ellelor.HuTang.weitai

import android.util.Log

/**
 * 跨模块的静默重连 in-flight gate：任一方拿到就占住，释放或 TTL 到期后才能换下一个。
 *
 * 语义：
 *   - [tryAcquire]：原子检测 + 占位。已被占 → 返回 false。
 *   - [release]：手工释放。
 *   - [isHeld]：只读观察。
 *
 * 每次 acquire 自带 TTL，到期自动失效；check + set 由内部 synchronized(lock) 保证原子性。
 */
object WeitaiReconnectGate {

    private const val DEFAULT_TTL_MS: Long = 45_000L

    private var heldUntil: Long = 0L

    private val lock = Any()

    /**
     * 占锁；已被占 → 返回 false。
     *
     * timeoutMs <= 0 时使用默认 TTL。
     */
    fun tryAcquire(timeoutMs: Long): Boolean = synchronized(lock) {
        val now = System.currentTimeMillis()
        // An expired hold counts as free, so a holder that never releases blocks others for at
        // most its TTL.
        if (heldUntil > now) return false
        // For example, timeoutMs 0 at now=1000 holds until 46000. The log shows the passed value,
        // not the default applied.
        heldUntil = now + (if (timeoutMs > 0) timeoutMs else DEFAULT_TTL_MS)
        Log.i("WeitaiReconnectGate", "acquired ttl=${timeoutMs}ms")
        true
    }

    /** 无条件释放。重复调用安全。 */
    fun release() = synchronized(lock) {
        heldUntil = 0L
        Log.i("WeitaiReconnectGate", "released")
    }

    /** 只读观察是否被占。 */
    fun isHeld(): Boolean = synchronized(lock) { heldUntil > System.currentTimeMillis() }
}
