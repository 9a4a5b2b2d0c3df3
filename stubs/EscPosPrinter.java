// Stand-in for an ESC/POS network printer, which is a device: run as `java stubs/EscPosPrinter.java PORT`.
// It listens on 127.0.0.1:PORT and, for each connection, prints what it received: text as text,
// ESC and GS commands as hex bytes in brackets, and a GS v 0 raster image as its size in brackets.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class EscPosPrinter {
    private static final int ESC = 0x1B, GS = 0x1D;

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("ESC/POS stand-in printer on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("--- connection from " + socket.getRemoteSocketAddress());
                    System.out.println(render(socket.getInputStream().readAllBytes()));
                    System.out.println("--- closed");
                }
            }
        }
    }

    static String render(byte[] data) {
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xFF;
            if (b != ESC && b != GS) {
                text.write(b);
                i++;
                continue;
            }
            out.append(text.toString(StandardCharsets.UTF_8));
            text.reset();
            // ESC @ takes one byte after ESC, GS v 0 m xL xH yL yH seven, every other command here two.
            boolean raster = b == GS && i + 2 < data.length && data[i + 1] == 'v' && data[i + 2] == '0';
            // Any other command is cut at three bytes here, whereas ESC/POS commands such as GS (
            // k carry length bytes and run longer, so the rest of them lands in the text.
            int length = Math.min(raster ? 8 : b == ESC && i + 1 < data.length && data[i + 1] == '@' ? 2 : 3, data.length - i);
            out.append('[');
            for (int k = 0; k < length; k++) {
                out.append(k > 0 ? " " : "").append(String.format("%02X", data[i + k]));
            }
            out.append(']');
            i += length;
            if (raster && length == 8) {
                int rowBytes = (data[i - 4] & 0xFF) + 256 * (data[i - 3] & 0xFF);
                int rows = (data[i - 2] & 0xFF) + 256 * (data[i - 1] & 0xFF);
                int size = Math.min(rowBytes * rows, data.length - i);
                out.append("[raster ").append(rowBytes * 8).append('x').append(rows)
                        .append(" dots, ").append(size).append(" bytes]");
                i += size;
            }
        }
        return out.append(text.toString(StandardCharsets.UTF_8)).toString();
    }
}
