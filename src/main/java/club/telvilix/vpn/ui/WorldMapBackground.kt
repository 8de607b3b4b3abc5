/*
 * Renders an animated, slowly spinning globe as a full-size Compose background. It draws a dotted
 * land mask, a latitude/longitude grid, great-circle arcs between fixed cities and glowing city
 * markers, in a dark or light palette chosen from a stored theme mode, the system setting or the
 * hour. All geometry is built once as unit vectors on a sphere, with y toward the north pole and z
 * toward the viewer at zero rotation, and cached with remember; each frame only the rotation angle
 * changes. projectPoint turns each vector about the vertical axis and projects it
 * orthographically, and its z decides what is hidden or faded. Land is found by testing a 1.5°
 * grid against listed polygons with a ray-casting test.
 */
package club.telvilix.vpn.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext

import club.telvilix.vpn.data.VpnPrefs

import java.time.LocalTime

import kotlinx.coroutines.delay

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * With emphasized true, arcs that touch the city at AMSTERDAM_INDEX are brightened and that city
 * gets a pulsing glow and ring; with it false, every city and every arc is drawn alike.
 */
@Composable
fun WorldMapBackground(
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
) {
    val context = LocalContext.current
    // Theme mode comes from a stored preference flow. Until the flow emits, "auto" is used, which
    // falls to the time-of-day branch below.
    val themeMode by VpnPrefs.getThemeMode(context).collectAsState(initial = "auto")
    val systemDarkTheme = isSystemInDarkTheme()
    // The hour is held as Compose state, so a change of hour recomposes the composable and can
    // switch the palette.
    val currentHour = remember { mutableStateOf(LocalTime.now().hour) }

    // Keyed on Unit, this loop starts once, is cancelled when the composable leaves, and polls
    // once a minute. A dark/light switch at 06:00 or 20:00 can therefore lag by up to a minute.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            val hour = LocalTime.now().hour
            // The state is only written when the hour actually differs, so the minute-by-minute
            // polling does not touch it in between.
            if (hour != currentHour.value) {
                currentHour.value = hour
            }
        }
    }

    // "light" and "dark" force the palette, and "system" follows the device setting read above.
    val darkTheme = when (themeMode) {
        "light" -> false
        "dark" -> true
        "system" -> systemDarkTheme
        // Any other mode follows the time of day: dark from 20:00 until 06:00.
        else -> currentHour.value < 6 || currentHour.value >= 20
    }

    // Keyed on darkTheme, so the palette swaps as soon as the theme flips.
    val palette = remember(darkTheme) { if (darkTheme) DarkPalette else LightPalette }
    // Cities keep the order of CityDefinitions, so a list index here equals the indices used in
    // Connections and AMSTERDAM_INDEX.
    val cities = remember { CityDefinitions.map { (name, coords) -> createCity(name, coords.first, coords.second) } }
    // Nine latitude rings of 73 points each and twelve pole-to-pole half meridians of 37 points
    // each. They are sampled once because they never change; rotation is applied only at draw
    // time.
    val latitudeLines = remember { LatitudeLines.map { sampleLatitude(it, GRID_LAT_SEGMENTS) } }
    val longitudeLines = remember { LongitudeLines.map { sampleLongitude(it, GRID_LON_SEGMENTS) } }
    // Land mask: each 1.5° step from -85° to 85° latitude and from -180° to 180° longitude is
    // tested against the polygons, roughly 114 × 241 ≈ 27,500 tests, once while remembered. Points
    // that fall inside become unit vectors by the same formula as vectorFromLatLon. The spacing is
    // equal in degrees, so dots crowd together toward the poles.
    val landPoints = remember {
        val points = mutableListOf<Vec3>()
        var latDegrees = -85f
        while (latDegrees <= 85f) {
            val latRadians = latDegrees.degToRad()
            val cosLat = cos(latRadians)
            var lonDegrees = -180f
            while (lonDegrees <= 180f) {
                if (isLand(latDegrees, lonDegrees)) {
                    val lonRadians = lonDegrees.degToRad()
                    points.add(
                        Vec3(
                            x = sin(lonRadians) * cosLat,
                            y = sin(latRadians),
                            z = cos(lonRadians) * cosLat
                        )
                    )
                }
                lonDegrees += 1.5f
            }
            latDegrees += 1.5f
        }
        points
    }
    // A denser 120-segment equator, drawn later with a brighter color over the grid's own 0° ring.
    val equator = remember { sampleLatitude(0f, 120) }
    // Arcs are built in Connections order, so greatCircles[i] belongs to Connections[i]. An index
    // past the last city would throw here.
    val greatCircles = remember(cities) {
        Connections.map { connection ->
            sampleGreatCircle(
                start = cities[connection.fromIndex].vector,
                end = cities[connection.toIndex].vector,
                segments = ARC_SEGMENTS
            )
        }
    }
    // Both animations share one transition and run for as long as the composable is shown.
    val infiniteTransition = rememberInfiniteTransition(label = "globe")
    // A linear sweep from 0 to 2π over FULL_ROTATION_MS. Since 2π and 0 are the same angle,
    // Restart gives a steady spin with no visible jump.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = TWO_PI,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = FULL_ROTATION_MS,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation"
    )
    // Scale for the emphasized city's glow and ring, swinging 0.92 → 1.14 → 0.92, with each leg
    // taking PULSE_MS.
    val pulse by infiniteTransition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.14f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = PULSE_MS,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )

    // The draw block reads rotation and pulse, so every animation frame redraws the whole scene.
    // Layers are painted back to front in the order below, each one over the last.
    Canvas(modifier = modifier.fillMaxSize()) {
        // Everything scales from the smaller side. For a 1080 × 2340 canvas the radius is 1080 ×
        // 0.47 = 507.6 and the center is (540, 1099.8), slightly above the middle.
        val globeRadius = minOf(size.width, size.height) * 0.47f
        val globeCenter = Offset(size.width * 0.5f, size.height * 0.47f)
        // Stroke widths and marker size scale with the radius but have pixel floors, so a small
        // canvas still shows them. At radius 507.6 they come to about 2.64, 3.81 and 6.6.
        val gridStroke = kotlin.math.max(1f, globeRadius * 0.0052f)
        val arcStroke = kotlin.math.max(1.4f, globeRadius * 0.0075f)
        val markerRadius = kotlin.math.max(4f, globeRadius * 0.013f)

        // Diagonal background gradient running from the top-left corner to the bottom-right
        // corner.
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(palette.backgroundStart, palette.backgroundEnd),
                start = Offset.Zero,
                end = Offset(size.width, size.height)
            )
        )

        // Soft halo reaching 1.2 × the radius, fading from the marker color to fully transparent.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    palette.cityDot.copy(alpha = 0.14f),
                    palette.cityDot.copy(alpha = 0.0f)
                ),
                center = globeCenter,
                radius = globeRadius * 1.2f
            ),
            radius = globeRadius * 1.2f,
            center = globeCenter
        )

        // Globe body. The gradient's center sits up and left of the globe's center, so the surface
        // looks lit from the upper left.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(palette.globeCenter, palette.globeEdge),
                center = Offset(
                    x = globeCenter.x - globeRadius * 0.24f,
                    y = globeCenter.y - globeRadius * 0.28f
                ),
                radius = globeRadius * 1.18f
            ),
            radius = globeRadius,
            center = globeCenter
        )

        // The grid goes down first, so land dots, arcs and markers paint over it.
        latitudeLines.forEach { line ->
            drawSpherePolyline(
                samples = line,
                rotation = rotation,
                center = globeCenter,
                radius = globeRadius,
                color = palette.grid,
                strokeWidth = gridStroke
            )
        }

        longitudeLines.forEach { line ->
            drawSpherePolyline(
                samples = line,
                rotation = rotation,
                center = globeCenter,
                radius = globeRadius,
                color = palette.grid,
                strokeWidth = gridStroke
            )
        }

        // Land dots are drawn only where they clearly face the viewer (z > 0.05), which skips the
        // band near the rim. The shade maps z from 0.05..1 to about 0.525..1, so a dot near the
        // rim gets roughly half the alpha of one facing the viewer.
        val landDotAlpha = if (darkTheme) 0.40f else 0.35f
        for (pt in landPoints) {
            val projected = projectPoint(pt, rotation, globeCenter, globeRadius)
            if (projected.z > 0.05f) {
                val shade = (projected.z * 0.5f + 0.5f).coerceIn(0f, 1f)
                // The dot radius is a fixed 1.8 px and does not scale with the globe.
                drawCircle(
                    color = palette.cityDot.copy(alpha = landDotAlpha * shade),
                    radius = 1.8f,
                    center = projected.offset
                )
            }
        }

        // Uses a fixed 2.5 px stroke, unlike the scaled grid stroke.
        drawSpherePolyline(
            samples = equator,
            rotation = rotation,
            center = globeCenter,
            radius = globeRadius,
            color = palette.cityDot.copy(alpha = 0.55f),
            strokeWidth = 2.5f
        )

        // Arcs are drawn after land and equator, so they sit on top of both.
        greatCircles.forEachIndexed { index, line ->
            val connection = Connections[index]
            // An arc counts as a router arc when either of its ends is the city at
            // AMSTERDAM_INDEX.
            val isRouterArc = connection.fromIndex == AMSTERDAM_INDEX || connection.toIndex == AMSTERDAM_INDEX
            val alphaBoost = if (emphasized && isRouterArc) 1.18f else 1f
            // A threshold of -0.1 lets arcs continue a little past the visible rim instead of
            // ending exactly where they cross it. Emphasized arcs get 1.18 × the palette alpha,
            // capped at 0.75; for example, 0.07 × 1.18 ≈ 0.083 in the dark palette.
            drawSpherePolyline(
                samples = line,
                rotation = rotation,
                center = globeCenter,
                radius = globeRadius,
                color = palette.arc.copy(alpha = (palette.arc.alpha * alphaBoost).coerceAtMost(0.75f)),
                strokeWidth = arcStroke,
                zThreshold = -0.1f
            )
        }

        cities.forEachIndexed { index, city ->
            val projected = projectPoint(city.vector, rotation, globeCenter, globeRadius)
            // Cities on the far side (z < 0) are skipped entirely.
            if (projected.z < 0f) return@forEachIndexed

            // Maps z from -1..1 to 0..1. For visible cities the value lies in 0.5..1, which
            // brightens markers that face the viewer.
            val depthBoost = ((projected.z + 1f) * 0.5f).coerceIn(0f, 1f)
            val isRouter = index == AMSTERDAM_INDEX && emphasized
            val pulseScale = if (isRouter) pulse else 1f
            // For an ordinary city facing the viewer (z = 1), glowAlpha = 0.18 + 1 × 0.18 = 0.36.
            // The copy call replaces the palette's own alpha rather than scaling it.
            val glowAlpha = if (isRouter) 0.48f else 0.18f + depthBoost * 0.18f
            // Only the emphasized city gets a ring. Its alpha follows the pulse, from 0.24 × 0.92
            // ≈ 0.22 up to 0.24 × 1.14 ≈ 0.27.
            val ringAlpha = if (isRouter) 0.24f * pulse else 0f
            val cityRadius = if (isRouter) markerRadius * 1.18f else markerRadius

            // Each city is drawn as up to four layers in this order: glow, optional ring, colored
            // dot and a small white center.
            drawCircle(
                color = palette.cityGlow.copy(alpha = glowAlpha),
                radius = if (isRouter) markerRadius * 4.4f * pulseScale else markerRadius * 3f,
                center = projected.offset
            )
            if (ringAlpha > 0f) {
                drawCircle(
                    color = palette.cityDot.copy(alpha = ringAlpha),
                    radius = markerRadius * 5.4f * pulseScale,
                    center = projected.offset,
                    style = Stroke(width = markerRadius * 0.55f)
                )
            }
            // Ordinary dots range from alpha 0.89 at the rim to 1.0 when facing the viewer.
            drawCircle(
                color = palette.cityDot.copy(alpha = if (isRouter) 1f else 0.78f + depthBoost * 0.22f),
                radius = cityRadius,
                center = projected.offset
            )
            drawCircle(
                color = Color.White.copy(alpha = if (darkTheme) 0.90f else 0.72f),
                radius = markerRadius * 0.34f,
                center = projected.offset
            )
        }

        // The rim stroke is drawn last so it covers line ends and dots at the globe's edge.
        drawCircle(
            color = palette.globeRim,
            radius = globeRadius,
            center = globeCenter,
            style = Stroke(width = globeRadius * 0.012f)
        )
    }
}

