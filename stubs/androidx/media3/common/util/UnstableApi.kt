// Stand-in for Media3 (androidx.media3), which no registry here serves: only the members this
// project calls.
package androidx.media3.common.util

/** Marks API that Media3 may still change. */
annotation class UnstableApi
