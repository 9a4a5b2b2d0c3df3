/*
 * Checks the printer channel end to end through callPrinter, which builds a fresh MainActivity for
 * every call. The print helper opens a loopback ServerSocket on a free port to act as the printer,
 * points the receipt's printerIp at it and returns every byte the handler wrote; readBytes returns
 * only once the handler closes its connection.
 */
package app.printer

import app.callPrinter
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrinterChannelHandlerTest {

    /** Sends printReceipt to a printer listening on 127.0.0.1 and returns the bytes it received. */
    private fun print(type: String, receipt: Map<String, Any>): ByteArray =
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
            val received = CompletableFuture.supplyAsync { printer.accept().use { it.getInputStream().readBytes() } }
            val target = receipt + ("printerIp" to "127.0.0.1:${printer.localPort}")
            assertEquals(true, callPrinter("printReceipt", mapOf("printerType" to type, "receipt" to target)))
            received.get(10, TimeUnit.SECONDS)
        }

    private fun kitchenText(receipt: Map<String, Any>) = String(print("kitchen", receipt), Charsets.UTF_8)

    @Test
    fun unknownMethodAnswersNotImplemented() {
        // callPrinter turns notImplemented into this string.
        assertEquals("not implemented", callPrinter("reboot", emptyMap<String, Any>()))
    }

    @Test
    fun missingArgumentsAnswerInvalidArgument() {
        // A missing printerType and a missing receipt share one message, while checkPrinterStatus
        // words a missing type differently.
        val missing = "INVALID_ARGUMENT: Missing required arguments"
        assertEquals(missing, callPrinter("printReceipt", mapOf("receipt" to emptyMap<String, Any>())))
        assertEquals(missing, callPrinter("printReceipt", mapOf("printerType" to "kitchen")))
        assertEquals(
            "INVALID_ARGUMENT: Missing printer type",
            callPrinter("checkPrinterStatus", mapOf("printerIp" to "127.0.0.1:9100"))
        )
    }

    @Test
    fun kitchenTicketPrintsTheAdditionWrappedDetailsAndCut() {
        val text = kitchenText(
            mapOf(
                "orderNumber" to "1042",
                "orderVersion" to 2,
                "items" to listOf(
                    mapOf(
                        "quantity" to 2,
                        "name" to "Hamburguesa",
                        "extras" to listOf("Cebolla: sin cebolla", "Tomate: sin tomates"),
                        "attributes" to listOf(mapOf("name" to "Pan", "value" to "pan muy tostado y bien caliente ya")),
                        "specialInstructions" to "Cortar en dos"
                    )
                )
            )
        )
        assertTrue(text.contains("COCINA\n"))
        // orderVersion 2 with no isAddition flag makes this an addition ticket.
        assertTrue(text.contains("ADICIÓN ORDEN #1042\n"))
        assertTrue(text.contains("Versión: 2\n"))
        // 29 columns: the first line fills them exactly, the second would need 30.
        assertTrue(text.contains("   sin cebolla, sin tomates, pan\n"))
        // Extras keep only the text after their colons and the attribute only its value, joined by
        // commas under a three-space indent.
        assertTrue(text.contains("   muy tostado y bien caliente\n"))
        assertTrue(text.contains("** OBSERVACIONES: **\n"))
        // GS V 0, the ESC/POS paper cut, ends the bytes.
        assertTrue(text.endsWith("\u001dV\u0000"))
    }

    @Test
    fun receiptPrintsPricesTotalAndABarcodeRaster() {
        val bytes = print(
            "receipt",
            mapOf(
                "orderNumber" to "1042",
                "total" to 35500.0,
                "items" to listOf(
                    mapOf(
                        "quantity" to 2,
                        "name" to "Hamburguesa",
                        "subtotal" to 34000.0,
                        "extras" to listOf(mapOf("name" to "Queso", "price" to 1500.0))
                    )
                ),
                "barcodeData" to "ORD-1042"
            )
        )
        // ISO-8859-1 maps each byte to one character, so the string indexes below are also byte
        // offsets.
        val text = String(bytes, Charsets.ISO_8859_1)
        assertTrue(text.contains("ORDEN #1042\n"))
        // Amounts print without decimals: 1500.0 shows as $1500.
        assertTrue(text.contains("   + Queso              \$1500\n"))
        // ESC a 2 right-aligns the amount after the padded label.
        assertTrue(text.contains("TOTAL:                  \u001ba\u0002\$35500\n"))
        val header = text.indexOf("\u001dv0\u0000")
        // After GS v 0 and m come the width in bytes and the height in rows, low byte first: 0x30
        // then 0x01 gives 48 + 256 = 304.
        val rowBytes = (bytes[header + 4].toInt() and 0xFF) + 256 * (bytes[header + 5].toInt() and 0xFF)
        val rows = (bytes[header + 6].toInt() and 0xFF) + 256 * (bytes[header + 7].toInt() and 0xFF)
        assertTrue(header > 0 && rowBytes * rows > 0)
        // The eight-byte header is followed by exactly rowBytes * rows image bytes and then the
        // barcode text.
        assertEquals(header + 8 + rowBytes * rows, text.indexOf("\nORD-1042\n"))
        assertTrue(text.endsWith("\u001dV\u0000"))
    }

    @Test
    fun statusIsTrueWhileAPrinterListensAndFalseOnAClosedOrInvalidPort() {
        val printer = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val arguments = mapOf("printerType" to "receipt", "printerIp" to "127.0.0.1:${printer.localPort}")
        assertEquals(true, callPrinter("checkPrinterStatus", arguments))
        printer.close()
        // A closed port refuses the connection, and port 70000 is above 65535; both answer false
        // rather than an error.
        assertEquals(false, callPrinter("checkPrinterStatus", arguments))
        assertEquals(false, callPrinter("checkPrinterStatus", arguments + ("printerIp" to "127.0.0.1:70000")))
    }

    @Test
    fun printingToAClosedPortAnswersPrintError() {
        // use closes the socket once its port is read, so nothing listens there.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val reply = callPrinter("printReceipt", mapOf("printerType" to "kitchen", "receipt" to mapOf("printerIp" to "127.0.0.1:$port")))
        assertTrue(reply.toString(), reply.toString().startsWith("PRINT_ERROR: "))
    }

    @Test
    fun timestampIsFormattedOrPrintedAsGiven() {
        // A parsed ISO timestamp prints as day/month/year hours:minutes, dropping the seconds;
        // text that does not parse prints unchanged.
        assertTrue(kitchenText(mapOf("timestamp" to "2026-03-05T09:07:41.512Z")).contains("Fecha: 05/03/2026 09:07\n"))
        assertTrue(kitchenText(mapOf("timestamp" to "ayer")).contains("Fecha: ayer\n"))
    }

    @Test
    fun kitchenExtraKeepsTheValueAfterItsColon() {
        val item = mapOf("quantity" to 1, "name" to "Té", "extras" to listOf("Azúcar: sin azúcar", "Nota:", " Hielo "))
        // Nota: with nothing after its colon stays whole, and the spaces around Hielo are trimmed.
        assertTrue(kitchenText(mapOf("items" to listOf(item))).contains("   sin azúcar, Nota:, Hielo\n"))
    }

    @Test
    fun isAdditionFlagWinsOverOrderVersion() {
        // An explicit isAddition flag wins over orderVersion either way, and isAddition true on
        // its own prints version 1.
        val notAddition = kitchenText(mapOf("orderNumber" to "7", "orderVersion" to 3, "isAddition" to false))
        assertTrue(notAddition.contains("ORDEN #7\n"))
        assertFalse(notAddition.contains("ADICIÓN") || notAddition.contains("Versión"))
        val addition = kitchenText(mapOf("orderNumber" to "7", "isAddition" to true))
        assertTrue(addition.contains("ADICIÓN ORDEN #7\n") && addition.contains("Versión: 1\n"))
        assertFalse(kitchenText(mapOf("orderNumber" to "7")).contains("ADICIÓN"))
    }
}