/**
 * Draws a sampled curve on the sphere as straight screen segments between consecutive projected
 * samples, dropping any segment with an end below zThreshold. The color's alpha is scaled by 0.25
 * + 0.75 × shade, so visible segments keep between a quarter and all of color.alpha.
 */
private fun DrawScope.drawSpherePolyline(
    samples: List<Vec3>,
    rotation: Float,
    center: Offset,
    radius: Float,
    color: Color,
    strokeWidth: Float,
    zThreshold: Float = 0f,
    cap: StrokeCap = StrokeCap.Round
) {
    // Fewer than two samples make no segment.
    if (samples.size < 2) return

    // Each sample is projected once. previous carries that result forward, so sample i is reused
    // as the start of segment i+1.
    var previous = projectPoint(samples[0], rotation, center, radius)
    for (index in 1 until samples.size) {
        val current = projectPoint(samples[index], rotation, center, radius)
        // Only segments whose both ends face the viewer are drawn; nearer segments are more opaque.
        if (previous.z >= zThreshold && current.z >= zThreshold) {
            // Example with the default threshold: ends at z 0.2 and 0.6 average to 0.4, so alpha =
            // color.alpha × (0.25 + 0.3) = 0.55 × color.alpha.
            val averageDepth = ((previous.z + current.z) * 0.5f).coerceIn(0f, 1f)
            // With a negative threshold, the average is remapped from -0.1..1 to 0..1, using
            // constants that match the -0.1 passed for arcs. An average of -0.1 gives 0 (quarter
            // alpha), and an average of 1 gives full alpha.
            val alphaShade = if (zThreshold < 0f) {
                (((previous.z + current.z) * 0.5f + 0.1f) / 1.1f).coerceIn(0f, 1f)
            } else {
                averageDepth
            }
            drawLine(
                color = color.copy(alpha = color.alpha * (0.25f + alphaShade * 0.75f)),
                start = previous.offset,
                end = current.offset,
                strokeWidth = strokeWidth,
                cap = cap
            )
        }
        // Advanced even when a segment is skipped, so the next segment still starts at the right
        // point.
        previous = current
    }
}

