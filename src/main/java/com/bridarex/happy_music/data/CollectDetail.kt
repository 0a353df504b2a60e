/*
 * Describes one collected entry using strings only. Just vid and userId are declared non-null;
 * every other field, including duration and orderNum, is a nullable String that callers must
 * null-check before use.
 */
package com.bridarex.happy_music.data

data class CollectDetail(
	val categoryIds: String?,
	val collectId: String?,
	val coverUrl: String?,
	val createTime: String?,
	val duration: String?,
	val language: String?,
	val orderNum: String?,
	val pmId: String?,
	val source: String?,
	val title: String?,
	val url: String?,
	val vid: String,
	val ancestors: String?,
	val categoryId: String?,
	val categoryName: String?,
	val description: String?,
	val isMusic: String?,
	val menuType: String?,
	val parentId: String?,
	val tags: String?,
	val userId: String
)
