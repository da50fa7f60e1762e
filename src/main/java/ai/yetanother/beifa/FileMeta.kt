/*
 * Tree node describing a packed file or directory of child entries.
 */
package ai.yetanother.beifa

data class FileMeta(
    val size: Int?,
    val offset: String?,
    val files: Map<String, FileMeta>?
)