/**
 * Rotates the point about the vertical (y) axis by rotation radians and projects it
 * orthographically. Screen y is flipped because it grows downward, and z is kept as depth,
 * positive toward the viewer. Example: at rotation π/2 the point at longitude -90°, (-1, 0, 0),
 * maps to x = 0 and z = 1, the globe's center, while longitude 90° goes to z = -1, the hidden
 * side.
 */
private fun projectPoint(point: Vec3, rotation: Float, center: Offset, radius: Float): ProjectedPoint {
    val sinR = sin(rotation)
    val cosR = cos(rotation)
    val x = point.x * cosR + point.z * sinR
    val y = point.y
    val z = -point.x * sinR + point.z * cosR
    val offset = Offset(
        x = center.x + x * radius,
        y = center.y - y * radius
    )
    return ProjectedPoint(offset = offset, z = z)
}

/**
 * Converts to radians and to the unit vector once, so drawing needs no latitude/longitude
 * conversion per frame.
 */
private fun createCity(name: String, latDegrees: Float, lonDegrees: Float): CityNode {
    val latRadians = latDegrees.degToRad()
    val lonRadians = lonDegrees.degToRad()
    return CityNode(
        name = name,
        latitudeDegrees = latDegrees,
        longitudeDegrees = lonDegrees,
        latitudeRadians = latRadians,
        longitudeRadians = lonRadians,
        vector = vectorFromLatLon(latRadians, lonRadians)
    )
}

/**
 * Samples segments + 1 points along a latitude from -180° to 180°. The first and last points
 * coincide, so the ring closes. With 72 segments the step is 5°.
 */
private fun sampleLatitude(latDegrees: Float, segments: Int): List<Vec3> {
    val latitude = latDegrees.degToRad()
    return List(segments + 1) { index ->
        val longitude = (-180f + 360f * index / segments).degToRad()
        vectorFromLatLon(latitude, longitude)
    }
}

/**
 * Samples a half meridian from the south pole to the north pole as segments + 1 points; with 36
 * segments the step is 5°. The opposite half comes from the longitude 180° away in LongitudeLines.
 */
private fun sampleLongitude(lonDegrees: Float, segments: Int): List<Vec3> {
    val longitude = lonDegrees.degToRad()
    return List(segments + 1) { index ->
        val latitude = (-90f + 180f * index / segments).degToRad()
        vectorFromLatLon(latitude, longitude)
    }
}

/**
 * Interpolates segments + 1 points from start to end inclusive along the great-circle arc between
 * them. Both inputs are expected to be unit vectors.
 */
private fun sampleGreatCircle(start: Vec3, end: Vec3, segments: Int): List<Vec3> {
    return List(segments + 1) { index ->
        val fraction = index.toFloat() / segments.toFloat()
        slerp(start, end, fraction)
    }
}

private fun slerp(start: Vec3, end: Vec3, t: Float): Vec3 {
    // Clamping keeps rounding from pushing the dot product outside the domain of acos, which would
    // give NaN.
    val dot = (start.x * end.x + start.y * end.y + start.z * end.z).coerceIn(-1f, 1f)
    val theta = acos(dot)
    // For nearly identical points, sin(theta) is close to zero and the weights below would divide
    // by it. A normalized straight-line blend is used instead.
    if (theta < 1e-4f) {
        return normalize(
            Vec3(
                x = lerp(start.x, end.x, t),
                y = lerp(start.y, end.y, t),
                z = lerp(start.z, end.z, t)
            )
        )
    }

    // Spherical interpolation weights. Example: start (0, 0, 1), end (1, 0, 0) and t = 0.5 give
    // theta = π/2 and a = b = sin(π/4) ≈ 0.707, so the result is (0.707, 0, 0.707), halfway along
    // the arc.
    val sinTheta = sin(theta)
    val a = sin((1f - t) * theta) / sinTheta
    val b = sin(t * theta) / sinTheta
    return normalize(
        Vec3(
            x = a * start.x + b * end.x,
            y = a * start.y + b * end.y,
            z = a * start.z + b * end.z
        )
    )
}

