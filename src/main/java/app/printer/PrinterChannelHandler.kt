/*
 * Connects a Flutter method channel to network receipt printers. It takes print and status
 * requests, works out a printer address and sends raw printer command bytes over a TCP socket.
 * handleMethodCall checks the arguments, runs socket work in an IO coroutine and posts the one
 * reply back on the main thread. sendReceipt connects and chooses the customer receipt layout or
 * the kitchen ticket layout by printer type. Both layouts read a loosely typed map sent from Dart,
 * give missing fields defaults, and share the wrapping, date and barcode helpers, writing
 * companion-object commands around the text.
 */
package app.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * No connection state is kept between calls; each request opens and closes its own socket.
 */
class PrinterChannelHandler(private val context: Context) {

    /**
     * Returns true only if a TCP connection opens within the timeout; no bytes are sent, so any
     * reachable port counts as online. This is blocking network I/O, so callers keep it off the
     * main thread, as handleMethodCall does.
     */
    fun isPrinterOnline(type: String, printerIp: String?): Boolean {
        // Default IPs per printer type
        val fallbackIp = if (type == "kitchen") "192.168.0.100" else "192.168.0.101"
        // A null or empty address falls back to the default for the type, so the check always has
        // a target.
        val ipToUse = printerIp?.takeIf { it.isNotEmpty() } ?: fallbackIp
        
        Log.d("PrinterChannelHandler", "🔍 [Kotlin] Checking printer status: type=$type, printerIp=$ipToUse")
        
        var host = ipToUse
        var port = 9100
        
        // An address like "host:9101" splits into host "host" and port 9101. "host:abc" keeps port
        // 9100, and any text after a second colon is ignored.
        if (ipToUse.contains(":")) {
            val parts = ipToUse.split(":")
            host = parts[0]
            port = parts[1].toIntOrNull() ?: 9100
        }

        return try {
            val socket = Socket()
            // The 2-second timeout bounds how long an unreachable host can hold the status check.
            // Any failure, including a port outside 0-65535, is mapped to offline.
            socket.connect(InetSocketAddress(host, port), 2000)
            socket.close()
            Log.d("PrinterChannelHandler", "✅ [Kotlin] Printer is ONLINE: $host:$port")
            true
        } catch (e: Exception) {
            Log.e("PrinterChannelHandler", "❌ [Kotlin] Printer OFFLINE or unreachable: ${e.message}")
            false
        }
    }

