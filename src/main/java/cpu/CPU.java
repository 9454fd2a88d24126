package cpu;

/**
 * Klasse zur Simulation einer CPU. Über sie kann ein Programm gestartet werden.
 * Sie simuliert ausschließlich die Hardware der CPU, sie "weiß" nicht, dass
 * beispielsweise der Parser existiert oder eine grafische Oberfläche besteht.
 * Über {@link CPUBridge} kann die CPU, der {@link Parser} und die {@link Editor} Klasse
 * in verbindung gesetzt werden.
 *
 */
public class CPU {
	// Speichert den DumpCode
	private int[] iCommand;
	//Bitmasken für die Kommandos
	static final int REGISTER_MASK = 0x00001FFF;
	/**
	 * Command word layout: bits 0-12 hold the register, bits 13-28 the line field, and bits 29-31
	 * the operation. A register index therefore fits only below 8192, and a line field only below
	 * 65536.
	 */
	static final int REGISTER_SHIFT = 0;
	static final int LINE_MASK = 0x1FFFE000;
	static final int LINE_SHIFT = 13;
	
	/**
	 * Operation bits 000 and 111 match no case below, so they fall to the default and only advance
	 * the PC.
	 */
	static final int OPERATION_MASK = 0xE0000000;
	static final int OPERATION_ADD = 0x20000000;
	static final int OPERATION_SUB = 0x40000000;
	static final int OPERATION_NULL = 0x60000000;
	static final int OPERATION_EQ = 0x80000000;
	static final int OPERATION_NEQ = 0xA0000000;
	static final int OPERATION_GOTO = 0xC0000000;
	// umfasst die Registerdaten, variable Länge; starten mit 0
	private int[] iRegisterData;
	// PC
	private int iPC = 0;
	// CPU läuft
	private boolean bStarted = false;
	//Flag, um anzuzeigen, das CPU gestoppt werden soll
	private volatile boolean bStop = false;
	/**
	 * Setze den Programm Dump mit zugehörigen Startwerten (evtl 0'en)
	 * @param iProgCode Der RAW Dump
	 * @param registerdata Startwerte der Register

	 */
	public void setProgramm(final int [] iProgCode, final int [] registerdata) {
		//reset der CPU
		iPC = 0;
		bStop = false;
		//uebernehme Programm Dump
		iCommand = iProgCode;
		//satze Reigster
		setRegisterContent(registerdata);
	}
	/**
	 * Setze den Programm Dump mit explizierten Anzahl der Register
	 * Es wird ein Array mit der Größe des Parameters angelegt und
	 * mit 0'en beschrieben		 
	 * 
	 * @param iProgCode Der RAW Dump
	 * @param iFullRegisterSize Anzahl der Register

	 */
	public void setProgramm(final int [] iProgCode, final int iFullRegisterSize) {
		// The new register array is zero-filled, so every register starts at 0.
		setProgramm(iProgCode, new int [iFullRegisterSize]);
	}
	/**
	 * Setze die Werte für die Register
	 * @param registerdata ein Array beliebiger Größe
	 */
	public void setRegisterContent(final int [] registerdata) {
		// The array is stored, not copied. The CPU writes into it, and getRegisters hands out the
		// same array.
		iRegisterData = registerdata;
	}
	/**
	 * Gibt die Zeile des Dumps zurück,
	 * die gerade bearbeitet wird
	 * @return Zeile
	 */
	public int getCommand() {
			// This is the 1-based number of the next command to execute. After the last command it
			// is length+1.
			return iPC+1;
	}
	
	/**
	 * True, falls die CPU aktiv ist
	 * @return true or false
	 */
	public boolean isActive() {
		// Stays false once stop() has set bStop, until doRun or setProgramm clears it again.
		if(iCommand != null && iPC < iCommand.length && !bStop) {
			return true;
		}
		return false;
	}

