package com.example.edulearn.data

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Walidacja realnej aktywności śladu litery. Ślad przechodzi, gdy spełnia jednocześnie:
 *
 *  1. **Spatial spread** — rysunek obejmuje ≥ 45% szerokości i ≥ 55% wysokości płótna.
 *  2. **6×6 grid coverage** — płótno podzielone na 36 komórek, z co najmniej 14 dotkniętych.
 *     Punkty poza płótnem są przypisywane do skrajnych komórek.
 *
 * Warunkiem wstępnym jest **gęstość próbek** — ≥ 30 rzeczywistych punktów (nienull) oraz
 * niezerowy rozmiar płótna; w przeciwnym razie wynik jest od razu negatywny.
 */
object TraceIntegrity {

    data class Result(
        val passed: Boolean,
        val spansEnough: Boolean,
        val coverageOk: Boolean,
        val pointCount: Int = 0,
        val cellsTouched: Int = 0
    )

    const val MIN_X_SPAN_RATIO = 0.45f
    const val MIN_Y_SPAN_RATIO = 0.55f
    const val GRID_SIDE = 6                       // 6×6 = 36 komórek
    const val MIN_GRID_CELLS = 14                 // ≥ 39% siatki (14/36 ≈ 39%)
    const val MIN_POINTS = 30

    fun evaluate(points: List<Offset?>, canvasSize: Size): Result {
        val real = points.filterNotNull()
        // Checking the size first keeps minOf/maxOf away from an empty list, which would throw,
        // and prevents division by a zero canvas size.
        if (real.size < MIN_POINTS || canvasSize.width <= 0f || canvasSize.height <= 0f) {
            return Result(false, false, false, real.size, 0)
        }
        val minX = real.minOf { it.x }
        val maxX = real.maxOf { it.x }
        val minY = real.minOf { it.y }
        val maxY = real.maxOf { it.y }
        // This measures the bounding box, not the stroke length: points from x=50 to x=250 on a
        // 400-wide canvas give 0.5, which passes.
        val kx = (maxX - minX) / canvasSize.width
        val ky = (maxY - minY) / canvasSize.height
        val spansOk = kx >= MIN_X_SPAN_RATIO && ky >= MIN_Y_SPAN_RATIO

        val grid = BooleanArray(GRID_SIDE * GRID_SIDE)
        for (o in real) {
            // Capping at 0.999 keeps the index at most 5 (0.999·6 = 5.994), so a point at or past
            // the right or bottom edge stays in the last cell.
            val gx = ((o.x / canvasSize.width).coerceIn(0f, 0.999f) * GRID_SIDE).toInt()
            val gy = ((o.y / canvasSize.height).coerceIn(0f, 0.999f) * GRID_SIDE).toInt()
            grid[gy * GRID_SIDE + gx] = true
        }
        val cellsTouched = grid.count { it }
        val coverageOk = cellsTouched >= MIN_GRID_CELLS

        return Result(spansOk && coverageOk, spansOk, coverageOk, real.size, cellsTouched)
    }
}
