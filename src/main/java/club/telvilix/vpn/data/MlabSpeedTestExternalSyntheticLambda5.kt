/*
 * Captures a callback, path, server, sample count and an Ndt7Client.SpeedResult as a function of
 * one Double, passing them all with its argument to MlabSpeedTest.locateAndMeasure$lambda$0.
 */
package club.telvilix.vpn.data

class MlabSpeedTestExternalSyntheticLambda5 public constructor(
    public val callback: Function1<Ndt7Client.SpeedResult, Unit>,
    public val path: MlabSpeedTest.Path,
    public val server: String,
    public val sampleCount: Long,
    public val result: Ndt7Client.SpeedResult
) : (Double) -> Any? {
    public override fun invoke(queued: Double): Any? {
        return MlabSpeedTest.`locateAndMeasure$lambda$0`(
            callback,
            path,
            server,
            sampleCount,
            result,
            queued
        )
    }
}
