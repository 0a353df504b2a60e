package version

object VersionUtils {
    /** A firmware version as the box reports it: "v" and the dotted number ("1.2.0" or "v1.2.0" give "v1.2.0"). */
    fun formatVersionNum(versionNum: String): String = if (versionNum.startsWith("v")) versionNum else "v$versionNum"
}