/**
 * Latitude 0 and longitude 0 give (0, 0, 1), the point facing the viewer at zero rotation.
 * Latitude 90° gives (0, 1, 0), the north pole at the top.
 */
private fun vectorFromLatLon(latRadians: Float, lonRadians: Float): Vec3 {
    val cosLat = cos(latRadians)
    return Vec3(
        x = sin(lonRadians) * cosLat,
        y = sin(latRadians),
        z = cosLat * cos(lonRadians)
    )
}

/**
 * A zero vector is returned as is, avoiding a division by zero that would produce NaN coordinates.
 */
private fun normalize(vector: Vec3): Vec3 {
    val length = sqrt(vector.x * vector.x + vector.y * vector.y + vector.z * vector.z)
    if (length == 0f) return vector
    return Vec3(
        x = vector.x / length,
        y = vector.y / length,
        z = vector.z / length
    )
}

private fun lerp(start: Float, end: Float, fraction: Float): Float {
    return start + (end - start) * fraction
}

/**
 * Degrees to radians in Float; for example, 180f becomes π.
 */
private fun Float.degToRad(): Float = this * PI.toFloat() / 180f

/**
 * One full turn of the globe per minute.
 */
private const val FULL_ROTATION_MS = 60_000
/**
 * Duration of one leg of the pulse; a full grow-and-shrink cycle takes twice this long.
 */
private const val PULSE_MS = 2_800
/**
 * Position of the entry named Amsterdam in CityDefinitions. Inserting or reordering cities before
 * it changes which city is emphasized and which arcs count as router arcs.
 */
private const val AMSTERDAM_INDEX = 2
private const val TWO_PI = PI.toFloat() * 2f
/**
 * Segments per latitude ring (5° steps over 360°) and per half meridian (5° steps over 180°).
 */
private const val GRID_LAT_SEGMENTS = 72
private const val GRID_LON_SEGMENTS = 36
/**
 * Each great-circle arc has ARC_SEGMENTS + 1 points.
 */
private const val ARC_SEGMENTS = 30

/**
 * Plain 3D vector. The vectors built in this code are unit length, as points on the sphere.
 */
private data class Vec3(
    val x: Float,
    val y: Float,
    val z: Float,
)

/**
 * Screen position plus depth. z > 0 is on the half facing the viewer, and z decides both
 * visibility and fading.
 */
private data class ProjectedPoint(
    val offset: Offset,
    val z: Float,
)

/**
 * A city's position in degrees, in radians and as a unit vector. The vector field is what
 * projectPoint consumes.
 */
private data class CityNode(
    val name: String,
    val latitudeDegrees: Float,
    val longitudeDegrees: Float,
    val latitudeRadians: Float,
    val longitudeRadians: Float,
    val vector: Vec3,
)

/**
 * Indices into CityDefinitions, and so into cities. Both must be below that list's size.
 */
private data class ArcConnection(
    val fromIndex: Int,
    val toIndex: Int,
)

/**
 * One color set per theme. Colors passed to drawSpherePolyline keep their own alpha as a base,
 * while marker colors mostly have their alpha replaced through copy.
 */
private data class GlobePalette(
    val backgroundStart: Color,
    val backgroundEnd: Color,
    val globeCenter: Color,
    val globeEdge: Color,
    val globeRim: Color,
    val grid: Color,
    val arc: Color,
    val cityDot: Color,
    val cityGlow: Color,
    val cityRing: Color,
)

/**
 * Rings every 22.5° from pole to pole.
 */
private val LatitudeLines = listOf(-90f, -67.5f, -45f, -22.5f, 0f, 22.5f, 45f, 67.5f, 90f)
/**
 * 0°, 30°, …, 330°: twelve half meridians that together form six full great circles.
 */
private val LongitudeLines = List(12) { index -> index * 30f }

/**
 * Pairs of city indices joined by arcs; entries with 2 at either end are the ones emphasis
 * brightens. Order matters, because drawing looks up Connections[index] for greatCircles[index].
 */
private val Connections = listOf(
    ArcConnection(2, 5),
    ArcConnection(2, 3),
    ArcConnection(1, 9),
    ArcConnection(13, 6),
    ArcConnection(16, 6),
    ArcConnection(9, 6),
    ArcConnection(11, 2),
    ArcConnection(10, 2),
    ArcConnection(0, 9),
    ArcConnection(1, 11),
    ArcConnection(13, 2),
    ArcConnection(20, 2),
    ArcConnection(19, 6),
    ArcConnection(14, 2),
    ArcConnection(15, 2),
    ArcConnection(18, 6),
    ArcConnection(31, 5),
    ArcConnection(7, 9),
    ArcConnection(1, 5),
    ArcConnection(8, 9),
    ArcConnection(26, 2),
    ArcConnection(3, 5),
    ArcConnection(4, 5),
    ArcConnection(22, 2),
    ArcConnection(21, 9),
    ArcConnection(25, 5),
    ArcConnection(28, 5),
    ArcConnection(27, 9),
    ArcConnection(6, 9),
    ArcConnection(24, 2),
    ArcConnection(19, 2),
    ArcConnection(29, 5),
    ArcConnection(31, 9),
    ArcConnection(17, 9),
    ArcConnection(12, 9),
)

/**
 * Maps each name to (latitude, longitude) in degrees, with north and east positive. A city's
 * position in this list is its index.
 */
