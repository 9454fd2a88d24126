package cpu;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Klasse zum Parsen des Quell Code.
 * Die Registervergabe wird dynamisch vorgenommen. Damit werden alle Register
 * bei jedem Parsen ausgelöscht und neu allokiert.
 *
 * Wenn allerdings schon bereits ein Programm gerade parset, 
 * wird die Anfrage an dieser Stelle mit
 * Null beantwortet. Somit ist ein gleichzeitiges Parsen nicht
 * möglich.
 * Es können allerdings mehrere Parser Klassen instantiert werden.
 * 
 *
 */
public class Parser {
	
	//UI ist Locked
	private boolean bCPURunning;
	// Lock var for GUI Synchro // 
	private volatile boolean bParsing = false;
	
	//Zählt, wie viele Register benutzt werden
	private int iRegisterCounter;
	//Umwandlung REAL_Num -> GUI_Num
	private HashMap<Integer, Integer> hmRegister_RealToGUI = new HashMap<Integer, Integer>();
	//Umwandlung GUI_Num -> REAL_Num
	private HashMap<Integer, Integer> hmRegister_GUIToReal = new HashMap<Integer, Integer>();
	//Umwandlung REAL_Num -> GUI_Num
	private HashMap<Integer, Integer> hmLine_RealToGUI = new HashMap<Integer, Integer>();
	//Umwandlung GUI_Num -> REAL_Num
	private HashMap<Integer, Integer> hmLine_GUIToReal = new HashMap<Integer, Integer>();
	//letzte geparste Zuordnung
	private HashMap<Integer, LineData> lastLineData = null;
	//Aufzeichnungen des Dumps (für Abspielen)
	private ArrayList<Integer> alProgDump = new ArrayList<Integer>();

	//Register Interface
	private RegisterUpdate ru;
	//Gültigkeit des Programms
	private boolean bProgramValid = false;
	//Breakpoint Interface
	private BreakpointUpdate bpu;
	
	/**
	 * Constructor
	 * @param ruIn Register Interface
	 * @param bpuIn Breakpoint Interface
	 * 
	 */
	public Parser(final RegisterUpdate ruIn, final BreakpointUpdate bpuIn) {
		reset();
		ru = ruIn;
		bpu = bpuIn;
	}
	/*
	 * Gibt aus, ob aktuelle ein Programm Parset
	 * TRUE für Parse Modus
	 * FALSE sonsten
	 */
	public boolean isParsing() {
		return bParsing;
	}
	/**
	 * Gültigkeit des zuletzt geparsten Programms
	 * @return true, falls das Programm gültig ist
	 */
	boolean isProgrammValid() {
		 return bProgramValid;
	}
	
	/**
	 * Reset des Parsers
	 * CPU wird nicht laufen gelassen
	 */
	private void reset() {
		bCPURunning = false;
	}
	
