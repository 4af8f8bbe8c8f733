/*
 * Creates the services named in jpos.xml. A POSPrinter entry gives one SRP270POSPrinterService per
 * logical name, built from that entry; a CashDrawer entry gives an SRP270CashDrawerService that
 * works through the printer service of the entry its printerName property names, which is created
 * first if needed, so the printer and its drawer share one instance.
 */
import java.util.HashMap;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.loader.JposServiceLoader;

public class SRP270ServiceInstanceFactory implements JposServiceInstanceFactory
{
    private static final Map<String, SRP270POSPrinterService> printers = new HashMap<>();

    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException
    {
        if (!"CashDrawer".equals(entry.getPropertyValue(JposEntry.DEVICE_CATEGORY_PROP_NAME)))
        {
            synchronized (printers)
            {
                return printers.computeIfAbsent(logicalName, name -> new SRP270POSPrinterService(entry));
            }
        }
        String printerName = (String) entry.getPropertyValue("printerName");
        JposEntry printerEntry = printerName == null ? null
            : JposServiceLoader.getManager().getEntryRegistry().getJposEntry(printerName);
        if (printerEntry == null)
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "No printer entry " + printerName + " for " + logicalName);
        return new SRP270CashDrawerService(createInstance(printerName, printerEntry),
            (String) entry.getPropertyValue("serviceClass"), (String) entry.getPropertyValue("productDescription"),
            (String) entry.getPropertyValue("productName"));
    }
}
