package com.bridarex.magicbox.ui.activity

/** How the learning cards are laid out: a grid of two, or two staggered columns. */
enum class ListStyle {
    GRID_2,
    STAGGERED_2
}
