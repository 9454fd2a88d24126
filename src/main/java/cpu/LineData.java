package cpu;

/**
 * Extra Klasse, um aussagekräftige Rückgabewerte für complexere CPU-Daten
 * zu bekommen.
 * Prinzielle WrapperKlasse um einen Wert bError, der angibt ob es in dieser Zeile eine Fehler gibt,
 * eine weiteren Wert bCommand, um anzugeben, ob es sich um einen Befehl handelt oder Kommentar und
 * den eigentlichen Rückgabewert iCommand, für den Dumpcode.
 * 
 *
 */
public class LineData {
	
	/**
	 * Editor line number, 1-based, set by parseProgramm after parsing the line.
	 */
	public int iLine;
	
	public boolean bError;
	
	public boolean bCommand;
	
	/**
	 * 1-based position of the command in the dump, or 0 for a rejected line. Only lines with
	 * bCommand true get a line mapping.
	 */
	public int iCommand;
	/**
	 * Generiere LineData einer nicht akzeptierten Zeile
	 * @return this
	 */
	LineData generate_LineFailure() {
		// Rejected lines carry no command and are never mapped to a dump position.
		bError = true;
		bCommand = false;
		iCommand = 0;
		return this;
	}
	/**
	 * Generiere LineData einer akzeptierten Zeile
	 * @param iCommand RAW Dump Code
	 * @return this
	 */
	LineData generate_LineOK(final int iCommand) {
		bError = false;
		bCommand = true;
		this.iCommand = iCommand;
		return this;
	}
	
	@Override
	public String toString() {
	return new StringBuilder().append("iLine=").append(iLine).append(";").
			append("iCommand:").append(iCommand).append("bCommand").append(bCommand).
			append("bError").append(bError).toString();
	}
}