	/**
	 * führe den nächsten Befehl aus
	 */
	public void doOneStep() {
		// Running past the end clears bStarted, which ends the loop in doRun.
		if(iCommand == null || iPC >= iCommand.length) {
			bStarted = false;
			return;
		}
		bStarted = true;
		//Kurzcut
		final int iCommand = this.iCommand[iPC];
		switch(iCommand & OPERATION_MASK) {
		//Ist Register X Null? Falls ja, setze den PC um die Zeile Y-1
		//Dabei wird die Zielzeile von der CPU nicht geprüft
		case OPERATION_EQ:
			// Register indices are not range-checked. An index at or beyond iRegisterData.length
			// throws ArrayIndexOutOfBoundsException.
			if(iRegisterData[(iCommand & REGISTER_MASK) >> REGISTER_SHIFT] ==
					0){
				// Storing Y-1 lets the iPC++ below land on index Y. Example: a line field of 5
				// continues at 0-based index 5, and a field of 0 restarts at index 0.
				iPC = ((iCommand & LINE_MASK) >> LINE_SHIFT)-1;
			}
			break;
		//Sobald ein beliebiger Wert in Register X vorhanden ist,
		//setzte den iPC auf Y-1
		case OPERATION_NEQ:
			if(iRegisterData[(iCommand & REGISTER_MASK) >> REGISTER_SHIFT] !=
					0){
				iPC = ((iCommand & LINE_MASK) >> LINE_SHIFT)-1;
			}
			break;		
		//Unbedingter Sprung an die Zeile Y
		case OPERATION_GOTO:
			// Jump targets are not checked. A line field at or beyond the program length ends the
			// run.
			iPC = ((iCommand & LINE_MASK) >> LINE_SHIFT)-1;
			break;		
		//Addiere 1 auf Rgeister X
		case OPERATION_ADD:
			// Registers saturate at Integer.MAX_VALUE instead of wrapping to a negative value.
			if(iRegisterData[(iCommand & REGISTER_MASK) >> REGISTER_SHIFT] < Integer.MAX_VALUE){
				iRegisterData[(iCommand & REGISTER_MASK) >> REGISTER_SHIFT]++;
			}else{
				System.out.println("WARNING (ADD) 2147483647 + 1 = 2147483647");
			}
			break;		
		//Subtrahiere 1 mit Register X
		case OPERATION_SUB:
			// Registers never go below 0; decrementing 0 leaves 0.
			if(iRegisterData[(iCommand & REGISTER_MASK) >> REGISTER_SHIFT] > 0){
				iRegisterData[(iCommand & REGISTER_MASK) >> REGISTER_SHIFT]--;
			}else{
				System.out.println("WARNING (SUB): 0-1 := 0");
			}
			break;		
		//Register X := 0
		case OPERATION_NULL:
			iRegisterData[(iCommand & REGISTER_MASK) >> REGISTER_SHIFT] = 0;
			break;		
		//NOP
		default:
			break;
		}
		//Bei einer Zeile erhöhe Zeiger um 1
		iPC++;
	} // void doOneStep()

	/**
	 * Gibt die Register Werte in Form eines Array zurück
	 * @return Array
	 */
	public int[] getRegisters() {
		return iRegisterData;
	}

	/**
	 * doRun verwendet eine Schleife,
	 * die regelmäßig die Variable bStop beachtet.
	 * Falls dort true steht, springt die Schleife raus
	 */
	public void stop() {
		bStop = true;
	}
	
	/**
	 * Führt {@link #doOneStep} aus, bis das Programm beendet oder gestoppt wurde
	 */
	public void doRun() {
		bStarted = true;
		bStop = false;
		// doRun continues at the current PC; setProgramm resets it for a new run.
		while(bStarted && !bStop) {
			doOneStep();
		}
		//in diesem Fall wurde doRun
		//vorzeitig abgebrochen
		//daher muss auf das Ende der Daten gesprungen werden
		if(bStop) {
			// Moving the PC past the end makes isActive() false and makes getCommand() report
			// length+1.
			iPC = iCommand.length;
			bStarted = false;
			bStop = false;
		}
	}
	/**
	 * Testmethode
	 * @param string
	 */
	public static void main(final String[] string) {
		System.out.println("starting...");
		// With start values {1, 2, 0} this program ends with registers {2, 2, 0}: R0 is set to 0,
		// R1 is moved into R2, then R2 into both R0 and R1. Example: 0x8000a001 is EQ on register 1 with
		// line field 5.
		final int iCommands[] = {
				//NULL_0
				0x60000000,
				//EQ_1 Zeile 5
				0x8000a001,
				//SUB_1
				0x40000001,
				//ADD_2
				0x20000002,
				//GOTO Zeile 1
				0xc0002000,
				//EQ_2 Zeile 10
				0x80014002,
				//SUB_2
				0x40000002,
				//	ADD_0
				0x20000000,
				//	ADD_1
				0x20000001,
				//	GOTO Zeile 5
				0xc000a000
		};

		System.out.println("erzeuge CPU");
		final CPU cpu = new CPU();
		System.out.println("setze Programm");
		cpu.setProgramm(iCommands, 
				new int [] {1, 2, 0});
		System.out.println("lade Register");
		int [] regs = cpu.getRegisters();
		for(int i =0; i<regs.length; i++) {
			System.out.println("Register " + i+":\t" + regs[i]);
		}
		System.out.println("starte CPU");
		cpu.doRun();
		
		System.out.println("lade Register");
		regs = cpu.getRegisters();
		for(int i =0; i<regs.length; i++) {
			System.out.println("Register " + i+":\t" + regs[i]);
		}
	}
}