	/**
	 * Return Status der Editor / Register
	 * TRUE für Enabled
	 * FALSE sonsten
	 */
	public boolean isEnabled() {
		if(bCPURunning) {
			return false;
		}
			return true;
	}

/**
 * Rendert Textfelder lock
 * @param runs Status der GUI
 */
	void setCPURunning(final boolean runs) {
		// Busy-waits for a running parse, so the running flag is not switched while the maps are
		// being rebuilt.
		while(bParsing) {}
		bCPURunning = runs;
	}
	/**
	 * Setzte für die UI die aktuelle Zeile
	 * zum Rendern der Zeilenauswahl
	 * @param iLine aktuelle Zeile
	 */
	void setActualLine(int iLine) {
		// Lines below 1 have no editor line, which also ends the recursion below.
		if(iLine < 1) {
			return;
		}
		final Integer guiLine = hmLine_RealToGUI.get(iLine);
		//Wenn es keine Zuordnung für die Zeile gibt, dann wird die nächste
		//Zeile darüber genommen
		if(guiLine == null) {
			// Falls back to the nearest mapped command below. Example: with 3 commands, a finished
			// CPU reports 4, which has no mapping, so the line of command 3 is shown.
			setActualLine(iLine-1);
			return;
		}
		bpu.setActiveLine(guiLine);
	}
	/**
	 * CPUBridge gibt frei, beendet somit das Running von der CPU
	 */
	void enableEditor() {
		bpu.enable();
	}
	/**
	 * CPUBridge sperrt, beginnt ein Running von der CPU
	 */
	void disableEditor() {
		bpu.disable();
	}
	/**
	 * Prüft, ob zur Zeile ein Breakpoint existiert.
	 * @param iLine Zielzeile
	 * @return Zeile einen Breakpoint
	 */
	boolean isBreakPoint(final int iLine) {
			return bpu.isBreakPoint(iLine);
	}
	/**
	 * Hiermit wird benachrichtigt, das bei zur angeichneten Zeile ein Breakpoint existiert.
	 * @param i Zeile
	 */
	void notifyBreakPoint(final int i) {
		if(i < 1) {
			return;
		}
		final Integer guiLine = hmLine_RealToGUI.get(i);
		if(guiLine == null) {
			 // Same fallback as setActualLine: an unmapped command number walks down to the
			 // nearest mapped one.
			 notifyBreakPoint(i-1);
			return;
		}
		bpu.notifyBreakpoint(guiLine);
	}
	
	/**
	 * Für ein Programm one shot 
	 * @param sProgram Quellcode (Programm)
	 * @return Map mit LineData Infos
	 */
	public HashMap<Integer, LineData> parseProgramm(final String sProgram) {
		return parseProgramm(sProgram, false);
	}
	
	/**
	 * Versuche ein Programm zu parsen.
	 * Bei exisitierendern Anfragen,
	 * sind weitere Anfragen null
	 * @param sProgram Quellcode (Programm)
	 * @param bWaitForEndParsing auf laufendes Parsen warten
	 * @return Map mit LineData Infos
	 */
	public HashMap<Integer, LineData> parseProgramm(final String sProgram, final boolean bWaitForEndParsing) {
		//UI Operation ist locked, so kein Zugriff
		if(bCPURunning) {
			// While the CPU runs the maps must stay unchanged. The previous result is returned
			// instead, which is null before the first parse.
			return lastLineData;
		}
		//Prüfen und Setzen in einem Schritt, damit nie zwei Threads parsen
		synchronized(this) {
			//Wir Parsen bereits
			if(bParsing) {
				// Without waiting, a concurrent call gets null and nothing is parsed.
				if(!bWaitForEndParsing) return null;
				//Sonst iterierende warten
				else {
					// Busy-waits without sleeping for the other parse to finish.
					while(bParsing) {}
				}
			}
			
			bParsing = true;
		}
		// The register view is told a rebuild starts. getGUIToReal then adds each register back as
		// it is found.
		ru.startRegisterUpdate();
		
		//Zurücksetzen
		hmRegister_RealToGUI.clear();
		hmRegister_GUIToReal.clear();
		hmLine_GUIToReal.clear();
		hmLine_RealToGUI.clear();
		alProgDump.clear();
		// Real register numbers restart at 0 on every parse and are assigned in order of first
		// appearance.
		iRegisterCounter = 0;
		lastLineData = new HashMap<Integer, LineData>();
		//Zeiger die auf den Start un das Ende der Zeilen zeigen
		int iStart = 0;
		int iEnd = 0;
		//Zeilenzähler
		int iLineCnt = 1;
		//Programm zunächst gültig
		bProgramValid = true;
		// Each '\n' ends a line, and so does the end of the text.
		for(; iEnd <= sProgram.length(); iEnd++) {
			//Linebreak also eine Zeile
			if(iEnd == sProgram.length() || sProgram.charAt(iEnd)=='\n') {
				//Parsen der Zeile
				final LineData ld = parse_line(sProgram.substring(iStart, iEnd));
				// iLineCnt counts every line, empty and comment lines included, so it is the
				// editor line number.
				ld.iLine = iLineCnt;
				// Sollte hier eien Error sein, dann ist das Programm insgesamt invalid
				if(ld.bError) {
					bProgramValid = false;
				}
				//Generiere ein Mapping, falls
				if(ld.bCommand) {
					// Maps editor line to 1-based command number and back. Empty, comment and
					// rejected lines get no entry.
					hmLine_GUIToReal.put(ld.iLine, ld.iCommand);
					hmLine_RealToGUI.put(ld.iCommand, ld.iLine);
				}
				lastLineData.put(iLineCnt, ld);
				iStart = iEnd+1;
				iLineCnt++;
	
			}
		}
		//Beende Register Update
		ru.stopRegisterUpdate();
		// Only after this do setCPURunning and a waiting parseProgramm continue.
		bParsing = false;
		return lastLineData;
	}

