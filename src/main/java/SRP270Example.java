/*
 * Example: opens the printer and its cash drawer by their jpos.xml logical names, runs each job
 * once and prints what every call returned or threw. Usage: SRP270Example <1-bpp BMP file>
 */
import jpos.CashDrawer;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

public class SRP270Example
{
    interface Step { Object run() throws JposException; }

    /**
     * Runs one call and prints its name followed by "ok" for a null result, by the result itself
     * otherwise, or by the error code and message of a JposException; any other exception is not
     * caught here and ends main.
     */
    static void step(String name, Step step)
    {
        try
        {
            Object result = step.run();
            System.out.println(name + (result == null ? ": ok" : ": " + result));
        }
        catch(JposException e)
        {
            System.out.println(name + ": JposException " + e.getErrorCode() + " " + e.getMessage());
        }
    }

    public static void main(String[] args) throws Exception
    {
        POSPrinter printer = new POSPrinter();
        CashDrawer drawer = new CashDrawer();
        printer.addOutputCompleteListener(e -> System.out.println("OutputCompleteEvent " + e.getOutputID()));
        printer.addStatusUpdateListener(e -> System.out.println("printer StatusUpdateEvent " + e.getStatus()));
        printer.addDirectIOListener(e -> System.out.println("DirectIOEvent " + e.getEventNumber()));
        printer.addErrorListener(e -> System.out.println("ErrorEvent " + e.getErrorCodeExtended()));
        drawer.addStatusUpdateListener(e -> System.out.println("drawer StatusUpdateEvent " + e.getStatus()));

        // Each device is opened by its logical name, claimed with a 1000 ms timeout and then
        // enabled, in that order; if one of these fails, the later print and drawer steps report
        // the error the service raises.
        step("printer open", () -> { printer.open("SRP270Printer"); return null; });
        step("printer claim", () -> { printer.claim(1000); return null; });
        step("printer enable", () -> { printer.setDeviceEnabled(true); return null; });
        step("drawer open", () -> { drawer.open("SRP270CashDrawer"); return null; });
        step("drawer claim", () -> { drawer.claim(1000); return null; });
        step("drawer enable", () -> { drawer.setDeviceEnabled(true); return null; });

        step("printNormal", () -> { printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Hello, sync\n"); return null; });
        step("printNormal async", () -> {
            // AsyncMode stays on after this step, so cutPaper and printBitmap below are also
            // queued instead of being written at once.
            printer.setAsyncMode(true);
            printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Hello, async\n");
            // Read right after the call, OutputID is the ID that this job's OutputCompleteEvent
            // will carry.
            return "OutputID " + printer.getOutputID();
        });
        step("cutPaper", () -> { printer.cutPaper(100); return null; });
        step("printBitmap", () -> {
            // With no command-line argument an empty file name is passed on.
            printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, args.length > 0 ? args[0] : "",
                POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
            return null;
        });
        Thread.sleep(500);
        step("directIO 600", () -> { printer.directIO(600, new int[0], null); return null; });
        step("checkHealth", () -> {
            printer.checkHealth(JposConst.JPOS_CH_INTERNAL);
            return printer.getCheckHealthText();
        });
        // Both properties are read in one step and printed together, for example "false, false".
        step("CoverOpen, RecEmpty", () -> printer.getCoverOpen() + ", " + printer.getRecEmpty());
        step("openDrawer", () -> { drawer.openDrawer(); return null; });
        step("DrawerOpened", () -> drawer.getDrawerOpened());
        // The arguments follow the JavaPOS order: start beeping after 500 ms, at 1000 Hz, for 5000
        // ms, with 500 ms between beeps.
        step("waitForDrawerClose", () -> { drawer.waitForDrawerClose(500, 1000, 5000, 500); return null; });
        step("DrawerOpened", () -> drawer.getDrawerOpened());

        step("drawer close", () -> { drawer.close(); return null; });
        step("printer close", () -> { printer.close(); return null; });
        // Exits with status 0 whatever the steps printed, since step reports failures only on the
        // console.
        System.exit(0);
    }
}
