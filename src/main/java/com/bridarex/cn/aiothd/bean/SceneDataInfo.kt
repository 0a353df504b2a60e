package com.bridarex.cn.aiothd.bean

/**
 * One scene: its name in simplified Chinese (sceneName) and in traditional Chinese (twSceneName).
 */
class SceneDataInfo(
    val sceneId: String = "",
    val sceneName: String = "",
    val twSceneName: String = ""
)