	/**
	 * Erzeugt den Dumpcode des zuletzt geparsten Programms.
	 * Änderungen am Quellcode sind danach ignoriert. Dafür muss
	 * neu geparst werden.
	 * @return iRet
	 */
	int[] generateProgrammDump() {
		// A fresh array, so later parses do not change a program the CPU already holds.
		final int [] iRet = new int[alProgDump.size()];
		for(int i =0; i< iRet.length; i++) {
			iRet[i] = alProgDump.get(i);
		}
		return iRet;
	}

	/**
	 * Siehe generateProgrammDump
	 * @return iRet
	 */
	int[] generateRegisterDump() {
		// Real register numbers are dense from 0, so index i is real register i. Example: "r5++"
		// followed by "r2--" makes r5 real 0 and r2 real 1, giving {start(r5), start(r2)}.
		final int [] iRet = new int[hmRegister_GUIToReal.size()];
		for(int i =0; i< iRet.length; i++) {
			iRet[i] = ru.getStartupValue(hmRegister_RealToGUI.get(i));
		}
		return iRet;
	}

	/**
	 * Aus dem CPU Bridge wird immer das neuste Ergebnis geliefert
	 * Dieses muss nun noch auf das Register geschrieben werden
	 * @param iRegisterDump 
	 */
	void setRegister(final int[] iRegisterDump) {
		for(int i =0; i< iRegisterDump.length; i++) {
			// Every index must have a mapping from the last parse. A missing one unboxes null and
			// throws NullPointerException.
			ru.setRegister(hmRegister_RealToGUI.get(i), iRegisterDump[i]);
		}
	}
	
	
	
