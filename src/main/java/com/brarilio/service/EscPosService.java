/*
 * Turns an order into a byte stream of thermal-printer commands and delivers it either to a named
 * operating-system print service or over a raw TCP socket. printOrder drives the flow: it builds
 * the receipt with the private EscPosBuilder, then reads the printer name from SettingsService and
 * uses the system printer when a name is set, or the configured host and port otherwise. A named
 * printer that cannot be found falls back to TCP. printRawToSystemPrinter lets callers send
 * prebuilt bytes, but only to the system printer, and it throws errors instead of logging them.
 */
package com.brarilio.service;

import com.brarilio.model.Order;
import com.brarilio.model.OrderLine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Optional;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * ESC/POS Service - Generates thermal printer commands and sends them to the printer.
 */
@Service
public class EscPosService {

    private static final Logger log = LoggerFactory.getLogger(EscPosService.class);

    /**
     * Host and port are used only on the TCP path, that is when no printer name is set or the
     * named printer is not found.
     */
    @Value("${escpos.printer.host:localhost}")
    private String printerHost;

    @Value("${escpos.printer.port:9100}")
    private int printerPort;

    /**
     * When false, printOrder returns before building anything; printRawToSystemPrinter does not
     * check this flag.
     */
    @Value("${escpos.printer.enabled:true}")
    private boolean printerEnabled;

    /**
     * Queried for thermal.printer.name on every print, so the delivery path follows the setting at
     * the time of printing.
     */
    @Autowired
    private SettingsService settingsService;

    // ESC/POS Commands
    private static final byte ESC = 0x1B;
    /**
     * ESC and GS are the first byte of each multi-byte command the builder writes: ESC for reset,
     * bold and alignment, GS for character size and cut.
     */
    private static final byte GS = 0x1D;

    /**
     * Prints an order on the thermal printer
     */
    public void printOrder(Order order) {
        if (!printerEnabled) {
            log.warn("Printer is disabled in configuration");
            return;
        }

        // Any exception from building or sending is caught and logged with its message only, so
        // the caller gets no signal that printing failed.
        try {
            byte[] escPosData = generateEscPosData(order);

            String printerName = settingsService.getSettingValue("thermal.printer.name", "");

            // An empty name selects TCP; a name that matches no print service also ends up on TCP
            // through the fallback in sendToSystemPrinter.
            if (!printerName.isEmpty()) {
                // System printer mode
                sendToSystemPrinter(escPosData, printerName);
            } else {
                // Network/TCP mode
                sendToThermalPrinter(escPosData);
            }

            log.info("Order #{} sent to thermal printer successfully", order.getId());

        } catch (Exception e) {
            log.error("Failed to print order #{}: {}", order.getId(), e.getMessage());
        }
    }