private val CityDefinitions = listOf(
    "StPetersburg" to (59.9343f to 30.3351f),
    "Moscow" to (55.7558f to 37.6173f),
    "Amsterdam" to (52.3676f to 4.9041f),
    "London" to (51.5074f to -0.1278f),
    "Paris" to (48.8566f to 2.3522f),
    "NewYork" to (40.7128f to -74.0060f),
    "LosAngeles" to (34.0522f to -118.2437f),
    "SaltLakeCity" to (40.7608f to -111.8910f),
    "Honolulu" to (21.3069f to -157.8583f),
    "Tokyo" to (35.6762f to 139.6503f),
    "Seoul" to (37.5665f to 126.9780f),
    "HongKong" to (22.3193f to 114.1694f),
    "Beijing" to (39.9042f to 116.4074f),
    "Singapore" to (1.3521f to 103.8198f),
    "Bangkok" to (13.7563f to 100.5018f),
    "Jakarta" to (-6.2088f to 106.8456f),
    "Sydney" to (-33.8688f to 151.2093f),
    "Melbourne" to (-37.8136f to 144.9631f),
    "Auckland" to (-36.8509f to 174.7645f),
    "Delhi" to (28.6139f to 77.2090f),
    "Mumbai" to (19.0760f to 72.8777f),
    "Dubai" to (25.2048f to 55.2708f),
    "Istanbul" to (41.0082f to 28.9784f),
    "Johannesburg" to (-26.2041f to 28.0473f),
    "CapeTown" to (-33.9249f to 18.4241f),
    "SaoPaulo" to (-23.5558f to -46.6396f),
    "Ulaanbaatar" to (47.8864f to 106.9057f),
    "SanFrancisco" to (37.7749f to -122.4194f),
    "Toronto" to (43.6532f to -79.3832f),
    "MexicoCity" to (19.4326f to -99.1332f),
    "Lima" to (-12.0464f to -77.0428f),
    "Taipei" to (25.0330f to 121.5654f),
)

/**
 * Used when darkTheme is true. The grid and arc colors carry low alphas that drawSpherePolyline
 * scales down further.
 */
private val DarkPalette = GlobePalette(
    backgroundStart = Color(0xFF060C18),
    backgroundEnd = Color(0xFF0A1020),
    globeCenter = Color(0xFF0D1830),
    globeEdge = Color(0xFF050C18),
    globeRim = Color(0x801A3050),
    grid = Color(0x1400BFFF),
    arc = Color(0xFF64C8E6).copy(alpha = 0.07f),
    cityDot = Color(0xFF00BFFF),
    cityGlow = Color(0xFF00BFFF).copy(alpha = 0.3f),
    cityRing = Color(0xFF00BFFF).copy(alpha = 0.55f)
)

/**
 * Used when darkTheme is false, with the same roles as the dark set.
 */
private val LightPalette = GlobePalette(
    backgroundStart = Color(0xFFE8F0F8),
    backgroundEnd = Color(0xFFD0DCE8),
    globeCenter = Color(0xFFCCDCEC),
    globeEdge = Color(0xFFB8CCE0),
    globeRim = Color(0x80387090),
    grid = Color(0x122080B0),
    arc = Color(0xFF2080B0).copy(alpha = 0.1f),
    cityDot = Color(0xFF0080C0),
    cityGlow = Color(0xFF0080C0).copy(alpha = 0.24f),
    cityRing = Color(0xFF0080C0).copy(alpha = 0.5f)
)

// Ray casting test; polygon points are (latitude, longitude) pairs.
private fun pointInPolygon(lat: Float, lon: Float, poly: List<Pair<Float, Float>>): Boolean {
    // inside flips each time a polygon edge crosses the point's meridian north of the point. An
    // odd count of crossings means the point is inside.
    var inside = false
    // j trails i by one and starts at the last vertex, so the first edge examined closes the ring.
    var j = poly.lastIndex
    for (i in poly.indices) {
        val (yi, xi) = poly[i]
        val (yj, xj) = poly[j]
        // The first test picks edges that straddle the longitude, which also keeps xj - xi nonzero
        // in the division. The second test compares the point's latitude with the edge's latitude
        // at that longitude. Every polygon here repeats its first vertex at the end, so the
        // closing edge has zero length and this test skips it.
        if (((xi > lon) != (xj > lon)) &&
            (lat < (yj - yi) * (lon - xi) / (xj - xi) + yi)) {
            inside = !inside
        }
        j = i
    }
    return inside
}

/**
 * True if the point lies inside any of the nine polygons; || stops at the first hit. The test
 * works in flat latitude/longitude, so each ring is treated as a plane polygon with no wrap at
 * ±180°.
 */
private fun isLand(lat: Float, lon: Float): Boolean {
    return pointInPolygon(lat, lon, EURASIA) ||
           pointInPolygon(lat, lon, AFRICA) ||
           pointInPolygon(lat, lon, NORTH_AMERICA) ||
           pointInPolygon(lat, lon, SOUTH_AMERICA) ||
           pointInPolygon(lat, lon, AUSTRALIA) ||
           pointInPolygon(lat, lon, ARABIA) ||
           pointInPolygon(lat, lon, GREENLAND) ||
           pointInPolygon(lat, lon, NEW_ZEALAND_SOUTH) ||
           pointInPolygon(lat, lon, BORNEO)
}

/**
 * Each polygon lists (latitude, longitude) vertices in degrees, matching the (yi, xi) order read
 * in pointInPolygon, with the first pair repeated at the end.
 */
private val EURASIA = listOf(
    37.07f to -8.74f,
    44.42f to 8.77f,
    37.94f to 16.06f,
    40.22f to 18.46f,
    45.77f to 13.63f,
    36.45f to 23.16f,
    47.21f to 31.76f,
    47.27f to 39.20f,
    45.15f to 36.63f,
    41.42f to 41.41f,
    39.87f to 26.15f,
    36.81f to 36.18f,
    29.35f to 34.95f,
    32.12f to 39.15f,
    25.58f to 66.43f,
    22.23f to 72.81f,
    8.08f to 77.52f,
    23.59f to 90.60f,
    1.36f to 104.18f,
    13.35f to 100.02f,
    8.63f to 105.11f,
    12.60f to 109.44f,
    21.00f to 106.68f,
    25.39f to 119.62f,
    37.40f to 122.67f,
    39.13f to 117.78f,
    40.97f to 121.83f,
    35.18f to 129.21f,
    39.78f to 127.57f,
    52.18f to 141.49f,
    54.94f to 135.26f,
    62.49f to 165.40f,
    56.70f to 155.98f,
    50.97f to 156.75f,
    60.03f to 163.74f,
    62.32f to 179.12f,
    64.68f to 174.55f,
    65.08f to 176.88f,
    64.60f to 178.52f,
    65.07f to 180.00f,
    68.98f to 180.00f,
    72.78f to 105.14f,
    75.86f to 113.87f,
    77.73f to 104.18f,
    73.57f to 80.58f,
    70.09f to 83.08f,
    72.81f to 74.79f,
    69.20f to 73.78f,
    67.59f to 78.92f,
    66.25f to 72.07f,
    66.79f to 69.01f,
    68.48f to 73.59f,
    72.90f to 71.62f,
    71.08f to 66.64f,
    68.35f to 68.50f,
    68.67f to 43.33f,
    63.81f to 37.44f,
    67.16f to 31.90f,
    67.71f to 40.97f,
    71.00f to 24.66f,
    59.23f to 5.13f,
    55.40f to 14.17f,
    65.86f to 22.40f,
    65.01f to 25.37f,
    60.60f to 21.44f,
    59.90f to 30.16f,
    53.64f to 14.58f,
    54.47f to 9.87f,
    57.11f to 8.62f,
    53.55f to 9.78f,
    48.54f to -4.72f,
    45.00f to -0.55f,
    43.17f to -9.18f,
    37.07f to -8.74f
)

