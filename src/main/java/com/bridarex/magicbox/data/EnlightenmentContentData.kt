/*
 * Bundles one directory with the directories on its path, its subdirectories and its resources;
 * children and list are mutable, path is a read-only List.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class EnlightenmentContentData(
    /**
     * 目录
     */
    val dir: EnlightenmentData,
    /**
     * 途径目录
     */
    val path:List<EnlightenmentData>,
    /**
     * 目录的子目录
     */
    val children:MutableList<EnlightenmentData>,
    /**
     * 目录的子资源
     */
    val list:MutableList<EnlightenmentItemData>
) : Serializable