    /**
     * Each request gets exactly one reply. Argument errors reply and return at once; the
     * asynchronous paths reply only from inside their coroutine. Unknown method names get
     * notImplemented.
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "printReceipt" -> {
                val type = call.argument<String>("printerType")
                val data = call.argument<Map<String, Any>>("receipt")
                
                if (type == null || data == null) {
                    result.error("INVALID_ARGUMENT", "Missing required arguments", null)
                    return
                }

                // Printing blocks on the socket, so it runs on the IO dispatcher. Each call
                // launches on its own, so two print requests can run at once on separate sockets.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        sendReceipt(type, data)
                        // The channel result is answered on the main thread. Any exception from
                        // connecting or writing reaches the catch and becomes a PRINT_ERROR reply
                        // carrying its message.
                        withContext(Dispatchers.Main) {
                            result.success(true)
                        }
                    } catch (e: Exception) {
                        Log.e("PrinterChannelHandler", "Print error", e)
                        withContext(Dispatchers.Main) {
                            result.error("PRINT_ERROR", e.message, null)
                        }
                    }
                }
            }

            "checkPrinterStatus" -> {
                val type = call.argument<String>("printerType")
                val printerIp = call.argument<String>("printerIp")
                if (type == null) {
                    result.error("INVALID_ARGUMENT", "Missing printer type", null)
                    return
                }
                // isPrinterOnline catches its own failures and returns false, so this path needs
                // no try block and always replies with a Boolean.
                CoroutineScope(Dispatchers.IO).launch {
                    val isOnline = isPrinterOnline(type, printerIp)
                    withContext(Dispatchers.Main) {
                        result.success(isOnline)
                    }
                }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Writes the bitmap as one raster image. The header gives bytes per row and the row count,
     * each as a low/high byte pair. Rows then follow top to bottom, eight pixels per byte.
     */
    private fun writeBitmap(stream: OutputStream, bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        
        // GS v 0 m x L x H Data (m=0 normal)
        val cmd = byteArrayOf(0x1D, 0x76, 0x30, 0x00)
        stream.write(cmd)
        
        // Bytes per line
        val xL = ((width + 7) / 8) % 256
        val xH = ((width + 7) / 8) / 256
        stream.write(byteArrayOf(xL.toByte(), xH.toByte()))
        
        // Heights above 255 carry into yH: 300 rows give yL = 44 and yH = 1.
        val yL = height % 256
        val yH = height / 256
        stream.write(byteArrayOf(yL.toByte(), yH.toByte()))
        
        // Raster data
        for (y in 0 until height) {
            for (x in 0 until (width + 7) / 8) {
                var b = 0
                for (bit in 0 until 8) {
                    val xPos = x * 8 + bit
                    if (xPos < width) {
                        val pixel = bitmap.getPixel(xPos, y)
                        val red = Color.red(pixel)
                        // Only the red channel is tested, so a pixel prints dark when red is below
                        // 128. The shift by 7 - bit puts the leftmost pixel in the most
                        // significant bit. For the pure black and white bitmaps from
                        // createBarcodeBitmap this test is exact.
                        if (red < 128) {
                            b = b or (1 shl (7 - bit))
                        }
                    }
                }
                stream.write(b)
            }
        }
    }

