/*
 * Drives the whole application as a user would. The application's window thread is started and
 * then found through its Display. Every widget read or action goes through syncExec on that
 * thread. Menu commands are fired by sending Selection events to their items. Native dialogs are
 * answered with OS-level key events. Each test ends by choosing File > Exit and joining the window
 * thread.
 */
package gui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Drives the real window, started through Starter, as a user does. */
public class EditorTest {
	/**
	 * Register rows at the end of the sample program when R2 starts at 3, as the run tests expect.
	 */
	private static final String SAMPLE_DONE = "R1=3 R2=3 R3=0";
	@Rule
	public final Timeout timeout = Timeout.seconds(90);
	private Thread ui;
	private Display display;
	private Shell shell;
	private Editor editor;

	@Before
	public void start() throws Exception {
		ui = new Thread(() -> {
			try {
				// Starter is reached by reflection because a class in the unnamed package cannot
				// be imported from package gui.
				Class.forName("Starter").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		ui.start();
		final long end = System.currentTimeMillis() + 20000;
		// The Display exists only after Starter has created it on that thread, so it is polled for
		// up to 20 seconds.
		while ((display = Display.findDisplay(ui)) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		waitFor("the window with its line numbers", () -> {
			// Until the shell exists, getShells()[0] throws; waitFor treats that as not ready yet
			// and tries again.
			shell = display.getShells()[0];
			return shell.isVisible() && !numbers().getText().isEmpty();
		});
		// The Editor registers itself as a typed Dispose listener on the shell, which gives the
		// tests access to its fields.
		editor = on(() -> shell.getTypedListeners(SWT.Dispose, Editor.class).findFirst().get());
	}

	@After
	public void exit() throws InterruptedException {
		if (ui.isAlive() && !display.isDisposed()) {
			// Queued with asyncExec so this thread does not wait inside the window thread while it
			// shuts down; the join then waits up to 20 seconds.
			display.asyncExec(() -> item("File", "Exit").notifyListeners(SWT.Selection, new Event()));
		}
		ui.join(20000);
	}

	private <T> T on(final Callable<T> call) {
		// A one-element array carries the result out of the lambda, and checked exceptions are
		// wrapped so the callable can throw them.
		final Object[] result = new Object[1];
		display.syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked") final T t = (T) result[0];
		return t;
	}

	private void act(final Runnable action) {
		display.syncExec(action);
	}

	/**
	 * Polls every 50 ms for up to 15 seconds, and fails with the given description on timeout.
	 */
	private void waitFor(final String what, final Callable<Boolean> condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			try {
				if (Boolean.TRUE.equals(on(condition))) {
					return;
				}
			} catch (RuntimeException e) {
				// das Fenster ist noch nicht bereit
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Depth-first search in child order that tests each control before descending into it; returns
	 * null when nothing matches.
	 */
	private <T> T find(final Composite parent, final Class<T> type) {
		for (final Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			final T t = c instanceof Composite ? find((Composite) c, type) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private StyledText code() {
		return find(shell, StyledText.class);
	}

	private Text numbers() {
		// The line number column is the first Text found under the code editor's parent.
		return find(code().getParent(), Text.class);
	}

	private MenuItem item(final String menu, final String label) {
		for (final MenuItem m : shell.getMenuBar().getItems()) {
			for (final MenuItem i : m.getMenu().getItems()) {
				if (m.getText().replace("&", "").equals(menu)
						&& i.getText().replace("&", "").split("\t")[0].trim().equals(label)) {
					return i;
				}
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	/** Selects an enabled item of the Start or File menu. */
	private void select(final String menu, final String label) {
		// Checked first so a test cannot fire an action that the user could not choose.
		assertTrue(label + " is enabled", on(() -> item(menu, label).getEnabled()));
		act(() -> item(menu, label).notifyListeners(SWT.Selection, new Event()));
	}

	private boolean enabled(final String label) {
		return item("Start", label).getEnabled();
	}

	private boolean paused() {
		// All four Start items are enabled only during a pause, whereas stopped() requires Stop to
		// be disabled.
		return enabled("Run") && enabled("Run until Breakpoint") && enabled("Do One Step") && enabled("Stop");
	}

	private boolean stopped() {
		return enabled("Run") && !enabled("Stop") && code().getEditable();
	}

	private boolean green(final int line) {
		return display.getSystemColor(SWT.COLOR_GREEN).equals(code().getLineBackground(line));
	}

	private Text cell(final TableItem row, final String field) throws Exception {
		final Object data = row.getData();
		// The row data keeps its Text editors in private fields, so they are read by reflection.
		final java.lang.reflect.Field f = data.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return (Text) f.get(data);
	}

	/** The register rows as "R1=value R2=value ...", in table order. */
	private String registers() throws Exception {
		final StringBuilder sb = new StringBuilder();
		for (final TableItem row : find(shell, Table.class).getItems()) {
			sb.append(' ').append(cell(row, "textCaption").getText()).append('=').append(cell(row, "textValue").getText());
		}
		return sb.toString().trim();
	}

	private Text startValue(final String register) throws Exception {
		for (final TableItem row : find(shell, Table.class).getItems()) {
			if (cell(row, "textCaption").getText().equals(register)) {
				return cell(row, "textStartup");
			}
		}
		throw new AssertionError("no row " + register);
	}

	private void type(final String register, final String value) {
		on(() -> {
			startValue(register).setText(value);
			return null;
		});
	}

	/** Puts the caret on a row of the number column and clicks it. */
	private void clickNumber(final int line) {
		act(() -> {
			final Text numbers = numbers();
			int offset = 0;
			for (int i = 0; i < line; i++) {
				offset = numbers.getText().indexOf('\n', offset) + 1;
			}
			numbers.setSelection(offset);
			numbers.notifyListeners(SWT.MouseDown, new Event());
		});
	}

	private boolean inDialog(final String dialog) {
		// A modal dialog's open call blocks the window thread, so finding it on that thread's
		// stack means the dialog is still showing.
		return java.util.Arrays.stream(ui.getStackTrace()).anyMatch(f -> f.getClassName().endsWith(dialog) && f.getMethodName().equals("open"));
	}

	private void post(final int type, final int keyCode, final char character) {
		final Event e = new Event();
		e.type = type;
		e.keyCode = keyCode;
		e.character = character;
		// Used as the pointer position by MouseMove; key events ignore it.
		e.x = e.y = 300;
		act(() -> display.post(e));
	}

	/** Waits for the native dialog the window thread has opened, types into it as a user does and waits until it closes. */
	private void answer(final String dialog, final String keys) throws InterruptedException {
		final long end = System.currentTimeMillis() + 15000;
		while (!inDialog(dialog)) {
			assertTrue("no " + dialog + " opened", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// Gives the native dialog time to appear and take input before any key is sent.
		Thread.sleep(1000);
		// der Zeiger über dem Dialog gibt ihm die Tastatur
		post(SWT.MouseMove, 0, '\0');
		for (final char c : keys.toCharArray()) {
			// Enter gets a longer pause so the typed path is complete before the dialog acts on
			// it.
			Thread.sleep(c == '\r' ? 1000 : 100);
			// \f steht für Strg+L, das Pfadfeld des Dateidialogs
			if (c == '\f') post(SWT.KeyDown, SWT.CTRL, '\0');
			post(SWT.KeyDown, c == '\f' ? 'l' : c, c == '\f' ? 'l' : c);
			post(SWT.KeyUp, c == '\f' ? 'l' : c, c == '\f' ? 'l' : c);
			if (c == '\f') post(SWT.KeyUp, SWT.CTRL, '\0');
		}
		while (inDialog(dialog)) {
			// A closing dialog gets another 15 seconds beyond the opening deadline.
			assertTrue(dialog + " still open", System.currentTimeMillis() < end + 15000);
			Thread.sleep(50);
		}
	}

	/** With R2 = 3, sets a breakpoint on command n of the sample (editor line n) and runs to it. */
	private void runUntilBreakpointOn(final int command) throws InterruptedException {
		type("R2", "3");
		clickNumber(command);
		// Running starts only once "<b>" shows in the number column, so the breakpoint is in
		// place.
		waitFor(command + "<b>", () -> numbers().getText().contains("\n" + command + "<b>\n"));
		select("Start", "Run until Breakpoint");
	}

	@Test
	public void startShowsSampleProgramWithNumbersAndRegisters() throws Exception {
		assertEquals("File Start", on(() -> shell.getMenuBar().getItem(0).getText().replace("&", "") + " "
				+ shell.getMenuBar().getItem(1).getText().replace("&", "")));
		assertTrue(on(() -> code().getText()).startsWith(";COPY"));
		// The leading empty row belongs to the comment line, ten commands follow, and the trailing
		// empty rows end the text.
		assertEquals("\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n\n", on(() -> numbers().getText()));
		assertEquals("R1=0 R2=0 R3=0", on(this::registers));
	}

	@Test
	public void liveCheckNumbersLinesMarksErrorsAndSortsRegisters() throws Exception {
		select("File", "New");
		waitFor("no register rows", () -> registers().isEmpty());
		act(() -> code().setText("r5++\nr3++\nr1++\nr2++\nr1 = 5\n"));
		waitFor("numbers and <ERR>", () -> numbers().getText().equals("1\n2\n3\n4\n<ERR>\n\n"));
		assertTrue(on(() -> display.getSystemColor(SWT.COLOR_RED).equals(code().getLineBackground(4))));
		// Rows are ordered by caption, R1 R2 R3 R5, although first use was r5, r3, r1, r2.
		waitFor("rows in caption order", () -> registers().equals("R1=0 R2=0 R3=0 R5=0"));
	}

	@Test
	public void startValueKeepsNumbersAndFallsBackFromOtherText() throws Exception {
		type("R2", "7");
		type("R2", "7x");
		// "7x" is not a number, so the field turns red; losing focus puts back the last accepted
		// text "7".
		assertTrue(on(() -> display.getSystemColor(SWT.COLOR_RED).equals(startValue("R2").getForeground())));
		on(() -> {
			startValue("R2").notifyListeners(SWT.FocusOut, new Event());
			return null;
		});
		assertEquals("7", on(() -> startValue("R2").getText()));
		assertEquals(7, (int) on(() -> editor.regList.getStartupValue(2)));
		act(() -> editor.regList.enableHexOutput());
		// In hex mode, surrounding spaces are ignored and 1a reads as 26.
		type("R2", " 1a ");
		assertEquals(26, (int) on(() -> editor.regList.getStartupValue(2)));
	}

	@Test
	public void removedRowsTakeNoValuesAndLeaveNoFields() throws Exception {
		act(() -> code().setText("r1++\n"));
		waitFor("only R1", () -> registers().equals("R1=0"));
		// Register 2 has no row because only r1 is used; the value must be dropped without an
		// error.
		act(() -> editor.regList.setRegister(2, 5));
		act(() -> editor.regList.removeAllRegisters());
		// No child controls remain, so removing the rows also disposed their Text editors.
		assertEquals(0, (int) on(() -> find(shell, Table.class).getChildren().length));
	}

	@Test
	public void runComputesTheSampleWithItsStartValues() throws Exception {
		type("R2", "3");
		select("Start", "Run");
		waitFor("the end of the run", () -> stopped() && registers().equals(SAMPLE_DONE));
	}

	@Test
	public void breakpointPausesBeforeItsCommandAndRunContinues() throws Exception {
		runUntilBreakpointOn(8);
		// The pause comes before command 8 runs, with R3 at 2 and R1 still 0.
		waitFor("the pause on R1++", () -> paused() && green(8) && registers().equals("R1=0 R2=0 R3=2"));
		select("Start", "Run");
		waitFor("the end of the run", () -> stopped() && registers().equals(SAMPLE_DONE));
	}

	@Test
	public void breakpointOnTheFirstCommandPausesAndContinues() throws Exception {
		runUntilBreakpointOn(1);
		waitFor("the pause on the first command", () -> paused() && green(1));
		// Resuming from the breakpoint on the first command must not stop there again, so the run
		// reaches the end.
		select("Start", "Run until Breakpoint");
		waitFor("the end of the run", () -> stopped() && registers().equals(SAMPLE_DONE));
	}

	@Test
	public void oneStepDoesOneCommand() throws Exception {
		type("R2", "3");
		select("Start", "Do One Step");
		// The green line marks the next command, so after one step command 2 is lit and command 1
		// is not.
		waitFor("command 2", () -> paused() && green(2) && !green(1));
		select("Start", "Do One Step");
		// R2 reads 3 here and 2 one step later, because command 3 decrements it.
		waitFor("command 3", () -> paused() && green(3) && registers().equals("R1=0 R2=3 R3=0"));
		select("Start", "Do One Step");
		waitFor("command 4", () -> paused() && green(4) && registers().equals("R1=0 R2=2 R3=0"));
	}

	@Test
	public void stopEndsAnEndlessRunAndUnlocksTheCode() throws Exception {
		act(() -> code().setText("r1++\nr1--\ngoto 1\n"));
		waitFor("the new numbers", () -> numbers().getText().startsWith("1\n2\n3\n"));
		select("Start", "Run");
		// While the endless loop runs, the code is locked and Stop is enabled.
		waitFor("the locked code", () -> !code().getEditable() && enabled("Stop"));
		select("Start", "Stop");
		waitFor("the unlocked code", this::stopped);
	}

	@Test
	public void rejectedLineMakesTheProgramInvalid() throws Exception {
		assertTrue(on(() -> editor.bProgramValid));
		act(() -> code().setText("r1++\nr1 = 5\n"));
		waitFor("<ERR>", () -> numbers().getText().startsWith("1\n<ERR>\n"));
		assertFalse(on(() -> editor.bProgramValid));
	}

	@Test
	public void filesAreSavedOpenedClearedAndExitEnds() throws Exception {
		final File file = File.createTempFile("sample", ".urm");
		file.deleteOnExit();
		final String sample = on(() -> code().getText());
		act(() -> editor.saveFile(file.getPath()));
		assertArrayEquals(sample.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
		select("File", "New");
		assertEquals("", on(() -> code().getText()));
		act(() -> editor.openFile(file.getPath()));
		assertEquals(sample, on(() -> code().getText()));
		// Exit is chosen here directly; the @After method then finds the thread gone and only
		// joins it.
		exit();
		assertFalse("the program still runs after Exit", ui.isAlive());
	}

	@Test
	public void saveAfterOpenWritesTheOpenedFile() throws Exception {
		final File saved = File.createTempFile("saved", ".urm"), opened = File.createTempFile("opened", ".urm");
		saved.deleteOnExit();
		opened.deleteOnExit();
		Files.write(opened.toPath(), "r2++\n".getBytes(StandardCharsets.UTF_8));
		// Presets the remembered file so the test can see whether Save writes the preset path or
		// the one just opened.
		act(() -> editor.mmb.sFile = saved.getPath());
		// Open blocks the window thread inside the file dialog, so it is queued with asyncExec
		// while answer types the path.
		display.asyncExec(() -> item("File", "Open").notifyListeners(SWT.Selection, new Event()));
		answer("FileDialog", "\f" + opened.getPath() + "\r");
		waitFor("the opened text", () -> code().getText().equals("r2++\n"));
		act(() -> code().setText("r3++\n"));
		select("File", "Save");
		assertEquals("r3++\n", new String(Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8));
		// The preset file keeps the empty content createTempFile gave it, because Save wrote to
		// the opened file.
		assertEquals(0, saved.length());
	}

	@Test
	public void aFailedSaveIsReported() throws Exception {
		// The target lies in a subdirectory that the test never creates, and the test passes only
		// once a MessageBox has opened and been closed with Enter.
		display.asyncExec(() -> editor.saveFile(new File(System.getProperty("java.io.tmpdir"), "missing/x.urm").getPath()));
		answer("MessageBox", "\r");
	}
}
