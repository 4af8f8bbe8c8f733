/*
 * Callbacks made by SRPIOStream's polling thread, one per status kind, each passing a newly read
 * value that differs from the previous one.
 */
import java.util.EventListener;

/**
 * AsyncListener for the USBIO case and PrinterIO...The
 * Receipt Printer class needs its handle to fire the
 * various events
 */

public interface SRPIOStreamListener extends EventListener{
		void printerStatusChanged(int status);
		void offlineStatusChanged(int status);
		void errorStatusChanged(int status);
		void paperStatusChanged(int status);
}