	/**
	 * Parse eine einzelne Zeile.
	 * @param sLine eigentliche Zeile
	 * @return LineData
	 * @see LineData
	 */
	private LineData parse_line(String sLine) {
		//Groß- und Kleinschreibung wird ignoriert
		sLine = sLine.trim().toLowerCase();

		//Vorgabe: nächstes Kommando im Dump
		final LineData ld = new LineData().generate_LineOK(alProgDump.size()+1);
		//LEER!
		if(sLine.equals("")) {
			ld.bCommand = false;
			ld.bError = false;
			return ld;
		}
		try {
			// ld already holds the position this line's command will get: the current dump size
			// plus 1.
			Token t = getNextToken(sLine);
			//Sofern es sich um eine Zuweisung parsen
			//handelt
			if(t.tokenType == Token.TokenType.TOKEN_REGISTER) {
				// sLeft is not trimmed here, so the number must follow 'r' directly and "r 1" is
				// rejected.
				t = getNextToken(t.sLeft);
				if(t.tokenType != Token.TokenType.TOKEN_NUMBER) {
					return new LineData().generate_LineFailure();
				}	
				//parse Registernummer
				int iNumber = Integer.parseInt(t.sParsed);
				// Register 0 is rejected in the source, so editor register numbers start at 1.
				if(iNumber == 0) {
					return new LineData().generate_LineFailure();
				}
				//wandle Registernummer um, die GUI mit echter Registernr
				iNumber = getGUIToReal(iNumber);
				//Das naechste Kommando muss zwingend ++, -- oder = sein.
				t = getNextToken(t.sLeft.trim());
				// Example: with r3 as real register 2, "r3++" becomes 0x20000002.
				if(t.tokenType == Token.TokenType.TOKEN_ADD) {
					//zerechne mit Operation Konstante
					alProgDump.add(CPU.OPERATION_ADD + (iNumber << CPU.REGISTER_SHIFT));
				}else if(t.tokenType == Token.TokenType.TOKEN_SUB) {
					alProgDump.add(CPU.OPERATION_SUB + (iNumber << CPU.REGISTER_SHIFT));
				}else if(t.tokenType == Token.TokenType.TOKEN_SET) {
					//nun erwarten wir nur eine 0 
					t = getNextToken(t.sLeft.trim());
					// Only "= 0" is accepted; any other value rejects the line.
					if(t.tokenType != Token.TokenType.TOKEN_NUMBER || 0 != Integer.parseInt(t.sParsed)) {
						return new LineData().generate_LineFailure();
					} else {
						alProgDump.add(CPU.OPERATION_NULL + (iNumber << CPU.REGISTER_SHIFT));
					}
				}else {
					return new LineData().generate_LineFailure();
				}
			//Ist der erste Token eine Abfrage
			} else if(t.tokenType == Token.TokenType.TOKEN_IF) {
				
				t = getNextToken(t.sLeft.trim());
				if(t.tokenType != Token.TokenType.TOKEN_REGISTER) {
					return new LineData().generate_LineFailure();
				}
				t = getNextToken(t.sLeft.trim());
				if(t.tokenType != Token.TokenType.TOKEN_NUMBER) {
					return new LineData().generate_LineFailure();
				}
				int iNumber = Integer.parseInt(t.sParsed);
				if(iNumber == 0) {
					return new LineData().generate_LineFailure();
				}
				iNumber = getGUIToReal(iNumber);
				//es kommt nun die Auswertung, ob es sich um gleich oder nicht
				//gleich handelt
				t = getNextToken(t.sLeft.trim());
				if(t.tokenType != Token.TokenType.TOKEN_EQUAL && t.tokenType != Token.TokenType.TOKEN_NOTEQUAL) {
					return new LineData().generate_LineFailure();
				}
				//Welche Art der Abfrage?
				boolean equal = false;
				if(t.tokenType == Token.TokenType.TOKEN_EQUAL) {
					equal = true;
				}
				//naechter Token muss eine Null sein
				t = getNextToken(t.sLeft.trim());
				if(t.tokenType != Token.TokenType.TOKEN_NUMBER || 0 != Integer.parseInt(t.sParsed)
						) {
					return new LineData().generate_LineFailure();
				}
				//nun muss ein goto Token kommen
				t = getNextToken(t.sLeft.trim());
				if(t.tokenType != Token.TokenType.TOKEN_GOTO) {
					return new LineData().generate_LineFailure();
				}
				//gehe zu Zeile Z
				t = getNextToken(t.sLeft.trim());
				if(t.tokenType != Token.TokenType.TOKEN_NUMBER) {
					return new LineData().generate_LineFailure();
				}
				//Zielzeile
				final int iCommand = Integer.parseInt(t.sParsed);
	
				//Auswertung auf gleich/ unlgeich
				if(equal) {
					// Target Z is stored as Z-1, and the CPU then continues at 0-based index Z-1,
					// the Z-th command. Example: "if r1 == 0 goto 6" with r1 as real 0 gives
					// 0x8000A000.
					alProgDump.add(CPU.OPERATION_EQ + (iNumber << CPU.REGISTER_SHIFT) + (((iCommand-1) << CPU.LINE_SHIFT) & CPU.LINE_MASK));
				} else {
					alProgDump.add(CPU.OPERATION_NEQ + (iNumber << CPU.REGISTER_SHIFT) + (((iCommand-1) << CPU.LINE_SHIFT) & CPU.LINE_MASK));
				}
			
			//Unbedingter Sprung
			}else if(t.tokenType == Token.TokenType.TOKEN_GOTO) {
				//gehe zu Zeile Z
				t = getNextToken(t.sLeft.trim());
				if(t.tokenType != Token.TokenType.TOKEN_NUMBER) {
					return new LineData().generate_LineFailure();
				}
				// Same Z-1 encoding: "goto 5" gives 0xC0008000. Z counts commands in the dump, so
				// empty and comment lines are not counted.
				alProgDump.add(CPU.OPERATION_GOTO + (((Integer.parseInt(t.sParsed)-1) << CPU.LINE_SHIFT) & CPU.LINE_MASK));
			}
            //sofern der erste Token ein Kommentar ist, ist hier alles erledigt
			else if(t.tokenType == Token.TokenType.TOKEN_COMMENT) {
				// A comment token consumes the rest of the line, so the check below returns ld at
				// once.
				ld.bCommand = false;
			}
			//eine Zeile aus Zahl oder Operator allein ist kein Befehl
			else {
				return new LineData().generate_LineFailure();
			}
			
			//hole das noch verbleibende kleine stueck
			if(t.sLeft.trim().equals("")) {
				return ld;
			}
			// After a complete statement only a ';' comment may follow; anything else rejects the
			// line.
			t = getNextToken(t.sLeft.trim());
			//Der einzige Punkt wo noch ein Kommentar möglich ist
			if(t.tokenType ==Token.TokenType.TOKEN_COMMENT) {
				return ld;
			}
			//Alle anderen Fälle sind sonst schon vorher eliminiert geworden
			//durch return. Daher ist hier irgendwie irgendetwas ungewollt
			//geschehen; der schon erzeugte Befehl der Zeile wird entfernt
			alProgDump.remove(alProgDump.size()-1);
			return new LineData().generate_LineFailure();
		}catch(final NumberFormatException nfe) {
			// Digit strings too long for an int end here as rejected lines.
			return new LineData().generate_LineFailure();
		}
	}
	
