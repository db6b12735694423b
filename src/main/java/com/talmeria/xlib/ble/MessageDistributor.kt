package com.talmeria.xlib.ble

import com.microtechmd.blecomm.entity.BleMessage
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands each message of the transmitter to the operations waiting on one.
 */
class MessageDistributor private constructor() {
    companion object {
        private val distributor = MessageDistributor()

        fun instance(): MessageDistributor = distributor
    }

    private val observers = CopyOnWriteArrayList<MessageObserver>()

    fun observer(observer: MessageObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: MessageObserver) {
        observers.remove(observer)
    }

    /**
     * Drops every waiting operation, once one has its result.
     */
    fun removeObserver() {
        observers.clear()
    }

    fun send(message: BleMessage) {
        observers.forEach { it.onMessage(message) }
    }
}
