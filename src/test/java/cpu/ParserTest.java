/*
 * Checks that Parser turns program text into one instruction word per command, flags bad lines,
 * numbers registers in order of first use and maps command numbers back to editor lines. Stub
 * RegisterUpdate and BreakpointUpdate objects record what the parser reports, and the tests
 * compare those records. The last tests hand the generated dumps to CPU and CPUBridge and run
 * them.
 */
package cpu;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class ParserTest {
	private final List<Integer> added = new ArrayList<Integer>();
	/**
	 * Register values and line or breakpoint notices, kept in the order the parser sends them.
	 */
	private final List<String> shown = new ArrayList<String>();
	private final RegisterUpdate ru = new RegisterUpdate() {
		public void startRegisterUpdate() {}
		public void stopRegisterUpdate() {}
		public void removeAllRegisters() {}
		public void setRegister(final int iRegister, final int iValue) { shown.add("R" + iRegister + "=" + iValue); }
		public void addRegister(final int iRegister) { added.add(iRegister); }
		public void modifyRegister(final boolean enable) {}
		public void loadStartupValues() {}
		// Ten times the register number, so a dump such as {50, 20} shows which register fills
		// each slot.
		public int getStartupValue(final int iRegister) { return iRegister * 10; }
	};
	private final Parser parser = new Parser(ru, new BreakpointUpdate() {
		public void enable() {}
		public void setActiveLine(final int iLine) { shown.add("line " + iLine); }
		public void disable() {}
		public void notifyBreakpoint(final int i) { shown.add("break " + i); }
		public boolean isBreakPoint(final int iLine) { return false; }
	});

	@Test
	public void selfTestParsesItsSample() {
		// Passes as long as the built-in sample parses without throwing; nothing is asserted.
		Parser.main(new String[0]);
	}

	@Test
	public void eachStatementGivesItsDumpWord() {
		parser.parseProgramm("R1++\nr1--\nr1 = 0\nif r1 == 0 goto 6\nIF R1 != 0 GOTO 6\ngoto 5\nr7++\n");
		assertTrue(parser.isProgrammValid());
		// r7 gets index 1 as the second register used after r1, and jump targets grow by 0x2000
		// per command from zero: goto 6 gives 0xA000 and goto 5 gives 0x8000.
		assertArrayEquals(new int[] {0x20000000, 0x40000000, 0x60000000, 0x8000A000, 0xA000A000, 0xC0008000,
				0x20000001}, parser.generateProgrammDump());
	}

	@Test
	public void commentAndEmptyLinesAreNoCommands() {
		final HashMap<Integer, LineData> lines = parser.parseProgramm("; note\n\n   \nr1++ ; inc\n");
		for (int i = 1; i <= 3; i++) {
			assertFalse(lines.get(i).bCommand || lines.get(i).bError);
		}
		assertEquals(1, lines.get(4).iCommand);
		assertTrue(parser.isProgrammValid());
		assertEquals(1, parser.generateProgrammDump().length);
	}

	@Test
	public void rejectedLinesMakeTheProgramInvalid() {
		for (final String line : Arrays.asList("r0++", "r 1++", "r1", "r1 = 1", "r1 + 1", "if r1 == 1 goto 2",
				"if r1 = 0 goto 2", "if r1 == 0 2", "goto x", "goto5", "r1++ r2++", "r99999999999++", "halt")) {
			// One parser parses every line in turn, so each parse replaces the previous result; a
			// single rejected line empties the whole dump.
			final LineData ld = parser.parseProgramm(line + "\n").get(1);
			assertTrue(line, ld.bError && !ld.bCommand && ld.iCommand == 0);
			assertFalse(line, parser.isProgrammValid());
			assertEquals(line, 0, parser.generateProgrammDump().length);
		}
	}

	@Test
	public void registersAreNumberedInOrderOfFirstUse() {
		parser.parseProgramm("r5++\nif r2 == 0 goto 1\nr5--\n");
		assertEquals(Arrays.asList(5, 2), added);
		assertArrayEquals(new int[] {50, 20}, parser.generateRegisterDump());
		parser.setRegister(new int[] {7, 8});
		// Value positions follow first use as well: index 0 goes to R5 and index 1 to R2.
		assertEquals(Arrays.asList("R5=7", "R2=8"), shown);
	}

	@Test
	public void commandsMapToEditorLines() {
		final HashMap<Integer, LineData> lines = parser.parseProgramm("; c\nr1++\n\nr1--\n");
		assertEquals(1, lines.get(2).iCommand);
		assertEquals(2, lines.get(4).iCommand);
		parser.notifyBreakPoint(1);
		parser.setActualLine(2);
		// nach dem letzten Befehl bleibt die Zeile des letzten Befehls
		parser.setActualLine(3);
		assertEquals(Arrays.asList("break 2", "line 4", "line 4"), shown);
	}

	@Test
	public void lastLineWithoutNewlineIsRun() {
		final HashMap<Integer, LineData> lines = parser.parseProgramm("R1++\nR1++");
		assertEquals(2, lines.get(2).iCommand);
		final CPU cpu = new CPU();
		cpu.setProgramm(parser.generateProgrammDump(), parser.generateRegisterDump());
		cpu.doRun();
		// Register 1 starts at the stub's 10, so 12 shows that the final line without a newline
		// ran too.
		assertEquals(12, cpu.getRegisters()[0]);
	}

	@Test
	public void aFinishedBridgeRunsAgain() throws InterruptedException {
		parser.parseProgramm("r1++\n");
		final CPUBridge bridge = new CPUBridge(ru);
		for (int i = 0; i < 2; i++) {
			bridge.run(parser);
			((Thread) bridge.tCPU).join(5000);
			assertEquals(11, bridge.cpu.getRegisters()[0]);
		}
	}

	@Test
	public void parsingWhileTheCPURunsKeepsTheLastResult() {
		final HashMap<Integer, LineData> lines = parser.parseProgramm("r1++\n");
		parser.setCPURunning(true);
		// While the CPU is marked running, parsing returns the earlier map object and leaves the
		// dump unchanged.
		assertSame(lines, parser.parseProgramm("r2++\nr2++\n"));
		assertEquals(1, parser.generateProgrammDump().length);
	}
}
