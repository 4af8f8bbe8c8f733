/*
 * Callbacks from the USB polling loop, each given the new reply byte when its status query's
 * answer changes.
 */
import java.util.EventListener;

/*
 * Receives printer status changes from the USB stream.
 */
public interface SRP270USBStreamListener extends EventListener {
    public void printerStatusChanged(int printerStatus);

    public void offlineStatusChanged(int offlineStatus);

    public void errorStatusChanged(int errorStatus);

    public void paperStatusChanged(int paperStatus);

}
