/*
 * Draws photo watermarks onto an Android Canvas: one text template chosen by OverlayData.template,
 * an optional logo, and a rotated vertical ID stamp. Callers either draw straight onto a canvas
 * through draw, or get offscreen bitmaps from renderBadgeBitmap (text only) and renderLogoBitmap
 * (logo only) to composite separately. Every layout is sized from scale = min(width, height), so
 * proportions stay the same at any canvas size. The object keeps two single-entry bitmap caches,
 * the last scaled logo and the last badge, shared by every caller, and clearLogoCache recycles
 * both.
 */
package com.example.staffcamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.min

object WatermarkDrawer {

    /**
     * Everything one watermark needs. Text fields are drawn as given except dateText, which some
     * templates parse as dd/MM/yyyy. logoSize is a fraction of the reference dimension and is
     * capped per caller; logoAlpha is a 0..1 factor turned into a 0..255 paint alpha. The logo
     * fields are read only when useLogo is true and logoBitmap is non-null.
     */
    data class OverlayData(
        val timeText: String,
        val dateText: String,
        val address: String,
        val extraLine: String = "",
        val coordinates: String = "",
        val useLogo: Boolean = false,
        val logoBitmap: Bitmap? = null,
        val logoSize: Float = 0.18f,
        val logoAlpha: Float = 0.85f,
        val template: WatermarkTemplate = WatermarkTemplate.STAFF_FULL,
        val position: WatermarkPosition = WatermarkPosition.BOTTOM_LEFT
    )

    /**
     * One cached scaled logo, shared by renderLogoBitmap and drawLogo. Each of them recycles it
     * when its key changes, so callers that alternate between two logo widths rescale on every
     * call.
     */
    private var cachedScaledLogo: Bitmap? = null
    /**
     * Packs the logo's identity hash into the high 32 bits and the scaled width into the low 32; 0
     * together with a null cachedScaledLogo means nothing is cached.
     */
    private var cachedLogoKey: Long = 0

    /**
     * Recycles both cached bitmaps and resets their keys. A badge that renderBadgeBitmap handed
     * out earlier is that cached bitmap, so it must no longer be drawn after this call.
     */
    fun clearLogoCache() {
        cachedScaledLogo?.recycle()
        cachedScaledLogo = null
        cachedLogoKey = 0
        cachedBadgeBitmap?.recycle()
        cachedBadgeBitmap = null
        cachedBadgeKey = null
    }

    /**
     * The last bitmap returned by renderBadgeBitmap. The cache owns it and recycles it as soon as
     * a call with a different key arrives.
     */
    private var cachedBadgeBitmap: Bitmap? = null
    private var cachedBadgeKey: String? = null

    /**
     * Render the watermark **without** the logo photo as a transparent bitmap.
     * The badge is cached by its content.
     */
    fun renderBadgeBitmap(
        refPx: Int,
        data: OverlayData,
        globalAlpha: Float
    ): Bitmap {
        // Floors the reference size at 480 px so small previews still get legible text. The badge
        // is 92% by 20% of that: refPx 1080 gives 993 x 216, and refPx 300 gives ref 480 and 441 x
        // 96.
        val ref = refPx.coerceAtLeast(480).toFloat()
        val width = (ref * 0.92f).toInt().coerceAtLeast(1)
        val height = (ref * 0.20f).toInt().coerceAtLeast(1)

        // Covers every input that changes the pixels: size, template, position, all text fields
        // and the alpha. The logo fields are left out because the badge is drawn with useLogo
        // forced off.
        val key = buildString {
            append(width).append('x').append(height).append('|')
            append(data.template.storageValue).append('|')
            append(data.position.storageValue).append('|')
            append(data.timeText).append('|')
            append(data.dateText).append('|')
            append(data.address).append('|')
            append(data.coordinates).append('|')
            append(data.extraLine).append('|')
            append(globalAlpha)
        }

        // The isRecycled check also catches a cached badge that was recycled somewhere else, so a
        // dead bitmap is never handed back.
        if (cachedBadgeBitmap != null && !cachedBadgeBitmap!!.isRecycled && cachedBadgeKey == key) {
            return cachedBadgeBitmap!!
        }
        // The old badge is recycled before its replacement exists, so a caller still holding the
        // previous return value loses it here.
        cachedBadgeBitmap?.recycle()

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The copy turns the logo off, so the badge holds only template text and the ID stamp; the
        // logo comes from renderLogoBitmap.
        draw(canvas, width.toFloat(), height.toFloat(), data.copy(useLogo = false), globalAlpha)
        cachedBadgeBitmap = bitmap
        cachedBadgeKey = key
        return bitmap
    }

