package com.seltaria.porkrecipes

import com.squareup.otto.Bus

/**
 * Holds the Otto bus for ad events, apart from OttoBus's.
 */
class RandomAdsEvent private constructor() {
    /**
     * A separate Bus, so ad events and OttoBus events never reach each other's subscribers.
     */
    private val bus = Bus()

    fun getBus(): Bus {
        return bus
    }

    companion object {
        private var instance: RandomAdsEvent? = null

        fun getInstance(): RandomAdsEvent? {
            if (instance == null) {
                instance = RandomAdsEvent()
            }
            return instance
        }
    }
}
