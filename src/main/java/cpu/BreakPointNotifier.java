package cpu;

/**
 * Diese Schnittstelle dient der Notification, dass ein Breakpoint
 * erreicht wurde.
 * 
 */
public interface BreakPointNotifier {

}
