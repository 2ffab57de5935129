package com.seltaria.porkrecipes

import com.squareup.otto.Bus

/**
 * The app's one Otto bus. register/unregister act on the same bus that getBus returns.
 */
class OttoBus private constructor() {
    /**
     * Posts reach only subscribers registered through this instance.
     */
    private val bus = Bus()

    fun getBus(): Bus? {
        return bus
    }

    fun register(subscriber: Any) {
        bus.register(subscriber)
    }

    fun unregister(subscriber: Any) {
        bus.unregister(subscriber)
    }

    companion object {
        private var instance: OttoBus? = null

        /**
         * The return is nullable in type only, since the instance is set before it is returned.
         */
        fun getInstance(): OttoBus? {
            if (instance == null) {
                instance = OttoBus()
            }
            return instance
        }
    }
}
