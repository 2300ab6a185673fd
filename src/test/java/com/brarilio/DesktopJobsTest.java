/*
 * Runs the backend with the desktop profile on a random port and checks receipt printing, raw
 * printing and backups. A static block registers a mocked PrintServiceLookup that offers one OS
 * printer named TEST-PRINTER, and it opens a loopback ServerSocket that plays the TCP printer; the
 * context learns that socket's port through escpos.printer.*. Before each test the stored settings
 * are cleared and the OS printer gets a new mocked job, so the thermal.printer.name value a test
 * stores decides where the output goes. Two further tests cover the backup archive and a separate
 * backend process that exits when its stdin closes.
 */
package com.brarilio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brarilio.model.AppSetting;
import com.brarilio.model.Customer;
import com.brarilio.model.Order;
import com.brarilio.model.OrderLine;
import com.brarilio.model.Product;
import com.brarilio.model.ProductCategory;
import com.brarilio.repository.AppSettingRepository;
import com.brarilio.repository.ProductCategoryRepository;
import com.brarilio.service.DesktopBackupService;
import com.brarilio.service.EscPosService;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.print.Doc;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Jobs of the desktop profile, and receipt printing, on a TCP printer and an OS printer. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "desktop.backup.keep-days=2")
@ActiveProfiles("desktop")
class DesktopJobsTest extends BackendTest {

    private static final String PRINTER = "TEST-PRINTER";
    /**
     * Shared by every test; freshPrinter gives it a new job each time, so print calls from earlier
     * tests are not seen.
     */
    private static final PrintService OS_PRINTER = mock(PrintService.class);
    private static final ServerSocket TCP_PRINTER;

    static {
        // The lookup is registered before any context starts, so a search of the installed print
        // services finds OS_PRINTER under its name.
        PrintServiceLookup lookup = mock(PrintServiceLookup.class);
        when(OS_PRINTER.getName()).thenReturn(PRINTER);
        when(lookup.getPrintServices()).thenReturn(new PrintService[]{OS_PRINTER});
        PrintServiceLookup.registerServiceProvider(lookup);
        try {
            // Port 0 lets the system pick a free port, and binding to loopback keeps the socket
            // local to this machine.
            TCP_PRINTER = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            // accept gives up after 10 seconds, so a receipt that never arrives over TCP fails the
            // test instead of hanging it.
            TCP_PRINTER.setSoTimeout(10_000);
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new ExceptionInInitializerError(e);
        }
    }

    @DynamicPropertySource
    static void printer(DynamicPropertyRegistry registry) {
        registry.add("escpos.printer.host", () -> "127.0.0.1");
        // A method reference, so the port is read when the context asks for the property.
        registry.add("escpos.printer.port", TCP_PRINTER::getLocalPort);
    }

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private EscPosService escPosService;
    @Autowired
    private DesktopBackupService backupService;
    @Autowired
    private AppSettingRepository settings;
    @Autowired
    private ProductCategoryRepository categories;

    private DocPrintJob job;

    @BeforeEach
    void freshPrinter() {
        // Removes any thermal.printer.name left by an earlier test; with no name stored,
        // printOrder sends the receipt over TCP, as the first test shows.
        settings.deleteAll();
        job = mock(DocPrintJob.class);
        when(OS_PRINTER.createPrintJob()).thenReturn(job);
    }

    @Test
    void printOrderSendsReceiptToTcpPrinter() throws Exception {
        escPosService.printOrder(order());
        // Blocks until the backend connects, then reads until the backend closes the connection.
        String receipt = readTcpReceipt();
        assertTrue(receipt.contains("Order #42"), receipt);
        assertTrue(receipt.contains("Pinsa Romana"), receipt);
        assertTrue(receipt.contains("Mario Rossi"), receipt);
        // (?s) lets . cross line breaks, and [.,] accepts either decimal separator for the 17.00
        // total of order().
        assertTrue(receipt.matches("(?s).*TOTAL: €17[.,]00.*"), receipt);
    }

    @Test
    void printOrderUsesNamedOsPrinterAndFallsBackToTcp() throws Exception {
        // A stored name that matches OS_PRINTER routes the receipt to its print job instead of the
        // socket.
        settings.save(new AppSetting("thermal.printer.name", PRINTER));
        escPosService.printOrder(order());
        assertTrue(new String(printedBytes(), Charset.forName("GBK")).contains("Order #42"));

        // A name that no OS printer has sends the receipt back to TCP.
        settings.save(new AppSetting("thermal.printer.name", "NO-SUCH-PRINTER"));
        escPosService.printOrder(order());
        assertTrue(readTcpReceipt().contains("Order #42"));
    }