    fun renderLogoBitmap(
        refPx: Int,
        logo: Bitmap,
        logoSize: Float,
        logoAlpha: Float
    ): Bitmap {
        val ref = refPx.coerceAtLeast(480).toFloat()
        // Logo width is logoSize x ref, clamped to between 1 px and 20% of ref. Height keeps the
        // source aspect ratio.
        val logoWidth = (ref * logoSize).toInt()
            .coerceIn(1, (ref * 0.20f).toInt().coerceAtLeast(1))
        val logoHeight = (logo.height * (logoWidth.toFloat() / logo.width))
            .toInt()
            .coerceAtLeast(1)
        // Padding of 4% of ref, at least 4 px, on every side. Example: ref 1080, logoSize 0.18 and
        // a 400 x 200 logo give width 194, height 97, pad 43, and a 280 x 183 bitmap.
        val pad = (ref * 0.04f).toInt().coerceAtLeast(4)
        val bitmap = Bitmap.createBitmap(
            logoWidth + pad * 2,
            logoHeight + pad * 2,
            Bitmap.Config.ARGB_8888
        )

        // Identical logo instance and target width mean the cached scaled copy can be reused. The
        // output bitmap above is still allocated fresh on every call.
        val key = (System.identityHashCode(logo).toLong() shl 32) or logoWidth.toLong()
        val scaled = if (key == cachedLogoKey && cachedScaledLogo != null) {
            cachedScaledLogo!!
        } else {
            cachedScaledLogo?.recycle()
            // At its own size an immutable logo comes back as itself; the cache keeps a copy, since
            // it recycles what it holds.
            Bitmap.createScaledBitmap(logo, logoWidth, logoHeight, true).let { if (it === logo) it.copy(Bitmap.Config.ARGB_8888, false) else it }.also {
                cachedScaledLogo = it
                cachedLogoKey = key
            }
        }

        // The returned bitmap is new on each call and belongs to the caller. The scaled logo
        // painted into it stays owned by the cache.
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(scaled, pad.toFloat(), pad.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // logoAlpha 0.85 gives paint alpha 216; values outside 0..1 are clamped to 0 or 255.
            alpha = (logoAlpha * 255).toInt().coerceIn(0, 255)
        })
        return bitmap
    }

    fun draw(
        canvas: Canvas,
        width: Int,
        height: Int,
        data: OverlayData,
        globalAlpha: Float = 1f
    ) {
        // Int-size convenience overload that forwards to the Float version.
        draw(canvas, width.toFloat(), height.toFloat(), data, globalAlpha)
    }

    fun draw(
        canvas: Canvas,
        width: Float,
        height: Float,
        data: OverlayData,
        globalAlpha: Float = 1f
    ) {
        // At full opacity the content is drawn directly, which skips allocating an offscreen
        // layer.
        if (globalAlpha >= 0.999f) {
            drawContent(canvas, width, height, data)
            return
        }
        // Example: globalAlpha 0.5 gives alpha 127.
        val alpha = (globalAlpha * 255).toInt().coerceIn(0, 255)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.alpha = alpha }
        // Draws into an offscreen layer that is composited once with the layer alpha. Overlapping
        // text, shadows and panels therefore fade together instead of each being blended
        // separately.
        val save = canvas.saveLayer(0f, 0f, width, height, paint)
        drawContent(canvas, width, height, data)
        // Restores by the saved count, so any unbalanced saves inside the content are popped as
        // well.
        canvas.restoreToCount(save)
    }

    private fun drawContent(
        canvas: Canvas,
        width: Float,
        height: Float,
        data: OverlayData
    ) {
        // The logo is drawn first, so template text and panels paint over it where they overlap.
        if (data.useLogo && data.logoBitmap != null) {
            // The logo goes to the top-right corner only for TOP_LEFT text, so it sits opposite
            // the text. For every other position it is drawn top-left.
            val atRight = data.position == WatermarkPosition.TOP_LEFT
            drawLogo(canvas, width, height, data.logoBitmap, data.logoSize, data.logoAlpha, atRight)
        }
        // Each template lays out and positions itself and then draws the vertical ID stamp.
        when (data.template) {
            WatermarkTemplate.STAFF_FULL -> drawStaffFull(canvas, width, height, data)
            WatermarkTemplate.MINIMAL_COMPACT -> drawMinimalCompact(canvas, width, height, data)
            WatermarkTemplate.CONSTRUCTION -> drawConstruction(canvas, width, height, data)
            WatermarkTemplate.WORK_REPORT -> drawWorkReport(canvas, width, height, data)
        }
    }

    // Standard (Staff Full)
    private fun drawStaffFull(canvas: Canvas, width: Float, height: Float, data: OverlayData) {
        // All sizes below are fractions of the shorter canvas side. On a 993 x 216 badge, scale is
        // 216 and margin is about 7.6 px.
        val scale = min(width, height)
        val margin = scale * 0.035f
        // The two TOP_* positions anchor to the top edge and every other position to the bottom.
        // The *_RIGHT positions are right-aligned.
        val isTopSide = data.position == WatermarkPosition.TOP_LEFT || data.position == WatermarkPosition.TOP_RIGHT
        val isAtRight = data.position == WatermarkPosition.BOTTOM_RIGHT || data.position == WatermarkPosition.TOP_RIGHT

        val timePaint = textPaint(Color.WHITE, scale * 0.082f, bold = true).apply {
            setShadowLayer(scale * 0.008f, scale * 0.003f, scale * 0.003f, COLOR_SHADOW)
        }
        val datePaint = textPaint(Color.WHITE, scale * 0.030f, bold = true).apply {
            setShadowLayer(scale * 0.006f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val weekdayPaint = textPaint(COLOR_TEXT_SUBTLE, scale * 0.032f).apply {
            setShadowLayer(scale * 0.006f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val addressPaint = textPaint(COLOR_TEXT_SUBTLE, scale * 0.018f, bold = true).apply {
            setShadowLayer(scale * 0.006f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val extraPaint = textPaint(COLOR_TEXT_SUBTLE, scale * 0.020f, bold = true).apply {
            setShadowLayer(scale * 0.006f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_ACCENT
        }

        // A blank time still draws a placeholder, so the bar and date column keep their place.
        val time = data.timeText.ifBlank { "--:--" }
        // Both helpers fall back when the date does not parse: the date line shows the raw text
        // and the weekday line is empty.
        val dateVn = formatVietnameseDate(data.dateText)
        val weekdayVn = formatVietnameseWeekday(data.dateText)
        val timeTextWidth = timePaint.measureText(time)
        val barWidth = (scale * 0.0055f).coerceAtLeast(3f)
        val timeMetricsHeight = lineHeight(timePaint)
        
        // timeY is the top of the time glyphs, not a baseline. At the bottom, the whole line
        // height is lifted above the margin.
        val timeY = if (isTopSide) margin + scale * 0.05f else height - margin - timeMetricsHeight
        val timeX = if (isAtRight) {
            // For right alignment, room is reserved for the time, the bar and a 0.28-scale date
            // column, so that column ends near the right margin.
            width - margin - (timeTextWidth + barWidth + scale * 0.28f)
        } else {
            margin
        }
        // The ascent is negative, so subtracting it moves the baseline down until the glyph tops
        // sit at timeY.
        val timeBaseline = timeY - timePaint.fontMetrics.ascent

        canvas.drawText(time, timeX, timeBaseline, timePaint)
        
        // The accent bar follows the time after a 0.024-scale gap and spans the time's line
        // height, shortened by barPadding at each end.
        val barX = timeX + timeTextWidth + scale * 0.024f
        val barPadding = scale * 0.01f
        canvas.drawRoundRect(
            RectF(barX, timeY + barPadding, barX + barWidth, timeY + timeMetricsHeight - barPadding),
            barWidth,
            barWidth,
            accentPaint
        )
        
        // The date and weekday lines form a column just right of the bar, top-aligned with the
        // time.
        val textColStartX = barX + scale * 0.02f
        // A baseline at 0.92 of the date line height puts the date glyph tops close to timeY. The
        // weekday then sits 1.12 of its own line height below.
        val dateTextBaseline = timeY + lineHeight(datePaint) * 0.92f
        val weekdayTextBaseline = dateTextBaseline + lineHeight(weekdayPaint) * 1.12f

        canvas.drawText(dateVn, textColStartX, dateTextBaseline, datePaint)
        canvas.drawText(weekdayVn, textColStartX, weekdayTextBaseline, weekdayPaint)

        // The address is capped at 58% of the canvas width, and at what is left before the right
        // margin; extraLine is drawn without ellipsizing and may run longer than that.
        val maxTextWidth = min(width * 0.58f, width - margin - timeX)
        val addressText = watermarkAddressText(data.address)
        // At the top, the address and extra line stack below the time, 0.03 scale below its bottom
        // and 0.026 scale apart.
        if (isTopSide) {
            var curY = timeY + timeMetricsHeight + scale * 0.03f
            if (addressText != null) {
                canvas.drawText(ellipsize(addressText, addressPaint, maxTextWidth), timeX, curY, addressPaint)
                curY += scale * 0.026f
            }
            if (data.extraLine.isNotBlank()) {
                canvas.drawText(data.extraLine, timeX, curY, extraPaint)
            }
        } else {
            if (data.extraLine.isNotBlank()) {
                canvas.drawText(data.extraLine, timeX, timeY - scale * 0.06f, extraPaint)
            }
            if (addressText != null) {
                canvas.drawText(ellipsize(addressText, addressPaint, maxTextWidth), timeX, timeY - scale * 0.02f, addressPaint)
            }
        }

        // The vertical stamp goes on the side opposite the text block: left edge when the text is
        // right-aligned, otherwise right edge.
        drawVerticalVerified(canvas, width, height, data, isAtLeft = isAtRight)
    }

    // Minimal Compact
    private fun drawMinimalCompact(canvas: Canvas, width: Float, height: Float, data: OverlayData) {
        val scale = min(width, height)
        val margin = scale * 0.035f
        val isTopSide = data.position == WatermarkPosition.TOP_LEFT || data.position == WatermarkPosition.TOP_RIGHT
        val isAtRight = data.position == WatermarkPosition.BOTTOM_RIGHT || data.position == WatermarkPosition.TOP_RIGHT

        val mainPaint = textPaint(Color.WHITE, scale * 0.028f, bold = true).apply {
            setShadowLayer(scale * 0.007f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val supportPaint = textPaint(COLOR_TEXT_SUBTLE, scale * 0.026f).apply {
            setShadowLayer(scale * 0.005f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val highlightPaint = textPaint(COLOR_BRAND, scale * 0.028f, bold = true).apply {
            setShadowLayer(scale * 0.007f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val addressPaint = textPaint(COLOR_TEXT_SUBTLE, scale * 0.020f).apply {
            setShadowLayer(scale * 0.005f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }

        // Time and date on one line separated by two spaces. Neither is ellipsized, so a long row
        // can run past the canvas edge.
        val mainLine = "${data.timeText}  ${data.dateText}"
        
        // A non-blank extraLine is appended after a bullet separator in the highlight colour.
        // Otherwise both strings stay empty and measure as 0.
        val highlightLine = if (data.extraLine.isNotBlank()) data.extraLine else ""
        val separatorLine = if (data.extraLine.isNotBlank()) " • " else ""
        
        val mainWidth = mainPaint.measureText(mainLine)
        val separatorWidth = if (data.extraLine.isNotBlank()) supportPaint.measureText(separatorLine) else 0f
        val highlightWidth = if (data.extraLine.isNotBlank()) highlightPaint.measureText(highlightLine) else 0f
        val topRowWidth = mainWidth + separatorWidth + highlightWidth

        // The address falls back to coordinates, and then to empty, in which case the second row
        // is skipped.
        val addressText = watermarkAddressText(data.address) ?: data.coordinates.ifBlank { null } ?: ""
        // Only the address row is fitted to 75% of the width; the top row keeps its measured
        // width.
        val maxRowWidth = width * 0.75f
        val fittedAddress = if (addressText.isNotBlank()) ellipsize(addressText, addressPaint, maxRowWidth) else null
        val addressWidth = fittedAddress?.let { addressPaint.measureText(it) } ?: 0f
        
        val panelContentWidth = maxOf(topRowWidth, addressWidth)
        // Both rows share a block as wide as the wider row. For right alignment the block's right
        // edge sits on the right margin.
        val startX = if (isAtRight) width - margin - panelContentWidth else margin

        val lineHeight = mainPaint.textSize
        // startY is the top row's baseline. At the bottom, room for the address row is reserved
        // only when one is drawn.
        val startY = if (isTopSide) margin + scale * 0.04f else height - margin - (if (fittedAddress != null) scale * 0.03f else 0f)
        
        val nextLineY = startY + lineHeight

        // When right-aligned, each row is shifted by its slack within the block, so both rows end
        // on the same right edge.
        val drawX = if (isAtRight) startX + (panelContentWidth - topRowWidth) else startX
        canvas.drawText(mainLine, drawX, startY, mainPaint)
        if (data.extraLine.isNotBlank()) {
            canvas.drawText(separatorLine, drawX + mainWidth, startY, supportPaint)
            canvas.drawText(highlightLine, drawX + mainWidth + separatorWidth, startY, highlightPaint)
        }

        if (fittedAddress != null) {
            // The address row is drawn one main text size below the top row.
            val addrDrawX = if (isAtRight) startX + (panelContentWidth - addressWidth) else startX
            canvas.drawText(fittedAddress, addrDrawX, nextLineY, addressPaint)
        }

        drawVerticalVerified(canvas, width, height, data, isAtLeft = isAtRight)
    }

    // Kỹ sư Xây dựng / Công trường (Construction)
    private fun drawConstruction(canvas: Canvas, width: Float, height: Float, data: OverlayData) {
        val scale = min(width, height)
        val margin = scale * 0.035f
        val isTopSide = data.position == WatermarkPosition.TOP_LEFT || data.position == WatermarkPosition.TOP_RIGHT
        val isAtRight = data.position == WatermarkPosition.BOTTOM_RIGHT || data.position == WatermarkPosition.TOP_RIGHT

        val titlePaint = textPaint(COLOR_BRAND, scale * 0.023f, bold = true)
        val labelPaint = textPaint(COLOR_CYAN, scale * 0.019f, bold = true)
        val valuePaint = textPaint(Color.WHITE, scale * 0.019f)
        
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = COLOR_BG_DARK
            style = Paint.Style.FILL
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = COLOR_BOX_BORDER
            style = Paint.Style.STROKE
            strokeWidth = (scale * 0.0025f).coerceAtLeast(1.5f)
        }
        val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = COLOR_CONSTRUCT_ACCENT
            style = Paint.Style.FILL
        }

        // Coordinates fall back to the address and then to a fixed no-signal string, so this row
        // is always drawn.
        val coords = data.coordinates.ifBlank { watermarkAddressText(data.address) ?: "GPS: Không có tín hiệu" }
        val timeDate = "${data.timeText} - ${data.dateText} (${formatVietnameseWeekday(data.dateText)})"
        val addr = watermarkAddressText(data.address)

        // Adaptive Panel Logic
        val boxWidth = (width - margin * 2 - scale * 0.03f).coerceAtLeast(scale * 0.35f)
        val paddingX = scale * 0.018f
        val accentW = scale * 0.006f
        val gap = scale * 0.01f

        // The label column is as wide as the widest of the four labels plus a gap, so every value
        // starts at the same x.
        val labelW = maxOf(
            labelPaint.measureText("TỌA ĐỘ:"),
            labelPaint.measureText("VỊ TRÍ:"),
            labelPaint.measureText("THỜI GIAN:"),
            labelPaint.measureText("GHI CHÚ:")
        ) + gap

        val contentMaxWidth = boxWidth - (paddingX * 2) - accentW - gap - labelW
        // Value width is never under 50 px, even when the panel is too narrow for it.
        val valWidth = contentMaxWidth.coerceAtLeast(50f)

        val fittedCoords = ellipsize(coords, valuePaint, valWidth)
        // The address row is skipped when there is no address, or when it equals the coordinates
        // text, which happens when the coordinates row already fell back to the address.
        val fittedAddress = if (addr != null && addr != coords) ellipsize(addr, valuePaint, valWidth) else null
        val fittedTime = ellipsize(timeDate, valuePaint, valWidth)
        val fittedExtra = if (data.extraLine.isNotBlank()) ellipsize(data.extraLine, valuePaint, valWidth) else null

        // Content-aware width
        val maxContentW = maxOf(
            titlePaint.measureText("KIỂM TRA CÔNG TRÌNH"),
            labelW + valuePaint.measureText(fittedCoords),
            if (fittedAddress != null) labelW + valuePaint.measureText(fittedAddress) else 0f,
            labelW + valuePaint.measureText(fittedTime),
            if (fittedExtra != null) labelW + valuePaint.measureText(fittedExtra) else 0f
        ) + (paddingX * 2) + accentW + gap + gap // Extra padding
        // The panel shrinks to fit its content, but stays between 0.35 scale and boxWidth.
        // boxWidth was already floored at 0.35 scale, so the range is never empty.
        val finalBoxWidth = maxContentW.coerceIn(scale * 0.35f, boxWidth)

        val baseRowHeight = scale * 0.028f
        // rowCount counts the value rows under the header: coordinates and time, plus the address
        // row when shown.
        val rowCount = if (fittedAddress != null) 3 else 2
        val extraLines = if (fittedExtra != null) 1 else 0
        val paddingY = scale * 0.014f
        // Example at scale 1000 with address and note: 2 x 14 + 4 x 28 + 8 = 148 px tall.
        val boxHeight = (paddingY * 2) + (rowCount + extraLines) * baseRowHeight + scale * 0.008f

        val boxX = if (isAtRight) width - margin - finalBoxWidth else margin
        // Top positions pin the panel's top edge to the margin. Bottom positions pin its bottom
        // edge.
        val boxY = if (isTopSide) margin else height - margin - boxHeight
        val boxRect = RectF(boxX, boxY, boxX + finalBoxWidth, boxY + boxHeight)

        // Draw RoundRect Background & Border
        canvas.drawRoundRect(boxRect, scale * 0.012f, scale * 0.012f, fillPaint)
        canvas.drawRoundRect(boxRect, scale * 0.012f, scale * 0.012f, borderPaint)

        // Accent vertical bar inside left edge
        canvas.drawRoundRect(
            RectF(boxX + paddingX * 0.5f, boxY + paddingY, boxX + paddingX * 0.5f + accentW, boxY + boxHeight - paddingY),
            accentW * 0.5f, accentW * 0.5f, accentPaint
        )

        // Draw Header
        val textColX = boxX + paddingX * 0.5f + accentW + gap
        // Header baseline at 0.72 of the title line height below the top padding. Every later row
        // steps by one baseRowHeight.
        val firstBaseline = boxY + paddingY + lineHeight(titlePaint) * 0.72f
        canvas.drawText("KIỂM TRA CÔNG TRÌNH", textColX, firstBaseline, titlePaint)

        // Values start after the shared label column.
        val valColX = textColX + labelW
        var currentBaseline = firstBaseline + baseRowHeight

        // Rows
        canvas.drawText("TỌA ĐỘ:", textColX, currentBaseline, labelPaint)
        canvas.drawText(fittedCoords, valColX, currentBaseline, valuePaint)
        currentBaseline += baseRowHeight

        if (fittedAddress != null) {
            canvas.drawText("VỊ TRÍ:", textColX, currentBaseline, labelPaint)
            canvas.drawText(fittedAddress, valColX, currentBaseline, valuePaint)
            currentBaseline += baseRowHeight
        }

        canvas.drawText("THỜI GIAN:", textColX, currentBaseline, labelPaint)
        canvas.drawText(fittedTime, valColX, currentBaseline, valuePaint)
        currentBaseline += baseRowHeight

        if (fittedExtra != null) {
            canvas.drawText("GHI CHÚ:", textColX, currentBaseline, labelPaint)
            canvas.drawText(fittedExtra, valColX, currentBaseline, valuePaint)
        }

        drawVerticalVerified(canvas, width, height, data, isAtLeft = isAtRight)
    }

    /**
     * Builds an ID from the date and time. A three-part slash date aa/bb/cccc becomes cccc + bb +
     * aa. Any other date uses today's yyyyMMdd. The time drops its colons and trims, so 14:30
     * becomes 1430, and a blank time becomes 0000.
     */
    private fun formatReportId(dateText: String, timeText: String): String {
        val timeClean = timeText.replace(":", "").trim()
        val dateParts = dateText.split("/")
        // The parts are not checked for digits, so any text with exactly two slashes is reordered
        // as is.
        val dayStr = if (dateParts.size == 3) "${dateParts[2]}${dateParts[1]}${dateParts[0]}" else SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().time)
        
        return "ID: SC-${dayStr}-${if (timeClean.isBlank()) "0000" else timeClean}"
    }

    private fun drawWorkReport(canvas: Canvas, width: Float, height: Float, data: OverlayData) {
        val scale = min(width, height)
        val margin = scale * 0.035f
        val isTopSide = data.position == WatermarkPosition.TOP_LEFT || data.position == WatermarkPosition.TOP_RIGHT
        val isAtRight = data.position == WatermarkPosition.BOTTOM_RIGHT || data.position == WatermarkPosition.TOP_RIGHT

        val titlePaint = textPaint(COLOR_GOLD, scale * 0.025f, bold = true).apply {
            setShadowLayer(scale * 0.005f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val valuePaint = textPaint(Color.WHITE, scale * 0.021f, bold = true).apply {
            setShadowLayer(scale * 0.005f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val subtitlePaint = textPaint(0xFFEAEAEA.toInt(), scale * 0.020f).apply {
            setShadowLayer(scale * 0.004f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val addressPaint = textPaint(0xFFCFD8DC.toInt(), scale * 0.019f).apply {
            setShadowLayer(scale * 0.004f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val indexPaint = textPaint(COLOR_GOLD, scale * 0.019f, bold = true).apply {
            setShadowLayer(scale * 0.005f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xD80D131E.toInt() // Dark navy panel fill
            style = Paint.Style.FILL
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_GOLD
            style = Paint.Style.STROKE
            strokeWidth = (scale * 0.0028f).coerceAtLeast(2.0f)
        }

        // A non-blank extraLine becomes the ID, with "ID: " added unless it already starts with
        // "ID:" in any letter case.
        val reportId = if (data.extraLine.isNotBlank()) {
            if (data.extraLine.startsWith("ID:", ignoreCase = true)) data.extraLine else "ID: ${data.extraLine}"
        } else {
            formatReportId(data.dateText, data.timeText)
        }

        val dateInfo = "${data.dateText} • ${data.timeText}"
        // The address falls back to coordinates. If both are blank, the address row is left out.
        val addressText = watermarkAddressText(data.address) ?: data.coordinates.ifBlank { null }

        val paddingX = scale * 0.022f
        val paddingY = scale * 0.016f

        val boxWidth = (width - margin * 2 - scale * 0.03f).coerceAtLeast(scale * 0.35f)
        // Every row is ellipsized to the widest panel's inner width, at least 50 px.
        val maxTextWidth = (boxWidth - paddingX * 2).coerceAtLeast(50f)

        val fittedId = ellipsize(reportId, valuePaint, maxTextWidth)
        val fittedAddress = addressText?.let { ellipsize("📍 $it", addressPaint, maxTextWidth) }
        val fittedDate = ellipsize(dateInfo, subtitlePaint, maxTextWidth)

        val maxContentWidth = maxOf(
            titlePaint.measureText("CONTOSO WORK REPORT"),
            valuePaint.measureText(fittedId),
            subtitlePaint.measureText(fittedDate),
            if (fittedAddress != null) addressPaint.measureText(fittedAddress) else 0f,
            indexPaint.measureText("STAFF CAMERA VERIFIED")
        )
        // The panel fits its widest line plus padding, clamped between 0.35 scale and boxWidth.
        // That range is valid because boxWidth is floored at 0.35 scale.
        val finalBoxWidth = (maxContentWidth + paddingX * 2 + scale * 0.010f).coerceIn(scale * 0.35f, boxWidth)

        val rowHeight = scale * 0.028f
        // Four fixed rows (title, ID, date, footer) plus the optional address. At scale 1000 with
        // an address, the height is 32 + 5 x 28 + 6 = 178 px.
        val rowCount = 4 + (if (fittedAddress != null) 1 else 0)
        val boxHeight = (paddingY * 2) + rowCount * rowHeight + scale * 0.006f
        val boxX = if (isAtRight) width - margin - finalBoxWidth else margin
        val boxY = if (isTopSide) margin else height - margin - boxHeight
        val boxRect = RectF(boxX, boxY, boxX + finalBoxWidth, boxY + boxHeight)

        canvas.drawRoundRect(boxRect, scale * 0.012f, scale * 0.012f, fillPaint)
        canvas.drawRoundRect(boxRect, scale * 0.012f, scale * 0.012f, borderPaint)

        // Rows advance by rowHeight from the title baseline, so the box height set above bounds
        // them.
        var textY = boxY + paddingY + lineHeight(titlePaint) * 0.72f
        canvas.drawText("CONTOSO WORK REPORT", boxX + paddingX, textY, titlePaint)
        textY += rowHeight

        canvas.drawText(fittedId, boxX + paddingX, textY, valuePaint)
        textY += rowHeight

        canvas.drawText(fittedDate, boxX + paddingX, textY, subtitlePaint)
        textY += rowHeight

        if (fittedAddress != null) {
            canvas.drawText(fittedAddress, boxX + paddingX, textY, addressPaint)
            textY += rowHeight
        }

        canvas.drawText("STAFF CAMERA VERIFIED", boxX + paddingX, textY, indexPaint)

        drawVerticalVerified(canvas, width, height, data, isAtLeft = isAtRight)
    }

    // Giao Hàng & Logistics
    private fun drawLogisticsDelivery(canvas: Canvas, width: Float, height: Float, data: OverlayData) {
        // A fixed-width panel with an accent stripe and four lines: title, order line, address and
        // info line. A missing address or order line gets placeholder text, so every row always
        // draws.
        val scale = min(width, height)
        val margin = scale * 0.035f
        val isTopSide = data.position == WatermarkPosition.TOP_LEFT || data.position == WatermarkPosition.TOP_RIGHT
        val isAtRight = data.position == WatermarkPosition.BOTTOM_RIGHT || data.position == WatermarkPosition.TOP_RIGHT

        val titlePaint = textPaint(0xFFFF9E80.toInt(), scale * 0.027f, bold = true).apply {
            setShadowLayer(scale * 0.006f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val orderPaint = textPaint(COLOR_BRAND, scale * 0.026f, bold = true).apply {
            setShadowLayer(scale * 0.006f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val addressPaint = textPaint(Color.WHITE, scale * 0.021f).apply {
            setShadowLayer(scale * 0.005f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val timePaint = textPaint(0xFFB0BEC5.toInt(), scale * 0.018f)

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xD0101726.toInt() // Deep blackish glass overlay
            style = Paint.Style.FILL
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x88FF6D00.toInt() // Translucent orange
            style = Paint.Style.STROKE
            strokeWidth = (scale * 0.0025f).coerceAtLeast(1.5f)
        }

        val address = watermarkAddressText(data.address) ?: "Địa chỉ giao hàng..."
        // A blank extraLine produces an order number built from the time without colons.
        val orderId = if (data.extraLine.isNotBlank()) data.extraLine else "ĐƠN HÀNG: #VN-${data.timeText.replace(":", "")}"
        val infoLine = "⏱️ ${data.timeText} • ${data.dateText} | BY CONTOSO.EXAMPLE"

        // 74% of the width, at least 0.75 scale, at most the width inside both margins. Example:
        // 1000 x 600 gives scale 600, margin 21 and a width of 740.
        val boxWidth = (width * 0.74f).coerceAtLeast(scale * 0.75f).coerceAtMost(width - margin * 2)
        val paddingX = scale * 0.02f
        val paddingY = scale * 0.02f
        // A further 0.03 scale is kept clear on the right. In the example above this gives 740 -
        // 24 - 18 = 698 px.
        val maxTextWidth = boxWidth - paddingX * 2 - scale * 0.03f

        val fittedAddress = ellipsize("📍 $address", addressPaint, maxTextWidth)
        val fittedOrder = ellipsize(orderId, orderPaint, maxTextWidth)

        val rowHeight = scale * 0.029f
        val rowCount = 3
        // Height is fixed for three row steps under the title, whatever the text.
        val boxHeight = (paddingY * 2) + rowCount * rowHeight + scale * 0.012f
        val boxX = if (isAtRight) width - margin - boxWidth else margin
        val boxY = if (isTopSide) margin else height - margin - boxHeight
        val boxRect = RectF(boxX, boxY, boxX + boxWidth, boxY + boxHeight)

        canvas.drawRoundRect(boxRect, scale * 0.015f, scale * 0.015f, fillPaint)
        canvas.drawRoundRect(boxRect, scale * 0.015f, scale * 0.015f, borderPaint)

        // Vertical stripe accent bar
        val stripeW = scale * 0.008f
        // The stripe shares the panel's corner radius and sits on its left edge. The text column
        // starts after the stripe and the padding.
        canvas.drawRoundRect(
            RectF(boxX, boxY, boxX + stripeW, boxY + boxHeight),
            scale * 0.015f, scale * 0.015f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = COLOR_ORANGE; style = Paint.Style.FILL }
        )

        val textColX = boxX + paddingX + stripeW
        var textY = boxY + paddingY + lineHeight(titlePaint) * 0.75f
        canvas.drawText("🚚 GIAO HÀNG / LOGISTICS", textColX, textY, titlePaint)
        textY += rowHeight

        canvas.drawText(fittedOrder, textColX, textY, orderPaint)
        textY += rowHeight

        canvas.drawText(fittedAddress, textColX, textY, addressPaint)
        textY += rowHeight

        // The info line is drawn without ellipsizing.
        canvas.drawText(infoLine, textColX, textY, timePaint)

        // No data is passed, so the stamp ID always uses today's date and 0000.
        drawVerticalVerified(canvas, width, height, isAtLeft = isAtRight)
    }

    // Bất Động Sản & Khảo Sát
    private fun drawRealEstate(canvas: Canvas, width: Float, height: Float, data: OverlayData) {
        val scale = min(width, height)
        val margin = scale * 0.035f
        val isTopSide = data.position == WatermarkPosition.TOP_LEFT || data.position == WatermarkPosition.TOP_RIGHT
        val isAtRight = data.position == WatermarkPosition.BOTTOM_RIGHT || data.position == WatermarkPosition.TOP_RIGHT

        val titlePaint = textPaint(COLOR_GOLD, scale * 0.028f, bold = true).apply {
            setShadowLayer(scale * 0.006f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val coordPaint = textPaint(Color.WHITE, scale * 0.025f, bold = true).apply {
            setShadowLayer(scale * 0.005f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val addressPaint = textPaint(0xFF80D8FF.toInt(), scale * 0.021f, bold = true)
        val footerPaint = textPaint(0xFFB0BEC5.toInt(), scale * 0.019f)

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xE00B1426.toInt() // Dark translucent fill
            style = Paint.Style.FILL
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_GOLD
            style = Paint.Style.STROKE
            strokeWidth = (scale * 0.003f).coerceAtLeast(2.0f)
        }

        // Address, code and coordinates each fall back to fixed placeholder text, so all five
        // lines always draw.
        val address = watermarkAddressText(data.address) ?: "Địa chỉ bất động sản..."
        val propertyCode = if (data.extraLine.isNotBlank()) data.extraLine else "MÃ BĐS: CONTOSO-LAND-2026"
        val coords = if (data.coordinates.isNotBlank()) data.coordinates else "GPS: Đang lấy tín hiệu..."
        
        val boxWidth = (width * 0.76f).coerceAtLeast(scale * 0.75f).coerceAtMost(width - margin * 2)
        val paddingX = scale * 0.02f
        val paddingY = scale * 0.02f
        val maxTextWidth = boxWidth - paddingX * 2

        val fittedCode = ellipsize(propertyCode, coordPaint, maxTextWidth)
        val fittedCoord = ellipsize("🌐 TỌA ĐỘ: $coords", addressPaint, maxTextWidth)
        // The address is measured with a new paint of the same colour and size as the one it is
        // drawn with, so the fit matches.
        val fittedAddress = ellipsize("📍 $address", textPaint(0xFFECEFF1.toInt(), scale * 0.021f), maxTextWidth)
        val footerLine = "⏱️ THỜI GIAN: ${data.timeText}  ${data.dateText}"

        // Fixed height for four 0.028-scale row steps below the title. Example at scale 1000: 40 +
        // 112 + 15 = 167 px.
        val boxHeight = (paddingY * 2) + scale * 0.028f * 4 + scale * 0.015f
        val boxX = if (isAtRight) width - margin - boxWidth else margin
        val boxY = if (isTopSide) margin else height - margin - boxHeight
        val boxRect = RectF(boxX, boxY, boxX + boxWidth, boxY + boxHeight)

        canvas.drawRoundRect(boxRect, scale * 0.015f, scale * 0.015f, fillPaint)
        canvas.drawRoundRect(boxRect, scale * 0.015f, scale * 0.015f, borderPaint)

        val textColX = boxX + paddingX
        var textY = boxY + paddingY + lineHeight(titlePaint) * 0.75f
        canvas.drawText("🏢 KHẢO SÁT BẤT ĐỘNG SẢN", textColX, textY, titlePaint)
        textY += scale * 0.028f

        canvas.drawText(fittedCode, textColX, textY, coordPaint)
        textY += scale * 0.028f

        canvas.drawText(fittedCoord, textColX, textY, addressPaint)
        textY += scale * 0.028f

        canvas.drawText(fittedAddress, textColX, textY, textPaint(0xFFECEFF1.toInt(), scale * 0.021f))
        textY += scale * 0.028f

        canvas.drawText(footerLine, textColX, textY, footerPaint)

        // Called without data, so the stamp ID uses today's date and 0000.
        drawVerticalVerified(canvas, width, height, isAtLeft = isAtRight)
    }

    // Chấm Công & Nhân Viên
    private fun drawAttendanceCheckin(canvas: Canvas, width: Float, height: Float, data: OverlayData) {
        val scale = min(width, height)
        val margin = scale * 0.035f
        val isTopSide = data.position == WatermarkPosition.TOP_LEFT || data.position == WatermarkPosition.TOP_RIGHT
        val isAtRight = data.position == WatermarkPosition.BOTTOM_RIGHT || data.position == WatermarkPosition.TOP_RIGHT

        val titlePaint = textPaint(COLOR_MINT, scale * 0.027f, bold = true).apply {
            setShadowLayer(scale * 0.006f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val valuePaint = textPaint(Color.WHITE, scale * 0.025f, bold = true).apply {
            setShadowLayer(scale * 0.005f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val infoPaint = textPaint(0xFFE0F2F1.toInt(), scale * 0.021f)
        val timelinePaint = textPaint(0xFF80CBC4.toInt(), scale * 0.019f, bold = true)

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xD00A1F1C.toInt()
            style = Paint.Style.FILL
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xAA00E676.toInt()
            style = Paint.Style.STROKE
            strokeWidth = (scale * 0.0025f).coerceAtLeast(1.5f)
        }

        // The address falls back to coordinates and then to placeholder text. The check-in line is
        // drawn without ellipsizing.
        val address = watermarkAddressText(data.address) ?: data.coordinates.ifBlank { "Vị trí điểm danh..." }
        val staffName = if (data.extraLine.isNotBlank()) data.extraLine else "NHÂN VIÊN: CONTOSO FIELD STAFF"
        val checkLine = "GIỜ CHECK-IN: ${data.timeText} • ${data.dateText}"

        val boxWidth = (width * 0.74f).coerceAtLeast(scale * 0.75f).coerceAtMost(width - margin * 2)
        val paddingX = scale * 0.02f
        val paddingY = scale * 0.02f
        val maxTextWidth = boxWidth - paddingX * 2 - scale * 0.03f

        val fittedStaff = ellipsize(staffName, valuePaint, maxTextWidth)
        val fittedAddress = ellipsize("📍 $address", infoPaint, maxTextWidth)

        val rowHeight = scale * 0.029f
        val rowCount = 3
        val boxHeight = (paddingY * 2) + rowCount * rowHeight + scale * 0.012f
        val boxX = if (isAtRight) width - margin - boxWidth else margin
        val boxY = if (isTopSide) margin else height - margin - boxHeight
        val boxRect = RectF(boxX, boxY, boxX + boxWidth, boxY + boxHeight)

        canvas.drawRoundRect(boxRect, scale * 0.015f, scale * 0.015f, fillPaint)
        canvas.drawRoundRect(boxRect, scale * 0.015f, scale * 0.015f, borderPaint)

        // Left green accent
        val stripeW = scale * 0.008f
        canvas.drawRoundRect(
            RectF(boxX, boxY, boxX + stripeW, boxY + boxHeight),
            scale * 0.015f, scale * 0.015f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = COLOR_EMERALD; style = Paint.Style.FILL }
        )

        val textColX = boxX + paddingX + stripeW
        var textY = boxY + paddingY + lineHeight(titlePaint) * 0.75f
        canvas.drawText("⏱️ ĐIỂM DANH HIỆN TRƯỜNG", textColX, textY, titlePaint)
        textY += rowHeight

        canvas.drawText(fittedStaff, textColX, textY, valuePaint)
        textY += rowHeight

        canvas.drawText(fittedAddress, textColX, textY, infoPaint)
        textY += rowHeight

        canvas.drawText(checkLine, textColX, textY, timelinePaint)

        drawVerticalVerified(canvas, width, height, isAtLeft = isAtRight)
    }

    // Minimal Nano: a single line on a rounded background
    private fun drawMinimalNano(canvas: Canvas, width: Float, height: Float, data: OverlayData) {
        // Draws one line on a rounded translucent pill hugging the text. It uses a smaller margin
        // than the other templates and draws no vertical stamp.
        val scale = min(width, height)
        val margin = scale * 0.025f
        val isTopSide = data.position == WatermarkPosition.TOP_LEFT || data.position == WatermarkPosition.TOP_RIGHT
        val isAtRight = data.position == WatermarkPosition.BOTTOM_RIGHT || data.position == WatermarkPosition.TOP_RIGHT

        val textPaint = textPaint(Color.WHITE, scale * 0.019f, bold = true).apply {
            setShadowLayer(scale * 0.005f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x99000000.toInt()
            style = Paint.Style.FILL
        }

        // Here coordinates take priority over the address, the reverse of the compact template.
        val addressText = data.coordinates.ifBlank { watermarkAddressText(data.address) ?: "" }
        val builder = StringBuilder()
        builder.append("${data.timeText}  ${data.dateText}")
        if (addressText.isNotBlank()) builder.append(" • $addressText")
        if (data.extraLine.isNotBlank()) builder.append(" [${data.extraLine}]")
        builder.append(" • BY CONTOSO.EXAMPLE")

        // The whole line is fitted to the width inside both margins, so the trailing tag is the
        // first part cut.
        val fittedLine = ellipsize(builder.toString(), textPaint, width - margin * 2)
        val textWidth = textPaint.measureText(fittedLine)
        val lineH = lineHeight(textPaint)

        val paddingX = scale * 0.012f
        val paddingY = scale * 0.006f
        val bgWidth = textWidth + paddingX * 2
        val bgHeight = lineH + paddingY * 2
        val bgX = if (isAtRight) width - margin - bgWidth else margin
        val bgY = if (isTopSide) margin else height - margin - bgHeight
        val bgRect = RectF(bgX, bgY, bgX + bgWidth, bgY + bgHeight)

        canvas.drawRoundRect(bgRect, scale * 0.008f, scale * 0.008f, bgPaint)
        // Subtracting the negative ascent puts the glyph tops at the top padding inside the pill.
        canvas.drawText(fittedLine, bgX + paddingX, bgY + paddingY - textPaint.fontMetrics.ascent, textPaint)
    }

    /**
     * Draws a two-line block of fixed text in a corner, with each line aligned to the block's
     * right edge when isAtRight is set.
     */
    private fun drawBrand(
        canvas: Canvas,
        width: Float,
        height: Float,
        isTopSide: Boolean = false,
        isAtRight: Boolean = true
    ) {
        val scale = min(width, height)
        val margin = scale * 0.035f
        val brandPaint = textPaint(COLOR_BRAND, scale * 0.032f, bold = true).apply {
            setShadowLayer(scale * 0.006f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        val tagPaint = textPaint(COLOR_TEXT_SUBTLE, scale * 0.019f, bold = true).apply {
            setShadowLayer(scale * 0.006f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }

        val brand = "Staff Camera"
        val tag = "BY CONTOSO.EXAMPLE"
        
        val brandWidth = brandPaint.measureText(brand)
        val tagWidth = tagPaint.measureText(tag)
        val blockWidth = maxOf(brandWidth, tagWidth)
        val blockX = if (isAtRight) width - margin - blockWidth else margin
        
        // At the top, the brand baseline is one line height below the margin with the tag below
        // it. At the bottom, the tag's baseline sits on the margin and the brand line sits above
        // it.
        val brandBaseline = if (isTopSide) margin + lineHeight(brandPaint) else height - margin - lineHeight(tagPaint) * 0.95f
        val tagBaseline = if (isTopSide) brandBaseline + lineHeight(tagPaint) * 1.05f else height - margin

        val xOffsetBrand = if (isAtRight) blockWidth - brandWidth else 0f
        val xOffsetTag = if (isAtRight) blockWidth - tagWidth else 0f

        canvas.drawText(brand, blockX + xOffsetBrand, brandBaseline, brandPaint)
        canvas.drawText(tag, blockX + xOffsetTag, tagBaseline, tagPaint)
    }

    /**
     * Same rules as formatReportId without the "ID: " prefix, because drawVerticalVerified adds
     * its own label.
     */
    private fun formatShootId(dateText: String, timeText: String): String {
        val timeClean = timeText.replace(":", "").trim()
        val dateParts = dateText.split("/")
        val dayStr = if (dateParts.size == 3) "${dateParts[2]}${dateParts[1]}${dateParts[0]}" else SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().time)
        
        return "SC-${dayStr}-${if (timeClean.isBlank()) "0000" else timeClean}"
    }

    private fun drawVerticalVerified(
        canvas: Canvas,
        width: Float,
        height: Float,
        data: OverlayData? = null,
        isAtLeft: Boolean = false
    ) {
        val scale = min(width, height)
        val paint = textPaint(COLOR_TEXT_SUBTLE, scale * 0.016f, bold = true).apply {
            alpha = 210
            letterSpacing = 0.03f
            setShadowLayer(scale * 0.005f, scale * 0.002f, scale * 0.002f, COLOR_SHADOW)
        }
        
        // Without data, both inputs are empty, so the ID falls back to today's date and 0000.
        val idStr = if (data != null) formatShootId(data.dateText, data.timeText) else formatShootId("", "")
        val text = "STAFF CAMERA • ID: $idStr"
        val margin = scale * 0.022f
        // The text is centred on this x line, a 0.022-scale margin in from the chosen edge.
        val x = if (isAtLeft) margin else width - margin
        
        canvas.save()
        val rotation = if (isAtLeft) 90f else -90f
        // Rotating about (x, mid-height) turns the text vertical: 90 degrees runs it top to bottom
        // on the left, and -90 runs it bottom to top on the right. In both cases the glyphs extend
        // from the margin line into the canvas.
        canvas.rotate(rotation, x, height * 0.5f)
        val textWidth = paint.measureText(text)
        // Starting half the text width before x centres the text on the pivot, so it spans the
        // canvas mid-height vertically.
        canvas.drawText(text, x - textWidth / 2f, height * 0.5f, paint)
        // The restore undoes the rotation, so nothing drawn later is rotated.
        canvas.restore()
    }

    private fun drawLogo(
        canvas: Canvas,
        width: Float,
        height: Float,
        logo: Bitmap,
        logoSize: Float,
        logoAlpha: Float,
        isAtRight: Boolean = false
    ) {
        val scale = min(width, height)
        // Same sizing as renderLogoBitmap, except the cap is 18% of scale instead of 20% of ref.
        // Example: scale 1080 with logoSize 0.25 gives 270, clamped to 194.
        val logoTargetWidth = (scale * logoSize).toInt()
            .coerceIn(1, (scale * 0.18f).toInt().coerceAtLeast(1))
        val scaledHeight = (logo.height * (logoTargetWidth.toFloat() / logo.width)).toInt().coerceAtLeast(1)
        // Uses the same key layout and cache entry as renderLogoBitmap, so a hit from either path
        // serves the other.
        val key = (System.identityHashCode(logo).toLong() shl 32) or logoTargetWidth.toLong()
        val scaledLogo = if (key == cachedLogoKey && cachedScaledLogo != null) {
            cachedScaledLogo!!
        } else {
            cachedScaledLogo?.recycle()
            // At its own size an immutable logo comes back as itself; the cache keeps a copy.
            Bitmap.createScaledBitmap(logo, logoTargetWidth, scaledHeight, true).let { if (it === logo) it.copy(Bitmap.Config.ARGB_8888, false) else it }.also {
                cachedScaledLogo = it
                cachedLogoKey = key
            }
        }
        
        val margin = scale * 0.035f
        // The logo's top edge always sits one margin below the canvas top, whatever the text
        // position.
        val xPosition = if (isAtRight) width - margin - logoTargetWidth else margin
        
        canvas.drawBitmap(
            scaledLogo,
            xPosition,
            margin,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                alpha = (logoAlpha * 255).toInt().coerceIn(0, 255)
            }
        )
    }

    /**
     * Formats a parsed date as a two-digit day, the month label with an unpadded month number, and
     * a four-digit year. Text that does not parse is returned unchanged. Locale.US keeps the
     * digits ASCII.
     */
    private fun formatVietnameseDate(raw: String): String {
        val calendar = parseDate(raw) ?: return raw
        return String.format(
            Locale.US,
            "%02d Tháng %d,%04d",
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.YEAR)
        )
    }

    /**
     * Maps the parsed day of the week to its label. Text that does not parse gives an empty
     * string, which draws nothing.
     */
    private fun formatVietnameseWeekday(raw: String): String {
        val calendar = parseDate(raw) ?: return ""
        return when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> "Thứ Hai"
            Calendar.TUESDAY -> "Thứ Ba"
            Calendar.WEDNESDAY -> "Thứ Tư"
            Calendar.THURSDAY -> "Thứ Năm"
            Calendar.FRIDAY -> "Thứ Sáu"
            Calendar.SATURDAY -> "Thứ Bảy"
            Calendar.SUNDAY -> "Chủ Nhật"
            else -> ""
        }
    }

    private fun parseDate(raw: String): Calendar? {
        return try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over rather than
            // fail. Unparseable text throws, which is caught and returns null.
            val parsedDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(raw)
                ?: return null
            Calendar.getInstance().apply { time = parsedDate }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Every text paint is anti-aliased and uses the default typeface, made bold on request.
     */
    private fun textPaint(color: Int, textSizePx: Float, bold: Boolean = false): TextPaint {
        return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = textSizePx
            typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * Text that fits is returned unchanged. Otherwise characters are removed from the end one at a
     * time until the prefix plus "..." fits.
     */
    private fun ellipsize(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        val ellipsis = "..."
        var end = text.length
        // Each pass measures the whole prefix again. The loop ends at 0 characters, so a width
        // narrower than "..." still returns "..." even though it overflows.
        while (end > 0 && paint.measureText(text, 0, end) + paint.measureText(ellipsis) > maxWidth) {
            end--
        }
        // Trailing spaces are dropped so the ellipsis attaches to the last visible character.
        return text.take(end).trimEnd() + ellipsis
    }

    /**
     * The distance from ascent to descent is the glyph extent of one line. It leaves out extra
     * leading, because ascent is negative.
     */
    private fun lineHeight(paint: Paint): Float {
        val metrics = paint.fontMetrics
        return metrics.descent - metrics.ascent
    }

    /**
     * The address line as drawn, or null when there is no address text to show.
     */
    fun watermarkAddressText(address: String): String? = address.trim().ifBlank { null }

    /**
     * Kotlin reads hex literals above Int.MAX_VALUE as Long. toInt() keeps the low 32 bits, which
     * gives the signed ARGB Int that Android paints expect.
     */
    private const val COLOR_MINT = 0xFF69F0AE.toInt()
    private const val COLOR_BRAND = 0xFFFFC338.toInt()
    private const val COLOR_TEXT_SUBTLE = 0xFFE8EAED.toInt()
    private const val COLOR_CYAN = 0xFF00E5FF.toInt()
    private const val COLOR_ACCENT = 0xFF2F80FF.toInt()
    private const val COLOR_WHITE = 0xFFFFFFFF.toInt()
    private const val COLOR_GOLD = 0xFFFFD700.toInt()
    private const val COLOR_EMERALD = 0xFF00E676.toInt()
    private const val COLOR_ORANGE = 0xFFFF6D00.toInt()
    private const val COLOR_CONSTRUCT_ACCENT = 0xFFFF9800.toInt()
    private const val COLOR_BOX_BORDER = 0x55FFFFFF.toInt()
    private const val COLOR_BG_DARK = 0xAA12171E.toInt()
    private const val COLOR_SHADOW = 0xB0000000.toInt()
}