    /**
     * Lays out the customer receipt from the map sent by Dart. Every field is optional; missing or
     * mistyped values print as empty text or zero instead of failing.
     */
    private fun writeReceipt(stream: OutputStream, data: Map<String, Any>) {
        stream.write(initPrinter)
        stream.write(alignCenter)
        stream.write(doubleSize)
        stream.write(boldOn)
        stream.write("SmartOrder\n".toByteArray())
        stream.write(normalSize)
        stream.write(boldOff)
        stream.write("Comprobante de Orden\n".toByteArray())
        stream.write(lineFeed)

        stream.write(doubleWidth)
        stream.write(boldOn)
        // A missing or non-string order number prints as nothing after the #, and the same value
        // becomes the barcode fallback below.
        val orderNumber = data["orderNumber"] as? String ?: ""
        stream.write("ORDEN #$orderNumber\n".toByteArray())
        stream.write(normalSize)
        stream.write(boldOff)
        stream.write(lineFeed)

        val placeName = data["placeName"] as? String
        if (!placeName.isNullOrEmpty()) {
            stream.write(boldOn)
            stream.write("Mesa: $placeName\n".toByteArray())
            stream.write(boldOff)
            stream.write(lineFeed)
        }

        val clientName = data["clientName"] as? String
        if (!clientName.isNullOrEmpty()) {
            stream.write(boldOn)
            stream.write("Cliente: $clientName\n".toByteArray())
            stream.write(boldOff)
        }

        val comensales = (data["comensales"] as? Number)?.toInt()
        if (comensales != null && comensales > 0) {
            stream.write(boldOn)
            stream.write("Comensales: $comensales\n".toByteArray())
            stream.write(boldOff)
        }

        // The blank separator is written only if the client line or the comensales line was
        // printed, so an order with neither gets no doubled gap.
        if (!clientName.isNullOrEmpty() || (comensales != null && comensales > 0)) {
            stream.write(lineFeed)
        }

        stream.write(alignLeft)
        val ts = data["timestamp"] as? String
        stream.write("Fecha: ${formatDate(ts ?: "")}\n".toByteArray())
        stream.write("================================\n".toByteArray())
        stream.write(lineFeed)

        // Here extras and attributes are lists of maps. The kitchen ticket reads extras as plain
        // strings, so the two layouts expect differently shaped items.
        val items = (data["items"] as? List<Map<String, Any>>) ?: emptyList()
        for (item in items) {
            // Quantity is read only when it arrives as an Int; any other numeric type prints as 0.
            val qty = (item["quantity"] as? Int) ?: 0
            val name = (item["name"] as? String) ?: ""
            val sub = (item["subtotal"] as? Number)?.toDouble() ?: 0.0

            stream.write(boldOn)
            stream.write("$qty x $name\n".toByteArray())
            stream.write(boldOff)

            val extras = (item["extras"] as? List<Map<String, Any>>) ?: emptyList()
            for (extra in extras) {
                val exName = (extra["name"] as? String) ?: ""
                val exPrice = (extra["price"] as? Number)?.toDouble() ?: 0.0
                // The label is padded to 24 columns so the price starts in a fixed column: "   +
                // Queso" is 10 characters and gets 14 spaces. Labels longer than 24 are neither
                // padded nor cut.
                stream.write("   + ${exName}".padEnd(24, ' ').toByteArray())
                // %.0f rounds to whole units under the default locale, so 2499.6 prints as $2500.
                stream.write("$${String.format("%.0f", exPrice)}\n".toByteArray())
            }

            val attributes = (item["attributes"] as? List<Map<String, Any>>) ?: emptyList()
            for (attr in attributes) {
                val attrName = (attr["name"] as? String) ?: ""
                val attrVal = (attr["value"] as? String) ?: ""
                if (attrName.isNotEmpty() && attrVal.isNotEmpty()) {
                    stream.write("   * $attrName: $attrVal\n".toByteArray())
                }
            }

            stream.write(alignRight)
            stream.write("$${String.format("%.0f", sub)}\n".toByteArray())
            stream.write(alignLeft)
            stream.write(lineFeed)
        }

        stream.write("--------------------------------\n".toByteArray())

        val subtotal = (data["subtotal"] as? Number)?.toDouble() ?: 0.0
        val tax = (data["tax"] as? Number)?.toDouble() ?: 0.0
        val total = (data["total"] as? Number)?.toDouble() ?: 0.0

        stream.write("Subtotal:".padEnd(24, ' ').toByteArray())
        stream.write(alignRight)
        stream.write("$${String.format("%.0f", subtotal)}\n".toByteArray())
        stream.write(alignLeft)

        stream.write("================================\n".toByteArray())

        stream.write(boldOn)
        stream.write("TOTAL:".padEnd(24, ' ').toByteArray())
        stream.write(alignRight)
        stream.write("$${String.format("%.0f", total)}\n".toByteArray())
        stream.write(boldOff)
        stream.write(alignLeft)
        stream.write(lineFeed)

        stream.write(alignCenter)
        stream.write("Presenta este codigo en caja:\n".toByteArray())
        stream.write(lineFeed)
        
        // The barcode encodes barcodeData when present, otherwise the order number. The same text
        // is printed below it so it can be typed in by hand.
        val barcodeData = data["barcodeData"] as? String ?: orderNumber
        val bitmap = createBarcodeBitmap(barcodeData)
        // If encoding fails the receipt still prints, with only the text line where the barcode
        // would be.
        if (bitmap != null) {
            writeBitmap(stream, bitmap)
        }
        stream.write(lineFeed)
        stream.write("$barcodeData\n".toByteArray())
        
        stream.write(lineFeed)
        stream.write(lineFeed)
        stream.write("Gracias por tu orden!\n".toByteArray())
        stream.write(lineFeed)
        stream.write(lineFeed)
        stream.write(lineFeed)
        stream.write(cutPaper)
    }

    /**
     * Renders data as a CODE_128 barcode requested at 400 by 80 pixels. The bitmap takes the
     * matrix's actual size, black for set modules and white elsewhere. Returns null on any
     * encoding or allocation error.
     */
    private fun createBarcodeBitmap(data: String): Bitmap? {
        try {
            val writer = MultiFormatWriter()
            val bitMatrix = writer.encode(data, BarcodeFormat.CODE_128, 400, 80)
            val width = bitMatrix.width
            val height = bitMatrix.height
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            return bmp
        } catch (e: Exception) {
            Log.e("PrinterChannelHandler", "Error generating barcode", e)
            return null
        }
    }