	/**
	 * Generiere fuer eine GUI Register
	 * real Register (innerhalb der CPU), Ist ein
	 * solches nicht zu finden angelegt
	 * @param iRegister GuiReg
	 * @return realValue corresponding to requested
	 */
	private int getGUIToReal(final int iRegister) {
		// The first use of an editor register allocates the next real number and announces it to
		// the register view.
		if(!hmRegister_GUIToReal.containsKey(iRegister)) {
			hmRegister_GUIToReal.put(iRegister, iRegisterCounter);
			hmRegister_RealToGUI.put(iRegisterCounter, iRegister);
			ru.addRegister(iRegister);
			iRegisterCounter++;
		}
		return hmRegister_GUIToReal.get(iRegister).intValue();
	}

	/**
	 * Kleiner Scanner
	 * @param sLine eigentliche Zeile
	 * @return Token
	 * @see Token
	 */
	private Token getNextToken(final String sLine) {
		final Token t = new Token();
		// "if " and "goto " need a trailing space, so "goto5" is not a keyword.
		if(sLine.startsWith("if ")) {
			t.tokenType = Token.TokenType.TOKEN_IF;
			t.sLeft = sLine.substring(3);
			t.sOriginal = sLine;
			t.sParsed = sLine.substring(0, 3);
		}else if(sLine.startsWith("r")) {
			t.tokenType = Token.TokenType.TOKEN_REGISTER;
			t.sLeft = sLine.substring(1);
			t.sOriginal = sLine;
			t.sParsed = sLine.substring(0, 1);
		}else if(sLine.startsWith("goto ")) {
			t.tokenType = Token.TokenType.TOKEN_GOTO;
			t.sLeft = sLine.substring(5);
			t.sOriginal = sLine;
			t.sParsed = sLine.substring(0, 5);
		}else if(sLine.startsWith(";")) {
			t.tokenType = Token.TokenType.TOKEN_COMMENT;
			t.sLeft = "";
			t.sOriginal = sLine;
			t.sParsed = sLine;
		}else if(sLine.startsWith("++")) {
			t.tokenType = Token.TokenType.TOKEN_ADD;
			t.sLeft = sLine.substring(2);
			t.sOriginal = sLine;
			t.sParsed = sLine.substring(0, 2);
		}else if(sLine.startsWith("==")) {
			t.tokenType = Token.TokenType.TOKEN_EQUAL;
			t.sLeft = sLine.substring(2);
			t.sOriginal = sLine;
			t.sParsed = sLine.substring(0, 2);
		}else if(sLine.startsWith("!=")) {
			t.tokenType = Token.TokenType.TOKEN_NOTEQUAL;
			t.sLeft = sLine.substring(2);
			t.sOriginal = sLine;
			t.sParsed = sLine.substring(0, 2);
		}else if(sLine.startsWith("--")) {
			t.tokenType = Token.TokenType.TOKEN_SUB;
			t.sLeft = sLine.substring(2);
			t.sOriginal = sLine;
			t.sParsed = sLine.substring(0, 2);
		}else if(sLine.startsWith("=")) {
			t.tokenType = Token.TokenType.TOKEN_SET;
			t.sLeft = sLine.substring(1);
			t.sOriginal = sLine;
			t.sParsed = sLine.substring(0, 1);
		} else if(sLine.length()>0 && sLine.charAt(0) >='0' && sLine.charAt(0)<='9'){
			int iLength = 1;
			for(; (sLine.length() > iLength && (sLine.charAt(iLength) >='0' && sLine.charAt(iLength) <='9')); iLength++){}
				t.tokenType = Token.TokenType.TOKEN_NUMBER;
				t.sLeft = sLine.substring(iLength);
				t.sOriginal = sLine;
				t.sParsed = sLine.substring(0, iLength);
		}else {
			// sLeft keeps the whole text, so the caller's trailing check scans it again and
			// rejects the line.
			t.tokenType = Token.TokenType.TOKEN_UNKNOWN;
			t.sLeft = sLine;
			t.sOriginal = sLine;
			t.sParsed = "";
		}
		return t;
	}
	/**
	 * Testmethode
	 * @param args 
	 */
	public static void main(final String[] args) {
		final Parser p = new Parser(new RegisterUpdate() {					
			@Override
			public void addRegister(final int position) {

			}

			@Override
			public void setRegister(final int position, final int value) {

			}

			@Override
			public void stopRegisterUpdate() {

			}

			@Override
			public void startRegisterUpdate() {

			}

			@Override
			public void removeAllRegisters() {


			}
			
			@Override
			public void loadStartupValues() {

				
			}

			@Override
			public int getStartupValue(final int t) {

				return 0;
			}

			@Override
			public void modifyRegister(final boolean bActive) {
			}
		}, new BreakpointUpdate() {					

			@Override
			public void setActiveLine(final int line) {
			}

			@Override
			public void disable() {
			}
			@Override
			public void enable() {
			}
			@Override
			public boolean isBreakPoint(final int i) {
				return false;
			}
			@Override
			public void notifyBreakpoint(final int i) {
				
			}
		});
		// Lines 1 and 8 are comments, so this text yields eight commands, and its goto targets
		// count those commands, not editor lines.
		p.parseProgramm(";R0 = 0\nif R1 == 0 goto 6\nR1--\nR2++\ngoto 2\nif r2 == 0 goto 11\nr2--\n;r0++\nr1++\ngoto 6\n");
		
	}

	
}