/**
 * Closed ring in the same (latitude, longitude) order; its first and last pairs are equal.
 */
private val AFRICA = listOf(
    6.60f to 3.72f,
    4.29f to 6.08f,
    4.92f to 8.25f,
    4.06f to 9.69f,
    0.55f to 9.32f,
    0.19f to 10.00f,
    -0.59f to 8.70f,
    -5.81f to 12.24f,
    -5.86f to 13.07f,
    -6.12f to 12.28f,
    -11.05f to 13.85f,
    -15.83f to 11.75f,
    -18.00f to 11.78f,
    -22.45f to 14.46f,
    -26.32f to 14.97f,
    -31.74f to 18.21f,
    -34.19f to 18.35f,
    -34.79f to 20.02f,
    -33.05f to 27.86f,
    -28.50f to 32.38f,
    -25.64f to 32.79f,
    -24.17f to 35.44f,
    -19.70f to 34.65f,
    -16.44f to 39.84f,
    -14.79f to 40.84f,
    -10.66f to 40.61f,
    -6.07f to 38.80f,
    -4.67f to 39.23f,
    -2.63f to 40.28f,
    4.50f to 47.98f,
    10.39f to 51.38f,
    11.83f to 51.25f,
    10.44f to 44.94f,
    11.50f to 42.54f,
    12.37f to 43.35f,
    15.53f to 39.51f,
    29.53f to 32.40f,
    29.97f to 32.57f,
    27.76f to 34.22f,
    29.48f to 34.90f,
    31.32f to 34.20f,
    30.83f to 29.07f,
    32.94f to 21.64f,
    30.29f to 18.94f,
    33.73f to 10.31f,
    36.87f to 11.13f,
    37.34f to 9.69f,
    36.52f to 1.26f,
    35.09f to -1.91f,
    35.93f to -5.40f,
    32.57f to -9.25f,
    29.81f to -9.85f,
    27.91f to -12.95f,
    23.84f to -15.90f,
    20.86f to -17.10f,
    20.23f to -16.21f,
    17.55f to -16.08f,
    14.76f to -17.54f,
    13.35f to -16.44f,
    13.47f to -15.43f,
    13.27f to -16.41f,
    13.43f to -16.75f,
    12.47f to -16.78f,
    11.97f to -15.08f,
    11.22f to -15.39f,
    7.39f to -12.49f,
    5.05f to -9.13f,
    4.35f to -7.54f,
    5.21f to -5.28f,
    6.60f to 3.72f
)

/**
 * Closed ring. Its longitudes are all negative, so it lies entirely on the western side of the
 * seam.
 */
private val NORTH_AMERICA = listOf(
    49.40f to -122.88f,
    40.25f to -124.32f,
    24.54f to -111.80f,
    23.21f to -109.46f,
    31.90f to -114.93f,
    22.63f to -105.79f,
    19.31f to -104.94f,
    13.35f to -87.49f,
    7.22f to -80.85f,
    8.66f to -77.37f,
    9.60f to -79.58f,
    9.03f to -82.24f,
    15.82f to -84.26f,
    15.89f to -88.89f,
    21.42f to -86.82f,
    18.75f to -95.82f,
    27.46f to -97.77f,
    30.49f to -86.26f,
    25.23f to -80.48f,
    31.13f to -81.46f,
    35.82f to -75.53f,
    36.91f to -76.00f,
    37.33f to -77.25f,
    38.89f to -77.03f,
    39.51f to -75.87f,
    37.15f to -75.93f,
    44.57f to -68.76f,
    45.29f to -61.03f,
    49.27f to -65.52f,
    45.53f to -74.32f,
    50.21f to -66.50f,
    52.19f to -55.67f,
    53.27f to -60.33f,
    53.65f to -60.40f,
    54.59f to -57.40f,
    60.27f to -64.50f,
    57.90f to -69.04f,
    61.01f to -69.47f,
    62.47f to -73.71f,
    62.28f to -78.13f,
    56.50f to -76.53f,
    54.67f to -79.71f,
    50.76f to -79.35f,
    52.22f to -81.83f,
    55.07f to -82.39f,
    56.92f to -92.80f,
    60.50f to -94.76f,
    63.30f to -90.71f,
    64.15f to -93.70f,
    64.18f to -88.11f,
    65.95f to -91.43f,
    68.74f to -81.25f,
    69.85f to -85.51f,
    67.18f to -87.36f,
    71.99f to -94.61f,
    70.21f to -96.55f,
    68.62f to -93.45f,
    66.62f to -95.79f,
    71.41f to -156.47f,
    68.36f to -166.79f,
    66.42f to -160.23f,
    65.66f to -168.09f,
    64.80f to -160.89f,
    61.65f to -166.17f,
    60.68f to -161.95f,
    58.64f to -162.14f,
    59.13f to -156.81f,
    57.51f to -157.46f,
    54.84f to -163.34f,
    56.08f to -158.48f,
    61.50f to -149.43f,
    59.27f to -151.95f,
    59.99f to -148.43f,
    61.22f to -147.75f,
    59.42f to -135.36f,
    49.40f to -122.88f
)

/**
 * Closed ring spanning both sides of the equator, so its latitudes include positive and negative
 * values.
 */