    /**
     * Lays out the kitchen ticket. The order, table and items use larger type, no prices are
     * printed, and item details, instructions and notes are word-wrapped to the paper width.
     */
    private fun writeKitchenTicket(stream: OutputStream, data: Map<String, Any>) {
        stream.write(initPrinter)
        stream.write(alignCenter)
        stream.write(doubleSize)
        stream.write(boldOn)
        stream.write("COCINA\n".toByteArray())
        stream.write(normalSize)
        stream.write(boldOff)
        stream.write(lineFeed)

        // A non-string order number is converted with toString, so 42 prints as "42" and a missing
        // key prints as "null".
        val orderNumber = data["orderNumber"] as? String ?: data["orderNumber"].toString()
        val orderVersion = (data["orderVersion"] as? Number)?.toInt() ?: 1
        // An explicit isAddition Boolean takes priority. Otherwise a version above 1 marks an
        // addition, so version 2 with no flag prints the ADICIÓN header and a "Versión: 2" line.
        val isAddition = (data["isAddition"] as? Boolean) ?: (orderVersion > 1)

        stream.write(titleSize)
        stream.write(boldOn)
        if (isAddition) {
            stream.write("ADICIÓN ORDEN #$orderNumber\n".toByteArray())
        } else {
            stream.write("ORDEN #$orderNumber\n".toByteArray())
        }
        stream.write(normalSize)
        stream.write(boldOff)
        stream.write(lineFeed)

        val placeName = data["placeName"] as? String
        if (!placeName.isNullOrEmpty()) {
            stream.write(wideSize)
            stream.write(boldOn)
            stream.write("MESA: $placeName\n".toByteArray())
            stream.write(normalSize)
            stream.write(boldOff)
            stream.write(lineFeed)
        }

        val clientName = data["clientName"] as? String
        if (!clientName.isNullOrEmpty()) {
            stream.write(boldOn)
            stream.write("CLIENTE: $clientName\n".toByteArray())
            stream.write(boldOff)
        }

        val comensales = (data["comensales"] as? Number)?.toInt()
        if (comensales != null && comensales > 0) {
            stream.write(boldOn)
            stream.write("COMENSALES: $comensales\n".toByteArray())
            stream.write(boldOff)
        }

        if (!clientName.isNullOrEmpty() || (comensales != null && comensales > 0)) {
            stream.write(lineFeed)
        }

        stream.write(alignLeft)
        val ts = data["timestamp"] as? String
        stream.write("Fecha: ${formatDate(ts ?: "")}\n".toByteArray())
        if (isAddition) {
            stream.write("Versión: $orderVersion\n".toByteArray())
        }
        stream.write(("-".repeat(32) + "\n").toByteArray())
        stream.write(lineFeed)

        val items = (data["items"] as? List<Map<String, Any>>) ?: emptyList()
        for (item in items) {
            val qty = (item["quantity"] as? Int) ?: 0
            val name = (item["name"] as? String) ?: ""

            stream.write(wideSize)
            stream.write(boldOn)
            // Quantity and name share one line in different styles. The name's line feed ends that
            // line, and normalSize resets the size before the details.
            stream.write("$qty x ".toByteArray())
            stream.write(boldOff)
            stream.write(tallSize)
            stream.write("$name\n".toByteArray())
            stream.write(normalSize)

            val details = mutableListOf<String>()
            
            // Each extra string is reduced by extractValue, so "Salsa: Picante" contributes
            // "Picante"; empty results are dropped.
            val extrasStr = (item["extras"] as? List<String>) ?: emptyList()
            for (extra in extrasStr) {
                val subVal = extractValue(extra).trim()
                if (subVal.isNotEmpty()) details.add(subVal)
            }

            val attributes = (item["attributes"] as? List<Map<String, Any>>) ?: emptyList()
            for (attr in attributes) {
                val value = (attr["value"] as? String)?.trim() ?: ""
                if (value.isNotEmpty()) details.add(value)
            }

            // Extra and attribute values are merged into one comma-separated list so they wrap
            // together under the item, for example "Picante, Grande".
            if (details.isNotEmpty()) {
                val indent = "   "
                val joined = details.joinToString(", ")
                writeWrappedLines(stream, joined, indent, indent, normalSize, bold = false)
            }

            val specialInstructions = item["specialInstructions"] as? String
            if (!specialInstructions.isNullOrEmpty()) {
                stream.write(lineFeed)
                stream.write(tallSize)
                stream.write(boldOn)
                stream.write("** OBSERVACIONES: **\n".toByteArray())
                stream.write(boldOff)
                val indent = "   "
                writeWrappedLines(stream, specialInstructions, indent, indent, tallSize, bold = true)
                stream.write(normalSize)
            }

            stream.write(lineFeed)
        }

        stream.write(("-".repeat(32) + "\n").toByteArray())
        stream.write(lineFeed)
        stream.write(lineFeed)

        val customerNotes = data["customerNotes"] as? String
        if (!customerNotes.isNullOrEmpty()) {
            stream.write(tallSize)
            stream.write(boldOn)
            stream.write("NOTAS:\n".toByteArray())
            stream.write(boldOff)
            val indent = "   "
            writeWrappedLines(stream, customerNotes, indent, indent, tallSize, bold = true)
            stream.write(normalSize)
            stream.write(lineFeed)
        }

        stream.write(lineFeed)
        stream.write(lineFeed)
        stream.write(lineFeed)
        stream.write(cutPaper)
    }