    /**
     * Generates ESC/POS commands for the order
     */
    private byte[] generateEscPosData(Order order) {
        // The receipt is written top to bottom into one builder; alignment commands are sent only
        // at section starts, so each section inherits the previous alignment until it sets its
        // own.
        EscPosBuilder builder = new EscPosBuilder();

        // Header
        builder.reset()
                .setCharacterSize(0)
                .setAlignment(EscPosAlignment.CENTER)
                .bold(true)
                .text("COMANDA PRO")
                .lineFeed()
                .text("Order #" + order.getId())
                .bold(false)
                .lineFeed(2);

        // Order Info
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        // The Date line shows the time of printing from LocalDateTime.now(), not a time stored on
        // the order.
        builder.setAlignment(EscPosAlignment.LEFT)
                .text("Date: " + LocalDateTime.now().format(formatter))
                .lineFeed()
                .text("Delivery: " + order.getDeliveryTime())
                .lineFeed(2);

        // Customer Info
        builder.bold(true)
                .text("CUSTOMER:")
                .bold(false)
                .lineFeed()
                .text("Name: " + order.getCustomer().getName())
                .lineFeed()
                .text("Phone: " + (order.getCustomer().getPhoneNumber() != null ? order.getCustomer().getPhoneNumber() : "N/A"))
                .lineFeed()
                .text("Address: " + order.getCustomer().getAddress())
                .lineFeed();

        // Intercom is printed only when present and non-empty; the other customer fields are
        // printed without such checks.
        if (order.getCustomer().getIntercom() != null && !order.getCustomer().getIntercom().isEmpty()) {
            builder.text("Intercom: " + order.getCustomer().getIntercom()).lineFeed();
        }

        builder.text("Zone: " + order.getCustomer().getZone())
                .lineFeed(2);

        // Order Lines
        builder.bold(true)
                .text("PRODUCTS:")
                .bold(false)
                .lineFeed()
                .separator()
                .lineFeed();

        // For quantity 2 and unit price 7.5 the line reads "Qty: 2 x €7.50 = €15.00";
        // String.format uses the default locale, so the decimal separator may come out as a comma.
        for (OrderLine line : order.getLines()) {
            // Product
            builder.text(line.getProduct().getName())
                    .lineFeed();

            // Quantity and price
            builder.text(String.format("Qty: %d x €%.2f = €%.2f",
                            line.getQuantity(),
                            line.getUnitPrice(),
                            line.getQuantity() * line.getUnitPrice()))
                    .lineFeed();

            // Flags
            if (line.getIsPinsa()) {
                builder.text("  ✓ Is Pinsa").lineFeed();
            }
            if (line.getNoLactose()) {
                builder.text("  ✓ No Lactose").lineFeed();
            }
            if (line.getNotes() != null && !line.getNotes().isEmpty()) {
                builder.text("  Notes: " + line.getNotes()).lineFeed();
            }

            // A blank line separates each product from the next.
            builder.lineFeed();
        }

        // Total
        builder.separator()
                .bold(true)
                .setAlignment(EscPosAlignment.RIGHT)
                .text(String.format("TOTAL: €%.2f", order.getTotal()))
                .bold(false)
                .lineFeed(2);

        // Notes
        if (order.getNotes() != null && !order.getNotes().isEmpty()) {
            // Switches back to left alignment because the total was right-aligned; without notes
            // the footer sets center alignment directly.
            builder.setAlignment(EscPosAlignment.LEFT)
                    .text("Order Notes:")
                    .lineFeed()
                    .text(order.getNotes())
                    .lineFeed(2);
        }

        // Footer
        builder.setAlignment(EscPosAlignment.CENTER)
                .separator()
                .text("Thank you for your order!")
                .separator()
                .lineFeed(3)
                .cut();

        return builder.build();
    }

    /**
     * Generic method to send raw ESC/POS data to the configured system printer.
     */
    public void printRawToSystemPrinter(byte[] data) throws PrintException {
        // Unlike printOrder, this path has no TCP fallback: a missing setting or an unmatched name
        // throws IllegalStateException, and print errors propagate as PrintException.
        String printerName = settingsService.getSettingValue("thermal.printer.name", "");
        if (printerName.isEmpty()) {
            throw new IllegalStateException("No printer selected in the settings");
        }
        // Names are matched exactly and case-sensitively; if several services share a name, the
        // first one returned by the lookup is used.
        PrintService printer = Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
                .filter(s -> s.getName().equals(printerName))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Printer '" + printerName + "' not found"));

        DocPrintJob job = printer.createPrintJob();
        // AUTOSENSE declares no specific document format, so the print service decides how to
        // handle the raw bytes.
        job.print(new SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
        log.info("Sent {} bytes to system printer '{}'", data.length, printerName);
    }

    private void sendToSystemPrinter(byte[] data, String printerName) throws PrintException, IOException {
        // Same lookup as printRawToSystemPrinter, but a missing printer is logged and the bytes go
        // to TCP instead of raising an error.
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        Optional<PrintService> printerOpt = Arrays.stream(services)
                .filter(s -> s.getName().equals(printerName))
                .findFirst();

        if (printerOpt.isEmpty()) {
            log.warn("System printer '{}' not found, falling back to TCP", printerName);
            sendToThermalPrinter(data);
            return;
        }

        DocPrintJob job = printerOpt.get().createPrintJob();
        Doc doc = new SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
        job.print(doc, null);
        log.debug("Data sent to system printer '{}'", printerName);
    }

    /**
     * Sends data to the thermal printer via network
     */
    private void sendToThermalPrinter(byte[] data) throws IOException {
        // Opens a new connection for each receipt; try-with-resources closes the stream and socket
        // even when the write fails, and an unreachable host surfaces as an IOException in
        // printOrder.
        try (Socket socket = new Socket(printerHost, printerPort);
             OutputStream output = socket.getOutputStream()) {

            output.write(data);
            output.flush();

            log.debug("Data sent to thermal printer at {}:{}", printerHost, printerPort);
        }
    }

    /**
     * Helper class to build ESC/POS commands
     */
    private static class EscPosBuilder {
        /**
         * Bytes accumulate in buffer; position counts how many are valid, and everything from
         * position onward is spare capacity.
         */
        private byte[] buffer = new byte[4096];
        private int position = 0;

        // Grows the buffer when the receipt does not fit
        private void ensureCapacity(int extra) {
            if (position + extra > buffer.length) {
                // Grows to double the size or to exactly what is needed, whichever is larger: at
                // position 4000 with 200 more bytes, 4200 exceeds 4096 and the buffer becomes 8192
                // bytes.
                buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + extra));
            }
        }

