/*
 * Builds the simulator window and then runs the SWT event loop inside the constructor until the
 * shell is disposed; the window holds a gray read-only number column beside a styled code editor,
 * a register list and a menu bar. A ZeilenThread re-parses the code about once a second and
 * rewrites the number column with command numbers, "<b>" breakpoint marks and "<ERR>" flags,
 * colouring error lines red. Step, run and breakpoint runs parse once, create a CPUBridge over the
 * register list and pause that checker. BreakpointUpdate callbacks may come from other threads, so
 * each one re-posts itself to the UI thread before touching widgets. Disposing the shell stops the
 * CPU and halts the checker.
 */
package gui;

import cpu.BreakpointUpdate;
import cpu.CPUBridge;
import cpu.LineData;
import cpu.Parser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Editor implements BreakpointUpdate,DisposeListener
{
	static int iCnt=0;
	
	Text textNumbers;
	StyledText textCode;
	
	final Display display = new Display();
	RegisterList regList;
	Parser parse;
	CPUBridge cpu;
	ZeilenThread zeilenThr;
	/**
	 * Keys are command numbers, not editor lines, so a breakpoint stays with its command; clicks
	 * on the number column toggle them, and isBreakPoint reads them.
	 */
	HashSet<Integer> hsUserDefinedBreakpoints=new HashSet<Integer>();
	MyMenuBar mmb;
	/**
	 * 1-based editor line currently painted green; 0 means no line is marked.
	 */
	int iLineMarker=0;
	/**
	 * True from the first step or run until enable() clears it; while it is true, the step and run
	 * methods reuse the existing cpu instead of re-parsing.
	 */
	boolean bProgrammRunning=false;
	/**
	 * Written by each check: false as soon as any parsed line has an error, which makes step and
	 * run ask the user before they go on.
	 */
	boolean bProgramValid=false;
	
	Shell shell;
	/**
	 * Starts true so the first check parses; edits and breakpoint toggles set it again.
	 */
	private boolean hasChanged=true;
	
	/**
	 * Does not return until the window closes, because it runs the event loop itself.
	 */
	public Editor()
	{
		bProgrammRunning=false;
		shell = new Shell(display);
		shell.setText("URM - Simulator - (c) 2010 Example University written by Jan Beispiel");
		shell.setLayout(new GridLayout(1, false));
		//Menu Bar
		mmb=new MyMenuBar(this);
		shell.setMenuBar(mmb.generateMenu(shell));
		
		//Composite for all
		GridData gridData = new GridData();
	    gridData.horizontalAlignment = GridData.FILL;
	    gridData.verticalAlignment = GridData.FILL;
	    gridData.grabExcessHorizontalSpace = true;
	    gridData.grabExcessVerticalSpace = true;
	    shell.setLayoutData(gridData);
	    
	    // Inner container: a sash inside it puts the numbers on the left and the code on the
	    // right.
	    Composite compRowNumber_Text = new Composite(shell,SWT.SMOOTH);
	    compRowNumber_Text.setLayout(new GridLayout(1, false));
	    gridData = new GridData();
	    gridData.horizontalAlignment = GridData.FILL;
	    gridData.verticalAlignment = GridData.FILL;
	    gridData.grabExcessHorizontalSpace = true;
	    gridData.grabExcessVerticalSpace = true;
	    compRowNumber_Text.setLayoutData(gridData);
	    
		//Left part for row numbers
		textNumbers = new Text(compRowNumber_Text,SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.HIDE_SELECTION);
		textNumbers.setCapture(false);
		textNumbers.setLayoutData(gridData);

		//right part for code text
		textCode= new StyledText(compRowNumber_Text,SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION );
		textCode.setLayoutData(gridData);
		textNumbers.setEditable(false);
		
		
		textNumbers.setBackground(display.getSystemColor(SWT.COLOR_GRAY));
	    
	    //vertical Bar of Text Editor hitted!
		textCode.getVerticalBar().addSelectionListener
		(new SelectionAdapter()
			{
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						//Synchronize line numbers with the code
						synchronizeNumbersCode();
						
					}
			});
		
		
	    //programming text changes
		textCode.addModifyListener(
				new ModifyListener()
				{
					
					@Override
					public void modifyText(ModifyEvent e)
					{
						//Synchronize line-colors
						hasChanged=true;
						//Programm changed: reset hightlight line
						if(iLineMarker>0 && iLineMarker<=textCode.getLineCount())
						{
							// The line count is checked because the edit may have removed the
							// marked line; setLineBackground takes a 0-based index, hence the -1.
							textCode.setLineBackground(iLineMarker-1,1,display.getSystemColor(SWT.COLOR_WHITE));
							iLineMarker=0;
						}
						
					}
				});
		
		//Key Event on Text Editor hitted
		textCode.addKeyListener(
				new KeyListener()
				{
					@Override
					public void keyPressed(KeyEvent e)
					{
					}

					@Override
					public void keyReleased(KeyEvent e)
					{
						// Re-aligns after every key, so typed line breaks and caret scrolling keep
						// the numbers level with the code.
						synchronizeNumbersCode();
					}
					
				});
		
	    SashTwo st=new SashTwo(false,30);
	    st.setLeftComponent(textNumbers);
	    st.setRightComponent(textCode);
	    st.createContents(compRowNumber_Text);
		
		//Composite for regList
		
		regList=new RegisterList(shell);
	    
		// The outer sash puts the register list to the left of the number and code container.
		st=new SashTwo(false,30);
	    st.setLeftComponent(regList.getComposite());
	    st.setRightComponent(compRowNumber_Text);
	    st.createContents(shell);
		
	    textNumbers.addMouseListener(
	    		new MouseListener()
		    	{
					@Override
					public void mouseDoubleClick(MouseEvent e)
					{
					}

					@Override
					public void mouseDown(MouseEvent e)
					{
						textNumbers.clearSelection();
						
						// Asks for a new check but uses whatever map the last finished check
						// stored, keyed by 1-based editor line, hence the +1 on the caret line.
						HashMap<Integer,LineData> hm=zeilenThr.doCheckNow();
						
						//toggle the breakpoint of the clicked line
						LineData ld=hm.get(textNumbers.getCaretLineNumber()+1);
						if(ld==null)
							return;
						// Only error-free command lines toggle; clicks on comments, blank lines or
						// error lines change nothing.
						if(ld.bCommand && !ld.bError)
						{
							if(hsUserDefinedBreakpoints.contains(ld.iCommand))
							{
								hsUserDefinedBreakpoints.remove(ld.iCommand);
							}
							else
							{
								hsUserDefinedBreakpoints.add(ld.iCommand);
							}
						}
						// Forces the next check to redraw, so "<b>" appears or disappears.
						hasChanged=true;
						zeilenThr.doCheckNow();
						// Hands focus back so the read-only column never keeps the caret.
						textCode.setFocus();
					}

					@Override
					public void mouseUp(MouseEvent e)
					{
					}
		    		
		    	});
	    textCode.setDoubleClickEnabled(true);

		// The parser reports to both the register list and this editor.
		parse=new Parser(regList,this);
	
		
		shell.pack();
		shell.open();
		zeilenThr=new ZeilenThread();
		
		// Preloads a sample program that copies R2 into R1 through R3 and keeps R2.
		textCode.setText(";COPY ( R2-->R1, R2 wird beibehalten\n" +
				"R1 = 0 \t\t\t\t\t\t\t; Zielregisterinhalt entfernen\n" +
				"if R2 == 0 goto 6 \t\t\t; MOV R1 ins Hilfsregister\n"+
				"R2--\n" +
				"R3++\n" +
				"goto 2\n"+
				"if R3 == 0 goto 11 \t\t\t; Nun zurückkopieren\n"+
				"R3--\n"+
				"R1++\n"+
				"R2++\n"+
				"goto 6\n");
		// Started only after the sample text is set, so its first pass already has code to parse.
		zeilenThr.start();
		// Registered before the loop so that closing the window stops the CPU and checker threads.
		shell.addDisposeListener(this);
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		display.dispose();
	}
	/**
	 * The height starts at the numbers' preferred height, is raised to the code's preferred
	 * height, and is raised again to the parent's client height when the numbers' own height is
	 * below it; e.g. numbers 200, code 500, area 150 gives 500. The column is then shifted up by
	 * the scroll offset.
	 */
	private void synchronizeNumbersCode()
	{
		//Synchronize line numbers and Text
		textNumbers.clearSelection();//clear selection
		Point p_old=textNumbers.getSize();
		Point p=textNumbers.computeSize(-1, -1);
		Point pCode=textCode.computeSize(-1, -1);
		int y=p.y;
		if(p.y<pCode.y)
			y=pCode.y;
		if(p.y<textNumbers.getParent().getClientArea().height)
			y=textNumbers.getParent().getClientArea().height;
		//Set Location and Size
		textNumbers.setSize(p_old.x, y);
		//Synchronize the Position of line numbers and Text-Editing Area
		textNumbers.setLocation(0,-textCode.getVerticalBar().getSelection());
	}
	/**
	 * True only when the user presses YES; closing the box counts as NO.
	 */
	private boolean showWarningBox()
	{
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING
		        | SWT.YES | SWT.NO);
		messageBox.setText("Error(s) in Program");
		messageBox.setMessage("There are Errors in your code. Are you sure, you want to continue?");
		// Open the message box and get the selected button index
		int response = messageBox.open();
		if (response == SWT.YES) 
		{
			return true;
		} 
		else
		{
			return false;
		}
	}
	
	private void showErrorBox(String sMessage)
	{
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		messageBox.setText("Error");
		messageBox.setMessage(sMessage);
		messageBox.open();
	}
	
	/**
	 * On the first call the whole program is parsed in execution mode (second argument true) and a
	 * new CPUBridge is built; while still running, later calls reuse that cpu so stepping
	 * continues where it stopped. The checker is paused so it does not re-parse during execution.
	 */
	void doOneStep()
	{
		if(!bProgramValid)
			if(!showWarningBox())
				return;
		zeilenThr.pause();
		mmb.enableRunningMode();
		if(!bProgrammRunning)
		{
			parse.parseProgramm(textCode.getText(),true);
			cpu= new CPUBridge(regList);
		}
		bProgrammRunning=true;
		cpu.oneStep(parse);
	}
	/**
	 * Uses the same preamble as doOneStep and differs only in calling cpu.run.
	 */
	void runProgram()
	{
		if(!bProgramValid)
			if(!showWarningBox())
				return;
		zeilenThr.pause();
		mmb.enableRunningMode();
		if(!bProgrammRunning)
		{
			parse.parseProgramm(textCode.getText(),true);
			cpu= new CPUBridge(regList);
		}
		bProgrammRunning=true;
		cpu.run(parse);
	}

	@Override
	public void setActiveLine(final int line)
	{
		if(display.getThread()!=Thread.currentThread())
		{
			display.asyncExec(new Runnable(){
				public void run()
				{
					setActiveLine(line);
				}
			});
			return;
		}
		// A posted call can run after the window has closed.
		if(textCode.isDisposed())
			return;
		if(iLineMarker>0 && iLineMarker<=textCode.getLineCount())
		{
			textCode.setLineBackground(iLineMarker-1,1,display.getSystemColor(SWT.COLOR_WHITE));
		}
		if(bProgrammRunning)
		{
			iLineMarker=line;
			textCode.setLineBackground(line-1,1,display.getSystemColor(SWT.COLOR_GREEN));
		}
	}
	
	public static void main(String[] args)
	{
		new Editor();

	}

	/**
	 * Background checker: bRunning gates checking for pause/resume, and bRunThread keeps the outer
	 * loop alive until halt clears it.
	 */
	class ZeilenThread extends Thread
	{
		private volatile boolean bRunning;
		private volatile boolean bRunThread;
		private volatile boolean bWaiting;
		/**
		 * Written on the UI thread inside the runnable that changeNumbers posts, and handed out by
		 * doCheckNow.
		 */
		public HashMap<Integer, LineData> hmLineData;
		
		/**
		 * Clears both flags; with bWaitForDie it wakes a sleeping thread and does not return until
		 * the thread has ended. widgetDisposed calls it on the UI thread.
		 */
		public void halt(boolean bWaitForDie)
		{
			bRunThread=false;
			bRunning=false;
			if(bWaitForDie)
			{
				if(bWaiting)
					interrupt();//wake up the waiting thread
				//busy-wait until the thread has ended
				while(isAlive());
			}
		}

		public void pause()
		{
			bRunning=false;
		}
		public void resumeThread()
		{
			bRunning=true;
		}
		/**
		 * Triggers the analysis and update of the line numbers on the UI thread.
		 * The analysis runs asynchronously, so the returned data may not yet reflect it.
		 * @return the LineData Hashmap, with 1-->LineData as first value
		 */
		public synchronized HashMap<Integer, LineData> doCheckNow()
		{
			changeNumbers();
			return hmLineData;
		}
		/**
		 * Never touches widgets directly; it only posts work to the UI thread, so both the checker
		 * thread and UI handlers can call it.
		 */
		private void changeNumbers()
		{
			if(display.isDisposed())
				return;
			display.asyncExec(new Runnable()
			{
				public void run()
				{
					if(display.isDisposed())
						return;
					if(!hasChanged)
						return;//programm did not change
					// The one-argument parse returns a map from 1-based editor line to LineData.
					hmLineData = parse.parseProgramm(textCode.getText());
					// A null or empty result blanks the number column.
					if(hmLineData==null || hmLineData.size()==0)
					{
						textNumbers.setText("");
						textNumbers.update();
						return;
					}
					String sNewNumbersText="";
					// Assumed valid here; any error line below turns it false.
					bProgramValid=true;
					// Writes exactly one number-column line per editor line so the two stay in
					// step; e.g. command 3 with a breakpoint gives "3<b>", an error adds "<ERR>",
					// and a blank line gives an empty row.
					for(int i=0;i<textCode.getLineCount();i++)
					{
						LineData ld=hmLineData.get(i+1);
						if(ld!=null)
						{
							if(ld.bCommand)
							{
								sNewNumbersText+=ld.iCommand;
								if(hsUserDefinedBreakpoints.contains(ld.iCommand))
									sNewNumbersText+="<b>";
							}
							if(ld.bError)
							{		
								textCode.setLineBackground(i,1,textCode.getDisplay().getSystemColor(SWT.COLOR_RED));
								sNewNumbersText+="<ERR>";
								bProgramValid=false;
							}
							else
							{
									textCode.setLineBackground(i,1,textCode.getDisplay().getSystemColor(SWT.COLOR_WHITE));
							}
	
						}
						else//ld==null
						{	//empty line			
							textCode.setLineBackground(i,1,textCode.getDisplay().getSystemColor(SWT.COLOR_WHITE));
						}
						sNewNumbersText+="\n";//chr(10)
					}		
					// The column is rewritten only when its text differs, and its top line is then
					// re-aligned with the editor.
					if(!textNumbers.getText().equals(sNewNumbersText))
					{
						textNumbers.setText(sNewNumbersText);
						textNumbers.setTopIndex(textCode.getTopIndex());
					}
				}
			});	
		}
		
		public void run()
		{
			bRunning=true;
			bRunThread=true;
			//the thread waits in sleep between the checks
			bWaiting=true;
			// An interrupt from halt lands in the empty catch; the loop then sees bRunThread false
			// and ends.
			while(bRunThread)
			{
				try
				{

					// Checks every second while running; when paused, the outer loop sleeps one
					// second and tests again.
					while (bRunning)
					{
						changeNumbers();
						Thread.sleep(1000);
					}
					Thread.sleep(1000);
					
				}
				catch (InterruptedException e)
				{
					
				}
			}
		}
	}

	/**
	 * Marshals to the UI thread like setActiveLine, then marks the program running and makes the
	 * code read-only.
	 */
	@Override
	public void disable()
	{
		if(display.getThread()!=Thread.currentThread())
		{
			display.asyncExec(new Runnable(){
				public void run()
				{
					disable();
				}
			});
			return;
		}
		if(display.isDisposed())
			return;
		bProgrammRunning=true;
		textCode.setEditable(false);
	}

	/**
	 * Ends a run: the code becomes editable, the menu returns to stop mode and the checker
	 * resumes; because bProgrammRunning is false, the next step or run parses again and builds a
	 * new cpu.
	 */
	@Override
	public void enable()
	{
		if(display.getThread()!=Thread.currentThread())
		{
			display.asyncExec(new Runnable(){
				public void run()
				{
					enable();
				}
			});
			return;
		}
		if(textCode.isDisposed())
			return;
		textCode.setEditable(true);
		bProgrammRunning=false;
		mmb.enableStopMode();
		zeilenThr.resumeThread();
	}

	@Override
	public boolean isBreakPoint(int i)
	{
		return hsUserDefinedBreakpoints.contains(i);
	}

	/**
	 * Stop the current programm
	 */
	public void stopProgram()
	{
		cpu.stop();
		
	}
	
	/**
	 * Open the new file
	 * Old data will be removed
	 * @param sFile
	 * @return true, if the file was loaded
	 */
	public boolean openFile(String sFile)
	{
		String sText="";
		// readLine drops line terminators and a "\n" is appended after each line, so CRLF files
		// load with "\n" endings and a final newline.
		try (BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(sFile),"UTF-8")))
		{
			while(br.ready())
			{
				sText+=br.readLine()+"\n";
			}
			// Replacing the text fires the modify listener, which marks the program changed.
			textCode.setText(sText);
			return true;
		}
		catch (FileNotFoundException e)
		{
			// Each failure shows an error box, and the method then falls through to return false.
			e.printStackTrace();
			showErrorBox("Could not open "+sFile+": "+e.getMessage());
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			showErrorBox("Could not open "+sFile+": "+e.getMessage());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			showErrorBox("Could not open "+sFile+": "+e.getMessage());
		}
		return false;
	}
	
	public void saveFile(String sFile)
	{
		// Writes the editor text as UTF-8; failures only show a box, so callers cannot tell
		// whether the save worked.
		try (BufferedWriter br=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sFile),"UTF-8")))
		{
			br.write(textCode.getText());
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			showErrorBox("Could not save "+sFile+": "+e.getMessage());
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			showErrorBox("Could not save "+sFile+": "+e.getMessage());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			showErrorBox("Could not save "+sFile+": "+e.getMessage());
		}
	}

	public void exit()
	{
		// closes the window; the event loop then disposes the display
		shell.dispose();
	}

	/**
	 * Marshals to the UI thread, then switches the menu to pause mode so the user can step, run on
	 * or stop.
	 */
	@Override
	public void notifyBreakpoint(final int i)
	{
		if(display.getThread()!=Thread.currentThread())
		{
			display.asyncExec(new Runnable(){
				public void run()
				{
					notifyBreakpoint(i);
				}
			});
			return;
		}
		if(textCode.isDisposed())
			return;
		mmb.enablePauseMode();
	}

	/**
	 * Uses the same preamble as doOneStep and ends in cpu.play.
	 */
	public void runProgramUntilBreakpoint()
	{
		if(!bProgramValid)
			if(!showWarningBox())
				return;
		zeilenThr.pause();
		mmb.enableRunningMode();
		if(!bProgrammRunning)
		{
			parse.parseProgramm(textCode.getText(),true);
			cpu= new CPUBridge(regList);
		}
		bProgrammRunning=true;
		cpu.play(parse);
	}

	/**
	 * Runs on the UI thread while the shell is disposed: it ends the CPU if one was ever created,
	 * then halts the checker and waits for it.
	 */
	@Override
	public void widgetDisposed(DisposeEvent e)
	{
		System.out.println("Waiting for Threads...");
		if(cpu!=null)
		{
			System.out.println("CPU...");
			cpu.endOfDays();
		}
		System.out.println("Parse...");
		zeilenThr.halt(true);
		System.out.println("Exiting....");
	}
	public void newFile()
	{
		// Clearing fires the modify listener, which marks the program changed.
		textCode.setText("");
	}
	
}
