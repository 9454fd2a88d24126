package cpu;

/**
 * Klasse zur Kommunikation zwischen {@link Parser}, {@link CPU} und 
 * {@link Editor}. Damit wird gewehrleistet, dass {@link CPU} von 
 * den GUI Veränderungen unberührt bleibt.
 * Andersersits garantiert {@link Parser}, dass {@link CPU} immer valide
 * Daten zum Bearbeiten bekommt, da nur korrekt kompiliertes 
 * in Dump Code umgewandelt wird.
 * 
 *
 */
public class CPUBridge {
	//Instanz der GUI Register Schnittstelle
	RegisterUpdate ru;
	//Die verschiedenen Betriebsmodis
	enum RunMode {CPUTHREAD_BREAKPOINT, CPUTHREAD_RUN, CPUTHREAD_SINGLESTEP};
	//Programm
	String sProgram = null;
	//Zeigt auf Thread, CPUBridge ist hierbei iniative
	//die CPU tut nichts von selbst, nur wenn der Bridge
	//ihn aufgerufen und verlangt hat.
	CPUThread tCPU;
	//Die CPU
	CPU cpu = new CPU();
	
	/**
	 * Konstruktor
	 * @param ruIn Instanz der GUI Register Interface
	 */
	public CPUBridge(final RegisterUpdate ruIn) {
		ru = ruIn;
	}
	
	/**
	 * Setzt die Register in den richtigen Zustand und Parser,
	 * Editor entsprechend.
	 * @param p Parser
	 */
	private void prepare(final Parser p) {
		// The parser is marked running first, so parseProgramm returns its previous result instead
		// of rebuilding the maps while the CPU runs.
		p.setCPURunning(true);
		ru.modifyRegister(false);
		ru.loadStartupValues();
		p.disableEditor();
	}
	
	/**
	 * Stoppt die CPU und wartet auf das Ende des CPU Threads
	 */
	public void endOfDays() {
		cpu.stop();	
		// Busy-waits without sleeping until the CPU thread has ended.
		while(tCPU != null && tCPU.isAlive()) {}
	}
	
	/**
	 * Urpsünlicher Zustand wird wiederhergestellt
	 * @param p Parser
	 */
	void reset(final Parser p) {
		//falls noch ein Thread aktiv ist, CPU anhalten
		if(tCPU != null && tCPU.isAlive()) {
			// Only the CPU is stopped here. Line and registers are still pushed below, so the GUI
			// shows where it halted.
			cpu.stop();
		}
		
		//aktualisiere Zeile und Register
		p.setActualLine(cpu.getCommand());
		p.setRegister(cpu.getRegisters());
		
		//bearbeite Parser
		p.setCPURunning(false);
		//aktualisiere Register
		ru.modifyRegister(true);
		//bearbeite Editor
		p.enableEditor();
	}
	
	/**
	 * Betritt Play Mode
	 * @param p Parser
	 * @return True
	 */
	public boolean play(final Parser p) {
		if(p == null) {
			return false;
		}
		//falls bereits thread im Breakpointmode
		if(tCPU != null && tCPU.isAlive()) {
			// A thread that is still alive is paused on a breakpoint line. Stepping here moves
			// past that line so the breakpoint loop can continue.
			cpu.doOneStep();
			//die nächste Ankunft an einem Breakpoint wird wieder gemeldet
			tCPU.bReported = false;
		} else {
			tCPU = new CPUThread(p, RunMode.CPUTHREAD_BREAKPOINT);
			tCPU.start();
		}
		
		// Switching the mode of a live thread turns run or single-step into breakpoint mode
		// without restarting the thread.
		tCPU.setMode(RunMode.CPUTHREAD_BREAKPOINT);
		return true;
	}
	
	/**
	 * Starte CPU 
	 * @param p Parser
	 * @return True
	 */
	public boolean run(final Parser p) {
		if(p == null) {
			return false;
		}
		//wenn nicht bereits ein Thread läuft
		if(tCPU == null || !tCPU.isAlive()) {
			tCPU = new CPUThread(p, RunMode.CPUTHREAD_RUN);
			tCPU.start();
		}
		tCPU.setMode(RunMode.CPUTHREAD_RUN);
		return true;
	}

	/**
	 * One Step Mode
	 * @param p Parser
	 * @return True
	 */
	public boolean oneStep(final Parser p) {
		if(p == null) {
			return false;
		}
		//falls kein thread aktive, der die play oder Run aufgaben
		//übernimmt
		if(tCPU == null || !tCPU.isAlive()) {
			tCPU = new CPUThread(p, RunMode.CPUTHREAD_SINGLESTEP);
			tCPU.start();
			//warten, bis der Thread das Programm geladen hat
			while(tCPU.isAlive() && !tCPU.bLoaded) {}
		}
		tCPU.setMode(RunMode.CPUTHREAD_SINGLESTEP);
		// The step runs on the caller's thread; the CPU thread in single-step mode only sleeps.
		cpu.doOneStep();
		
		//evtl haben wir einen Breakpoint / Stopppunkt erreicht
		System.out.println("doing one step");
		// Reports the line of the next command after the step, mapped to the nearest editor line.
		p.notifyBreakPoint(cpu.getCommand());
		return true;
	}