        EscPosBuilder append(byte[] data) {
            ensureCapacity(data.length);
            System.arraycopy(data, 0, buffer, position, data.length);
            position += data.length;
            return this;
        }

        EscPosBuilder append(byte data) {
            ensureCapacity(1);
            buffer[position++] = data;
            return this;
        }

        EscPosBuilder reset() {
            append(ESC);
            append((byte) 0x40);
            return this;
        }

        EscPosBuilder bold(boolean enable) {
            append(ESC);
            append((byte) 0x45);
            append((byte) (enable ? 1 : 0));
            return this;
        }

        EscPosBuilder setCharacterSize(int size) {
            append(GS);
            append((byte) 0x21);
            // The cast keeps only the low eight bits of size; the receipt header passes 0.
            append((byte) size);
            return this;
        }

        EscPosBuilder setAlignment(EscPosAlignment alignment) {
            append(ESC);
            append((byte) 0x61);
            // Writes the enum's code, 0, 1 or 2, as the command's parameter byte.
            append((byte) alignment.code);
            return this;
        }

        EscPosBuilder text(String text) {
            // getBytes replaces characters GBK cannot map instead of throwing, so the catch runs
            // only when the GBK charset is unavailable, and then the platform default charset is
            // used.
            try {
                // Encode as GBK for the thermal printer
                byte[] textBytes = text.getBytes("GBK");
                append(textBytes);
            } catch (Exception e) {
                // Fallback to default encoding
                byte[] textBytes = text.getBytes();
                append(textBytes);
            }
            return this;
        }

        EscPosBuilder lineFeed() {
            append((byte) 0x0A);
            return this;
        }

        /**
         * A count of zero or less writes nothing.
         */
        EscPosBuilder lineFeed(int count) {
            for (int i = 0; i < count; i++) {
                lineFeed();
            }
            return this;
        }

        /**
         * Prints a fixed run of box-drawing characters and ends the line itself, so a caller
         * adding lineFeed() right after it gets a blank line.
         */
        EscPosBuilder separator() {
            return text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550").lineFeed();
        }

        EscPosBuilder cut() {
            append(GS);
            append((byte) 0x56);
            append((byte) 0x00); // Full cut
            return this;
        }

        byte[] build() {
            // Copies exactly the written bytes, so the buffer's spare capacity is never sent.
            byte[] result = new byte[position];
            System.arraycopy(buffer, 0, result, 0, position);
            return result;
        }
    }

    /**
     * ESC/POS Alignment enum
     */
    private enum EscPosAlignment {
        /**
         * Each constant's code is the parameter byte that setAlignment writes.
         */
        LEFT(0),
        CENTER(1),
        RIGHT(2);

        final int code;

        EscPosAlignment(int code) {
            this.code = code;
        }
    }
}
