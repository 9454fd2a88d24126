package cpu;

/**
 * Diese Schnittstelle bietet den Zugriff auf die Breakpoint/Actualline Löschung
 * Setzung und Benachrichtigungssystem.
 * Sie wird vom {@link Parser} verwendet.
 */

public interface BreakpointUpdate {
	/**
	 * Die grafische Oberfläche wird wieder freigegeben.
	 */
	public void enable();

	/**
	 * Darstellung der aktuellen Zeile auf der grafischen Oberfläche.
	 * @param iLine Zeilenindex
	 */
	public void setActiveLine(int iLine);
	
	/**
	 * Die grafische Oberfläche wird auf Schreibschutz geschaltet.
	 */
	public void disable();

	/**
	 * Benachrichtigung, dass ein Breakpoint erreicht wurde.
	 * @param i     Zeile
	 */
	public void notifyBreakpoint(int i);
	
	/**
	 * Gibt es an dieser Zeile eine Breakpoint?
	 * @param iLine Zeilenindex
	 * @return True für eine Breakpoint, False sonsten.
	 */
	public boolean isBreakPoint(int iLine);

}