private val SOUTH_AMERICA = listOf(
    -18.28f to -70.49f,
    -32.66f to -71.45f,
    -40.97f to -73.98f,
    -41.50f to -72.32f,
    -44.59f to -72.68f,
    -46.77f to -75.71f,
    -48.15f to -73.39f,
    -48.00f to -74.58f,
    -50.94f to -73.81f,
    -50.68f to -75.09f,
    -52.26f to -72.52f,
    -52.64f to -74.01f,
    -52.61f to -71.51f,
    -53.24f to -73.05f,
    -52.81f to -71.23f,
    -53.35f to -72.41f,
    -53.88f to -71.30f,
    -52.31f to -68.39f,
    -50.00f to -68.98f,
    -47.94f to -65.81f,
    -46.05f to -67.60f,
    -42.70f to -63.62f,
    -40.81f to -65.07f,
    -40.89f to -62.40f,
    -38.80f to -62.33f,
    -36.96f to -56.73f,
    -34.30f to -58.53f,
    -32.47f to -58.20f,
    -34.48f to -57.83f,
    -34.67f to -54.17f,
    -28.58f to -48.80f,
    -25.37f to -48.73f,
    -22.00f to -41.00f,
    -12.79f to -38.85f,
    -8.41f to -34.97f,
    -5.57f to -35.24f,
    -2.86f to -39.96f,
    -3.20f to -44.72f,
    -1.75f to -44.65f,
    -0.65f to -47.27f,
    -2.66f to -49.64f,
    -0.94f to -50.89f,
    -1.55f to -52.66f,
    1.16f to -49.90f,
    4.22f to -51.33f,
    2.25f to -54.52f,
    5.81f to -54.05f,
    6.39f to -58.67f,
    10.06f to -62.74f,
    10.53f to -62.91f,
    10.74f to -61.88f,
    10.49f to -68.14f,
    12.18f to -70.00f,
    9.07f to -71.69f,
    12.42f to -71.71f,
    8.57f to -77.45f,
    3.91f to -77.08f,
    0.78f to -80.09f,
    -2.19f to -80.96f,
    -2.58f to -79.73f,
    -4.67f to -81.34f,
    -14.63f to -75.93f,
    -18.28f to -70.49f
)

/**
 * Closed ring with only southern latitudes and eastern longitudes.
 */
private val AUSTRALIA = listOf(
    -10.71f to 142.46f,
    -16.46f to 141.29f,
    -17.70f to 140.04f,
    -14.92f to 135.45f,
    -12.24f to 136.90f,
    -11.18f to 131.96f,
    -12.12f to 132.71f,
    -12.43f to 130.62f,
    -15.14f to 129.63f,
    -15.33f to 128.07f,
    -14.03f to 127.46f,
    -13.98f to 126.05f,
    -15.49f to 124.44f,
    -16.40f to 124.77f,
    -16.22f to 123.61f,
    -17.52f to 123.56f,
    -16.44f to 122.97f,
    -17.14f to 122.26f,
    -19.60f to 121.00f,
    -20.65f to 116.71f,
    -22.48f to 114.14f,
    -21.88f to 114.02f,
    -24.44f to 113.42f,
    -26.29f to 114.22f,
    -25.60f to 113.45f,
    -26.50f to 113.84f,
    -26.18f to 113.18f,
    -31.69f to 115.70f,
    -34.26f to 115.01f,
    -35.05f to 117.86f,
    -31.50f to 131.14f,
    -32.55f to 134.23f,
    -34.94f to 135.65f,
    -32.58f to 137.78f,
    -33.58f to 137.93f,
    -35.24f to 136.88f,
    -35.14f to 137.69f,
    -34.17f to 138.09f,
    -35.61f to 138.18f,
    -35.38f to 139.28f,
    -37.25f to 139.78f,
    -38.36f to 141.42f,
    -38.82f to 143.54f,
    -37.90f to 144.89f,
    -39.15f to 146.40f,
    -37.53f to 149.93f,
    -31.43f to 152.94f,
    -25.96f to 153.16f,
    -20.29f to 148.76f,
    -18.98f to 146.38f,
    -14.94f to 145.29f,
    -14.35f to 143.76f,
    -10.71f to 142.46f
)

/**
 * Shares vertices with EURASIA. Overlaps between polygons are harmless, because isLand only asks
 * whether any polygon contains the point.
 */
private val ARABIA = listOf(
    16.47f to 52.58f,
    17.04f to 55.06f,
    17.84f to 55.48f,
    17.99f to 56.38f,
    18.75f to 56.83f,
    19.02f to 57.81f,
    20.24f to 57.86f,
    20.59f to 58.17f,
    20.41f to 58.47f,
    22.22f to 59.80f,
    23.52f to 58.77f,
    23.92f to 57.22f,
    24.47f to 56.64f,
    26.35f to 56.41f,
    24.28f to 54.40f,
    23.99f to 51.91f,
    24.34f to 51.31f,
    25.90f to 51.54f,
    25.98f to 51.00f,
    24.79f to 50.80f,
    25.96f to 50.08f,
    26.66f to 50.15f,
    27.72f to 48.80f,
    29.36f to 48.05f,
    29.39f to 47.72f,
    29.57f to 48.14f,
    29.98f to 47.98f,
    30.00f to 47.15f,
    29.10f to 46.53f,
    29.19f to 44.72f,
    31.08f to 42.07f,
    32.12f to 39.15f,
    31.49f to 36.96f,
    30.50f to 37.98f,
    30.00f to 37.47f,
    29.20f to 36.07f,
    29.35f to 34.95f,
    28.06f to 34.62f,
    28.03f to 35.18f,
    24.29f to 37.54f,
    23.71f to 38.46f,
    22.59f to 39.06f,
    20.97f to 39.28f,
    19.76f to 40.76f,
    16.74f to 42.70f,
    15.23f to 42.66f,
    12.70f to 43.49f,
    12.82f to 45.04f,
    13.34f to 45.66f,
    14.05f to 48.67f,
    14.64f to 49.35f,
    15.66f to 52.22f,
    16.47f to 52.58f
)

/**
 * Closed ring reaching the highest latitudes here, above 83°. Land-grid rows stop at about 84.5°,
 * so its northern tip is sampled only up to there.
 */