    /**
     * Takes the address from the printerIp entry of the data map itself and connects with a
     * 3-second timeout. It writes the whole job before closing. Connection failures are logged and
     * rethrown so handleMethodCall can report them.
     */
    private suspend fun sendReceipt(type: String, data: Map<String, Any>) {
        val fallbackIp = if (type == "kitchen") "192.168.0.100" else "192.168.0.101"
        val printerIp = (data["printerIp"] as? String)?.takeIf { it.isNotEmpty() } ?: fallbackIp
        
        Log.d("PrinterChannelHandler", "🖨️ [Kotlin] printReceipt called: type=$type, printerIp=$printerIp")
        
        if (printerIp.isEmpty()) {
            Log.e("PrinterChannelHandler", "❌ [Kotlin] Printer IP is empty! Fallback failed.")
            throw IOException("Printer IP not configured")
        }

        var host = printerIp
        var port = 9100

        if (printerIp.contains(":")) {
            val parts = printerIp.split(":")
            host = parts[0]
            port = parts[1].toIntOrNull() ?: 9100
        }

        val socket = Socket()
        try {
            Log.d("PrinterChannelHandler", "🔌 [Kotlin] Attempting to connect to $host:$port")
            socket.connect(InetSocketAddress(host, port), 3000)
            Log.d("PrinterChannelHandler", "✅ [Kotlin] Socket connected successfully to $host:$port")
        } catch (e: Exception) {
            Log.e("PrinterChannelHandler", "❌ [Kotlin] Socket connection failed: ${e.message}")
            throw e
        }
        // The socket is closed in finally, so a failure while building or writing the job still
        // releases it; the exception still propagates.
        try {
            val out = socket.getOutputStream()

            // Any type other than "kitchen" prints the customer receipt.
            if (type == "kitchen") {
                writeKitchenTicket(out, data)
            } else {
                writeReceipt(out, data)
            }

            // flush pushes out any buffered bytes before the socket is closed.
            out.flush()
        } finally {
            socket.close()
        }
    }

    /**
     * When the first colon has text after it, returns that text trimmed; otherwise returns the
     * whole string trimmed. "Tamaño: Grande" gives "Grande". "Extra queso" and "Nota:" come back
     * as they are.
     */
    private fun extractValue(str: String): String {
        val colonIndex = str.indexOf(':')
        return if (colonIndex >= 0 && colonIndex < str.length - 1) {
            str.substring(colonIndex + 1).trim()
        } else {
            str.trim()
        }
    }

