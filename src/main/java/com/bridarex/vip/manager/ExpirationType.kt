package com.bridarex.vip.manager

/**
 * How far a membership is from its end, in the order DataUtils.getExpirationType passes through
 * them as the end date recedes: callers compare with >= Transition.
 */
enum class ExpirationType {
    Normal,
    Nearly,
    Transition,
    Expiration,
    Initial
}
