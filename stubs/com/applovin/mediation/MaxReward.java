// Stand-in for AppLovin MAX (com.applovin:applovin-sdk): the reward of a rewarded ad.
package com.applovin.mediation;

public final class MaxReward {
}