    /**
     * Greedy word wrap: words, split on runs of whitespace, are added to a line while it stays
     * within maxChars. With maxChars 10, "Sin cebolla por favor" gives "Sin", "cebolla", "por
     * favor". A word longer than maxChars stays whole on its own line, and blank text yields no
     * lines.
     */
    private fun wrapText(text: String, maxChars: Int): List<String> {
        if (text.isBlank()) return emptyList()
        val normalized = text.trim().split(Regex("\\s+"))
        val lines = mutableListOf<String>()
        var line = StringBuilder()

        for (word in normalized) {
            if (line.isEmpty()) {
                line.append(word)
                continue
            }
            if (line.length + 1 + word.length <= maxChars) {
                line.append(" ").append(word)
            } else {
                lines.add(line.toString())
                line = StringBuilder(word)
            }
        }

        if (line.isNotEmpty()) {
            lines.add(line.toString())
        }

        return lines
    }

    /**
     * Wraps text to the 32-column width minus the first-line prefix, and uses that limit for every
     * line; a three-space indent leaves 29 characters. The floor of 10 applies once the prefix
     * reaches 23 characters. Style and bold are re-sent on every line because each line ends with
     * boldOff.
     */
    private fun writeWrappedLines(
        stream: OutputStream,
        text: String,
        firstLinePrefix: String,
        nextLinePrefix: String,
        style: ByteArray,
        bold: Boolean
    ) {
        val paperWidth = 32
        val minCharsPerLine = 10
        val maxCharsPerLine = (paperWidth - firstLinePrefix.length).coerceAtLeast(minCharsPerLine)
        
        val lines = wrapText(text, maxCharsPerLine)
        for ((index, line) in lines.withIndex()) {
            val prefix = if (index == 0) firstLinePrefix else nextLinePrefix
            stream.write(style)
            if (bold) stream.write(boldOn) else stream.write(boldOff)
            stream.write("$prefix$line\n".toByteArray())
            stream.write(boldOff)
        }
    }

    /**
     * Converts a timestamp shaped like yyyy-MM-ddTHH:mm:ss into dd/MM/yyyy HH:mm. DateFormat.parse
     * reads from the start and ignores trailing text, so fractional seconds or a zone suffix do
     * not stop parsing. Text that cannot be parsed is returned unchanged.
     */
    private fun formatDate(isoString: String): String {
        return try {
            val input = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
            val output = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault())
            val date = input.parse(isoString)
            output.format(date ?: java.util.Date())
        } catch (e: Exception) {
            isoString
        }
    }

    /**
     * Raw printer command sequences written between the text. titleSize, wideSize and tallSize are
     * aliases so the kitchen layout can name sizes by their role.
     */
    companion object {
        private val alignCenter = byteArrayOf(0x1B, 0x61, 0x01)
        private val alignLeft = byteArrayOf(0x1B, 0x61, 0x00)
        private val alignRight = byteArrayOf(0x1B, 0x61, 0x02)
        private val boldOn = byteArrayOf(0x1B, 0x45, 0x01)
        private val boldOff = byteArrayOf(0x1B, 0x45, 0x00)
        private val doubleHeight = byteArrayOf(0x1B, 0x21, 0x10)
        private val doubleWidth = byteArrayOf(0x1B, 0x21, 0x20)
        private val doubleSize = byteArrayOf(0x1B, 0x21, 0x30)
        private val normalSize = byteArrayOf(0x1B, 0x21, 0x00)
        private val lineFeed = byteArrayOf(0x0A)
        private val cutPaper = byteArrayOf(0x1D, 0x56, 0x00)

        private val initPrinter = byteArrayOf(0x1B, 0x40)

        private val titleSize = doubleSize
        private val wideSize = doubleWidth
        private val tallSize = doubleHeight
    }
}
