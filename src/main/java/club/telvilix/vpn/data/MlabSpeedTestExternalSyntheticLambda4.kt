/*
 * Captures a callback, path, server and sample count as a function of one Double that forwards
 * them with its argument to MlabSpeedTest.locateAndMeasure$lambda$3.
 */
package club.telvilix.vpn.data

class MlabSpeedTestExternalSyntheticLambda4 public constructor(
    public val callback: Function1<Ndt7Client.SpeedResult, Unit>,
    public val path: MlabSpeedTest.Path,
    public val server: String,
    public val sampleCount: Long
) : (Double) -> Any? {
    public override fun invoke(queued: Double): Any? {
        return MlabSpeedTest.`locateAndMeasure$lambda$3`(
            callback,
            path,
            server,
            sampleCount,
            queued
        )
    }
}