	/**
	 * Anhalten der CPU (harter Stop)
	 * Keine Effekt, falls nicht aktive
	 */
	public void stop() {
		// isActive is false after the end or after an earlier stop, so stop() then does nothing.
		if(cpu.isActive()) {
			cpu.stop();
		}
	}
	/**
	 * CPUThread
	 *  
	 * Unterscheided sich in Laufmodus ({@link RunMode})
	 */
	private class CPUThread extends Thread {
		//Weg zum Parser
		Parser p;
		public RunMode mode;
		//Breakpoint der aktuellen Zeile bereits gemeldet
		boolean bReported = false;
		//Programm ist in der CPU geladen
		volatile boolean bLoaded = false;
		/**
		 * Contructor
		 * @param p Parser
		 * @param mode Laufmodus
		 */
		CPUThread(final Parser p, final RunMode mode) {
			this.p = p;
			this.mode = mode;
		}
		/**
		 * Setter
		 * @param mode Laufmodus
		 */
		public void setMode(final RunMode mode) {
			this.mode = mode;
		}
		@Override
		public void run() {
			//Startvorbereitung des Editors und der Register
			prepare(p);
			//überschreibe Programm-Dump und Register wenn noetig
			if(!cpu.isActive()) {
				cpu.setProgramm(p.generateProgrammDump(), 
						p.generateRegisterDump());
			}
			bLoaded = true;
			//Update Register-Thread (Update alle [50]ms)
			//Es wird extra ein eigener Thread verwendet, damit
			//die Anzeige auch während des Abspielens aktualisiert wird.
			final UpdateRegisterThread urt = new UpdateRegisterThread(p);
			urt.start();
			
			while(true) {
				//wann Thread beendet wird
				if( !cpu.isActive()) {
					//Update-Thread beenden und die Register
					//zusammen mit der letzten Zeile an die GUI geben.
					urt.stopUpdate();
					// Busy-waits until the update thread has finished, so its last line update
					// comes before the final register push and reset.
					while(urt.isAlive()) {}
					p.setRegister(cpu.getRegisters());
					
					if(!cpu.isActive()) {
						reset(p);
					}
					return;
				}
				//ansonsten muss der Programm Flow überwacht werden
				switch(mode) {
				case CPUTHREAD_BREAKPOINT:
					//ist kein Breakpoint in der Zeile hinterlegt, laß CPU einen
					//Step machen
					if(!p.isBreakPoint(cpu.getCommand())) {
						cpu.doOneStep();
					}
					//wenn CPU ein Breakpoint erreicht hat, spare Ressourcen und ruhen
					else {
						//einmal den Breakpoint aufrufen
						if(!bReported) {
							bReported = true;
							p.notifyBreakPoint(cpu.getCommand());
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}
					break;
				case CPUTHREAD_RUN:
					// doRun runs to the end on this thread; mode changes are not seen until it
					// returns.
					cpu.doRun();
					//danach die CPU stoppen, damit der Thread endet
					cpu.stop();
					break;
				case CPUTHREAD_SINGLESTEP:
					//Schritte kommen von oneStep, hier nur warten
					try {
						// Steps come from oneStep() on the caller's thread; this loop only waits.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					break;
				
				}
				
			}
		}
		
	}
	
	/**
	 * silent Thread mit Aufgabe der UI Registeranzeige jeweils alle 50 Millisekunden
	 * zu aktualisieren.
	 *
	 */
	private class UpdateRegisterThread extends Thread {
		//Ist der Thread aktive
		volatile boolean run = true;
		//Referenz zum Overall-Parser
		Parser p;
		/**
		 * Konstruktor
		 * @param p Parser
		 */
		UpdateRegisterThread(final Parser p) {
			this.p = p;
		}
		/**
		 * Stoppe UpdateThread
		 */
		public void stopUpdate() {
			run = false;
		}
		@Override
		public void run() {
			// Polls every 50 ms on its own thread, so the display changes while the CPU thread is
			// running.
			while (run) { 
				p.setActualLine(cpu.getCommand());
				p.setRegister(cpu.getRegisters());
				
				try {
					Thread.sleep(50);
				} catch (final InterruptedException e1) {
				}
			}
			// One last update after stopUpdate, so the final position is shown.
			p.setActualLine(cpu.getCommand());
		}
	}
}
