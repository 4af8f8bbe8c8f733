/*
 * Job tests of the printer and cash drawer services, opened by logical name through the JavaPOS
 * controls and the JCL (jpos.xml), against the device stand-in target/native/srpdevice.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.CashDrawer;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SRP270ServiceTest
{
    /** A running device stand-in and the lines it printed. */
    static class Device
    {
        final Process process;
        final String path;
        final List<String> lines = new CopyOnWriteArrayList<>();

        Device(String path) throws Exception
        {
            this.path = path;
            // Stderr is merged into stdout so every line the process prints, whichever stream it
            // uses, ends up in lines.
            process = new ProcessBuilder("target/native/srpdevice", path).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
                {
                    for (String line; (line = in.readLine()) != null; )
                        lines.add(line);
                }
                catch (Exception e) { }
            });
            // The reader thread is a daemon, so a process that keeps its output open does not keep
            // the test JVM alive.
            reader.setDaemon(true);
            reader.start();
            // The constructor returns only after the process has printed a PORT line, so the port
            // exists before a test opens a service on it.
            waitFor(() -> lines.stream().anyMatch(l -> l.startsWith("PORT")));
        }

        /** All bytes received since the last clear, as space-separated hex. */
        String received()
        {
            // Only RX lines count; each contributes its hex bytes after the "RX " prefix, so two
            // lines "RX 1d 56 00" and "RX 1d 56 01" give "1d 56 00 1d 56 01".
            StringBuilder rx = new StringBuilder();
            for (String line : lines)
                if (line.startsWith("RX "))
                    rx.append(line.substring(3)).append(' ');
            return rx.toString().trim();
        }

        void command(String command) throws Exception
        {
            // Counting STATE lines before the write lets the wait below treat one new STATE line
            // as the acknowledgement of this command.
            long states = lines.stream().filter(l -> l.startsWith("STATE")).count();
            // The command file is overwritten each time, so every command must be acknowledged
            // before the next one is sent, and the wait below ensures that.
            try (FileOutputStream out = new FileOutputStream(path + ".cmd"))
            {
                out.write((command + "\n").getBytes());
            }
            waitFor(() -> lines.stream().filter(l -> l.startsWith("STATE")).count() > states);
        }
    }

    interface Condition { boolean holds() throws Exception; }

    static void waitFor(Condition condition) throws Exception
    {
        // Polls up to 100 times with 50 ms between tries, about 5 seconds, and then asserts once
        // more so a condition that never holds fails the test.
        for (int i = 0; i < 100 && !condition.holds(); i++)
            Thread.sleep(50);
        assertTrue(condition.holds());
    }

    /**
     * One process serves every test in the class; the printer and the event list are fields of the
     * instance that JUnit creates for each test method.
     */
    static Device device;
    POSPrinter printer = new POSPrinter();
    List<Integer> events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startDevice() throws Exception
    {
        device = new Device("target/srp270.tty");
    }

    @AfterAll
    static void stopDevice()
    {
        device.process.destroy();
    }

    @BeforeEach
    void openPrinter() throws Exception
    {
        // Both listeners record into one list, so tests see OutputIDs and DirectIO event numbers
        // in the order they arrived.
        printer.addOutputCompleteListener(e -> events.add(e.getOutputID()));
        printer.addDirectIOListener(e -> events.add(e.getEventNumber()));
        printer.open("SRP270Printer");
        printer.claim(1000);
        printer.setDeviceEnabled(true);
        // Cleared after open, claim and enable so that received only shows the bytes of the test
        // itself.
        device.lines.clear();
    }

    @AfterEach
    void closePrinter() throws Exception
    {
        printer.close();
    }

    @Test
    void printNormalAndOpenDrawerReachTheDeviceThroughJcl() throws Exception
    {
        printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Hi\n");
        // The expected hex is the three bytes of "Hi\n".
        waitFor(() -> device.received().equals("48 69 0a"));

        CashDrawer drawer = new CashDrawer();
        drawer.open("SRP270CashDrawer");
        drawer.claim(1000);
        drawer.setDeviceEnabled(true);
        drawer.openDrawer();
        // endsWith is used because the drawer command follows the text already printed by this
        // test.
        waitFor(() -> device.received().endsWith("1b 70 30 64 64"));
        assertTrue(drawer.getDrawerOpened());

        device.command("drawer closed");
        // With beep timeout 0 and frequency 0, this returns once the drawer reports closed, within
        // the 5000 ms duration.
        drawer.waitForDrawerClose(0, 0, 5000, 100);
        assertFalse(drawer.getDrawerOpened());
        drawer.close();
    }

    @Test
    void waitForDrawerCloseBeepsUntilTheDrawerCloses() throws Exception
    {
        // The drawer is already reported open before the service opens, so waitForDrawerClose has
        // to wait for it.
        device.command("drawer open");
        CashDrawer drawer = new CashDrawer();
        drawer.open("SRP270CashDrawer");
        drawer.claim(1000);
        drawer.setDeviceEnabled(true);
        String beeps = "10 04 01 1d 07 10 04 01 1d 07 10 04 01 1d 07";
        new Thread(() -> {
            // Errors in this thread are swallowed, so the drawer is closed even if the beep
            // pattern never arrives, and the assertion below reports the failure instead of
            // waitForDrawerClose blocking.
            try
            {
                waitFor(() -> device.received().startsWith(beeps));
            }
            catch (Throwable e) { }
            try
            {
                device.command("drawer closed");
            }
            catch (Throwable e) { }
        }).start();
        // Beep timeout 0 makes it beep from the start; the thread closes the drawer only after
        // three repetitions of the status query and beep bytes have arrived.
        drawer.waitForDrawerClose(0, 0, 100, 10);
        assertFalse(drawer.getDrawerOpened());
        assertTrue(device.received().startsWith(beeps));
        drawer.close();
    }

    @Test
    void asyncPrintNormalFiresOutputCompleteWithItsOutputID() throws Exception
    {
        printer.setAsyncMode(true);
        printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "A\n");
        int first = printer.getOutputID();
        printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "B\n");
        waitFor(() -> events.size() == 2);
        // Two async calls give consecutive IDs, and their events arrive in the order the jobs were
        // queued.
        assertEquals(List.of(first, first + 1), events);
        // the marker is dropped and every data byte after it is sent
        waitFor(() -> device.received().replace(" ", "").equals("410a420a"));
    }

    @Test
    void asyncPrintAskedForAsAJobEndsIsPrinted() throws Exception
    {
        List<Integer> idle = new CopyOnWriteArrayList<>();
        printer.addStatusUpdateListener(e -> {
            // List.add always returns true, so the size check alone limits this to the first idle
            // event, and B is printed from inside the event handler only once.
            if (e.getStatus() == POSPrinterConst.PTR_SUE_IDLE && idle.add(e.getStatus()) && idle.size() == 1)
                try
                {
                    printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "B\n");
                }
                catch (JposException x) { }
        });
        printer.setFlagWhenIdle(true);
        printer.setAsyncMode(true);
        printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "A\n");
        // Passes only if the job requested during the idle event is printed after A.
        waitFor(() -> device.received().replace(" ", "").equals("410a420a"));
    }

    @Test
    void cutPaperSendsGsV() throws Exception
    {
        printer.cutPaper(100);
        printer.cutPaper(50);
        // 100 gives the full-cut byte 00 and 50 the partial-cut byte 01.
        waitFor(() -> device.received().equals("1d 56 00 1d 56 01"));
    }

    /** A 1-bpp BMP of 16 x 2 pixels, rows padded to 4 bytes, stored bottom-up. */
    static Path bitmap(int bitCount, int sizeImage) throws Exception
    {
        // 14-byte file header, 40-byte info header, two 4-byte palette entries and two 4-byte
        // rows, 70 bytes in all.
        ByteBuffer b = ByteBuffer.allocate(14 + 40 + 8 + 8).order(ByteOrder.LITTLE_ENDIAN);
        // Signature BM, file size 70, reserved 0, pixel data at offset 62 = 14 + 40 + 8.
        b.put((byte) 'B').put((byte) 'M').putInt(70).putInt(0).putInt(62);
        // Width 16, height 2 (positive, so the rows are stored bottom-up), one plane, the given
        // bit count, no compression, the given image size, and 2 colours used.
        b.putInt(40).putInt(16).putInt(2).putShort((short) 1).putShort((short) bitCount).putInt(0).putInt(sizeImage)
            .putInt(0).putInt(0).putInt(2).putInt(2);
        // Palette entry 0 is black and entry 1 is white.
        b.putInt(0).putInt(0xffffff);
        // The bottom row F0 0F comes first and the top row FF 00 second, each padded with two zero
        // bytes to 4.
        b.put(new byte[] {(byte) 0xF0, 0x0F, 0, 0, (byte) 0xFF, 0, 0, 0});
        Path file = Files.createTempFile("srp270", ".bmp");
        Files.write(file, b.array());
        return file;
    }

    @Test
    void printBitmapSendsARasterImage() throws Exception
    {
        printer.directIO(110, new int[] {0}, null);
        // ESC a 1 for centre, GS v 0 with resolution 00, width 02 00 and height 02 00, then the
        // rows top first with bits inverted (the top row FF 00 becomes 00 ff and the bottom row F0
        // 0F becomes 0f f0, since palette entry 0 is black), and finally ESC a 0.
        String raster = "1b 61 01 1d 76 30 00 02 00 02 00 00 ff 0f f0 1b 61 00";
        printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, bitmap(1, 8).toString(), POSPrinterConst.PTR_BM_ASIS,
            POSPrinterConst.PTR_BM_CENTER);
        waitFor(() -> device.received().equals(raster));
        // an image size of 0 in the header is worked out from the width and height
        printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, bitmap(1, 0).toString(), POSPrinterConst.PTR_BM_ASIS,
            POSPrinterConst.PTR_BM_CENTER);
        waitFor(() -> device.received().equals(raster + " " + raster));

        // A 4-bit image is rejected with JPOS_E_ILLEGAL instead of being sent.
        JposException e = assertThrows(JposException.class, () -> printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT,
            bitmap(4, 8).toString(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER));
        assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }

    @Test
    void directIOSendsItsCommandsAndFiresEvents() throws Exception
    {
        printer.directIO(100, new int[0], "X");
        printer.directIO(111, new int[] {1, 300}, "-3");
        printer.directIO(140, new int[] {6}, null);
        printer.directIO(600, new int[0], null);
        waitFor(() -> device.received().equals("58 1b 61 02 1c 70 01 2c 1b 52 06 1d 07 00"));
        // Each of the four directIO calls fires one event, and the last one's number is the first
        // one's plus three.
        assertEquals(4, events.size());
        assertEquals(events.get(0) + 3, events.get(3));
    }

    @Test
    void frozenDirectIOEventsAreDeliveredOnThaw() throws Exception
    {
        printer.setFreezeEvents(true);
        printer.directIO(600, new int[0], null);
        printer.directIO(600, new int[0], null);
        // The pause gives frozen events time to arrive if they were not held back.
        Thread.sleep(200);
        assertTrue(events.isEmpty());
        printer.setFreezeEvents(false);
        waitFor(() -> events.size() == 2);
        // Both held events are delivered after the thaw, in the order the calls were made.
        assertEquals(events.get(0) + 1, events.get(1));
    }

    @Test
    void checkHealthEachLevel() throws Exception
    {
        printer.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("InternalHCheck:Complete", printer.getCheckHealthText());
        printer.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        assertEquals("ExternalHCheck:Complete", printer.getCheckHealthText());
        // The external check prints on the device, and the expected hex is the tail of what it
        // sends.
        waitFor(() -> device.received().endsWith("53 52 50 32 37 30"));
        printer.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
        assertEquals("InteractiveHCheck:Complete", printer.getCheckHealthText());
        // A level outside the three JavaPOS levels fails with JPOS_E_ILLEGAL.
        JposException e = assertThrows(JposException.class, () -> printer.checkHealth(99));
        assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }

    @Test
    void guardsOfClaimAndEnable() throws Exception
    {
        JposException e = assertThrows(JposException.class, () -> printer.claim(1000));
        assertEquals(JposConst.JPOS_E_CLAIMED, e.getErrorCode());
        // After release, enabling fails and printing reports JPOS_E_NOTCLAIMED, which comes before
        // the enable check in the service's check order.
        printer.release();
        e = assertThrows(JposException.class, () -> printer.setDeviceEnabled(true));
        assertNotEquals(JposConst.JPOS_SUCCESS, e.getErrorCode());
        e = assertThrows(JposException.class, () -> printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "x"));
        assertEquals(JposConst.JPOS_E_NOTCLAIMED, e.getErrorCode());
        // Claimed again but not enabled, so cutPaper must fail with JPOS_E_DISABLED, and the
        // journal station is rejected too.
        printer.claim(1000);
        e = assertThrows(JposException.class, () -> printer.cutPaper(100));
        assertEquals(JposConst.JPOS_E_DISABLED, e.getErrorCode());
        e = assertThrows(JposException.class, () -> printer.printNormal(POSPrinterConst.PTR_S_JOURNAL, "x"));
        assertNotEquals(JposConst.JPOS_SUCCESS, e.getErrorCode());
    }

    @Test
    void usbPathRaisesStatusEventsFromTheStatusReplies() throws Exception
    {
        Device usb = new Device("target/srp270usb.tty");
        SimpleEntry entry = new SimpleEntry();
        entry.addProperty("logicalName", "SRP270UsbPrinter");
        entry.addProperty("serviceInstanceFactoryClass", "SRP270ServiceInstanceFactory");
        entry.addProperty("serviceClass", "SRP270POSPrinterService");
        entry.addProperty("deviceCategory", "POSPrinter");
        entry.addProperty("portName", usb.path);
        entry.addProperty("portType", "USB");
        // The entry is added at run time with portType USB, so open builds an SRPIOPort on the
        // second process's path.
        JposServiceLoader.getManager().getEntryRegistry().addJposEntry(entry);
        POSPrinter usbPrinter = new POSPrinter();
        List<Integer> status = new CopyOnWriteArrayList<>();
        usbPrinter.addStatusUpdateListener(e -> status.add(e.getStatus()));
        try
        {
            usbPrinter.open("SRP270UsbPrinter");
            usbPrinter.claim(1000);
            usbPrinter.setDeviceEnabled(true);
            usbPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "U");
            waitFor(() -> usb.received().contains("55"));

            // Each command changes the status that the process sends back, and the test waits for
            // the matching StatusUpdateEvent before checking the property.
            usb.command("paper empty");
            waitFor(() -> status.contains(POSPrinterConst.PTR_SUE_REC_EMPTY));
            assertTrue(usbPrinter.getRecEmpty());
            usb.command("cover open");
            waitFor(() -> status.contains(POSPrinterConst.PTR_SUE_COVER_OPEN));
            usb.command("cover closed");
            usb.command("paper ok");
            waitFor(() -> status.contains(POSPrinterConst.PTR_SUE_COVER_OK) && status.contains(POSPrinterConst.PTR_SUE_REC_PAPEROK));
            assertFalse(usbPrinter.getRecEmpty());
        }
        finally
        {
            // Runs even after a failed assertion, so the second process and the service's thread
            // do not outlive the test.
            usbPrinter.close();
            usb.process.destroy();
        }
    }
}