private val GREENLAND = listOf(
    83.41f to -27.69f,
    81.92f to -60.43f,
    80.28f to -67.19f,
    80.10f to -64.18f,
    79.17f to -65.83f,
    78.19f to -72.82f,
    77.52f to -66.27f,
    77.07f to -71.15f,
    76.09f to -68.32f,
    75.69f to -58.52f,
    72.87f to -54.74f,
    71.55f to -55.59f,
    71.68f to -51.78f,
    71.31f to -53.12f,
    70.40f to -50.68f,
    70.70f to -54.53f,
    69.17f to -50.30f,
    67.55f to -53.74f,
    67.53f to -50.61f,
    67.42f to -53.80f,
    66.88f to -52.39f,
    66.15f to -53.61f,
    66.88f to -51.23f,
    66.05f to -53.39f,
    65.78f to -51.09f,
    65.33f to -52.54f,
    64.22f to -51.92f,
    64.70f to -50.12f,
    64.21f to -51.71f,
    64.21f to -50.26f,
    64.01f to -51.55f,
    62.47f to -50.32f,
    59.82f to -43.91f,
    65.56f to -40.17f,
    70.11f to -22.21f,
    70.44f to -29.07f,
    71.27f to -25.67f,
    71.63f to -27.09f,
    71.57f to -25.89f,
    71.22f to -24.56f,
    70.45f to -23.33f,
    70.53f to -21.52f,
    72.72f to -26.66f,
    73.04f to -24.63f,
    72.12f to -22.29f,
    72.92f to -22.04f,
    73.41f to -24.13f,
    73.14f to -27.56f,
    74.34f to -19.27f,
    75.12f to -22.23f,
    76.12f to -19.86f,
    76.68f to -22.61f,
    76.92f to -18.34f,
    77.71f to -21.73f,
    79.18f to -18.99f,
    80.01f to -20.15f,
    81.48f to -11.43f,
    80.78f to -23.12f,
    81.93f to -21.13f,
    82.05f to -29.89f,
    82.60f to -21.52f,
    82.98f to -32.03f,
    83.09f to -31.99f,
    83.26f to -25.80f,
    83.41f to -27.69f
)

/**
 * Densely spaced vertices over a small area, so only a few 1.5° land-grid points can fall inside
 * this ring.
 */
private val NEW_ZEALAND_SOUTH = listOf(
    -41.28f to 173.12f,
    -40.85f to 172.99f,
    -40.67f to 172.70f,
    -40.52f to 172.94f,
    -40.50f to 172.71f,
    -40.62f to 172.47f,
    -40.95f to 172.14f,
    -41.54f to 171.95f,
    -41.79f to 171.49f,
    -42.86f to 171.04f,
    -42.72f to 170.97f,
    -43.03f to 170.74f,
    -43.11f to 170.30f,
    -43.18f to 170.40f,
    -43.78f to 169.17f,
    -43.91f to 169.18f,
    -44.08f to 168.37f,
    -44.50f to 167.86f,
    -44.66f to 167.91f,
    -44.60f to 167.79f,
    -44.77f to 167.48f,
    -44.96f to 167.47f,
    -44.83f to 167.41f,
    -45.00f to 167.17f,
    -45.08f to 167.26f,
    -45.12f to 167.03f,
    -45.29f to 167.23f,
    -45.41f to 167.16f,
    -45.31f to 166.87f,
    -45.54f to 166.73f,
    -45.53f to 166.99f,
    -45.65f to 166.80f,
    -45.71f to 167.00f,
    -45.81f to 166.51f,
    -45.96f to 166.49f,
    -45.96f to 166.92f,
    -46.13f to 166.71f,
    -46.23f to 166.83f,
    -46.15f to 167.54f,
    -46.37f to 167.84f,
    -46.36f to 168.19f,
    -46.61f to 168.38f,
    -46.63f to 169.10f,
    -46.55f to 169.69f,
    -45.99f to 170.34f,
    -45.87f to 170.78f,
    -45.68f to 170.70f,
    -45.04f to 171.11f,
    -44.91f to 171.00f,
    -44.91f to 171.15f,
    -44.26f to 171.24f,
    -43.90f to 172.18f,
    -43.70f to 172.04f,
    -43.87f to 172.30f,
    -43.73f to 172.48f,
    -43.84f to 172.50f,
    -43.84f to 173.09f,
    -43.68f to 173.07f,
    -43.46f to 172.53f,
    -43.35f to 172.73f,
    -43.27f to 172.62f,
    -42.98f to 173.22f,
    -42.05f to 174.00f,
    -41.08f to 174.00f,
    -41.27f to 173.80f,
    -40.92f to 174.00f,
    -41.28f to 173.12f
)

/**
 * Closed ring straddling the equator, small enough that the 1.5° land grid places only a modest
 * number of dots in it.
 */
private val BORNEO = listOf(
    4.34f to 117.70f,
    4.41f to 118.59f,
    4.99f to 118.26f,
    5.37f to 119.26f,
    5.71f to 117.97f,
    6.05f to 118.00f,
    5.88f to 117.50f,
    6.47f to 117.65f,
    6.97f to 117.13f,
    6.61f to 116.79f,
    6.99f to 116.78f,
    5.41f to 115.42f,
    4.97f to 115.43f,
    4.58f to 114.01f,
    3.16f to 112.99f,
    2.74f to 111.51f,
    1.40f to 111.22f,
    1.92f to 109.38f,
    0.36f to 108.94f,
    -0.81f to 109.26f,
    -1.27f to 109.98f,
    -2.97f to 110.26f,
    -2.89f to 111.69f,
    -3.55f to 111.86f,
    -2.93f to 113.03f,
    -3.46f to 113.71f,
    -3.24f to 114.34f,
    -4.17f to 114.69f,
    -3.60f to 115.96f,
    -2.41f to 116.55f,
    -1.78f to 116.28f,
    -1.04f to 116.74f,
    -0.77f to 117.56f,
    1.10f to 117.91f,
    0.98f to 118.98f,
    2.03f to 117.79f,
    2.32f to 118.07f,
    3.62f to 117.06f,
    3.64f to 117.71f,
    4.34f to 117.70f
)
