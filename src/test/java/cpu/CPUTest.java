/*
 * Runs small hand-encoded programs on CPU and checks the registers, the active flag and the
 * command counter afterwards. The helper run loads a program with initial register values and runs
 * it to the end on the calling thread. Only the stop test runs the CPU on its own thread, because
 * its program never finishes on its own.
 */
package cpu;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CPUTest {
	private static final int ADD_R0 = 0x20000000, ADD_R1 = 0x20000001, ADD_R2 = 0x20000002, SUB_R0 = 0x40000000;

	private static CPU run(final int[] program, final int... registers) {
		final CPU cpu = new CPU();
		cpu.setProgramm(program, registers);
		cpu.doRun();
		return cpu;
	}

	@Test
	public void selfTestPrintsRegistersBeforeAndAfter() {
		final PrintStream out = System.out;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Restored in finally so a failing main does not leave later output captured in the
		// buffer.
		System.setOut(new PrintStream(buffer, true));
		try {
			CPU.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The start message separates the register dump printed before the run from the one
		// printed after it.
		final String[] parts = buffer.toString().split("starte CPU");
		assertTrue(parts[0].contains("Register 0:\t1\nRegister 1:\t2\nRegister 2:\t0"));
		assertTrue(parts[1].contains("Register 0:\t2\nRegister 1:\t2\nRegister 2:\t0"));
	}

	@Test
	public void addStopsAtMaxAndSubAtZero() {
		// Addition stays at Integer.MAX_VALUE instead of wrapping, and the second SUB from 1
		// leaves 0 rather than -1.
		assertArrayEquals(new int[] {Integer.MAX_VALUE}, run(new int[] {ADD_R0}, Integer.MAX_VALUE).getRegisters());
		assertArrayEquals(new int[] {0}, run(new int[] {SUB_R0, SUB_R0}, 1).getRegisters());
	}

	@Test
	public void setToZeroClearsOnlyItsRegister() {
		assertArrayEquals(new int[] {5, 0}, run(new int[] {0x60000001}, 5, 6).getRegisters());
	}

	@Test
	public void conditionalJumpsJumpOrFallThrough() {
		// springt bei Erfolg auf den dritten Befehl, überspringt also ADD_R1
		final int eq = 0x80004000, neq = 0xA0004000;
		// With register 0 at 0 the jump is taken, so only ADD_R2 runs and gives {0, 0, 1}; with
		// register 0 at 1 both increments run.
		assertArrayEquals(new int[] {0, 0, 1}, run(new int[] {eq, ADD_R1, ADD_R2}, 0, 0, 0).getRegisters());
		assertArrayEquals(new int[] {1, 1, 1}, run(new int[] {eq, ADD_R1, ADD_R2}, 1, 0, 0).getRegisters());
		assertArrayEquals(new int[] {1, 0, 1}, run(new int[] {neq, ADD_R1, ADD_R2}, 1, 0, 0).getRegisters());
		assertArrayEquals(new int[] {0, 1, 1}, run(new int[] {neq, ADD_R1, ADD_R2}, 0, 0, 0).getRegisters());
	}

	@Test
	public void jumpPastTheEndEndsTheRun() {
		// 0xC0008000 is the word the parser emits for goto 5, a target beyond these two commands,
		// so ADD_R0 never runs.
		final CPU cpu = run(new int[] {0xC0008000, ADD_R0}, 0);
		assertArrayEquals(new int[] {0}, cpu.getRegisters());
		assertFalse(cpu.isActive());
		assertEquals(5, cpu.getCommand());
	}

	@Test
	public void stopEndsAnEndlessRun() throws InterruptedException {
		final CPU cpu = new CPU();
		final int[] registers = {0};
		cpu.setProgramm(new int[] {ADD_R0, SUB_R0, 0xC0000000}, registers);
		final Thread thread = new Thread(cpu::doRun);
		thread.start();
		// The pause lets the thread enter the endless loop before stop() is called; the bounded
		// join turns a missed stop into a failed assertion instead of a hang.
		Thread.sleep(200);
		cpu.stop();
		thread.join(5000);
		assertFalse("still running after stop()", thread.isAlive());
		assertFalse(cpu.isActive());
		assertEquals(4, cpu.getCommand());
	}
}
