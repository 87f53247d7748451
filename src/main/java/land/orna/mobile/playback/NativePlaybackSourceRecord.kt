/*
 * Expo record with the fields validatePlaybackGrant takes; the unset timestamps default to -1.
 */
package land.orna.mobile.playback

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class NativePlaybackSourceRecord : Record {
  @Field var sessionId: String = ""
  @Field var streamUrl: String = ""
  @Field var expiresAtEpochMs: Long = 0
  @Field var refreshAfterSeconds: Long = 0
  @Field var issuedAtEpochMs: Long = -1
  @Field var requestStartedElapsedMs: Long = -1
}