    @Test
    void rawPrintHandsBytesToOsPrinterOrIsRefused() throws Exception {
        byte[] data = {0x1B, 0x40, 'h', 'i', 0x0A, 0x1D, 0x56, 0x00};
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        HttpEntity<byte[]> request = new HttpEntity<>(data, headers);

        // Unlike printOrder, /print/raw answers 500, both with no name stored and with an unknown
        // name.
        assertEquals(500, rest.postForEntity("/print/raw", request, String.class).getStatusCode().value());
        settings.save(new AppSetting("thermal.printer.name", "NO-SUCH-PRINTER"));
        assertEquals(500, rest.postForEntity("/print/raw", request, String.class).getStatusCode().value());

        settings.save(new AppSetting("thermal.printer.name", PRINTER));
        // Once the name matches, the endpoint answers 204 and the job receives the posted bytes
        // unchanged.
        assertEquals(204, rest.postForEntity("/print/raw", request, Void.class).getStatusCode().value());
        assertArrayEquals(data, printedBytes());
    }

    @Test
    void backupZipsDatabaseAndKeepsNewestFiles() throws Exception {
        // The row is saved before any backup, so finding it in the archive proves the backup
        // copies the database.
        categories.save(ProductCategory.builder().name("BACKED-UP").displayName("Backed up").build());
        Path dir = backupService.backup().getParent();
        // Two old archives are placed next to the first backup so that the second backup has files
        // to prune.
        Files.createFile(dir.resolve("brarilio-2020-01-01.zip"));
        Files.createFile(dir.resolve("brarilio-2020-01-02.zip"));

        Path today = backupService.backup();

        try (Stream<Path> files = Files.list(dir)) {
            // With keep-days=2, only two files remain: today's archive and the later of the two
            // placed files. Reverse order puts today's name first because later dates sort higher.
            assertEquals(List.of("brarilio-" + LocalDate.now() + ".zip", "brarilio-2020-01-02.zip"),
                    files.map(p -> p.getFileName().toString()).sorted(Comparator.reverseOrder()).toList());
        }
        // The database entry is extracted from today's archive and opened through SQLite JDBC to
        // look for the saved category.
        Path db = Files.createTempFile("restored", ".db");
        try (ZipFile zip = new ZipFile(today.toFile());
             InputStream in = zip.getInputStream(zip.getEntry("db/brarilio.db"))) {
            Files.copy(in, db, StandardCopyOption.REPLACE_EXISTING);
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet rs = c.createStatement().executeQuery("SELECT display_name FROM product_categories WHERE name = 'BACKED-UP'")) {
            assertTrue(rs.next());
        }
    }

    @Test
    void desktopBackendExitsWhenStdinClosesAndBacksUp() throws Exception {
        Path dataDir = Files.createTempDirectory("brarilio-desktop");
        // A separate JVM with the same classpath and keys, its own data folder and output sent to
        // a log file, so shutdown on end of input can be observed from outside.
        Process backend = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), OrdersManagerApplication.class.getName(),
                "--spring.profiles.active=desktop", "--desktop.exit-on-stdin-eof=true", "--server.port=0",
                "--BRARILIO_DATA_DIR=" + dataDir, "--BRARILIO_ENCRYPTION_KEY=" + ENCRYPTION_KEY,
                "--BRARILIO_HMAC_KEY=" + HMAC_KEY)
                .redirectErrorStream(true)
                .redirectOutput(dataDir.resolve("backend.log").toFile())
                .start();
        // Closing the child's stdin gives it end of input, which, with
        // desktop.exit-on-stdin-eof=true, is what this test expects to stop it.
        backend.getOutputStream().close();

        assertTrue(backend.waitFor(120, TimeUnit.SECONDS), "backend still running");
        // On a non-zero exit the failure message shows the backend log.
        assertEquals(0, backend.exitValue(), Files.readString(dataDir.resolve("backend.log")));
        // The archive for today must exist after the exit, so the backup runs during shutdown.
        assertTrue(Files.exists(dataDir.resolve("backups/brarilio-" + LocalDate.now() + ".zip")));
    }

    private byte[] printedBytes() throws Exception {
        ArgumentCaptor<Doc> doc = ArgumentCaptor.forClass(Doc.class);
        // verify also fails unless print was called exactly once on this test's job.
        verify(job).print(doc.capture(), any());
        return (byte[]) doc.getValue().getPrintData();
    }

    private static String readTcpReceipt() throws IOException {
        try (Socket connection = TCP_PRINTER.accept()) {
            // Decoded with the same charset as the OS printer path, so both receipts are checked
            // the same way.
            return new String(connection.getInputStream().readAllBytes(), Charset.forName("GBK"));
        }
    }

    /**
     * Builds an order that is never saved: id 42, a single pinsa line of 2 × 8.5 and a total of
     * 17.0.
     */
    private static Order order() {
        Customer customer = Customer.builder().name("Mario Rossi").phoneNumber("3331234567")
                .address("Via Roma 1").zone("Centro").build();
        OrderLine line = OrderLine.builder().product(Product.builder().name("Pinsa Romana").build())
                .quantity(2).unitPrice(8.5).isPinsa(true).build();
        return Order.builder().id(42L).customer(customer).deliveryTime(LocalDateTime.of(2026, 12, 16, 20, 30))
                .lines(List.of(line)).total(17.0).build();
    }
}
